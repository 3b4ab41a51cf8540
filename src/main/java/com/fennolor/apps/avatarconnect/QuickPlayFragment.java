/*
 * Shows the recently played tracks of the current device as a three-column grid and hands playback
 * to the Spotify app through a search intent. onActivityCreated and onResume fetch the device from
 * AppServices and call MainActivity.handleUnsupportedDevice when DeviceUtils.isSonicCarrier
 * rejects its address. onResume then registers a broadcast receiver, starts discovery through the
 * connection manager when the device qualifies and Wi-Fi is up, and reloads the history into the
 * static recentItems list, which the loader, the adapter and the cell click handler all lock on.
 * Each bound cell starts a LoadImageTask that downloads its image off the main thread, squares it
 * and sets it on the cell, and onPause undoes the receiver, the discovery and the latest image
 * task.
 */
package com.fennolor.apps.avatarconnect;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicHistory.MusicHistoryManager;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class QuickPlayFragment extends Fragment
{
    /**
     * Refetched from AppServices in both onActivityCreated and onResume; device.address drives the
     * support check, the discovery calls and the history query.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    /**
     * Holds only the task most recently started by onBindViewHolder; each bind overwrites it, and
     * onPause cancels whichever one it holds at that moment.
     */
    private LoadImageTask loadImageTask;
    /**
     * True between registerReceiver and unregisterReceiver, so each of them acts at most once per
     * pairing.
     */
    private boolean receiverRegistered = false;
    private SbxConnectionManager connectionManager = null;
    /**
     * Set true after startLibreDiscovery succeeds in onResume and false after stopLibreDiscovery
     * succeeds in onPause.
     */
    private boolean connectionRequested = false;
    private RecyclerView recyclerView;
    private QuickPlayAdapter adapter = null;
    private Button playButton, saveButton;
    private TextView emptyView;
    /**
     * Static, so every instance of this fragment shares one list; each read and write here takes
     * its monitor, because the loader rebuilds it while the adapter and the click handler index
     * into it by position.
     */
    public static ArrayList<RecentItemObject> recentItems = new ArrayList<>();
    private String defaultTrackUri = "spotify:track:6mttdNysi6hVpZyMxDF6Jp";
    private String secondaryTrackUri = "spotify:track:4iohEcyDqSrl2OKMkH4vtg";

    /**
     * Constructor
     */
    public QuickPlayFragment()
    {
    }

    /**
     * The Recently played table includes title, artist, trackID, sourceMode, keyID, fileName, PlayUrl, albumArtUrl
     */
    private String[][] musicHistoryRows = null;

    /**
     * Override method of Fragment.
     * assign other fields and classes to this class
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        connectionManager = SbxConnectionManager.getInstance(getContext());
        // Only an address that isSonicCarrier rejects triggers the unsupported-device handling;
        // the views are bound either way.
        if ((deviceManager != null) && (!DeviceUtils.isSonicCarrier(device.address))) {
            MainActivity.handleUnsupportedDevice(getActivity());
        }
        // Runs after onCreateView has returned the layout, so getView() is non-null when bindViews
        // looks up the buttons.
        bindViews();
    }

    /**
     * Show controls
     */
    private void bindViews() {
        playButton = (Button) getView().findViewById(R.id.btn_quickplay);
        saveButton = (Button) getView().findViewById(R.id.btn_save);

        // The buttons and the empty view come from this fragment's own view, while the
        // RecyclerView is looked up in the whole activity hierarchy.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view_quickplay);
        emptyView = (TextView) getView().findViewById(R.id.quick_play_Empty);

        // Both buttons share clickListener, which dispatches on the view id.
        playButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

    }

    /**
     * Load recently played items
     */
    private synchronized void loadRecentItems()
    {
        // The method locks the fragment and the block locks the static list, so clearing and
        // refilling happens as one step relative to the adapter methods that also lock the list.
        synchronized (recentItems)
        {
            // Cleared before the query, so when the address is null no items remain and the empty
            // view keeps its previous visibility.
            recentItems.clear();
            try
            {
                if (device.address != null)
                {
                    // The device address is passed wrapped in single quotes; each returned row
                    // follows the column order listed on musicHistoryRows.
                    musicHistoryRows = MusicHistoryManager.getHistoryItems("'" + device.address + "'", getActivity(), 30, 4);

                    if (musicHistoryRows != null)
                    {
                        for (int i = 0; i < musicHistoryRows.length; i++)
                        {
                            String title = musicHistoryRows[i][0];
                            String artist = musicHistoryRows[i][1];
                            String trackID = musicHistoryRows[i][2];
                            String sourceMode = musicHistoryRows[i][3];
                            String keyID = musicHistoryRows[i][4];
                            String fileName = musicHistoryRows[i][5];
                            String playUrl = musicHistoryRows[i][6];
                            String albumArtUrl = musicHistoryRows[i][7];

                            Log.debug("AvatarConnect.QuickPlayFragment", "title : " + title);
                            Log.debug("AvatarConnect.QuickPlayFragment", "artist : " + artist);
                            Log.debug("AvatarConnect.QuickPlayFragment", "trackID : " + trackID);
                            Log.debug("AvatarConnect.QuickPlayFragment", "sourceMode : " + sourceMode);
                            Log.debug("AvatarConnect.QuickPlayFragment", "keyID : " + keyID);
                            Log.debug("AvatarConnect.QuickPlayFragment", "fileName : " + fileName);
                            Log.debug("AvatarConnect.QuickPlayFragment", "PlayUrl : " + playUrl);
                            Log.debug("AvatarConnect.QuickPlayFragment", "albumArtUrl : " + albumArtUrl);

                            // A null or non-numeric keyID, trackID or sourceMode throws
                            // NumberFormatException. That row is then skipped and the loop
                            // continues with the next one.
                            int nkeyID;
                            int nTrackID;
                            int nSourceMode;
                            try
                            {
                                nkeyID = Integer.parseInt(keyID);
                                nTrackID = Integer.parseInt(trackID);
                                nSourceMode = Integer.parseInt(sourceMode);
                            } catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                                continue;
                            }

                            // Constructor arguments that no history column supplies are passed as
                            // 0; the album art URL goes in as the third argument.
                            recentItems.add(new RecentItemObject(title, artist, albumArtUrl, 0, 0, nTrackID, 0, 0, nkeyID, fileName, playUrl, nSourceMode));
                        }
                    }
                    // The empty view follows the number of rows returned, counted before any row
                    // is skipped for bad numbers.
                    if (musicHistoryRows == null || musicHistoryRows.length == 0)
                    {
                        emptyView.setVisibility(View.VISIBLE);

                    } else
                    {
                        emptyView.setVisibility(View.GONE);
                    }
                }

                // A new GridLayoutManager with three columns and a new adapter are set on every
                // load, so each onResume rebuilds the grid from the refreshed list.
                if (recyclerView != null)
                {
                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter = new QuickPlayAdapter(getActivity());
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e)
            {
                // A row with fewer than eight columns or any other failure lands here and ends the
                // loop; rows already added stay in the list, and the adapter set-up below is
                // skipped for that load.
                e.printStackTrace();
            }
        }
    }

    /**
     * Register receiver of broadcasted intents.
     */
    private void registerReceiver()
    {
        // The flag keeps a second call without an unregister in between from registering the same
        // receiver twice.
        if (!receiverRegistered)
        {
            IntentFilter filter = new IntentFilter();
            // Only this one custom action is filtered.
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
            getActivity().registerReceiver(connectivityReceiver, filter);
        }

        receiverRegistered = true;
    }

    /**
     * Unregister receiver of broadcasted intents.
     */
    private void unregisterReceiver()
    {
        // Skipped when nothing is registered, since Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver it does not know.
        if (receiverRegistered)
            getActivity().unregisterReceiver(connectivityReceiver);

        receiverRegistered = false;
    }

    /**
     * Override method of Fragment.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Override method of Fragment.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_quickplay, container, false);
    }

    /**
     * Override method of Fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.debug("AvatarConnect.QuickPlayFragment", "onDestroy");

    }

    /**
     * ViewHolder for quick play list item
     */
    public class QuickPlayItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView, artistView;
        public View cardView;
        public ImageView albumArtView;

        /**
         * The holder is the click listener for the whole item view, so a tap anywhere on the cell
         * plays that row.
         */
        public QuickPlayItem(View view) {
            super(view);
            // Define click listener for the ViewHolder's View.
            view.setOnClickListener(this);
            // These views come from quickplay_item; onBindViewHolder fills the title, artist and
            // image views.
            titleView = (TextView) view.findViewById(R.id.quick_music_name);
            artistView = (TextView) view.findViewById(R.id.quick_music_artist);
            albumArtView = (ImageView) view.findViewById(R.id.quick_music_album_art);
            cardView = (View) view.findViewById(R.id.quick_card_view);
        }


        @Override
        public void onClick(View view) {
            // Locks recentItems so the list cannot be rebuilt between looking up the row by
            // position and marking it played.
            synchronized (recentItems)
            {
                try
                {
                    // A null deviceManager makes the tap do nothing; a known but disconnected
                    // device gets a notice instead of playback.
                    if (deviceManager != null) {
                        if (deviceManager.isConnected()) {
                            // The query is the trimmed subtitle, a space, then the trimmed title:
                            // subtitle "A" and title "B" give "A B".
                            String artistName = recentItems.get(getPosition()).getSubtitle().toString().trim();
                            String songName = recentItems.get(getPosition()).getTitle().toString().trim();
                            Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                            // setPackage limits the search intent to the Spotify app; if no
                            // matching activity exists, startActivity throws, the catch only
                            // prints it, and the item is not marked played.
                            intent.setPackage("com.spotify.music");
                            intent.putExtra(SearchManager.QUERY, artistName + " " + songName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            QuickPlayFragment.this.startActivity(intent);
                            recentItems.get(getPosition()).markPlayed();
                        } else {
                            MainActivity.showDeviceNotConnected(QuickPlayFragment.this.getActivity());
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * AsyncTask for loadimage
     */
    public class LoadImageTask extends AsyncTask
    {
        /**
         * Target view fixed at construction; a recycled cell can receive later tasks for the same
         * view.
         */
        ImageView imageView;

        public LoadImageTask(ImageView imageView)
        {
            this.imageView = imageView;
        }

        /**
         * Runs on the background thread through doInBackground; only the first URL is used, and
         * null results from a null URL, an IOException or a stream BitmapFactory cannot decode.
         */
        protected Bitmap loadBitmap(String... urlName)
        {
            Bitmap result = null;
            if (urlName[0] != null)
            {
                try
                {
                    URL url = new URL(urlName[0]);
                    InputStream in = (InputStream) url.getContent();
                    try
                    {
                        // The stream is closed in finally even when decoding throws.
                        result = BitmapFactory.decodeStream(in);
                    } finally
                    {
                        in.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Runs on the main thread from onPostExecute; a null bitmap leaves the view unchanged.
         */
        protected void applyBitmap(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            if (bitmap != null)
            {
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();

                // Both target sides equal the source width, so the result is square with the width
                // as its side: a 300x200 image gets scaleWidth 1.0 and scaleHeight 1.5 and becomes
                // 300x300.
                final int NEW_HEIGHT = width;
                final int NEW_WIDTH = width;

                // Calculate the scale
                float scaleHeight = (float) NEW_HEIGHT / height;
                float scaleWidth = (float) NEW_WIDTH / width;

                // Create a Matrix for manipulation
                final Matrix matrix = new Matrix();
                // Resize the bitmap
                matrix.postScale(scaleWidth, scaleHeight);

                // With filter set to true, the matrix is applied to the full source rectangle with
                // smoothing.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

                BitmapDrawable ob = new BitmapDrawable(bitmap);
                imageView.setImageDrawable(ob);
                // CENTER_CROP then fills the view with the square image and crops whatever
                // overflows.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The raw AsyncTask type hands over Object[]; the cast succeeds because
            // onBindViewHolder passes a String[] as the varargs array itself.
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            // AsyncTask calls onCancelled instead of this after cancel, so a cancelled task never
            // sets its image.
            applyBitmap((Bitmap) object);
        }

        @Override
        protected void onPreExecute()
        {
        }
    }

    /**
     * Adapter class for quick play
     */
    public class QuickPlayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        private Context context;

        public QuickPlayAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public long getItemId(int position)
        {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            synchronized (recentItems)
            {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype)
        {
            RecyclerView.ViewHolder holder = null;

            // Every holder is a QuickPlayItem inflated from quickplay_item, which is what the
            // instanceof check in onBindViewHolder expects.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quickplay_item, parent, false);
            holder = new QuickPlayItem(v);
            return holder;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
        {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position)
        {
            // Holds the list lock so a reload cannot change the list during binding; any exception
            // is only printed, leaving the cell partly bound.
            synchronized (recentItems)
            {
                try
                {
                    if (holder instanceof QuickPlayItem)
                    {
                        ((QuickPlayItem) holder).titleView.setText(recentItems.get(position).getTitle().toString());
                        ((QuickPlayItem) holder).artistView.setText(recentItems.get(position).getSubtitle().toString());

                        ImageView image = ((QuickPlayItem) holder).albumArtView;
                        loadImageTask = new LoadImageTask(image);
                        // Each bind starts a new download for the cell and replaces loadImageTask,
                        // and the value of getAlphabet is what gets loaded as the image URL.
                        loadImageTask.execute(new String[]{recentItems.get(position).getAlphabet().toString()});
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount()
        {
            int size = 0;
            // Takes the same lock as the loader, so the count matches the list the binder indexes
            // into.
            synchronized (recentItems)
            {
                try {
                    size = recentItems.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return size;
        }

    }

    /**
     * Broadcast receiver registered for subwoofer setup refresh intents; it takes no action.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

        }
    };

    /**
     * Override method of Fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Log.debug("AvatarConnect.QuickPlayFragment", "onPause");
        // Undoes what onResume set up: the receiver, the discovery when the device qualified, and
        // the held image task.
        unregisterReceiver();
        // Discovery is stopped under the same isSonicCarrier test that gated starting it, without
        // the Wi-Fi condition.
        if (DeviceUtils.isSonicCarrier(device.address)) {
            try {
                connectionManager.stopLibreDiscovery(this);
                connectionRequested = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (loadImageTask!= null) {
            // cancel(true) may interrupt the download thread, and onPostExecute then does not run
            // for that task.
            loadImageTask.cancel(true);
            loadImageTask = null;
        }
    }

    /**
     * Override method of Fragment.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.debug("AvatarConnect.QuickPlayFragment", "onResume");
        // Refetched on every resume so the checks below use the manager's current device.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());

        if ((deviceManager != null) && (!DeviceUtils.isSonicCarrier(device.address))) {
            MainActivity.handleUnsupportedDevice(getActivity());
        }

        registerReceiver();
        // Discovery starts only for a supported device while Wi-Fi is connected;
        // connectionRequested records a successful start.
        if (DeviceUtils.isSonicCarrier(device.address)
                && Utils.isWifiConnected(getContext()))
        {
            try {
                connectionManager.startLibreDiscovery(this, false);
                connectionRequested = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Loading last rebuilds the grid after the receiver and discovery are set up, on every
        // resume.
        loadRecentItems();
    }

    /**
     * Override method of Fragment.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        Log.debug("AvatarConnect.QuickPlayFragment", "onStop");

    }

    /**
     * Click listeners of view elements
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            // Only the quick-play button id has a case; any other id leaves the switch without
            // action.
            switch (v.getId())
            {
                case R.id.btn_quickplay:
                    try
                    {
                        // Starts a search with a fixed query in the Spotify app; if no activity
                        // can handle it, the exception is printed and nothing else happens.
                        Intent newIntent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                        newIntent.setPackage("com.spotify.music");
                        newIntent.putExtra(SearchManager.QUERY, "Adele 19 Make You Feel My Love");
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                        QuickPlayFragment.this.startActivity(newIntent);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
