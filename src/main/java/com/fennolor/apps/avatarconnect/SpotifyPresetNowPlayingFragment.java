/*
 * Lets the user pick one of the device's Spotify preset slots, name it, and send a save-preset
 * command for that slot. onActivityCreated gets the device manager, binds the name field and
 * buttons, and builds a one-column list whose rows come from
 * SbxMusicServicesManager.SpotifyPreset. onResume binds the views again, registers the broadcast
 * receiver and asks the device for the preset empty mask and the streaming state. The selected row
 * index, selectedPosition, is shared by row clicks, the adapter's highlighting and the save
 * button. The save button stores the name in preferences under SPOTIFY_PRESET at that index, sends
 * the save command and goes back.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.lib.protocolmgr.definitions.SpotifyControl;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class SpotifyPresetNowPlayingFragment extends Fragment
{
    private static final String             TAG                              = "AvatarConnect.SpotifyPresetNowPlayingFragment";

    private TvGridLayoutManager             layoutManager;

    private SbxDeviceManager                deviceManager                    = null;
    private SbxDevice                       device                           = null;

    /**
     * Keeps registerReceiver and unregisterReceiver paired, so the receiver is registered at most
     * once between onResume and onPause.
     */
    private boolean                         receiverRegistered               = false;

    private SbxConnectionManager            connectionManager                = null;

    private boolean                         isInitialized                    = false;

    private int                             retryCount                       = 0;

    private StateFulRecyclerView            recyclerView                     = null;
    private SpotifyPresetNowPlayingFragment.RecyclerViewAdapter recyclerViewAdapter          = null;

    private EditText                        presetNameInput                  = null;
    private Button                          savePresetButton                 = null;

    private TextWatcher                     presetNameWatcher                = null;

    /**
     * Zero-based index of the chosen preset slot, so the first row starts selected. Row clicks set
     * it, and it serves as both the preference index and the slot number sent to the device.
     */
    private int                             selectedPosition                 = 0;

    private ImageButton                     clearTextButton                  = null;

    /**
     * One listener for the clear and save buttons, chosen by the clicked view's id; initViews
     * attaches it to both.
     */
    private View.OnClickListener            clickListener                    = new View.OnClickListener()
                                                                             {

                                                                                 @Override
                                                                                 public void onClick(View v)
                                                                                 {
                                                                                     switch (v.getId())
                                                                                     {
                                                                                     case R.id.btn_clear_text:
                                                                                         if (presetNameInput != null)
                                                                                         {
                                                                                             presetNameInput.setText("");
                                                                                             // Also removes any error shown on the field, so the
                                                                                             // emptied input starts without a message.
                                                                                             presetNameInput.setError(null);
                                                                                         }
                                                                                         break;
                                                                                     case R.id.btn_save_preset:
                                                                                         try
                                                                                         {
                                                                                             // Saving needs a known device and a live connection.
                                                                                             // With no device the click does nothing, and when
                                                                                             // disconnected the user is shown the not-connected
                                                                                             // notice and nothing is stored.
                                                                                             if (device != null)
                                                                                             {
                                                                                                 if (deviceManager.isConnected())
                                                                                                 {
                                                                                                     if (presetNameInput != null)
                                                                                                     {
                                                                                                         String inputPresetName = presetNameInput.getText().toString().trim();
                                                                                                         // A blank or whitespace-only name falls back to the
                                                                                                         // default label plus the one-based slot. For
                                                                                                         // example, selectedPosition 2 gives the
                                                                                                         // spotify_playlist text, a space and 3.
                                                                                                         if (inputPresetName.length() == 0)
                                                                                                         {
                                                                                                             inputPresetName = getString(R.string.spotify_playlist) + " "
                                                                                                                     + String.valueOf(selectedPosition + 1);
                                                                                                         }

                                                                                                         // The name is kept locally under the SPOTIFY_PRESET
                                                                                                         // key at the zero-based slot index; initViews, row
                                                                                                         // clicks and onBindViewHolder read it back with the
                                                                                                         // same key and index.
                                                                                                         PreferencesUtils.setIndexedString(getActivity(), "SPOTIFY_PRESET", selectedPosition, inputPresetName);
                                                                                                     }
                                                                                                     // The device is told to save into the same
                                                                                                     // zero-based slot that the name was stored under,
                                                                                                     // and only then does the screen go back.
                                                                                                     if (deviceManager != null)
                                                                                                         deviceManager.getRemoteManager().savePreset(SpotifyControl.OPERATIONS.SAVE_PRESET.getValue(), selectedPosition);
                                                                                                     MainActivity.goBack(getActivity());
                                                                                                 } else
                                                                                                 {
                                                                                                     MainActivity.showDeviceNotConnected(getActivity());
                                                                                                 }

                                                                                             }
                                                                                         } catch (Exception e)
                                                                                         {
                                                                                             e.printStackTrace();
                                                                                         }
                                                                                         break;
                                                                                     }

                                                                                 }
                                                                             };

    public SpotifyPresetNowPlayingFragment()
    {

    }

    private void initMusicServices()
    {
        SbxMusicServicesManager.init(getContext());
    }

    /**
     * Builds the list once initViews has run: it loads the music services data, then attaches the
     * layout manager and the adapter. If initViews found no recycler view, the list part is
     * skipped, and any exception is only printed.
     */
    private void setupRecyclerView()
    {
        try
        {
            initMusicServices();

            // One span, with every item taking one span, makes the grid behave as a single-column
            // list.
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
                // Tells the RecyclerView that item changes do not resize the view itself, so
                // updates need not re-measure its bounds.
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);
                recyclerViewAdapter = new SpotifyPresetNowPlayingFragment.RecyclerViewAdapter(getActivity());
                recyclerView.setAdapter(recyclerViewAdapter);
                recyclerViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Forces a full rebind; it runs after a row click and when the preset data is refreshed by
     * broadcast.
     */
    private void refreshAdapter()
    {
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Only REFRESH_SPOTIFY_CONTROL changes anything: it reloads the music services data and
     * rebinds the list, so rows reflect the new preset data. The other two actions are only
     * logged.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();

                if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected"))
                {
                    Log.debug(TAG, "ACTION_ON_DEVICE_CONNECTED");
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE"))
                {
                    Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE");
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SPOTIFY_CONTROL"))
                {
                    Log.debug(TAG, "ACTION_REFRESH_SPOTIFY_CONTROL");
                    initMusicServices();
                    refreshAdapter();
                }
            } catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    };

    /**
     * Handles message 0 only. It stops unless the device is known, connected and Wi-Fi capable and
     * a connection manager exists; it then marks Spotify as the current music source and drops any
     * queued message 0.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 0:
            {
                if (device != null)
                {
                    try
                    {
                        if (!deviceManager.isConnected())
                            return;
                        if (!DeviceUtils.supportsWifi(device.deviceType))
                        {
                            return;
                        }

                        if (connectionManager != null)
                        {
                            boolean isConnectedToCloud = deviceManager.isConnected();
                            if (!isConnectedToCloud)
                            {
                                Log.debug(TAG, "Retry get now playing UI");
                                if (retryCount <= 5 && handler != null)
                                {
                                    handler.removeMessages(0);
                                    handler.sendEmptyMessageDelayed(0, 3000);
                                    retryCount++;
                                }
                            } else
                            {
                                MusicFolderHelper.setCurrentSource(MusicFolderHelper.SPOTIFY_SOURCE);
                                handler.removeMessages(0);
                            }

                        }
                    } catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
                break;
            }
        }
    };

    /**
     * Registers for the three device broadcasts on the host activity; it runs from onResume and is
     * undone in onPause, so the receiver only runs while the fragment is resumed.
     */
    private void registerReceiver()
    {
        if (!receiverRegistered)
        {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            intentfilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            intentfilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SPOTIFY_CONTROL");
            getActivity().registerReceiver(deviceReceiver, intentfilter);
        }
        receiverRegistered = true;
    }

    private void unregisterReceiver()
    {
        if (receiverRegistered)
        {
            getActivity().unregisterReceiver(deviceReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Looks up the list, name field and buttons, fills the field with the selected slot's stored
     * name, and attaches the text watcher again. It runs from both onActivityCreated and onResume,
     * so it must stay safe to repeat. The list is looked up through the activity, while the other
     * views come from this fragment's own view.
     */
    public void initViews()
    {
        Log.debug(TAG, "onInitialize");
        recyclerView = (StateFulRecyclerView) getActivity().findViewById(R.id.spotify_nowplaying_recycler_view);

        presetNameInput = (EditText) getView().findViewById(R.id.et_preset_name);
        savePresetButton = (Button) getView().findViewById(R.id.btn_save_preset);
        clearTextButton = (ImageButton) getView().findViewById(R.id.btn_clear_text);

        savePresetButton.setOnClickListener(clickListener);
        clearTextButton.setOnClickListener(clickListener);
        if (presetNameInput != null)
        {
            String presetName = PreferencesUtils.getIndexedString(getActivity(), "SPOTIFY_PRESET", selectedPosition);
            // A stored value equal to UNKNOWN, in any case, stands for no saved name and is
            // replaced by the default label with the one-based slot. For example, slot 0 shows the
            // spotify_playlist text followed by 1.
            if (presetName.equalsIgnoreCase("UNKNOWN"))
            {
                presetName = getResources().getString(R.string.spotify_playlist) + " " + String.valueOf(selectedPosition + 1);
            }
            presetNameInput.setText(presetName);
        }

        // Removing the previous watcher first keeps repeated initViews calls from stacking
        // listeners. Because the text is set above, before this removal, the old watcher still
        // sees that change on a repeat call.
        if (presetNameWatcher != null)
            presetNameInput.removeTextChangedListener(presetNameWatcher);
        presetNameWatcher = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Log.debug(TAG, "[onTextChanged] s " + s + " count " + count);
                // The button follows the length of the field, not the count of characters
                // inserted by this edit.
                if (savePresetButton != null)
                    savePresetButton.setEnabled(false == (s.length() == 0));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                Log.debug(TAG, "[beforeTextChanged] s.length() : " + s.length() + " count : " + count + " s : " + s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                Log.debug(TAG, "[afterTextChanged] s " + s);
                try
                {
                    s.toString();
                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        };
        presetNameInput.addTextChangedListener(presetNameWatcher);

    }

    /**
     * Resolves the device manager, device and connection manager before wiring the views. It then
     * builds the list, which needs the recyclerView found by initViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.debug(TAG, "onActivityCreated");
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        initViews();
        setupRecyclerView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.debug(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(R.layout.fragment_spotify_preset_nowplaying, container, false);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Unregistering here mirrors registerReceiver in onResume, so no broadcast reaches this
     * fragment while it is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Wires the views and registers the receiver again, then re-reads the device manager, device
     * and connection manager from their shared sources. With a device present, it requests the
     * preset empty mask and the streaming state through the remote manager.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        initViews();
        registerReceiver();
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        if (device != null)
        {
            SbxDeviceManager manager = deviceManager;
            manager.getRemoteManager().requestSpotifyPresetEmptyMask(SpotifyControl.OPERATIONS.GET_PRESET_EMPTY_MASK.getValue());
            manager.getRemoteManager().requestSpotifyStreamingState(SpotifyControl.OPERATIONS.GET_STREAMING_STATE.getValue());
        }
        try
        {
            // Screen usage is reported only while connected; any Throwable from reporting is
            // printed and ignored, so resume still completes.
            if (deviceManager != null && deviceManager.isConnected())
            {
                AnalyticsUtils.sendScreenUsage((SbxApplication) getActivity().getApplicationContext(), "Spotify");
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Inner adapter over SbxMusicServicesManager.SpotifyPreset.keyList. Shared preset data is read
     * while holding SbxMusicServicesManager.SpotifyPreset.titleList.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context;

        public RecyclerViewAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * Returns 0 when keyList is null, and otherwise its size read under the titleList lock; a
         * read that throws also leaves 0.
         */
        @Override
        public int getItemCount()
        {
            Log.debug(TAG, "[getItemCount]");
            int count = 0;

            if (SbxMusicServicesManager.SpotifyPreset.keyList != null)
            {
                synchronized (SbxMusicServicesManager.SpotifyPreset.titleList)
                {
                    try
                    {
                        count = SbxMusicServicesManager.SpotifyPreset.keyList.size();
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

        /**
         * Always returns 0, so every row is inflated from the single item layout in
         * onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position)
        {
            Log.debug(TAG, "[getItemViewType]");

            if (SbxMusicServicesManager.SpotifyPreset.keyList != null)
            {
                synchronized (SbxMusicServicesManager.SpotifyPreset.titleList)
                {
                    try
                    {
                        SbxMusicServicesManager.SpotifyPreset.isCard(position);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            return 0;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
        {
            super.onViewAttachedToWindow(holder);
        }

        /**
         * Binds a row from selectedPosition, the device's preset mask and the stored names, all
         * under the titleList lock. Each branch sets its state both ways because holders are
         * recycled between positions.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            Log.debug(TAG, "[onBindViewHolder]");

            synchronized (SbxMusicServicesManager.SpotifyPreset.titleList)
            {
                try
                {
                    if (viewHolder instanceof SpotifyPresetItem)
                    {
                        View itemView = viewHolder.itemView;
                        itemView.setSelected(position == selectedPosition);

                        // Non-selected rows get background 0, which clears any highlight left on a
                        // recycled holder.
                        if (position == selectedPosition)
                        {
                            itemView.setBackgroundResource(R.drawable.list_item_highlight_alpha);
                        }else{
                            itemView.setBackgroundResource(0);
                        }

                        if (((SpotifyPresetItem) viewHolder).name != null && device != null)
                        {
                            // A row shows a name only when MainActivity.isBitSet reports the row's
                            // bit set in device.spotifyPresetMask; otherwise it shows the
                            // no_preset_saved text. With the bit set at position 1 and nothing
                            // stored, the name becomes the spotify_playlist text, a space and 2.
                            if (MainActivity.isBitSet(position, device.spotifyPresetMask ))
                            {
                                String presetName = PreferencesUtils.getIndexedString(getActivity(), "SPOTIFY_PRESET", position);
                                if (presetName.equalsIgnoreCase("UNKNOWN"))
                                {
                                    presetName = getResources().getString(R.string.spotify_playlist) + " " + String.valueOf(position + 1);
                                }

                                ((SpotifyPresetItem) viewHolder).name.setText(presetName);
                                Log.debug(TAG, "nameFromSharePref " + presetName);
                            } else
                            {
                                ((SpotifyPresetItem) viewHolder).name.setText(getResources().getString(R.string.no_preset_saved));
                                Log.debug(TAG, "no_preset_saved ");
                            }
                        }
                        // Only the selected row shows its tick; INVISIBLE, rather than GONE, keeps
                        // the tick's space in every row so the layout does not shift.
                        if (((SpotifyPresetItem) viewHolder).tickedButton != null)
                        {
                            if (selectedPosition == position)
                            {
                                ((SpotifyPresetItem) viewHolder).tickedButton.setVisibility(View.VISIBLE);
                            } else
                            {
                                ((SpotifyPresetItem) viewHolder).tickedButton.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (((SpotifyPresetItem) viewHolder).icon != null)
                        {
                            // Number icons exist for positions 0 to 2 only; any other position
                            // keeps whatever icon the view already has.
                            switch (position)
                            {
                            case 0:
                                ((SpotifyPresetItem) viewHolder).icon.setImageResource(R.drawable.svg_icn_number_1);
                                break;
                            case 1:
                                ((SpotifyPresetItem) viewHolder).icon.setImageResource(R.drawable.svg_icn_number_2);
                                break;
                            case 2:
                                ((SpotifyPresetItem) viewHolder).icon.setImageResource(R.drawable.svg_icn_number_3);
                                break;
                            }
                        }

                    }

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            Log.debug(TAG, "[onCreateViewHolder]");

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spotify_preset_nowplaying_item, viewGroup, false);
            return new SpotifyPresetItem(view);
        }

    }

    /**
     * Holds one row's views and makes the whole row clickable, so a tap anywhere on the row
     * selects that slot.
     */
    public class SpotifyPresetItem extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView icon;
        TextView  name;
        ImageButton  playButton;
        ImageButton  tickedButton;
        View line;
        
        public SpotifyPresetItem(View view)
        {
            super(view);
            view.setOnClickListener(this);
            icon = (ImageView) view.findViewById(R.id.spotify_preset_icon);
            name = (TextView) view.findViewById(R.id.spotify_preset_name);
            tickedButton = (ImageButton) view.findViewById(R.id.spotify_preset_ticked);
            playButton = (ImageButton) view.findViewById(R.id.spotify_play_icon);
            line = view.findViewById(R.id.item_line);
        }

        @Override
        public void onClick(View v)
        {
            Log.debug(TAG, "[onClick]");
            // The holder's row index becomes the selected slot. The name field is then reloaded
            // for that slot, and the full rebind moves the highlight and the tick.
            selectedPosition = getPosition();
            if (presetNameInput != null)
            {
                String presetName = PreferencesUtils.getIndexedString(getActivity(), "SPOTIFY_PRESET", selectedPosition);
                if (presetName.equalsIgnoreCase("UNKNOWN"))
                {
                    presetName = getResources().getString(R.string.spotify_playlist) + " " + String.valueOf(selectedPosition + 1);
                }
                presetNameInput.setText(presetName);
            }
            refreshAdapter();
        }
    }

}
