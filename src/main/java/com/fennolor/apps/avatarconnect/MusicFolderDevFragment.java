/*
 * Shows the connected device's music folder as a vertical list and lets the user pick entries on
 * the device. onActivityCreated binds the views, fetches the device manager and device, loads the
 * items through MusicFolderHelper.getFolderItems and installs a FolderAdapter. onResume repeats
 * the lookups, starts discovery when Wi-Fi is connected, registers the broadcast receiver and
 * rebuilds the adapter; onPause unregisters the receiver and stops discovery. Broadcasts reload
 * the item list and redraw it. A Handler runs delayed work by message code: 0 requests the
 * playlist, 1 shows the progress bar and blocks row clicks, and 2 hides it and unblocks them.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.MusicPlaylistItem;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

public class MusicFolderDevFragment extends android.support.v4.app.Fragment {
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    /**
     * Tracks whether refreshReceiver is registered, so that registering twice or unregistering an
     * unregistered receiver is skipped.
     */
    private boolean receiverRegistered = false;
    private SbxConnectionManager connectionManager = null;
    public ProgressBar progressBar = null;
    private boolean listening = false;
    private TextView emptyView = null;
    private static MusicFolderHelper musicFolderHelper = null;
    /**
     * Set to true by handler message 1 and to false by message 2; while it is true, row clicks are
     * ignored so only one selection is in flight.
     */
    private boolean waitingForCommand = false;
    private RecyclerView recyclerView = null;
    /**
     * The adapter's data: getItemCount and onBindViewHolder read this list directly, so it must be
     * non-null whenever the adapter is attached.
     */
    private ArrayList<MusicPlaylistItem> musicItems = null;
    private FolderAdapter adapter = null;
    /**
     * Static and shared by all instances; onDestroy clears it only when it still points to this
     * fragment's own activity.
     */
    private static Context activity = null;
    private LinearLayoutManager layoutManager = null;
    public static int clickCount = 0;
    /**
     * Subtracted from a row's adapter position to form the id sent to selectItem; with the value
     * 1, the row at position 3 sends id 2.
     */
    private int itemOffset = 1;

    /**
     * Sorts incoming broadcasts by action string; only the device-mode, song-list and view actions
     * change the UI, and the others are only logged.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "ACTION_REFRESH_HW_BUTTON");
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")){
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "ACTION_REFRESH_DEVICE_MODE");
                    // Builds a fresh layout manager and adapter, so the list is drawn again from
                    // scratch for the new mode.
                    initRecyclerView();
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST")) {
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "ACTION_REFRESH_SONGLIST");
                    if (intent != null) {
                        try {
                            // The list is replaced only when a list already exists and a device is
                            // known; otherwise the adapter goes on showing the current list.
                            if (musicItems != null && device != null) {
                                musicItems = MusicFolderHelper.getFolderItems();
                            }
                            refreshAdapter();

                            // hide progress bar
                            hideProgressDelayed(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR")) {
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "ACTION_REFRESH_ERROR");
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "ACTION_REFRESH_DEVICE");
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "ACTION_REFRESH_VIEW");
                     // Reloads and redraws like the song-list case but leaves the progress bar and
                     // waitingForCommand untouched.
                     if (intent != null) {
                        try {
                            if (musicItems != null && device != null) {
                                musicItems = MusicFolderHelper.getFolderItems();
                            }
                            refreshAdapter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "ACTION_ON_DEVICE_DISCONNECTED");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Removing pending code-0 messages first folds repeated calls into one playlist request, timed
     * by the latest delay.
     */
    private void sendRefreshDelayed(final int delay) {
        if (messageHandler != null) {
            messageHandler.removeMessages(0);
            messageHandler.sendEmptyMessageDelayed(0, delay);
        }
    }

    private void showProgressDelayed(final int delay) {
        if (messageHandler != null) {
            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessageDelayed(1, delay);
        }
    }

    /**
     * Removes both pending shows and pending hides, so one hide is left in the queue and it cannot
     * be overtaken by an earlier show.
     */
    private void hideProgressDelayed(final int delay) {
        if (messageHandler != null) {
            messageHandler.removeMessages(1);
            messageHandler.removeMessages(2);
            messageHandler.sendEmptyMessageDelayed(2, delay);
        }
    }

    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: /* refresh */
                {
                    if (device != null && deviceManager != null) {
                        // Modes 2 and 1 both request playlist 0; in any other mode, or with no
                        // device, the refresh does nothing.
                        if(device.deviceMode == 2) {
                            deviceManager.getRemoteManager().requestPlaylist(0);
                        }
                        else if(device.deviceMode == 1) {
                            deviceManager.getRemoteManager().requestPlaylist(0);
                        }
                    }
                }
                break;

                case 1: /* show progress bar */
                {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    waitingForCommand = true;
                }
                break;

                case 2: /* hide progress bar */
                {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    waitingForCommand = false;
                }
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_folder_dev,
                container, false);
    }

    /**
     * Needs getView(), so it works only after onCreateView has returned the layout. The bar starts
     * INVISIBLE and later switches between VISIBLE and GONE.
     */
    private void bindViews() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_musicFolder_dev);
        progressBar = (ProgressBar) getView().findViewById(R.id.musicFolder_ProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        emptyView = (TextView) getView().findViewById(R.id.musiclist_Empty);
    }

    /**
     * Each call replaces the adapter with a new one; it does nothing until bindViews has found the
     * RecyclerView.
     */
    private void initRecyclerView(){
        if (recyclerView != null) {
            layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new FolderAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    private void registerRefreshReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SONGLIST");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            // Registered on the hosting activity, so it must be unregistered through getActivity()
            // as well, which onPause does.
            getActivity().registerReceiver(refreshReceiver, filter);
        }

        receiverRegistered = true;
    }

    private void unregisterRefreshReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Synchronized on the fragment, so calls from the receiver are serialised.
     * notifyDataSetChanged makes the view rebind every row from musicItems.
     */
    public synchronized void refreshAdapter() {
        if (adapter != null) {
            // update
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.debug("AvatarConnect.MusicFolderDevFragment", "onActivityCreated");
        bindViews();

        activity = getActivity();

        deviceManager = AppServices.getInstance().getDeviceManager();

        this.device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        musicFolderHelper = new MusicFolderHelper(getActivity(), this.deviceManager, this.device);

        musicFolderHelper = new MusicFolderHelper(getActivity(), deviceManager, this.device);

        // The playlist request is sent only when the device is connected and a connection manager
        // exists; in that case the delay is 0, so it is queued at once.
        if ((deviceManager.isConnected()==true)&&(connectionManager!=null))
        {
            boolean connected = deviceManager.isConnected();
            if (connected == true) { // send refresh command immediately if connected
                sendRefreshDelayed(0);
            }
            else { // otherwise schedule refresh for later
                sendRefreshDelayed(2000);
            }
        }

        setHasOptionsMenu(true);

        // Starts with an empty list, so the adapter has something to count even when no device is
        // present.
        musicItems = new ArrayList<MusicPlaylistItem>();
        if (musicItems != null && device != null) {
            musicItems = MusicFolderHelper.getFolderItems();
        }

        initRecyclerView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("AvatarConnect.MusicFolderDevFragment", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.error("AvatarConnect.MusicFolderDevFragment", "[onDestroy]"  );
        // Clears the static reference only when it belongs to this fragment's activity, so a newer
        // fragment's activity is left in place.
        if (activity == getActivity()) {
            activity = null;
        }
    }

    @Override
    public void onDestroyView() {
        Log.error("AvatarConnect.MusicFolderDevFragment", "[onDestroyView]"  );
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug("AvatarConnect.MusicFolderDevFragment", "onPause");
        // Undoes the registration made in onResume, so no broadcasts reach the fragment while it
        // is paused.
        unregisterRefreshReceiver();
        try {
            connectionManager.stopLibreDiscovery(this);
            listening = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("AvatarConnect.MusicFolderDevFragment", "onResume");

        deviceManager = AppServices.getInstance().getDeviceManager();
        this.device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        musicFolderHelper = new MusicFolderHelper(getActivity(), this.deviceManager, this.device);
        // Discovery starts only on Wi-Fi; listening records whether the start call returned
        // without throwing.
        if (Utils.isWifiConnected(getContext())) {
            try {
                connectionManager.startLibreDiscovery(this, false);
                listening = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        registerRefreshReceiver();
        // Runs after onActivityCreated already set an adapter, so the list is rebuilt on every
        // resume.
        initRecyclerView();

        if(recyclerView != null) {
            // The listener only logs the scroll state and the first and last visible positions.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    Log.debug("AvatarConnect.MusicFolderDevFragment", "newState : " + newState);
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "mLayoutManager.findFirstVisibleItemPosition() " + layoutManager.findFirstVisibleItemPosition() );
                    Log.debug("AvatarConnect.MusicFolderDevFragment", "mLayoutManager.findLastVisibleItemPosition() " + layoutManager.findLastVisibleItemPosition() );


                    if(layoutManager!= null ) {
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);


                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Inner class: it reads musicItems, waitingForCommand, itemOffset, device and deviceManager
     * straight from the enclosing fragment, so reassigning musicItems takes effect at the next
     * notify.
     */
    private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater = null;
        FolderAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public FolderAdapter.ViewHolder newViewHolder(ViewGroup parent,int viewType) {
            Log.error("AvatarConnect.MusicFolderDevFragment", "[onCreateViewHolder]"  );
            View view = inflater.inflate(R.layout.musicfolder_item_listview, parent, false);
            FolderAdapter.ViewHolder viewHolder = new FolderAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Throws if musicItems is null; onActivityCreated sets it before the adapter is first
            // attached.
            return musicItems.size();
        }

        @Override
        public long getItemId(int i) {
            // Uses the position itself as the stable id, so ids change whenever the list is
            // reloaded.
            return (long)i;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FolderAdapter.ViewHolder viewHolder = (FolderAdapter.ViewHolder) holder;

            if (viewHolder.title != null ) {
                viewHolder.title.setText(musicItems.get(position).name);
            }

            if (viewHolder.icon != null) {
                // Folders get the fixed folder icon. Other items get a drawable from
                // SbxCardsManager that depends only on the length of the item's name, so two names
                // of the same length get the same icon.
                if(musicItems.get(position).isFolder) {
                    viewHolder.icon.setImageResource(R.drawable.svg_ic_folder);
                }
                else {
                    // background resource chosen from the length of the item name
                    viewHolder.icon.setImageResource(SbxCardsManager.getBackgroundResource(musicItems.get(position).name.length()));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent,viewType);
        }


        public class ViewHolder extends RecyclerView.ViewHolder  {
            public TextView title = null;
            public ImageView icon = null;
            public View separator = null;
            public LinearLayout folderLayout = null;


            public ViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.item_title);
                icon = (ImageView) itemView.findViewById(R.id.item_icon);
                separator = itemView.findViewById(R.id.separation_line);
                folderLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_folder);

                // The listener is attached once per holder and works out the position at click
                // time, so recycled holders still report the row they currently show.
                folderLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (waitingForCommand) {
                            Log.debug("AvatarConnect.MusicFolderDevFragment", "**************** IS WAITING LUCI COMMAND "  );
                        } else {
                            int offset = itemOffset;
                            // getPosition is the holder's current adapter position; with
                            // itemOffset 1 the first row gives -1.
                            int id = getPosition() - offset;

                            Log.debug("AvatarConnect.MusicFolderDevFragment", "getPosition : " + String.valueOf(id) );

                            if(device != null) {
                                // Shows the progress bar 50 ms later and thereby blocks further
                                // clicks until a song-list broadcast hides it; with no device the
                                // click does nothing.
                                showProgressDelayed(50);
                                clickCount++;
                                deviceManager.getRemoteManager().selectItem(id);
                            }
                        }
                    }

                });
            }
        }
    }
}
