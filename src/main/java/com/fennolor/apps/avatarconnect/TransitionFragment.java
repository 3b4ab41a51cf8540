/*
 * Shows the connected speaker's master volume, mute state and effect toggles, and sends user
 * changes back through the device manager's remote manager. onActivityCreated and onResume fetch
 * the shared SbxDevice and look up the views in initViews. onResume then wires the listeners,
 * binds the host activity's mini player, registers a broadcast receiver and redraws from the
 * device fields. Broadcasts from the logic layer redraw volume, mute, buttons and source text.
 * Volume drags are debounced through volumeHandler and may be held back by a safe-volume dialog.
 * onPause undoes the receiver and mini player binding, so each onResume must be matched by an
 * onPause.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicDurationHelper;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class TransitionFragment extends Fragment {

    /**
     * Fetched again on every resume. Most listeners call it without a null check, so they assume
     * onActivityCreated or onResume has already run.
     */
    private SbxDeviceManager deviceManager = null;
    /**
     * Device object whose fields (volume, muted, deviceType, deviceMode, nightOn, superWideOn and
     * so on) are read as the current state everywhere in this class. It is replaced on every
     * resume.
     */
    private SbxDevice device = null;
    /**
     * Holds the most recently created safe-volume dialog; each new prompt overwrites it.
     */
    private AlertDialog safeVolumeDialog;

    /**
     * Guards the register/unregister pair. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, and registering twice would deliver each broadcast twice.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Selects, in initViews, whether the draggable musicSeekBar or the read-only
     * musicLocationProgressBar is shown. It is static, so every instance shares the choice.
     */
    private static boolean useMusicSeekBar = false;
    /**
     * A music seek is sent on release only while this is non-null.
     */
    private MusicDurationHelper durationHelper;
    private ImageButton spotifyButton;

    ImageButton loopButton, sbxEffectButton, previousFileButton, nextFileButton, recordingButton, roarButton,
            masterVolumeDownButton, shuffleButton, masterVolumeUpButton, playPauseButton, xfiSuperwideButton,
            nightButton;
    /**
     * The master volume bar's max is 100 or 20 depending on device type (see initViews). Both bars
     * share seekBarChangeListener.
     */
    SeekBar masterVolumeSeekBar, musicSeekBar;
    TextView infoLine1, infoLine2, infoLine3, sourceText, infoLinePlay;
    ProgressBar musicLocationProgressBar;
    LinearLayout musicInfoLayout;
    RelativeLayout buttonLayout;
    ImageView albumArtView;

    ImageView miniplayerAlbumArt = null;
    ImageButton miniplayerPlayPauseButton = null;
    TextView miniplayerInfo1 = null;
    TextView miniplayerInfo2 = null;
    ProgressBar miniplayerSeekBar = null;
    ProgressBar miniplayerProgressBar = null;
    TextView miniplayerAlphabet = null;

    private LinearLayout pendingLayout = null;

    /**
     * Copy of device.volume taken by updateVolumeProgress before it is pushed to the bar.
     */
    int volumeLevel = 0;
    protected boolean isReady = false;
    private boolean isPending = false;
    /**
     * True while the user holds the volume thumb, and for a short time after release on one device
     * type. While it is set, volume-level broadcasts do not move the bar, so the thumb does not
     * jump under the finger.
     */
    private boolean isTrackingVolume = false;
    private boolean isSeekingMusic = false;
    /**
     * The latest user drag position on the music bar is kept in these two fields until release,
     * when it is turned into a seek.
     */
    private boolean hasMusicSeekChange = false;
    private int musicSeekProgress = 0;

    private boolean isActive = false;

    private int pendingValue = 0;
    /**
     * Baseline for the safe-volume check. It is updated by programmatic bar moves, successful
     * volume sends and both dialog choices.
     */
    private int lastVolume = 0;

    /**
     * Dispatches on the action string. Volume, hardware button, device mode, view and music info
     * actions update the screen. Battery, button enable and state, and connect/disconnect actions
     * are only logged here.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_VOLUME_LEVEL");
                // Skipping the bar update during a drag keeps a device echo from fighting the
                // finger. The mute state is still refreshed because it only changes the
                // volume-down button's selected state.
                if (isTrackingVolume == false) {
                    updateVolumeProgress();
                }

                updateMuteState();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_HW_BUTTON");
                refreshView();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_BATTERY_INFO");
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_HW_BUTTON_ENABLE");
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_HW_BUTTON_STATE");
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_ON_DEVICE_CONNECTED");
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_ON_DEVICE_DISCONNECTED");
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_DEVICE_MODE");
                updateSourceText();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_VIEW");
                refreshView();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_MUSIC_INFO")) {
                Log.debug("AvatarConnect.BassFragment", "ACTION_REFRESH_MUSIC_INFO");
                // Music info is redrawn by MainActivity for the host activity rather than by this
                // fragment.
                MainActivity.refreshMusicInfo(getActivity());
            }
        }
    };

    /**
     * Long-pressing volume down mutes the speaker. This listener is attached to that button only
     * in attachListeners, and any other id falls through.
     */
    public View.OnLongClickListener masterVolumeLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!deviceManager.isConnected()) {
                MainActivity.showDeviceNotConnected(getActivity());
                return true;
            }

            switch (v.getId()) {
                case R.id.imageButton_MasterVolumeDown:
                    Log.debug("AvatarConnect.BassFragment", "imageButton_MasterVolumeDown for Long click Listener");
                    deviceManager.getRemoteManager().mute();
                    // This is a programmatic setProgress, so onProgressChanged sees fromUser false
                    // and records lastVolume = 0, keeping the safe-volume baseline in step with
                    // the mute.
                    masterVolumeSeekBar.setProgress(0);
                    updateMuteState();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * One listener serves both bars, switching on the view id. Exceptions are printed rather than
     * rethrown so a failing remote call cannot crash the UI thread.
     */
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                switch (seekBar.getId()) {
                    case R.id.seekBar_MasterVolume :
                        if (deviceManager != null) {
                            if (!deviceManager.isConnected()) {
                                MainActivity.showDeviceNotConnected(getActivity());
                                if (fromUser) {
                                    // A user move while disconnected is undone by snapping the bar
                                    // back to the device's stored volume.
                                    masterVolumeSeekBar.setProgress(device.volume);
                                }
                                return;
                            }

                            if (fromUser) {
                                // Debounce: each user move cancels any pending what=1 message and
                                // queues a new one 300 ms later. Only the value the thumb rests on
                                // for 300 ms reaches the handler. For example, moves to 30, 31 and
                                // 32 within 100 ms of each other send only 32, 300 ms after the
                                // last move.
                                if (volumeHandler != null) {
                                    volumeHandler.removeMessages(1);
                                    Message msg = volumeHandler.obtainMessage(1);
                                    msg.arg1 = progress;
                                    volumeHandler.sendMessageDelayed(msg, 300);
                                }
                            } else {
                                // Programmatic changes, such as updateVolumeProgress during
                                // refreshView, record the baseline without sending anything back,
                                // so a device update is never echoed to the device.
                                lastVolume = progress;
                            }
                        }
                        break;
                    case R.id.seekBar_music:
                        if (deviceManager != null) {
                            if (!deviceManager.isConnected()) {
                                MainActivity.showDeviceNotConnected(getActivity());
                                if (fromUser) {
                                    musicSeekBar.setProgress(0);
                                }
                                return;
                            }

                            if (fromUser) {
                                // Only the position is recorded here; the seek itself is sent once
                                // in onStopTrackingTouch.
                                hasMusicSeekChange = fromUser;
                                musicSeekProgress = progress;
                                isSeekingMusic = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            try {
                switch (seekBar.getId()) {
                    case R.id.seekBar_MasterVolume :
                        isTrackingVolume = true;
                        break;
                    case R.id.seekBar_music:
                        isSeekingMusic = true;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.debug("AvatarConnect.BassFragment", "[onStopTrackingTouch]");
            try {
                switch (seekBar.getId()) {
                    case R.id.seekBar_MasterVolume :
                        if (device != null) {
                            // The analytics count is expressed as a percentage of the bar's scale.
                            // On the 100-step scale it equals the raw volume, for example 37 gives
                            // 37.
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                int count = (device.volume) * 100 / 100;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), count);

                                // For this device type the tracking flag clears 1 s after release.
                                // A volume broadcast arriving in that window, such as one caused
                                // by the debounced value sent 300 ms after the last move, does not
                                // pull the bar back.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isTrackingVolume = false;
                                    }
                                }, 1000);
                            } else {
                                int speakerVolume = device.volume;
                                // A 20-step volume is scaled to percent with integer division: 7
                                // gives 7*100/20 = 35, and 3 gives 15. The tracking flag clears at
                                // once for this type.
                                int count = (speakerVolume) * 100 / 20;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), count);
                                isTrackingVolume = false;
                            }
                        }
                        break;
                    case R.id.seekBar_music :
                        // A seek is sent only if the user actually moved the thumb during this
                        // drag and a helper is present. The flag is reset afterwards in every
                        // case, so a tap-and-release without movement never seeks.
                        if (hasMusicSeekChange && durationHelper != null) {
                            // Progress is on the 0..100 scale set in initViews. It is converted to
                            // a time within device.duration before seekTo.
                            deviceManager.getRemoteManager().seekTo((int) durationHelper.computeProgressTime(musicSeekProgress, device.duration));
                            Log.debug("AvatarConnect.BassFragment", " mSeekbarProgress " + musicSeekProgress);
                            if (volumeHandler != null) {
                                // isSeekingMusic stays true for 2.5 s after the seek request. It
                                // is posted on volumeHandler, so it runs on the same thread as the
                                // volume messages.
                                volumeHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isSeekingMusic = false;
                                        Log.debug("AvatarConnect.BassFragment", "mIsSeekingMusic " + isSeekingMusic);
                                    }
                                }, 2500);
                            }
                        }
                        hasMusicSeekChange = false;
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shared by every button. Any press while disconnected only shows the not-connected message.
     * Ids without a case below, such as play/pause, previous and next, do nothing further.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                if (!deviceManager.isConnected()) {
                    MainActivity.showDeviceNotConnected(getActivity());
                    return;
                }

                switch (v.getId()) {
                    case R.id.imageButton_SBXeffect:
                        Log.debug("AvatarConnect.BassFragment", "imageButton_SBXeffect");
                        MainActivity.showEffectsPanel(getActivity(), R.id.nowplaying_container);
                        break;
                    case R.id.imageButton_MasterVolumeDown:
                        // The analytics value reads device.volume right after the command is sent,
                        // so it reports whatever the device object holds at that moment, not
                        // necessarily the stepped value.
                        deviceManager.getRemoteManager().volumeDown();

                        try {
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                int count = (device.volume) * 100 / 100;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), count);
                            } else {
                                int speakerVolume = device.volume;
                                int count = (speakerVolume) * 100 / 20;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), count);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.imageButton_MasterVolumeUp:
                        deviceManager.getRemoteManager().volumeUp();

                        try {
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                int count = (device.volume) * 100 / 100;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), count);
                            } else {
                                int speakerVolume = device.volume;
                                int count = (speakerVolume) * 100 / 20;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), count);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.imageButton_night:
                        if (device != null) {
                            // Toggles by sending the opposite of the device's current night flag.
                            // The button's selected look changes later, when a refresh runs
                            // updateButtonVisibility from the device fields.
                            if (device.nightOn == true) {
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.NIGHT.getValue(), false);
                            } else {
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.NIGHT.getValue(), true);
                            }
                        }
                        break;
                    case R.id.imageButton_xfi_superwide:
                        if (device != null) {
                            if (device.superWideOn == true) {
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), false);
                            } else {
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), true);
                            }

                            try {
                                if (deviceManager != null && device != null) {
                                    if (deviceManager.isConnected()) {
                                        // The label is derived from device.superWideOn as read
                                        // after the request is sent. Whether that reflects the old
                                        // or the new state depends on when the device object is
                                        // updated.
                                        String toSend = (device.superWideOn) ? "Off" : "On";
                                        AnalyticsUtils.sendSuperWideXfi((SbxApplication) getActivity().getApplicationContext(), toSend, 0);
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds the fragment. Its messages, and runnables posted to it, run on that thread.
     * Message what=1 carries the requested volume in arg1.
     */
    @SuppressLint("HandlerLeak")
    private Handler volumeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        if (deviceManager != null) {
                            int volume = msg.arg1;
                            // Safe-volume gate: it triggers only on an upward crossing of 50 from
                            // at or below 50, and only until the user has accepted once. For
                            // example, lastVolume 45 and target 60 shows the dialog and sends
                            // nothing, while lastVolume 55 and target 70 is sent directly. On a
                            // 20-step bar the progress never exceeds 20, so the gate is only
                            // reached on the 100-step scale.
                            if (volume > 50 && lastVolume <= 50 && !MainActivity.safeVolumeAccepted) {
                                showSafeVolumeMessage(lastVolume, volume);
                                return;
                            }
                            deviceManager.getRemoteManager().setVolume(volume);
                            lastVolume = volume;
                            // A requested volume of 0 is sent as a volume and then also as a mute.
                            if (volume == 0) {
                                deviceManager.getRemoteManager().mute();
                            }
                            Log.debug("AvatarConnect.BassFragment", "setVolume normal :" + String.valueOf(volume));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transition, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug("AvatarConnect.BassFragment", "onPause");
        isActive = false;
        unregisterRefreshReceiver();
        releaseMiniPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("AvatarConnect.BassFragment", "onResume");
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        initViews();
        attachListeners();
        initMiniPlayer();
        registerRefreshReceiver();
        refreshView();
        updateSourceText();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*----------------------------------------------------------
    *
    *                      Private methods
    *
    *----------------------------------------------------------*/
    /**
     * Show safe volume Message
     *
     * @param previousVolume
     * @param targetVolume
     */
    private void showSafeVolumeMessage(final int previousVolume, final int targetVolume) {
        // Asks the user to confirm a jump above the safe level. Nothing has been sent when this
        // runs, so the outcome rests entirely on the chosen button: OK sends targetVolume, and
        // Cancel restores previousVolume on the bar. Exceptions while building or showing the
        // dialog are printed, leaving the volume unchanged.
        Log.debug("AvatarConnect.BassFragment", "[popSafeVolumeMessage]");
        try {
            try {
                String message = getResources().getString(R.string.safe_volume_message);
                String title = getResources().getString(R.string.safe_volume_message_title);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setTitle(title);
                // Not cancelable, so the user must pick a button. Dismissing by back or an outside
                // touch would leave the bar at the new position with no volume sent.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Repeats the handler's send path for the confirmed value, including the
                        // mute for 0.
                        if (deviceManager != null) {
                            deviceManager.getRemoteManager().setVolume(targetVolume);
                            lastVolume = targetVolume;
                            if (targetVolume == 0) {
                                deviceManager.getRemoteManager().mute();
                            }
                            // The flag is static on MainActivity, so once it is set every later
                            // crossing of 50 skips the dialog.
                            MainActivity.safeVolumeAccepted = true;
                            Log.debug("AvatarConnect.BassFragment", "setVolume targetVolume :" + String.valueOf(targetVolume));
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restores the bar and the baseline. The setProgress is programmatic, so
                        // onProgressChanged also records previousVolume as lastVolume while
                        // connected.
                        lastVolume = previousVolume;
                        if (masterVolumeSeekBar != null) {
                            masterVolumeSeekBar.setProgress(previousVolume);
                        }
                        Log.debug("AvatarConnect.BassFragment", "setVolume prevVolume :" + String.valueOf(previousVolume));
                        dialog.dismiss();
                    }
                });

                // The dialog is shown and also handed to MainActivity.registerDialog.
                safeVolumeDialog = builder.create();
                safeVolumeDialog.show();
                MainActivity.registerDialog(safeVolumeDialog);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    private void registerRefreshReceiver() {
        // Registers with the host activity for each action handled in refreshReceiver.
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_MUSIC_INFO");
            getActivity().registerReceiver(refreshReceiver, filter);
        }
        // Set after the guarded block, so a second call before unregistering is a no-op.
        isReceiverRegistered = true;
    }

    private void unregisterRefreshReceiver() {
        // Called from onPause so that broadcasts stop while the fragment is not in front. The flag
        // lets the next onResume register again.
        if (isReceiverRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        isReceiverRegistered = false;
    }

    private void updateSourceText() {
        if (sourceText != null) {
            if (device == null) {
                return;
            }
            // deviceMode 2 shows the USB playback label and 1 shows the SD music label. Any other
            // mode leaves the previous text in place.
            if (device.deviceMode == 2) {
                sourceText.setText(getResources().getText(R.string.usb_playback));
            } else if (device.deviceMode == 1) {
                sourceText.setText(getResources().getText(R.string.sd_music));
            }
        }
    }

    /**
     * Recomputes which effect buttons are shown from the device type and connection state. Nothing
     * changes while device is null.
     */
    private void updateButtonVisibility() {
        if (device != null) {
            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                if (roarButton != null) {
                    if (deviceManager.isConnected() == false) {
                        roarButton.setVisibility(View.INVISIBLE);
                    } else {
                        roarButton.setVisibility(View.INVISIBLE);
                    }
                }

                if (sbxEffectButton != null) {
                    if (deviceManager.isConnected() == false) {
                        sbxEffectButton.setVisibility(View.INVISIBLE);
                    } else {
                        sbxEffectButton.setVisibility(View.VISIBLE);
                    }
                }

                // The XFi superwide and night buttons are managed only for this device type. Their
                // enabled and selected states mirror the device's flags, so a toggle appears only
                // after the device state round-trips and a refresh runs.
                if (xfiSuperwideButton != null) {
                    if (device != null) {
                        if (deviceManager.isConnected() == true) {
                            xfiSuperwideButton.setVisibility(View.VISIBLE);
                            xfiSuperwideButton.setEnabled(device.superWideEnabled);
                            xfiSuperwideButton.setSelected(device.superWideOn);
                        } else {
                            xfiSuperwideButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                if (nightButton != null) {
                    if (device != null) {
                        if (deviceManager.isConnected() == true) {
                            nightButton.setVisibility(View.VISIBLE);
                            nightButton.setEnabled(device.nightEnabled);
                            nightButton.setSelected(device.nightOn);
                        } else {
                            nightButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

            } else {
                // For other device types only the roar and effect buttons are shown or hidden. The
                // superwide and night buttons keep whatever visibility the layout gave them.
                if (roarButton != null) {
                    if (deviceManager.isConnected() == false) {
                        roarButton.setVisibility(View.INVISIBLE);
                    } else {
                        roarButton.setVisibility(View.VISIBLE);
                    }
                }

                if (sbxEffectButton != null) {
                    if (deviceManager.isConnected() == false) {
                        sbxEffectButton.setVisibility(View.INVISIBLE);
                    } else {
                        sbxEffectButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The mini player views live in the activity's layout, not the fragment's. Each lookup is
     * null-checked because the host layout may lack them. It starts in a placeholder state: art
     * and play button hidden, the loading text shown, and the spinner visible.
     */
    public void initMiniPlayer() {
        miniplayerAlbumArt = (ImageView) getActivity().findViewById(R.id.miniplayer_albumart);
        if (miniplayerAlbumArt != null) {
            miniplayerAlbumArt.setImageResource(R.drawable.img_bg_20);
            miniplayerAlbumArt.setScaleType(ImageView.ScaleType.FIT_XY);
            miniplayerAlbumArt.setVisibility(View.INVISIBLE);
        }

        miniplayerPlayPauseButton = (ImageButton) getActivity().findViewById(R.id.miniplayer_playpause);
        if (miniplayerPlayPauseButton != null) {
            miniplayerPlayPauseButton.setOnClickListener(buttonClickListener);
            miniplayerPlayPauseButton.setSelected(false);
            miniplayerPlayPauseButton.setVisibility(View.INVISIBLE);
        }

        miniplayerInfo1 = (TextView) getActivity().findViewById(R.id.miniplayer_info1);
        if (miniplayerInfo1 != null) {
            miniplayerInfo1.setText(getString(R.string.loading));
        }

        miniplayerInfo2 = (TextView) getActivity().findViewById(R.id.miniplayer_info2);
        if (miniplayerInfo2 != null) {
            miniplayerInfo2.setText("");
        }

        miniplayerSeekBar = (ProgressBar) getActivity().findViewById(R.id.miniplayer_seekbar);
        if (miniplayerSeekBar != null) {
            miniplayerSeekBar.setProgress(0);
            miniplayerSeekBar.setMax(100);
        }

        miniplayerAlphabet = (TextView) getActivity().findViewById(R.id.miniplayer_alphabet);
        if (miniplayerAlphabet != null) {
            miniplayerAlphabet.setText("");
        }

        miniplayerProgressBar = (ProgressBar) getActivity().findViewById(R.id.miniplayer_progressbar);
        if (miniplayerProgressBar != null) {
            miniplayerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the mini player's texts and progress, detaches the click listener and drops the
     * references, so a paused fragment stops driving the activity's views. initMiniPlayer finds
     * them again on the next resume.
     */
    public void releaseMiniPlayer() {
        if (miniplayerAlbumArt != null) {
            miniplayerAlbumArt.setImageDrawable(null);
            miniplayerAlbumArt.setVisibility(View.VISIBLE);
            miniplayerAlbumArt = null;
        }

        if (miniplayerPlayPauseButton != null) {
            miniplayerPlayPauseButton.setOnClickListener(null);
            miniplayerPlayPauseButton = null;
        }

        if (miniplayerInfo1 != null) {
            miniplayerInfo1.setText("");
            miniplayerInfo1 = null;
        }

        if (miniplayerInfo2 != null) {
            miniplayerInfo2.setText("");
            miniplayerInfo2 = null;
        }

        if (miniplayerSeekBar != null) {
            miniplayerSeekBar.setProgress(0);
            miniplayerSeekBar = null;
        }

        if (miniplayerAlphabet != null) {
            miniplayerAlphabet.setText("");
            miniplayerAlphabet = null;
        }

        if (miniplayerProgressBar != null) {
            miniplayerProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /* Attach click and seek listeners */
    public void attachListeners() {
        // Must run after initViews, because every field here is dereferenced without a null check.
        recordingButton.setOnClickListener(buttonClickListener);
        sbxEffectButton.setOnClickListener(buttonClickListener);
        roarButton.setOnClickListener(buttonClickListener);
        previousFileButton.setOnClickListener(buttonClickListener);
        nextFileButton.setOnClickListener(buttonClickListener);
        playPauseButton.setOnClickListener(buttonClickListener);
        masterVolumeDownButton.setOnClickListener(buttonClickListener);
        masterVolumeUpButton.setOnClickListener(buttonClickListener);
        masterVolumeDownButton.setOnLongClickListener(masterVolumeLongClickListener);
        masterVolumeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        xfiSuperwideButton.setOnClickListener(buttonClickListener);
        nightButton.setOnClickListener(buttonClickListener);
        musicSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /* Init screen as per current settings */
    public void refreshView() {
        // Uses device and masterVolumeSeekBar directly, so it must run after initViews and after
        // device is set. In onResume it runs after registration, so a broadcast can also trigger
        // it.
        updateVolumeProgress();
        updateMuteState();
        updateButtonVisibility();
    }

    public void updateVolumeProgress() {
        // setProgress clamps to the bar's max; for example, 25 on the 20-step bar shows 20. When
        // the value changes it also fires onProgressChanged with fromUser false, which updates
        // lastVolume if connected.
        volumeLevel = device.volume;
        masterVolumeSeekBar.setProgress(volumeLevel);
    }

    public void updateMuteState() {
        // Mute is shown through the selected state of the volume-down button, the same button
        // whose long press mutes.
        Log.debug("AvatarConnect.BassFragment", "[updateMuteState] mDevice.SPEAKER_MUTE " + device.muted);
        if (device.muted) {
            masterVolumeDownButton.setSelected(true);
        } else {
            masterVolumeDownButton.setSelected(false);
        }
    }

    public void initViews() {
        // Looks up views through getView(), so it must run after onCreateView. It reads
        // device.deviceType, so device must be assigned before the call. It runs from both
        // onActivityCreated and onResume and rebuilds the same state each time.
        Log.debug("AvatarConnect.BassFragment", "onInitialize");

        musicInfoLayout = (LinearLayout) getView().findViewById(R.id.layout_MusicInfo);
        xfiSuperwideButton = (ImageButton) getView().findViewById(R.id.imageButton_xfi_superwide);
        nightButton = (ImageButton) getView().findViewById(R.id.imageButton_night);

        recordingButton = (ImageButton) getView().findViewById(R.id.imageButton_Recording);
        sbxEffectButton = (ImageButton) getView().findViewById(R.id.imageButton_SBXeffect);
        roarButton = (ImageButton) getView().findViewById(R.id.imageButton_Roar);
        playPauseButton = (ImageButton) getView().findViewById(R.id.imageButton_PlayPause);
        previousFileButton = (ImageButton) getView().findViewById(R.id.imageButton_PreviousFile);
        nextFileButton = (ImageButton) getView().findViewById(R.id.imageButton_NextFile);
        masterVolumeDownButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeDown);
        masterVolumeUpButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeUp);
        masterVolumeSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_MasterVolume);
        infoLine1 = (TextView) getView().findViewById(R.id.textView_InfoLine1);
        infoLine2 = (TextView) getView().findViewById(R.id.textView_InfoLine2);
        infoLine3 = (TextView) getView().findViewById(R.id.textView_InfoLine3);
        musicLocationProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar_Music_Location);
        shuffleButton = (ImageButton) getView().findViewById(R.id.imageButton_shuffle);
        sourceText = (TextView) getView().findViewById(R.id.textView_InfoLineSource);
        albumArtView = (ImageView) getView().findViewById(R.id.image_view_albumArt);
        loopButton = (ImageButton) getView().findViewById(R.id.imageButton_loop);
        infoLinePlay = (TextView) getView().findViewById(R.id.textView_InfoLinePlay);
        musicSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_music);
        spotifyButton = (ImageButton) getView().findViewById(R.id.imageButton_spotify);
        buttonLayout = (RelativeLayout) getView().findViewById(R.id.layout_button);

        // The bar's scale is chosen before any setProgress so that a restored volume is not
        // clamped to a previous max. This scale also sets which analytics formula applies and
        // whether the safe-volume gate is reachable.
        if (DeviceUtils.isSonicCarrier(device.deviceType)) {
            masterVolumeSeekBar.setMax(100);
        } else {
            masterVolumeSeekBar.setMax(20);
        }
        recordingButton.setVisibility(View.INVISIBLE);
        roarButton.setVisibility(View.INVISIBLE);
        musicLocationProgressBar.setProgress(0);
        musicLocationProgressBar.setMax(100);
        musicSeekBar.setMax(100);
        musicSeekBar.setProgress(0);

        // useMusicSeekBar chooses which position view is visible; exactly one of the two is shown.
        if (useMusicSeekBar) {
            if (musicLocationProgressBar != null) {
                musicLocationProgressBar.setVisibility(View.INVISIBLE);
            }

            if (musicSeekBar != null) {
                musicSeekBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (musicLocationProgressBar != null) {
                musicLocationProgressBar.setVisibility(View.VISIBLE);
            }

            if (musicSeekBar != null) {
                musicSeekBar.setVisibility(View.INVISIBLE);
            }
        }
        loopButton.setOnClickListener(buttonClickListener);
        shuffleButton.setOnClickListener(buttonClickListener);

        previousFileButton.setVisibility(View.VISIBLE);
        nextFileButton.setVisibility(View.VISIBLE);
        // Applies the same visibility choice to the progress bar again, with the same result.
        musicLocationProgressBar.setVisibility(useMusicSeekBar ? View.INVISIBLE : View.VISIBLE);
        infoLine1.setVisibility(View.VISIBLE);
        infoLine2.setVisibility(View.INVISIBLE);
        infoLine3.setVisibility(View.INVISIBLE);
        recordingButton.setVisibility(View.INVISIBLE);

        // The transport and mode buttons start disabled. Nothing in this class enables them again.
        shuffleButton.setEnabled(false);
        previousFileButton.setEnabled(false);
        nextFileButton.setEnabled(false);
        loopButton.setEnabled(false);
        playPauseButton.setEnabled(false);
    }

}
