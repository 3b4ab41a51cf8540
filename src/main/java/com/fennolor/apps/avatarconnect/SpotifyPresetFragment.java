/*
 * Lists the connected device's saved playlist presets in a one-column list and lets the user play,
 * save, rename or clear each slot through the device manager's remote manager. onActivityCreated
 * finds the list and builds the adapter, and onResume re-reads the device, registers a broadcast
 * receiver, starts discovery and asks the device for preset count, empty mask and streaming state.
 * onPause undoes the receiver and the discovery. The adapter takes its row count from
 * SbxMusicServicesManager's preset title list and uses the device's preset mask to choose each
 * row's label and play state, with names kept locally in indexed preferences under
 * "SPOTIFY_PRESET". Broadcasts and the handler's message 0 drive a now-playing request that
 * retries every 3 seconds while the device is not connected.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.lib.protocolmgr.definitions.SpotifyControl;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

public class SpotifyPresetFragment extends Fragment {

    /**
     * Most recent rename dialog; the text watcher reads its positive button through this field, so
     * it is assigned right after create() and before any typing can happen.
     */
    private AlertDialog dialog;

    /**
     * Both this and device are re-read in onActivityCreated and onResume; when device is null,
     * play, menu actions and dialog saves do nothing.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    /**
     * Keeps registration and unregistration paired, because unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private SbxConnectionManager connectionManager = null;
    /**
     * Set true once discovery is started in onResume and false once it is stopped in onPause.
     */
    private boolean connectionRequested = false;
    /**
     * Retries used by the current now-playing chain; scheduleNowPlayingUpdate resets it to 0, and
     * the check against 5 allows counts 0 through 5, so at most 6 retries 3 seconds apart.
     */
    private int retryCount = 0;
    private StateFulRecyclerView recyclerView = null;
    private RecyclerViewAdapter adapter = null;
    private ArrayList items = null;
    private TvGridLayoutManager layoutManager;
    /**
     * Save entry of the most recently shown popup, enabled only while the device reports streaming
     * active.
     */
    private MenuItem overflowSaveItem;

    /**
     * Positive button of the rename dialog, fetched in beforeTextChanged and set back to null in
     * afterTextChanged, so it is non-null only during one text change.
     */
    private Button okButton = null;

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Listens for the three actions added in registerReceiver; the first two restart the
     * now-playing request with no delay, and the third rebuilds music service data and redraws
     * every row.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action makes action.equals throw; the catch logs it, so a bad
            // intent cannot crash the receiver.
            try {
                String action = intent.getAction();

                if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                    Log.debug("AvatarConnect.SpotifyPresetFragment", "ACTION_ON_DEVICE_CONNECTED");
                    scheduleNowPlayingUpdate(0);
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
                    Log.debug("AvatarConnect.SpotifyPresetFragment", "ACTION_REFRESH_DEVICE_MODE");
                    scheduleNowPlayingUpdate(0);
                }else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SPOTIFY_CONTROL")) {
                    Log.debug("AvatarConnect.SpotifyPresetFragment", "ACTION_REFRESH_DEVICE_MODE");
                    initMusicServices();
                    refreshAdapter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only message 0 is handled; it is posted by scheduleNowPlayingUpdate and reposts itself while
     * the device is not connected.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    if (device != null) {
                        try {
                            // Only Wi-Fi capable devices with a connection manager are polled, and
                            // other devices ignore the message.
                            if (DeviceUtils.supportsWifi(device.deviceType) && connectionManager != null) {
                                if (deviceManager.isConnected()) {
                                    // Once connected, now playing is requested for the current
                                    // source a single time, and any queued retry is dropped.
                                    MusicFolderHelper.requestNowPlaying(MusicFolderHelper.currentSource);
                                    handler.removeMessages(0);
                                } else {
                                    Log.debug("AvatarConnect.SpotifyPresetFragment", "Retry get now playing UI");
                                    // Any pending copy is removed before reposting, so only one
                                    // delayed retry is queued at a time.
                                    if (retryCount <= 5) {
                                        if (handler != null) {
                                            handler.removeMessages(0);
                                            handler.sendEmptyMessageDelayed(0, 3000);
                                            retryCount++;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Resets the retry budget and replaces any pending message 0, so a new trigger restarts one
     * request chain instead of adding a second; a delay of 0 runs it on the next looper pass.
     */
    private void scheduleNowPlayingUpdate(int delay) {
        retryCount = 0;
        if (handler != null) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * position is the row's adapter position, used as the preset slot index for every device
     * command and preference entry.
     */
    private void showPresetMenu(final int position, View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.spotify_preset_overflow_menu, popupMenu.getMenu());

            overflowSaveItem = popupMenu.getMenu().findItem(R.id.save);

            // With no device, the Save item keeps whatever enabled state the menu resource gives
            // it.
            if (device!=null) {
                if (device.spotifyActive) {
                    overflowSaveItem.setEnabled(true);
                } else {
                    overflowSaveItem.setEnabled(false);
                }
            }

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Each action needs a device and a live connection, and otherwise shows the
                    // not-connected notice; rename and save both open the same dialog but pass
                    // different operation codes.
                    switch (item.getItemId()) {
                        case R.id.rename:
                            Log.debug("AvatarConnect.SpotifyPresetFragment", "rename pressed : " + position);

                            if (device != null) {

                                if (deviceManager.isConnected()) {

                                    showRenameDialog("SPOTIFY_PRESET", position,
                                            SpotifyControl.OPERATIONS.SET_SPOTIFY_NAME.getValue());
                                } else {
                                    MainActivity.showDeviceNotConnected(getActivity());
                                }
                            }
                            break;

                        case R.id.clear:
                            Log.debug("AvatarConnect.SpotifyPresetFragment", "clear pressed : " + position);

                            if (device != null) {

                                if (deviceManager.isConnected()) {

                                    // Clear sends the delete to the device, then drops the local
                                    // name and redraws; the local name is removed without waiting
                                    // for any reply from the device.
                                    deviceManager.getRemoteManager().deletePreset(SpotifyControl.OPERATIONS.DELETE_PRESET.getValue(), position);

                                    PreferencesUtils.removeIndexedString(getActivity(), "SPOTIFY_PRESET", position);

                                    refreshAdapter();

                                } else {
                                    MainActivity.showDeviceNotConnected(getActivity());
                                }
                            }
                            break;

                        case R.id.save:
                            Log.debug("AvatarConnect.SpotifyPresetFragment", "save pressed : " + position);

                            if (device != null) {

                                if (deviceManager.isConnected()) {

                                    showRenameDialog("SPOTIFY_PRESET", position,
                                            SpotifyControl.OPERATIONS.SAVE_PRESET.getValue());
                                } else {
                                    MainActivity.showDeviceNotConnected(getActivity());
                                }
                            }
                            break;
                    }
                    // Every click is reported as handled, including ids not matched above.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * prefString is the preference key, position the slot, and openration either SAVE_PRESET or
     * SET_SPOTIFY_NAME, which decides what the OK button does.
     */
    private void showRenameDialog(final String prefString, final int position, final int openration) {
        try {

            String presetName = PreferencesUtils.getIndexedString(getActivity(), prefString, position);
            // Placeholder values are swapped for a default title numbered from 1, so slot 2 is
            // prefilled with the playlist string followed by " 3".
            if (presetName.equalsIgnoreCase("UNKNOWN")) {
                presetName = getResources().getString(R.string.spotify_playlist) + " " + String.valueOf(position + 1);
            } else if (presetName.equalsIgnoreCase(getString(R.string.no_preset_saved))) {
                presetName = getResources().getString(R.string.spotify_playlist) + " " + String.valueOf(position + 1);
            }

            View rename_dialog_layout = View.inflate(getActivity(), R.layout.spotify_rename_edittext, null);

            final EditText editText = rename_dialog_layout.findViewById(R.id.spotify_edittext_rename);
            ImageButton cleanTextButton = rename_dialog_layout.findViewById(R.id.btn_clear_text);
            editText.setText(presetName);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getResources().getString(R.string.preset_name));

            builder.setCancelable(true);

            builder.setView(rename_dialog_layout);
            editText.requestFocus();

            // The clear button empties the field and removes any error shown on it.
            if (cleanTextButton != null) {
                cleanTextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editText != null) {
                            editText.setText("");
                            editText.setError(null);
                        }
                    }
                });
            }

            if (editText != null) {
                // Keeps OK enabled only while the text has a non-blank character, for example "
                // " disables OK and turns it grey; the button exists only after show(), so it is
                // looked up from dialog on each change.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        Log.debug("AvatarConnect.SpotifyPresetFragment", "[beforeTextChanged] s.length() : " + s.length() + " count : " + count + " s : " + s);

                        try {

                            if (dialog != null) {
                                okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        Log.debug("AvatarConnect.SpotifyPresetFragment", "[onTextChanged] s : " + s + " count : " + count + " start : " + start + " before : " + before);

                        try {

                            if (okButton != null) {

                                // Enabled only when the text is non-empty and not all whitespace;
                                // the color below uses the same test.
                                okButton.setEnabled(!TextUtils.isEmpty(s) && !s.toString().trim().isEmpty());

                                if (TextUtils.isEmpty(s) || s.toString().trim().length() == 0) {
                                    okButton.setTextColor(getResources().getColor(R.color.grey));
                                } else {
                                    okButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        Log.debug("AvatarConnect.SpotifyPresetFragment", "[afterTextChanged] s " + s);

                        okButton = null;
                    }
                });

            }

            // The name is trimmed and blank input falls back to the numbered default; a save
            // stores the name and then asks the device to save the slot, while a rename only
            // stores the name locally and sends nothing to the device.
            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {

                            try {
                                String customName = editText.getText().toString().trim();

                                if (customName.length() == 0) {
                                    customName = getString(R.string.spotify_playlist) + " " + String.valueOf(position + 1);
                                }

                                if (device != null) {

                                    if (openration == SpotifyControl.OPERATIONS.SAVE_PRESET.getValue()) {
                                        Log.debug("AvatarConnect.SpotifyPresetFragment", " customName : " + customName);

                                        PreferencesUtils.setIndexedString(getActivity(), prefString, position, customName);

                                        deviceManager.getRemoteManager().savePreset(SpotifyControl.OPERATIONS.SAVE_PRESET.getValue(), position);

                                        refreshAdapter();
                                    } else if (openration == SpotifyControl.OPERATIONS.SET_SPOTIFY_NAME.getValue()) {

                                        PreferencesUtils.setIndexedString(getActivity(), prefString, position, customName);

                                        refreshAdapter();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }
            });

            // Assigned before show() so that the text watcher, which reads dialog, can reach the
            // OK button.
            dialog = builder.create();

            dialog.show();

            MainActivity.applyDialogStyle(dialog);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter's row count comes from SbxMusicServicesManager.SpotifyPreset.titleList, so this
     * runs before the adapter is built and again when a REFRESH_SPOTIFY_CONTROL broadcast arrives.
     */
    private void initMusicServices() {
        SbxMusicServicesManager.init(getContext());
    }

    /**
     * Sends PLAY_PRESET with the slot index; it needs a device and a live connection, and
     * otherwise shows the not-connected notice.
     */
    private void playPreset(int position) {

        Log.debug("AvatarConnect.SpotifyPresetFragment", "[selectMusicService]");

        try {

            if (device != null) {

                if (deviceManager.isConnected()) {

                    deviceManager.getRemoteManager().playPreset(SpotifyControl.OPERATIONS.PLAY_PRESET.getValue(), position);
                } else {
                    MainActivity.showDeviceNotConnected(getActivity());

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Setup RecyclerView
     */
    private void setupRecyclerView() {

        try {

            initMusicServices();
            // Single-column grid, and the span lookup gives every position one span, so each
            // preset takes a full line.
            layoutManager = new TvGridLayoutManager(getContext(), 1);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });

            // If initView did not find the list in the activity, no adapter is created, and
            // refreshAdapter then does nothing.
            if (recyclerView != null) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);

                adapter = new RecyclerViewAdapter(getActivity());
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebinds every row, which re-reads names from preferences and the enabled state from the
     * device mask; it is called after each local change to a preset.
     */
    private void refreshAdapter() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void registerReceiver() {

        // Registers only once, however many times onResume runs before onPause.
        if (!receiverRegistered) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SPOTIFY_CONTROL");
            getActivity().registerReceiver(connectionReceiver, filter);
        }
        receiverRegistered = true;
    }

    private void unregisterReceiver() {

        if (receiverRegistered) {
            getActivity().unregisterReceiver(connectionReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Searches the activity's view hierarchy, so the fragment's layout must already be attached,
     * which holds by onActivityCreated and onResume.
     */
    public void initView(){
        Log.debug("AvatarConnect.SpotifyPresetFragment", "onInitialize");
        recyclerView = this.getActivity().findViewById(R.id.spotify_recycler_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.debug("AvatarConnect.SpotifyPresetFragment", "onActivityCreated");

        // The device must be fetched before setupRecyclerView, because binding reads device for
        // labels and play state.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        connectionManager = SbxConnectionManager.getInstance(this.getContext());

        initView();

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        setupRecyclerView();
        MainActivity.refreshToolbar(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("AvatarConnect.SpotifyPresetFragment", "onCreate");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);

        Log.debug("AvatarConnect.SpotifyPresetFragment", "[onCreateOptionsMenu]");

        inflater.inflate(R.menu.spotify_instruction_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_spotify_presets, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.debug("AvatarConnect.SpotifyPresetFragment", "[onOptionsItemSelected]");

        try {

            switch (item.getItemId()) {

                case R.id.open_instruction:
                    try {

                        MainActivity.showFragment(getActivity(),
                                R.id.main_container,
                                new SpotifyInstructionFragment(),
                                SpotifyInstructionFragment.class.getName(),
                                R.string.spotify);

                    } catch (ActivityNotFoundException e) {

                        e.printStackTrace();
                    }

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops broadcast updates while paused, mirroring the registration in onResume.
        unregisterReceiver();

        // Discovery is stopped under the same device checks used to start it, but without the
        // Wi-Fi connected check, so a stop may be sent when no start was made.
        if (device != null && DeviceUtils.supportsWifi(device.deviceType)) {

            try {
                connectionManager.stopLibreDiscovery(this);
                connectionRequested = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {

            Log.debug("AvatarConnect.SpotifyPresetFragment", "[onPrepareOptionsMenu]");

            MenuItem item = menu.findItem(R.id.open_instruction);

            // The help item is forced visible with the guide icon each time the menu is prepared.
            if (item != null) {
                item.setVisible(true);
                item.setIcon(R.drawable.btn_help_guide);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initView();

        registerReceiver();

        // Re-read on each resume so that a device change made while the fragment was paused is
        // picked up before anything is drawn or requested.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        connectionManager = SbxConnectionManager.getInstance(this.getContext());

        // Discovery is started only for a Wi-Fi capable device while the phone is on Wi-Fi.
        if (device != null && DeviceUtils.supportsWifi(device.deviceType) && Utils.isWifiConnected(getContext())) {

            try {
                connectionManager.startLibreDiscovery(this, false);
                connectionRequested = true;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        if(device != null) {
            // Asks the device for the number of presets, which slots are empty and whether
            // streaming is active; rows are drawn from device.spotifyPresetMask, and the Save item
            // from device.spotifyActive.
            deviceManager.getRemoteManager().getNumPreset(SpotifyControl.OPERATIONS.GET_NUM_PRESET.getValue());
            deviceManager.getRemoteManager().requestSpotifyPresetEmptyMask(SpotifyControl.OPERATIONS.GET_PRESET_EMPTY_MASK.getValue());
            deviceManager.getRemoteManager().requestSpotifyStreamingState(SpotifyControl.OPERATIONS.GET_STREAMING_STATE.getValue());
        }

        // Starts the now-playing chain with a fresh retry budget.
        scheduleNowPlayingUpdate(0);

        try {

            // Screen usage is reported only while connected, and Throwable is caught so that a
            // reporting failure cannot break onResume.
            if (deviceManager != null && deviceManager.isConnected()) {
                AnalyticsUtils.sendScreenUsage((SbxApplication) (this.getActivity().getApplicationContext()), "Spotify");
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Rows read shared static lists in SbxMusicServicesManager while holding the lock of
     * MusicServices.titleList, and the preset names come from preferences.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        public RecyclerViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {

            // The count stays 0 when the title list is null or reading its size fails, which
            // leaves the list empty.
            int count = 0;

            if (SbxMusicServicesManager.SpotifyPreset.titleList != null) {

                synchronized (SbxMusicServicesManager.MusicServices.titleList) {

                    try {

                        count = SbxMusicServicesManager.SpotifyPreset.titleList.size();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return count;
        }


        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {

            if (SbxMusicServicesManager.SpotifyPreset.titleList != null) {

                synchronized (SbxMusicServicesManager.MusicServices.titleList) {

                    try {

                        SbxMusicServicesManager.SpotifyPreset.isCard(position);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Every row is given view type 0, so one layout serves all positions.
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            // Unlike the two methods above, this does not check for null before locking, so a null
            // MusicServices.titleList throws here outside the try block.
            synchronized (SbxMusicServicesManager.MusicServices.titleList) {

                try {

                    if (viewHolder instanceof SpotifyPresetItem) {

                        if (((SpotifyPresetItem) viewHolder).nameView != null && device != null) {

                            // A slot marked in the preset mask shows its stored name, with
                            // "UNKNOWN" replaced by the numbered default, for example position 0
                            // becomes the playlist string followed by " 1"; an unmarked slot shows
                            // the no-preset text.
                            if (MainActivity.isBitSet(position, device.spotifyPresetMask)) {

                                String presetName = PreferencesUtils.getIndexedString(getActivity(), "SPOTIFY_PRESET", position);

                                if (presetName.equalsIgnoreCase("UNKNOWN")) {
                                    presetName = getResources().getString(R.string.spotify_playlist) +  " " + String.valueOf(position + 1);
                                }
                                ((SpotifyPresetItem) viewHolder).nameView.setText(presetName);
                            } else {
                                ((SpotifyPresetItem) viewHolder).nameView.setText(getResources().getString(R.string.no_preset_saved));
                            }
                        }

                        if (((SpotifyPresetItem) viewHolder).icon != null) {

                            // Number icons exist only for positions 0 to 2, and any other position
                            // keeps the icon already in the layout or the recycled holder.
                            switch (position) {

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

                        // Play is enabled only for slots the mask marks as saved, using the same
                        // test as the label.
                        if (((SpotifyPresetItem) viewHolder).playButton != null && device != null) {

                            if (MainActivity.isBitSet(position, device.spotifyPresetMask)) {

                                ((SpotifyPresetItem) viewHolder).playButton.setEnabled(true);
                            } else {
                                ((SpotifyPresetItem) viewHolder).playButton.setEnabled(false);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            View view = layoutInflater.inflate(R.layout.spotify_preset_item, viewGroup, false);
            RecyclerView.ViewHolder viewHolder = new SpotifyPresetItem(view);

            return viewHolder;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

    }

    /**
     * Clicking the whole row or the play button plays the slot, and the overflow button opens the
     * preset menu; getPosition() supplies the slot index at click time, not at bind time.
     */
    public class SpotifyPresetItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView nameView;
        ImageButton overflowButton;
        ImageButton playButton;
        View divider;

        public SpotifyPresetItem(View view) {
            super(view);

            view.setOnClickListener(this);

            icon = view.findViewById(R.id.spotify_preset_icon);
            nameView = view.findViewById(R.id.spotify_preset_name);
            overflowButton = view.findViewById(R.id.spotify_preset_overflow);
            playButton = view.findViewById(R.id.spotify_play_icon);
            divider = view.findViewById(R.id.item_line);

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.debug("AvatarConnect.SpotifyPresetFragment", "[spotify_preset_overflow setOnClickListener]");

                    showPresetMenu(getPosition(), v);
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.debug("AvatarConnect.SpotifyPresetFragment", "[spotify_play_icon setOnClickListener]");

                    playPreset(getPosition());
                }
            });

        }

        @Override
        public void onClick(View view) {

            Log.debug("AvatarConnect.SpotifyPresetFragment", "[onClick]");

            playPreset(getPosition());
        }


    }

}
