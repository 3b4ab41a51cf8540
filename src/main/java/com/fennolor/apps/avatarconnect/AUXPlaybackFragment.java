/*
 * Drives the AUX-input playback screen for the current speaker device. User actions go to the
 * device manager's remote manager, and the fields of the shared SbxDevice are read back to redraw
 * the views. Status broadcasts from the app logic arrive through statusReceiver and usually end in
 * refreshViews. Volume changes are delayed by 300 ms through volumeHandler. While a change is
 * pending, the seekBarTracking and volumeAdjusting flags stop device volume broadcasts from moving
 * the slider back. Raising the level above 50 from 50 or below opens a confirmation dialog until
 * MainActivity.safeVolumeAccepted is set. deviceManager and device must be assigned before
 * bindViews, because bindViews reads device.deviceType.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.util.ArrayList;

/**
 * Lifecycle order is onActivityCreated, which binds views, attaches listeners and registers the
 * receiver, then onResume, which re-fetches the device, binds the activity's mini player and
 * refreshes. onPause undoes the receiver and the mini player binding.
 */
public class AUXPlaybackFragment extends Fragment {

    /**
     * Copied from device.genericPlayState. In updatePlayState the value 2 leaves the play/pause
     * buttons unselected and any other value selects them.
     */
    private int playState;

    private ImageButton spotifyButton;

    /**
     * Fetched from AppServices in onActivityCreated and again in onResume. The click, long-click
     * and seek bar handlers call isConnected on it directly, so they depend on those lifecycle
     * calls having run first.
     */
    private SbxDeviceManager deviceManager = null;
    /**
     * The device model whose fields (volume, muted, genericPlayState, roarLevel, nightOn,
     * superWideOn and others) are the source for every refresh. Commands sent to the remote
     * manager only show in the UI once these fields change.
     */
    private SbxDevice device = null;
    /**
     * Keeps registration and unregistration paired. Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and onActivityCreated and
     * onResume both try to register.
     */
    private boolean receiverRegistered = false;

    TextView initialSongAlbumView;

    SeekBar musicSeekBar;

    // mini player views owned by the activity
    ImageView miniAlbumArtView;
    ImageButton miniPlayPauseButton;
    TextView miniInfo1View;
    TextView miniInfo2View;
    ProgressBar miniSeekBar;
    TextView miniAlphabetView;

    LinearLayout musicInfoLayout;

    ImageButton recordingButton;
    ImageButton sbxEffectButton;
    ImageButton roarButton;

    ImageButton playPauseButton;
    ImageButton previousFileButton;
    ImageButton nextFileButton;
    ImageButton volumeDownButton;
    ImageButton volumeUpButton;

    ImageButton loopButton;
    ImageButton shuffleButton;

    ImageButton superWideButton;
    ImageButton nightButton;

    SeekBar masterVolumeSeekBar;

    TextView infoLine1View;
    TextView infoLine2View;
    TextView infoLine3View;
    ProgressBar locationProgressBar;

    TextView sourceInfoView;
    TextView playInfoView;
    ImageView albumArtView;

    ImageView albumIconView;

    /**
     * The level the UI currently shows, on the seek bar scale set in bindViews (0..100 or 0..20).
     * The volume buttons change it before the device confirms, and updateVolumeLevel overwrites it
     * from device.volume.
     */
    int currentVolume = 0;

    private ArrayAdapter<String> adapter = null;
    private ArrayList items = null;

    private boolean defaultOffFlag = false;
    private boolean defaultOnFlag = true;
    // true while the user drags the volume seek bar
    private boolean seekBarTracking = false;
    /**
     * Used only to clear seekBarTracking one second after a drag ends on SonicCarrier devices.
     * onStartTrackingTouch removes its pending callbacks, so an earlier timer cannot end a new
     * drag early.
     */
    private final Handler volumeTrackingHandler = new Handler();

    // true while a volume button change is pending, so device refreshes do not overwrite it
    private boolean volumeAdjusting = false;

    /**
     * Last level treated as accepted, which the safe-volume checks compare against to detect a
     * move upward past 50. Non-user seek bar changes, handled message 1 and both dialog buttons
     * update it.
     */
    private int previousVolume = 0;
    /**
     * Holds the most recent confirmation dialog, which is also handed to
     * MainActivity.registerDialog.
     */
    private AlertDialog safeVolumeDialog;


