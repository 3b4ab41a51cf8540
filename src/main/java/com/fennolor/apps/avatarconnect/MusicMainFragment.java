/*
 * Shows the music-source list for the current device and switches between that list and an offline
 * view as the connection changes. onActivityCreated and onResume fetch the device and managers,
 * look up the views, fill the shared static lists in SbxMusicServicesManager.MusicServices, and
 * attach a single-column adapter that reads those lists under a lock. While resumed, a broadcast
 * receiver turns device actions into visibility updates, error dialogs or a list rebuild. A
 * handler polls the connection and asks for now-playing data once it is up; row taps open the
 * matching screen through MainActivity.showFragment.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.SbxMusicServicesManager.MusicServices;
import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.lib.protocolmgr.definitions.AdvancedSubFeature;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class MusicMainFragment extends android.support.v4.app.Fragment
{
    /**
     * Fetched again in both onActivityCreated and onResume; most methods treat a null value as
     * "not connected" and skip their work.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    /**
     * Guards the receiver so it is registered once and unregistered only if it was registered;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private StateFulRecyclerView recyclerView = null;
    private ImageView carrierImage = null;
    private TextView offlineTextView = null;
    private RecyclerViewAdapter adapter = null;
    private SbxConnectionManager connectionManager = null;
    /**
     * Set to true once discovery starts in onResume and back to false in onPause.
     */
    private boolean connectionRequested = false;
    private TvGridLayoutManager layoutManager;
    /**
     * Number of delayed re-checks the handler has posted since the last scheduleNowPlayingCheck
     * call, which resets it to 0.
     */
    private int retryCount = 0;
    private AlertDialog alertDialog;
    private boolean dialogShowing = false;

    public MusicMainFragment()
    {
    }

    /**
     * Registered in onResume and removed in onPause, so it only reacts while the fragment is
     * resumed. It runs on the main thread, so it can touch views directly.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any failure inside a branch, including a null action, is caught and printed, so one
            // bad broadcast cannot crash the fragment.
            try
            {
                String action = intent.getAction();

                if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected"))
                {
                    Log.debug("AvatarConnect.MusicMainFragment", "ACTION_ON_DEVICE_CONNECTED");
                    updateContentVisibility();
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected"))
                {
                    Log.debug("AvatarConnect.MusicMainFragment", "ACTION_ON_DEVICE_DISCONNECTED");
                    updateContentVisibility();
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE"))
                {
                    Log.debug("AvatarConnect.MusicMainFragment", "ACTION_ON_DEVICE_DISCONNECTED");
                    updateContentVisibility();
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged"))
                {
                    Log.debug("AvatarConnect.MusicMainFragment", "ACTION_ON_CONNECTION_STATE_CHANGED");
                    updateContentVisibility();
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE"))
                {
                    Log.debug("AvatarConnect.MusicMainFragment", "ACTION_REFRESH_DEVICE_MODE");
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR"))
                {
                    Log.debug("AvatarConnect.MusicMainFragment", "ACTION_REFRESH_ERROR");

                    // The error key is read from the extras only when extras exist; a missing key
                    // gives null, and showErrorDialog then shows nothing.
                    if (intent.getExtras() != null)
                    {
                        String msg = intent.getExtras().getString("LUCI_MSG_CALLBACK");
                        showErrorDialog(msg);
                    }
                }
                else if (action.equals("com.fennolor.logic.sbxapplogic.action.ADVANCE_SUB_FEATURE"))
                {
                    Log.debug("AvatarConnect.MusicMainFragment", "ACTION_REFRESH_ADVANCE_SUB_FEATURE");

                    // Reads the feature mask straight from the device and stores it as a
                    // preference, which isSpotifyEnabled reads for type 0 devices. The lists are
                    // then rebuilt and the adapter told that its data changed, so a card is added
                    // or removed right away.
                    if (deviceManager != null)
                    {
                        boolean spotifyEnabled = deviceManager.getRemoteManager().isFeatureSupported(AdvancedSubFeature.FEATUREMASK.SPOTIFY_CONTROL.getMask());
                        PreferencesUtils.setSpotifyFeature(getActivity(), spotifyEnabled);

                        refreshMusicServices();
                        refreshAdapter();
                    }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Message 0 is the only message used. Each check either asks for now-playing data once the
     * device is connected or posts itself again after 1500 ms. Posting is only done through
     * scheduleNowPlayingCheck or this handler, and both remove any pending message 0 first, so at
     * most one check is queued.
     */
    @SuppressLint("HandlerLeak")
    public final Handler nowPlayingHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // The request is only made for a device that supports Wi-Fi, and only when the
                // device manager and connection manager are both set. If any of these is missing,
                // the check ends without a retry.
                case 0:
                    if (device != null)
                    {
                        try
                        {
                            if (deviceManager != null)
                            {
                                if (DeviceUtils.supportsWifi(device.deviceType))
                                {
                                    if (connectionManager != null)
                                    {
                                        if (deviceManager.isConnected())
                                        {
                                            // Once connected, the request is sent and the pending
                                            // checks are dropped, which ends the polling.
                                            MusicFolderHelper.request(MusicFolderHelper.NOW_PLAYING);
                                            nowPlayingHandler.removeMessages(0);
                                        }
                                        else
                                        {
                                            Log.debug("AvatarConnect.MusicMainFragment", "Retry get now playing UI");

                                            // retryCount counts up from 0, so the re-post happens
                                            // for counts 0 through 5. That is six retries, about 9
                                            // s at 1500 ms each, before polling stops until the
                                            // next schedule.
                                            if (retryCount <= 5)
                                            {
                                                if (nowPlayingHandler != null)
                                                {
                                                    nowPlayingHandler.removeMessages(0);
                                                    nowPlayingHandler.sendEmptyMessageDelayed(0, 1500);
                                                    retryCount++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Row holder for a selectable source card. Both the whole row and its arrow button send clicks
     * to selectMusicService with the holder's adapter position.
     */
    public class MusicServiceItem extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView iconView;
        TextView nameView;
        ImageButton arrowButton;
        View divider;

        public MusicServiceItem(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            iconView = (ImageView) itemView.findViewById(R.id.music_service_icon);
            nameView = (TextView) itemView.findViewById(R.id.music_service_name);
            arrowButton = (ImageButton) itemView.findViewById(R.id.music_service_arrow);
            divider = (View) itemView.findViewById(R.id.item_line);

            // The arrow needs its own listener because an ImageButton takes the touch and the row
            // listener would not fire.
            arrowButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // The arrow case only logs. Execution then falls out of the switch, so an arrow
                // tap and a row tap open the same screen.
                case R.id.music_service_arrow:
                    Log.debug("AvatarConnect.MusicMainFragment", "[music_service_arrow setOnClickListener]");

                    break;
                default:
                    break;
            }

            selectMusicService(getPosition());
        }
    }

    /**
     * Holder for a section header. Its listener is cleared so headers never react to taps, which
     * is why onClick is empty.
     */
    public class MusicServiceHeader extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView headerText;

        public MusicServiceHeader(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(null);
            headerText = (TextView) itemView.findViewById(R.id.item_text_header);
        }

        @Override
        public void onClick(View v)
        {
        }
    }

    /**
     * Reads its data from the static lists in MusicServices on every call, never from a copy. Each
     * read locks on titleList, so a rebuild that locks on the same list cannot swap the data
     * halfway through a read.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context;

        public RecyclerViewAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            Log.debug("AvatarConnect.MusicMainFragment", "[getItemCount]");

            // If titleList is null or its size throws, the count is 0 and the list shows empty.
            int count = 0;

            if (MusicServices.titleList != null)
            {
                synchronized (MusicServices.titleList)
                {
                    try
                    {
                        int size = MusicServices.titleList.size();

                        count = size;
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            return count;
        }

        @Override
        public long getItemId(int position)
        {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            Log.debug("AvatarConnect.MusicMainFragment", "[getItemViewType]");

            // Any position that is not a card, header or line falls back to 0, so it gets a card
            // holder.
            int type = 0;

            if (MusicServices.titleList != null)
            {
                synchronized (MusicServices.titleList)
                {
                    try
                    {
                        if (MusicServices.isCard(position))
                        {
                            type = 0;
                        }
                        else if (MusicServices.isHeader(position))
                        {
                            type = 1;
                        }
                        else if (MusicServices.isLine(position))
                        {
                            type = 2;
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            Log.debug("AvatarConnect.MusicMainFragment", "[onBindViewHolder]");

            synchronized (MusicServices.titleList)
            {
                try
                {
                    if (holder instanceof MusicServiceItem)
                    {
                        // Only the "card_MY_MUSIC" row can show its divider, and only when at
                        // least one other source is listed. For example, musicServicesCount 1
                        // shows the line under My Music, and 0 hides it. Every other card always
                        // hides its divider, and holders are reused, so each bind has to set the
                        // visibility again.
                        if (MusicServices.keyList.get(position).equalsIgnoreCase("card_MY_MUSIC"))
                        {
                            if (MusicServices.musicServicesCount >= 1)
                            {
                                Log.debug("AvatarConnect.MusicMainFragment", "NO_OF_MUSIC_SERVICES >= 1");

                                if (((MusicServiceItem) holder).divider != null)
                                    ((MusicServiceItem) holder).divider.setVisibility(View.VISIBLE);
                            }
                            else // for no music service
                            {
                                Log.debug("AvatarConnect.MusicMainFragment", "NO_OF_MUSIC_SERVICES < 1");

                                if (((MusicServiceItem) holder).divider != null)
                                    ((MusicServiceItem) holder).divider.setVisibility(View.INVISIBLE);
                            }
                        }
                        else
                        {
                            if (((MusicServiceItem) holder).divider != null)
                                ((MusicServiceItem) holder).divider.setVisibility(View.INVISIBLE);
                        }

                        // Title and icon come from parallel lists with the same index, so
                        // titleList, keyList and iconIdList must stay the same length and in the
                        // same order. An index error is caught and the row is left as it was.
                        if (((MusicServiceItem) holder).nameView != null)
                            ((MusicServiceItem) holder).nameView.setText(MusicServices.titleList.get(position));

                        if (((MusicServiceItem) holder).iconView != null)
                            ((MusicServiceItem) holder).iconView.setImageResource(MusicServices.iconIdList.get(position));
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
        {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            Log.debug("AvatarConnect.MusicMainFragment", "[onCreateViewHolder]");

            RecyclerView.ViewHolder holder = null;

            // viewType 0 builds a card and 1 builds a header; these values must match the ones
            // returned by getItemViewType.
            if (viewType == 0)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_services_item, parent, false);
                holder = new MusicServiceItem(view);
            }
            else if (viewType == 1)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_service_header, parent, false);
                holder = new MusicServiceHeader(view);
            }

            return holder;
        }
    }

    /**
     * Picks the screen from the key at the tapped position. Keys are compared ignoring case, and a
     * key that matches neither card does nothing.
     */
    private void selectMusicService(int position)
    {
        Log.debug("AvatarConnect.MusicMainFragment", "[selectMusicService]");

        try
        {
            // This locks keyList while the adapter locks titleList, so the two do not exclude each
            // other. An index that has just gone out of range is caught by the outer catch.
            synchronized (MusicServices.keyList)
            {
                if (MusicServices.keyList.get(position).equalsIgnoreCase("card_MY_MUSIC"))
                {
                    MainActivity.showFragment(getActivity(),
                            -1,
                            new MusicFolderFragmentV2(),
                            MusicFolderFragmentV2.class.getName(),
                            R.string.my_music);
                }
                else if (MusicServices.keyList.get(position).equalsIgnoreCase("card_SPOTIFY"))
                {
                    try
                    {
                        // The instruction screen is shown once. The flag is saved right after it
                        // opens, so every later tap goes straight to the preset screen.
                        if (PreferencesUtils.getSpotifyGuideDone(getActivity()) == false)
                        {
                            MainActivity.showFragment(getActivity(),
                                    -1,
                                    new SpotifyInstructionFragment(),
                                    SpotifyInstructionFragment.class.getName(),
                                    R.string.spotify);

                            PreferencesUtils.setSpotifyGuideDone(getActivity(), true);
                        }
                        else
                        {
                            MainActivity.showFragment(getActivity(),
                                    -1,
                                    new SpotifyPresetFragment(),
                                    SpotifyPresetFragment.class.getName(),
                                    R.string.spotify_preset);
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a known error key to a text string and shows it in a cancelable dialog with an OK
     * button that only closes it. A null key shows nothing. Any other key still shows the dialog,
     * with no text mapped to it.
     */
    private void showErrorDialog(String errorString)
    {
        try
        {
            String errorCode = "";

            if (errorString != null)
            {
                if (errorString.equalsIgnoreCase("error_playfail"))
                    errorCode = getResources().getString(R.string.recent_song_not_found);
                else if (errorString.equalsIgnoreCase("error_nourl"))
                    errorCode = getResources().getString(R.string.recent_song_no_url);
                else if (errorString.equalsIgnoreCase("error_noprevsong"))
                    errorCode = getResources().getString(R.string.recent_song_no_prev);
                else if (errorString.equalsIgnoreCase("error_nonextsong"))
                    errorCode = getResources().getString(R.string.recent_song_no_next);
                else if (errorString.equalsIgnoreCase("error_deviceBusy"))
                    errorCode = getResources().getString(R.string.device_busy);
                else if (errorString.equalsIgnoreCase("NO_SDCARD"))
                    errorCode = getResources().getString(R.string.no_music_insert_sdcard);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(errorCode);
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

                // The dialog is kept in alertDialog and also handed to
                // MainActivity.registerDialog.
                alertDialog = builder.create();
                alertDialog.show();
                MainActivity.registerDialog(alertDialog);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            // Runs whether or not the dialog was built, so dialogShowing is false after every
            // call.
            dialogShowing = false;
        }
    }

    /**
     * Requires initViews to have run first, because the three views are used without null checks.
     * Connected shows only the list; otherwise only the offline text and image are shown.
     */
    private void updateContentVisibility()
    {
        if (deviceManager != null && deviceManager.isConnected())
        {
            offlineTextView.setVisibility(View.GONE);
            carrierImage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            offlineTextView.setVisibility(View.VISIBLE);
            carrierImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the retry budget and replaces any pending check. A delay of 0 runs the check on the
     * next pass of the main loop.
     */
    private void scheduleNowPlayingCheck(int delay)
    {
        retryCount = 0;
        if (nowPlayingHandler != null)
        {
            nowPlayingHandler.removeMessages(0);
            nowPlayingHandler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * Writes the source flag and count into the static MusicServices fields before init runs, so
     * init sees the current values. The count is 1 when the feature is on and 0 otherwise, and the
     * divider rule in onBindViewHolder depends on it.
     */
    private void refreshMusicServices()
    {
        if (isSpotifyEnabled())
        {
            Log.debug("AvatarConnect.MusicMainFragment", "isSpotifyEnable YES");

            MusicServices.spotifyEnabled = true;
            MusicServices.musicServicesCount = 1;
        }
        else
        {
            MusicServices.spotifyEnabled = false;
            MusicServices.musicServicesCount = 0;
        }

        SbxMusicServicesManager.init(getContext());
    }

    /**
     * Returns false when the device or manager is missing or the check throws.
     */
    private boolean isSpotifyEnabled()
    {
        boolean spotifyEnabled = false;

        try
        {
            if (device != null && deviceManager != null)
            {
                // type 0 uses the stored preference, other types ask the device's feature mask
                if (device.type == 0)
                    spotifyEnabled = PreferencesUtils.getSpotifyFeature(getActivity());
                else
                {
                    spotifyEnabled = deviceManager.getRemoteManager().isFeatureSupported(AdvancedSubFeature.FEATUREMASK.SPOTIFY_CONTROL.getMask());
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return spotifyEnabled;
    }

    private void setupRecyclerView()
    {
        try
        {
            // The lists are filled before the adapter is created, so its first layout pass already
            // sees them.
            refreshMusicServices();

            // One span, with every item taking one span, gives a plain one-column list of cards
            // and headers.
            layoutManager = new TvGridLayoutManager(getContext(), 1);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
            {
                @Override
                public int getSpanSize(int position)
                {
                    return 1;
                }
            });

            if (recyclerView != null)
            {
                // Fixed size is allowed because the view's bounds come from its layout, not from
                // how many rows it holds.
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);

                adapter = new RecyclerViewAdapter(getActivity());
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing before setupRecyclerView has created the adapter.
     */
    private void refreshAdapter()
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void registerDeviceReceiver()
    {
        if (receiverRegistered == false)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.ADVANCE_SUB_FEATURE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            // The receiver is registered on the host activity, so it must be unregistered there
            // too, as unregisterDeviceReceiver does.
            getActivity().registerReceiver(deviceReceiver, filter);
        }

        receiverRegistered = true;
    }

    private void unregisterDeviceReceiver()
    {
        if (receiverRegistered)
            getActivity().unregisterReceiver(deviceReceiver);

        receiverRegistered = false;
    }

    /**
     * Looks the views up through the activity rather than the fragment's own view. This only works
     * once the fragment's layout is attached, which is true from onActivityCreated on.
     */
    public void initViews()
    {
        Log.debug("AvatarConnect.MusicMainFragment", "onInitialize");

        recyclerView = (StateFulRecyclerView) getActivity().findViewById(R.id.music_main_recycler_view);
        carrierImage = (ImageView) getActivity().findViewById(R.id.sonicCarrierImageView);
        offlineTextView = (TextView) getActivity().findViewById(R.id.offlineMusicTextview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Log.debug("AvatarConnect.MusicMainFragment", "onActivityCreated");

        // getDevice is called on the result with no null check, so the app services must already
        // hold a device manager.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        connectionManager = SbxConnectionManager.getInstance(getContext());

        initViews();

        setupRecyclerView();

        MainActivity.refreshToolbar(getActivity());

        // Runs the first now-playing check at once; onResume schedules another one 3500 ms later.
        scheduleNowPlayingCheck(0);

        // Asks for a fresh status only when connected; the replies arrive as the broadcasts
        // handled above.
        if (deviceManager != null && deviceManager.isConnected())
            deviceManager.getRemoteManager().requestStatus();

        // Called last, after initViews has set up the views it uses.
        updateContentVisibility();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_music_main, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.debug("AvatarConnect.MusicMainFragment", "onDestroy");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.debug("AvatarConnect.MusicMainFragment", "onPause");

        // Unregisters first, so broadcasts that arrive while paused cannot touch the views.
        unregisterDeviceReceiver();

        // Mirrors onResume: discovery is stopped and the now-playing poll is cancelled, but only
        // for Wi-Fi devices. For other devices a queued check stays posted, and the handler drops
        // it because they do not support Wi-Fi.
        if (device != null && DeviceUtils.supportsWifi(device.deviceType))
        {
            try
            {
                connectionManager.stopLibreDiscovery(this);
                connectionRequested = false;
                if (nowPlayingHandler != null)
                    nowPlayingHandler.removeMessages(0);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.debug("AvatarConnect.MusicMainFragment", "onResume");
        // Views and managers are fetched again because the fragment can resume after its views or
        // the current device have changed.
        initViews();
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());

        registerDeviceReceiver();

        // Discovery starts only when the device supports Wi-Fi and the phone is on Wi-Fi. A
        // failure is printed and leaves connectionRequested false.
        if (device != null && DeviceUtils.supportsWifi(device.deviceType) && Utils.isWifiConnected(getContext()))
        {
            try
            {
                connectionManager.startLibreDiscovery(this, false);
                connectionRequested = true;
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Rebuilds the lists in case the feature flag changed while paused. The adapter is not
        // notified here, so the rows update on the next notify or the next bind.
        refreshMusicServices();

        // Waits 3500 ms before the first check, giving the discovery started above time to
        // connect.
        scheduleNowPlayingCheck(3500);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.debug("AvatarConnect.MusicMainFragment", "onStop");
    }
}