    /**
     * Each action handled here must also be added to the filter in registerStatusReceiver, or it
     * is never delivered. Battery info and hardware-button-state broadcasts are only logged.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Differentiate between different actions in the intent
            String action = intent.getAction();

            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_REFRESH_HW_BUTTON");
                // playState is refreshed from the device first. Values 1 and 2 trigger a full
                // refresh, while any other value only updates the roar button below.
                playState = device.genericPlayState;

                switch (playState)
                {
                    case 1:
                        refreshViews();

                        break;

                    case 2:
                        refreshViews();


                        break;
                    default:
                }

                updateRoarButton();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_REFRESH_VIEW");
                updateRoarButton();
                refreshViews();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_REFRESH_VOLUME_LEVEL");


                // While the user drags the slider or a volume-button change is still pending, the
                // device's reported level is ignored so the slider does not jump back. The mute
                // indicator is still updated.
                if (!seekBarTracking && !volumeAdjusting) {
                    updateVolumeLevel();
                }
                updateMuteState();


            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_REFRESH_BATTERY_INFO");

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_REFRESH_HW_BUTTON_STATE");

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_ON_DEVICE_CONNECTED");
                // A connection change alters which buttons are shown and switches
                // updateInfoDisplay between its connected and unconnected layouts.
                updateButtonVisibility();

                refreshViews();

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) { //disconnected
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_ON_DEVICE_DISCONNECTED");
                updateButtonVisibility();

                refreshViews();

            }
            else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_REFRESH_HW_BUTTON_ENABLE");

                // An enable-state change needs a full refresh, because updateButtonVisibility
                // copies the enabled flags of the night and super wide buttons from the device.
                refreshViews();
            }
            else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                Log.debug("AvatarConnect.AUXPlaybackFragment", "ACTION_REFRESH_DEVICE");
                refreshViews();
            }


        }

    };

    /**
     * Shared by this fragment's buttons and the activity's mini player play/pause button. When the
     * device is not connected, only the not-connected message appears. Any Exception from a remote
     * call is caught and printed, which leaves the UI as it was.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            boolean buttonState = false;


            try{
                if (!deviceManager.isConnected()) {
                    MainActivity.showDeviceNotConnected(getActivity());
                } else {

                    switch (v.getId()) {

                        case R.id.imageButton_MasterVolumeDown:

                            Log.debug("AvatarConnect.AUXPlaybackFragment", "imageButton_MasterVolumeDown");

                            if (volumeHandler != null) {
                                volumeAdjusting = true;
                                // Lowers the local level by 2, floored at 0 (for example 1 becomes
                                // 0), and moves the slider at once. setProgress fires the seek bar
                                // listener with fromUser false, which also records previousVolume.
                                currentVolume = Math.max(0, currentVolume - 2);
                                if (masterVolumeSeekBar != null)
                                    masterVolumeSeekBar.setProgress(currentVolume);

                                if (volumeDownButton != null) {
                                    // The selected state of volume-down marks mute (see
                                    // updateMuteState), so changing the volume clears it here.
                                    volumeDownButton.setSelected(false);
                                }

                                // the device volume is set after a short delay so that repeated taps are merged
                                volumeHandler.removeMessages(2);
                                // Message 2 carries the button id in arg1 and the target level in
                                // arg2. Removing any pending message 2 first means a burst of taps
                                // within 300 ms sends only the last level to the device.
                                volumeHandler.sendMessageDelayed(volumeHandler.obtainMessage(2, R.id.imageButton_MasterVolumeDown, currentVolume), 300L);
                            }

                            try {
                                // Analytics reports the level as a percentage of the scale.
                                // SonicCarrier devices use 0..100, so the value passes through
                                // unchanged. Others use 0..20, so a volume of 10 reports 50. The
                                // value comes from device.volume, not from the just-tapped
                                // currentVolume.
                                if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                    int progress100;
                                    progress100 = (100 * device.volume) / 100;
                                    AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), progress100);
                                } else {
                                    int progress100;
                                    progress100 = (100 * device.volume) / 20;
                                    AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), progress100);
                                }
                            } catch (Throwable e) {
                                // Analytics failures are swallowed here so they cannot stop the
                                // volume change that was already scheduled.
                                e.printStackTrace();
                            }


                            break;
                        case R.id.imageButton_MasterVolumeUp:

                            Log.debug("AvatarConnect.AUXPlaybackFragment", "imageButton_MasterVolumeUp");

                            if (volumeHandler != null) {
                                // Safe-volume gate. For example, with currentVolume 50 and
                                // previousVolume 50, the step to 52 would cross 50, so the dialog
                                // opens. The break inside the if leaves the switch, which skips
                                // both the step and the analytics report.
                                if ((currentVolume + 2 > 50) && (previousVolume <= 50) && (!MainActivity.safeVolumeAccepted)) {
                                    showSafeVolumeDialog(previousVolume, 50);
                                    break;
                                }
                                volumeAdjusting = true;
                                currentVolume += 2;
                                // Clamps to the slider's maximum. For example, with max 20 and
                                // current 19, the step gives 21, which is cut back to 20.
                                if (masterVolumeSeekBar != null && currentVolume > masterVolumeSeekBar.getMax())
                                    currentVolume = masterVolumeSeekBar.getMax();
                                if (masterVolumeSeekBar != null)
                                    masterVolumeSeekBar.setProgress(currentVolume);

                                // Raising the volume clears the mute indicator in the same way as
                                // the down button does.
                                if (volumeDownButton != null) {
                                    volumeDownButton.setSelected(false);
                                }

                                volumeHandler.removeMessages(2);
                                volumeHandler.sendMessageDelayed(volumeHandler.obtainMessage(2, R.id.imageButton_MasterVolumeUp, currentVolume), 300L);
                            }

                            try {
                                if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                    int progress100;
                                    progress100 = (100 * device.volume) / 100;
                                    AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), progress100);
                                } else {
                                    int progress100;
                                    progress100 = (100 * device.volume) / 20;
                                    AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), progress100);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }


                            break;
                        case R.id.imageButton_PlayPause:
                        case R.id.miniplayer_playpause:
                            Log.debug("AvatarConnect.AUXPlaybackFragment", "imageButton_PlayPause");

                            // A genericPlayState of 1 is treated as playing, so the tap pauses.
                            // Any other state sends play.
                            if (device.genericPlayState == 1) { deviceManager.getRemoteManager().pause(); } else { deviceManager.getRemoteManager().play(); }

                            // sync button state to the actual playing state
                            updatePlayState();

                            // updatePlayState reads device.genericPlayState rather than assuming
                            // the command took effect, so the button follows whatever the device
                            // model holds.
                            break;
                        case R.id.imageButton_Recording:
                            Log.debug("AvatarConnect.AUXPlaybackFragment", "imageButton_Recording");
                            deviceManager.getRemoteManager().sendHardwareButton(13);

                            break;
                        case R.id.imageButton_Roar:
                            Log.debug("AvatarConnect.AUXPlaybackFragment", "tv_terabass");
                            if (deviceManager != null) {
                                // toggleRoar is sent first, and device.roarLevel is then read
                                // straight away. Whatever level the model holds at that moment is
                                // what gets saved.
                                deviceManager.getRemoteManager().toggleRoar();

                                // store the new roar level in the personal sound profile
                                SoundProfileEffectData sd = SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getActivity()));

                                // Copies the selected profile's effect data, sets its teraBass to
                                // the roar level and renames it PersonalSound1. It is saved as
                                // custom profile 0 for this device. The effects and cards are then
                                // reloaded so the saved profile is among the loaded items before
                                // it is made the selected value.
                                sd.teraBass = device.roarLevel;
                                String desc = "PersonalSound1";
                                sd.mId = desc;

                                PreferencesUtils.saveCustomSoundProfile(
                                        getActivity(),
                                        0,
                                        device.deviceId,
                                        sd);
                                SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());
                                SbxCardsManager.SbxProfileMainCards.loadItems(getActivity());
                                SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), desc);

                                switch (device.roarLevel) {
                                    default:
                                        break;
                                }
                            }
                            break;
                        case R.id.imageButton_SBXeffect:
                            Log.debug("AvatarConnect.AUXPlaybackFragment", "imageButton_SBXeffect");
                            // Opens the effects panel inside R.id.nowplaying_container and leaves
                            // the device state unchanged.
                            MainActivity.showEffectsPanel(getActivity(), R.id.nowplaying_container);
                            break;

                        case R.id.imageButton_night:
                            if (device != null) {
                                // Sends the inverse of the device's current night state. The
                                // button's selected look changes only when updateButtonVisibility
                                // next copies device.nightOn.
                                buttonState = device.nightOn; //true=on, false=off
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.NIGHT.getValue(), !buttonState);
                            }
                            break;
                        case R.id.imageButton_xfi_superwide:
                            if (device != null) {
                                buttonState = device.superWideOn; //true=on, false=off
                                deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), !buttonState);
                                try {
                                    if ((deviceManager != null) && (device != null)) {
                                        if (deviceManager.isConnected()) {
                                            String status;
                                            // The reported status is the requested new state,
                                            // worked out by negating device.superWideOn, while
                                            // that field still holds the pre-toggle value.
                                            status = !device.superWideOn ? "On" : "Off";

                                            AnalyticsUtils.sendSuperWideXfi((SbxApplication) getActivity().getApplicationContext(), status, 0);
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
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };


    /**
     * Only volume-down has this listener. A long press there mutes. Returning true consumes the
     * long press, so no click (and no volume step) follows it.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {

            if (!deviceManager.isConnected()) {

                MainActivity.showDeviceNotConnected(getActivity());

            } else {

                switch (v.getId()) {


                    case R.id.imageButton_MasterVolumeDown:
                        if (deviceManager != null) {
                            deviceManager.getRemoteManager().mute();
                        }

                        // updateMuteState reads device.muted, so the indicator shows the mute only
                        // once the device model reports it.
                        updateMuteState();
                        break;
                    default:
                        break;
                }
            }


            return true;
        }
    };


    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // When not connected, a user drag is snapped back to the device's reported level.
            if (!deviceManager.isConnected()) {

                MainActivity.showDeviceNotConnected(getActivity());
                if (fromUser) {
                    masterVolumeSeekBar.setProgress(device.volume);
                }
            } else {

                // User drags are delayed the same way as button taps. The pending message 1 is
                // replaced and the new one is sent 300 ms later with the position in arg1, so only
                // the final position of a quick drag reaches the device.
                if (fromUser) {
                    if (volumeHandler != null) {
                        volumeHandler.removeMessages(1);
                        Message msg = volumeHandler.obtainMessage(1);
                        msg.arg1 = progress;
                        volumeHandler.sendMessageDelayed(msg, 300L);
                    }
                } else
                    previousVolume = progress;
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels a pending flag reset from an earlier drag, so seekBarTracking stays true for
            // this whole drag.
            volumeTrackingHandler.removeCallbacksAndMessages(null);
            seekBarTracking = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {


            try {
                if (device != null) {
                    // SonicCarrier devices keep seekBarTracking set for 1000 ms after release, so
                    // a volume broadcast arriving just after the drag cannot pull the slider back.
                    // Other types clear it at once. The analytics percentage is computed as in
                    // clickListener.
                    if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                        int progress100;
                        progress100 = (100 * device.volume) / 100;
                        AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), progress100);

                        volumeTrackingHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                seekBarTracking = false;
                            }
                        }, 1000);
                    } else {
                        int progress100;
                        progress100 = (100 * device.volume) / 20;
                        AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), progress100);

                        seekBarTracking = false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };


    // 1: set volume from the seek bar, 2: set volume from the volume buttons, 3: clear the volume adjusting flag
    @SuppressLint("HandlerLeak")
    private Handler volumeHandler = new Handler() {
        // Runs on the main thread's looper. Each case deals with one message kind from the comment
        // above the field. All timing comes from the sendMessageDelayed calls in the listeners and
        // in case 2.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {
                    try {
                        if (deviceManager != null) {
                            // Example: with previousVolume 40, a drag to 60 opens the dialog and
                            // sends nothing. With previousVolume 60, a drag to 70 is sent
                            // directly, and both previousVolume and currentVolume become 70.
                            int progress = msg.arg1;
                            // crossing the safe level asks for confirmation once
                            if ((progress > 50) && (previousVolume <= 50) && (!MainActivity.safeVolumeAccepted))
                                showSafeVolumeDialog(previousVolume, 50);
                            else {
                                deviceManager.getRemoteManager().setVolume(progress);

                                previousVolume = progress;
                                currentVolume = progress;

                                // Reaching level 0 also issues a mute, so once the device reports
                                // it, the volume-down button shows as muted.
                                if (progress == 0)
                                    deviceManager.getRemoteManager().mute();
                                Log.debug("AvatarConnect.AUXPlaybackFragment", "setVolume normal :" + String.valueOf(progress));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 2: {
                    try {
                        int buttonID = msg.arg1;
                        int newVolume = msg.arg2;

                        // Both button ids send newVolume and keep volumeAdjusting set. Each sent
                        // change re-schedules message 3 for 2000 ms later, so the flag clears two
                        // seconds after the last change and device volume broadcasts then update
                        // the slider again.
                        switch (buttonID) {

                            case R.id.imageButton_MasterVolumeDown:
                                if (deviceManager != null) {
                                    volumeAdjusting = true;
                                    Log.debug("AvatarConnect.AUXPlaybackFragment", "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeDown " + newVolume);
                                    deviceManager.getRemoteManager().setVolume(newVolume);
                                }

                                if (volumeHandler != null) {
                                    volumeHandler.removeMessages(3);
                                    volumeHandler.sendEmptyMessageDelayed(3, 2000);
                                }
                                break;

                            case R.id.imageButton_MasterVolumeUp:
                                if (deviceManager != null) {
                                    volumeAdjusting = true;
                                    Log.debug("AvatarConnect.AUXPlaybackFragment", "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeUp " + newVolume);
                                    deviceManager.getRemoteManager().setVolume(newVolume);
                                }

                                if (volumeHandler != null) {
                                    volumeHandler.removeMessages(3);
                                    volumeHandler.sendEmptyMessageDelayed(3, 2000);
                                }
                                break;

                            default:
                                break;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 3: {
                    Log.debug("AvatarConnect.AUXPlaybackFragment", "[MSG_RESET_SET_VOLUME_FLAG ");
                    // After this, REFRESH.VOLUME_LEVEL broadcasts move the slider again, unless a
                    // drag is still in progress.
                    volumeAdjusting = false;
                }
                break;
            }


        }
    };




    /**
     * Both call sites pass 50 as the target. The dialog is not cancelable, so the user must press
     * OK or Cancel. OK sends the target level and sets MainActivity.safeVolumeAccepted, which
     * skips the dialog on later crossings. It leaves currentVolume and the slider to be corrected
     * by updateVolumeLevel. Cancel moves the slider back to prevVolume. Any exception while
     * building or showing the dialog is printed and ignored.
     */
    private void showSafeVolumeDialog(final int prevVolume, final int targetVolume) {
        Log.debug("AvatarConnect.AUXPlaybackFragment", "[popSafeVolumeMessage]");

        try {
            String msg = getResources().getString(R.string.safe_volume_message);
            String title = getResources().getString(R.string.safe_volume_message_title);
            AlertDialog.Builder Box = new AlertDialog.Builder(getActivity());
            Box.setMessage(msg);
            Box.setTitle(title);
            Box.setCancelable(false);
            Box.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int arg1) {

                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().setVolume(targetVolume);
                        previousVolume = targetVolume;

                        if (targetVolume == 0)
                            deviceManager.getRemoteManager().mute();

                        MainActivity.safeVolumeAccepted = true;
                        Log.debug("AvatarConnect.AUXPlaybackFragment", "setVolume targetVolume :" + String.valueOf(targetVolume));
                    }
                }
            });
            Box.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {

                    // Restoring the slider fires the seek bar listener with fromUser false, which
                    // records prevVolume again as previousVolume when the device is connected.
                    previousVolume = prevVolume;
                    if (masterVolumeSeekBar != null)
                        masterVolumeSeekBar.setProgress(prevVolume);

                    Log.debug("AvatarConnect.AUXPlaybackFragment", "setVolume prevVolume :" + String.valueOf(prevVolume));
                    dialog.dismiss();
                }
            });
            safeVolumeDialog = Box.create();
            safeVolumeDialog.show();
            MainActivity.registerDialog(safeVolumeDialog);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Registers on the hosting activity, so getActivity must be non-null. The flag is set after
     * the call and stays true on repeated calls, so a second call does not register twice.
     */
    private void registerStatusReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");

            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE");

            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            getActivity().registerReceiver(statusReceiver, intentFilter);
        }
        receiverRegistered = true;
    }

    /**
     * Cleared in all cases, so the next registerStatusReceiver call registers again.
     */
    private void unregisterStatusReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        receiverRegistered = false;
    }


    /**
     * When connected, the source and play lines are shown, the two generic info lines are hidden,
     * and both album art views show the AUX icon. When not connected, the layout is reversed. The
     * album art comes from device.genericAlbumArt through SbxCardsManager, and the info lines and
     * mini player texts show the Demo and unknown-artist strings.
     */
    private void updateInfoDisplay() {
        if (deviceManager.isConnected()) {

            if (sourceInfoView != null)
                sourceInfoView.setVisibility(View.VISIBLE);
            if (playInfoView != null)
                playInfoView.setVisibility(View.VISIBLE);

            if (infoLine1View != null)
                infoLine1View.setVisibility(View.GONE);
            if (infoLine2View != null)
                infoLine2View.setVisibility(View.GONE);

            if (albumArtView != null)
                albumArtView.setImageResource(R.drawable.svg_ic_aux_color);
            if (miniAlbumArtView != null)
                miniAlbumArtView.setImageResource(R.drawable.svg_ic_aux_color);
        } else {
            // demo mode without a connected device

            if (albumArtView != null)
                albumArtView.setImageResource(SbxCardsManager.getBackgroundResource(device.genericAlbumArt));

            if (miniAlbumArtView != null)
                miniAlbumArtView.setImageResource(SbxCardsManager.getBackgroundResource(device.genericAlbumArt));

            if (sourceInfoView != null)
                sourceInfoView.setVisibility(View.GONE);
            if (playInfoView != null)
                playInfoView.setVisibility(View.GONE);

            if (infoLine1View != null) {
                infoLine1View.setText(R.string.Demo);
                infoLine1View.setVisibility(View.VISIBLE);
            }
            if (infoLine2View != null) {
                infoLine2View.setText(getString(R.string.unknown_artist));
                infoLine2View.setVisibility(View.VISIBLE);
            }
            if (miniInfo2View != null)
                miniInfo2View.setText(getString(R.string.unknown_artist));

            if (miniInfo1View != null)
                miniInfo1View.setText(R.string.Demo);
        }
    }

    /**
     * INVISIBLE keeps each button's layout space, unlike GONE. For SonicCarrier devices, the night
     * and super wide buttons are shown only when connected, and their enabled and selected states
     * are copied from the device flags. This is where a toggle of either becomes visible. For
     * other device types these two buttons are left as they are.
     */
    private void updateButtonVisibility() {
        if (device != null) {
            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                if (roarButton != null) {
                    if (!deviceManager.isConnected())
                        roarButton.setVisibility(View.INVISIBLE);
                    else
                        roarButton.setVisibility(View.INVISIBLE);
                }

                if (sbxEffectButton != null) {
                    if (!deviceManager.isConnected())
                        sbxEffectButton.setVisibility(View.INVISIBLE);
                    else
                        sbxEffectButton.setVisibility(View.VISIBLE);
                }

                if (superWideButton != null) {
                    if (device != null) {
                        if (deviceManager.isConnected()) {
                            superWideButton.setVisibility(View.VISIBLE);
                            superWideButton.setEnabled(device.superWideEnabled);
                            superWideButton.setSelected(device.superWideOn);
                        } else {
                            superWideButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                if (nightButton != null) {
                    if (device != null) {
                        if (deviceManager.isConnected()) {
                            nightButton.setVisibility(View.VISIBLE);
                            nightButton.setEnabled(device.nightEnabled);
                            nightButton.setSelected(device.nightOn);
                        } else {
                            nightButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                // For device types other than SonicCarrier, the roar and effects buttons appear
                // only while connected.
                if (roarButton != null) {
                    if (!deviceManager.isConnected())
                        roarButton.setVisibility(View.INVISIBLE);
                    else
                        roarButton.setVisibility(View.VISIBLE);
                }

                if (sbxEffectButton != null) {
                    if (!deviceManager.isConnected())
                        sbxEffectButton.setVisibility(View.INVISIBLE);
                    else
                        sbxEffectButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateRecordingVisibility() {
        if (deviceManager != null) {
            boolean[] iot = deviceManager.getRemoteManager().getHardwareButtonStates();

            if (DeviceUtils.isLegacyModel(device.deviceType)) {
                if (iot[0]) {
                    recordingButton.setVisibility(View.INVISIBLE);
                } else {
                    recordingButton.setVisibility(View.INVISIBLE);
                }
            } else if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                if (iot[18]) {
                    recordingButton.setVisibility(View.INVISIBLE);
                } else {
                    recordingButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if (iot[0]) {
                    recordingButton.setVisibility(View.INVISIBLE);
                } else {
                    recordingButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Re-reads everything shown from the device model, in this order: play state, volume, mute,
     * buttons and info text. This volume update is not guarded by seekBarTracking or
     * volumeAdjusting, unlike the one in the broadcast receiver.
     */
    public void refreshViews() {
        updatePlayState();

        // update volume info
        updateVolumeLevel();

        updateMuteState();

        updateButtonVisibility();
        updateRecordingVisibility();

        updateInfoDisplay();
    }

    /**
     * Needs getView and device to be non-null. The slider maximum is 100 for SonicCarrier devices
     * and 20 for others. Every volume value in this class (currentVolume, previousVolume,
     * device.volume and the message arguments) uses that scale. Track controls, including
     * play/pause, are disabled, and the music seek bar and extra buttons are hidden.
     */
    public void bindViews() {
        musicInfoLayout = (LinearLayout) getView().findViewById(R.id.layout_MusicInfo);
        superWideButton = (ImageButton) getView().findViewById(R.id.imageButton_xfi_superwide);
        nightButton = (ImageButton) getView().findViewById(R.id.imageButton_night);

        recordingButton = (ImageButton) getView().findViewById(R.id.imageButton_Recording);
        sbxEffectButton = (ImageButton) getView().findViewById(R.id.imageButton_SBXeffect);
        roarButton = (ImageButton) getView().findViewById(R.id.imageButton_Roar);
        playPauseButton = (ImageButton) getView().findViewById(R.id.imageButton_PlayPause);
        previousFileButton = (ImageButton) getView().findViewById(R.id.imageButton_PreviousFile);
        nextFileButton = (ImageButton) getView().findViewById(R.id.imageButton_NextFile);
        volumeDownButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeDown);
        volumeUpButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeUp);

        masterVolumeSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_MasterVolume);
        infoLine1View = (TextView) getView().findViewById(R.id.textView_InfoLine1);
        infoLine2View = (TextView) getView().findViewById(R.id.textView_InfoLine2);
        infoLine3View = (TextView) getView().findViewById(R.id.textView_InfoLine3);
        locationProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar_Music_Location);

        shuffleButton = (ImageButton) getView().findViewById(R.id.imageButton_shuffle);

        sourceInfoView = (TextView) getView().findViewById(R.id.textView_InfoLineSource);
        playInfoView = (TextView) getView().findViewById(R.id.textView_InfoLinePlay);
        albumArtView = (ImageView) getView().findViewById(R.id.image_view_albumArt);

        albumIconView = (ImageView) getView().findViewById(R.id.image_icon_albumArt);
        loopButton = (ImageButton) getView().findViewById(R.id.imageButton_loop);

        musicSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_music);
        musicSeekBar.setVisibility(View.GONE);
        spotifyButton = (ImageButton) getView().findViewById(R.id.imageButton_spotify);
        spotifyButton.setVisibility(View.GONE);

        initialSongAlbumView = (TextView) getView().findViewById(R.id.textView_InitialSongAlbum);
        initialSongAlbumView.setVisibility(View.GONE);

        // Set Seek Bar Max Range
        if (DeviceUtils.isSonicCarrier(device.deviceType))
            masterVolumeSeekBar.setMax(100);
        else
            masterVolumeSeekBar.setMax(20);

        previousFileButton.setVisibility(View.VISIBLE);
        nextFileButton.setVisibility(View.VISIBLE);

        locationProgressBar.setVisibility(ProgressBar.INVISIBLE);

        infoLine1View.setVisibility(View.INVISIBLE);
        infoLine2View.setVisibility(View.VISIBLE);
        infoLine3View.setVisibility(View.INVISIBLE);

        recordingButton.setVisibility(View.INVISIBLE);

        // track controls are not available for AUX playback
        shuffleButton.setEnabled(false);
        previousFileButton.setEnabled(false);
        nextFileButton.setEnabled(false);
        loopButton.setEnabled(false);
        playPauseButton.setEnabled(false);

        infoLine1View.setText("---");
        infoLine2View.setText("");
    }

    /**
     * The mini player views belong to the activity layout and are looked up through getActivity.
     * Each one is null-checked because it may be absent. The play/pause button gets clickListener
     * but is hidden. The first info line shows the stored card_AUX_1 name, or the aux_playback
     * string when that value equals UNKNOWN in any letter case.
     */
    public void bindMiniPlayer() {
        miniAlbumArtView = (ImageView) getActivity().findViewById(R.id.miniplayer_albumart);

        if (miniAlbumArtView != null) {
            if (deviceManager.isConnected())
                miniAlbumArtView.setImageResource(R.drawable.svg_ic_aux_color);
            else
                miniAlbumArtView.setImageResource(SbxCardsManager.getBackgroundResource(device.genericAlbumArt));

            miniAlbumArtView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        miniPlayPauseButton = (ImageButton) getActivity().findViewById(R.id.miniplayer_playpause);
        if (miniPlayPauseButton != null) {
            miniPlayPauseButton.setOnClickListener(clickListener);
            miniPlayPauseButton.setVisibility(View.INVISIBLE);
        }

        miniInfo1View = (TextView) getActivity().findViewById(R.id.miniplayer_info1);
        if (miniInfo1View != null) {
            String tmpSourceStr = PreferencesUtils.getStringValue(getActivity(), "card_AUX_1");
            String cardName = ((tmpSourceStr.equalsIgnoreCase("UNKNOWN") ? getResources().getString(R.string.aux_playback) : tmpSourceStr));
            miniInfo1View.setText(cardName);
        }

        miniInfo2View = (TextView) getActivity().findViewById(R.id.miniplayer_info2);
        if (miniInfo2View != null) {
            miniInfo2View.setText("");
        }

        miniSeekBar = (ProgressBar) getActivity().findViewById(R.id.miniplayer_seekbar);
        if (miniSeekBar != null) {
            miniSeekBar.setProgress(0);
            miniSeekBar.setMax(100);
        }

        miniAlphabetView = (TextView) getActivity().findViewById(R.id.miniplayer_alphabet);
        if (miniAlphabetView != null) {
            miniAlphabetView.setText("");
        }

    }


    /**
     * Clears the content and listener and drops each reference. The null checks in updatePlayState
     * and updateInfoDisplay then skip the mini player until bindMiniPlayer runs again in onResume.
     */
    public void unbindMiniPlayer() {
        if (miniAlbumArtView != null) {
            miniAlbumArtView.setImageDrawable(null);
            miniAlbumArtView = null;
        }

        if (miniPlayPauseButton != null) {
            miniPlayPauseButton.setOnClickListener(null);
            miniPlayPauseButton = null;
        }

        if (miniInfo1View != null) {
            miniInfo1View.setText("");
            miniInfo1View = null;
        }

        if (miniInfo2View != null) {
            miniInfo2View.setText("");
            miniInfo2View = null;
        }

        if (miniSeekBar != null) {
            miniSeekBar.setProgress(0);
            miniSeekBar = null;
        }

        if (miniAlphabetView != null) {
            miniAlphabetView.setText("");
            miniAlphabetView = null;
        }
    }

    /**
     * The manager and device are fetched before bindViews, which reads device.deviceType. Views
     * are bound before listeners are attached to them. The later registerStatusReceiver call in
     * onResume is skipped because receiverRegistered is already true.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        bindViews();
        attachListeners();
        registerStatusReceiver();
    }

    /**
     * Volume-down gets both a click and a long-click listener. The mini player's play/pause
     * listener is set separately, in bindMiniPlayer.
     */
    public void attachListeners() {
        recordingButton.setOnClickListener(clickListener);
        sbxEffectButton.setOnClickListener(clickListener);
        roarButton.setOnClickListener(clickListener);
        playPauseButton.setOnClickListener(clickListener);

        volumeDownButton.setOnClickListener(clickListener);
        volumeUpButton.setOnClickListener(clickListener);
        masterVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        volumeDownButton.setOnLongClickListener(longClickListener);

        superWideButton.setOnClickListener(clickListener);
        nightButton.setOnClickListener(clickListener);
    }

    /**
     * Only state 2 shows both play/pause buttons unselected. Any other value, including 1, shows
     * them selected. The mini button is updated only while it is bound.
     */
    public void updatePlayState() {
        playState = device.genericPlayState;

        if (playState == 2) {
            playPauseButton.setSelected(false);
            if (miniPlayPauseButton != null)
                miniPlayPauseButton.setSelected(false);
        } else {
            playPauseButton.setSelected(true);
            if (miniPlayPauseButton != null)
                miniPlayPauseButton.setSelected(true);
        }
    }

    /**
     * setProgress fires the seek bar listener with fromUser false. For example, a device volume of
     * 12 sets currentVolume to 12, moves the slider to 12 and, when connected, makes
     * previousVolume 12.
     */
    public void updateVolumeLevel() {
        currentVolume = device.volume;
        Log.debug("AvatarConnect.AUXPlaybackFragment", "updateCurrentVolumeLevel " + currentVolume);

        masterVolumeSeekBar.setProgress(currentVolume);
    }

    /**
     * The selected state of the volume-down button shows mute, mirroring device.muted.
     */
    public void updateMuteState() {
        if (device.muted) {
            volumeDownButton.setSelected(true);
        } else {
            volumeDownButton.setSelected(false);
        }
    }

    /**
     * Only roarLevel 4 shows the roar button as selected. Levels 0 to 3 and any other value show
     * it unselected.
     */
    public void updateRoarButton() {

        switch (device.roarLevel) {
            case 0:
                roarButton.setSelected(false);
                break;

            case 1:
                roarButton.setSelected(false);
                break;

            case 2:
                roarButton.setSelected(false);
                break;

            case 3:
                roarButton.setSelected(false);
                break;
            case 4:
                roarButton.setSelected(true);
                break;
            default:
                roarButton.setSelected(false);
                break;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_now_playing, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops broadcasts from touching the views while the fragment is paused.
        // Unbinding releases the activity's mini player views.
        unregisterStatusReceiver();
        unbindMiniPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager and device are fetched again, so everything below works on the device
        // current at resume time.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();


        registerStatusReceiver();
        bindMiniPlayer();
        // refreshViews runs before the device null check below, and it reads device fields.
        refreshViews();
        updateRoarButton();
        // Legacy models show the aux_playback string as the source name. SonicCarrier devices show
        // the recent card display name for card_AUX_1. Other types keep whatever text
        // sourceInfoView already has.
        if (device != null) {
            // set the AUX source name
            if (DeviceUtils.isLegacyModel(device.deviceType)) {
                String cardName = getResources().getString(R.string.aux_playback);
                sourceInfoView.setText(cardName);
            } else if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                String cardName = SbxCardsManager.Recent.getCardDisplayName("card_AUX_1");

                sourceInfoView.setText(cardName);
            }
        }
    }
}
