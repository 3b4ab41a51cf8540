/*
 * Shows recording playback controls for the connected speaker and keeps them in step with the
 * device object held by the device manager. The buttons and the volume seek bar send commands
 * through the manager's remote manager, and some of them also report the new state to analytics. A
 * broadcast receiver, registered while the fragment is resumed, listens for the device logic's
 * refresh, volume and connection actions and redraws the views from the device fields.
 * onActivityCreated fetches the device, binds the views, attaches the listeners and registers the
 * receiver, in that order. onResume fetches the device again, binds the activity's mini player and
 * redraws everything, and onPause undoes the receiver and mini player binding.
 */
package com.fennolor.apps.avatarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.util.ArrayList;

/**
 * The views are bound in initialize and the mini player views in initMiniPlayer, so every update
 * method here relies on those having run first.
 */
public class RecPlaybackFragment extends Fragment {
    private static long lastSeekUpdateDelay = 500;
    /**
     * Public constant key string shared with other classes; nothing in this class reads it.
     */
    public static String lastActiveModeKey = "LAST_ACTIVE_MODE_KEY";
    private MainActivity activity;
    /**
     * Last genericPlayState copied by updatePlayPauseState: 1 draws the play/pause buttons as
     * selected, any other value draws them unselected.
     */
    private int playState;
    LinearLayout musicInfoLayout;
    ImageButton recordingButton;
    ImageButton sbxEffectButton;
    ImageButton roarButton;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageButton playPauseButton;
    ImageButton volumeDownButton;
    ImageButton volumeUpButton;
    ImageButton loopButton;
    ImageButton shuffleButton;
    ImageButton superWideButton;
    ImageView albumArtView;
    SeekBar volumeSeekBar;
    ProgressBar locationProgressBar;
    TextView infoLine3;
    TextView infoLine2;
    TextView infoLine1;
    TextView infoLineSource;
    TextView infoLinePlay;
    /**
     * Both are filled in onActivityCreated and again in onResume, so a device swapped while the
     * fragment was paused is picked up before the next redraw.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    /**
     * Guards against registering the receiver twice, since onActivityCreated and onResume both
     * call registerStatusReceiver.
     */
    private boolean receiverRegistered = false;
    /**
     * The mini player views belong to the activity, not to this fragment's layout, so each may be
     * null; they are bound in onResume and cleared in onPause.
     */
    ImageView miniAlbumArt = null;
    ImageButton miniPlayPauseButton = null;
    TextView miniInfo1 = null;
    TextView miniInfo2 = null;
    ProgressBar miniSeekBar = null;
    TextView miniAlphabet = null;
    /**
     * Starts at -1 so that, until the first refresh, the play/pause click takes the pause branch,
     * because only 2 leads to play.
     */
    private int playbackState = -1;
    int volumeLevel = 0;
    final int containerId = R.id.container;
    private ArrayAdapter<String> volumeAdapter = null;
    private ArrayList<String> volumeItems = null;
    private boolean featureEnabled = false;
    private boolean firstUpdate = true;
    private Menu menu = null;
    private Toolbar toolbar = null;
    private boolean repeatEnabled = false;
    protected boolean updating = false;
    /**
     * True while the user drags the volume bar, so that volume broadcasts don't move the thumb
     * under the finger.
     */
    private boolean trackingVolume = false;
    /**
     * Runs the delayed reset of trackingVolume after a drag; onStartTrackingTouch clears any
     * pending reset so a fresh drag is not cut short.
     */
    private final Handler volumeTrackingHandler = new Handler();
    /**
     * Maps each device logic action to the views it redraws; the filter built in
     * registerStatusReceiver lists the same eight actions.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_REFRESH_HW_BUTTON");
                // playbackState is written here and in updatePlayPauseState. The play/pause click
                // handler decides from it.
                playbackState = device.genericPlayState;
                // A state of 1 or 2 triggers a full redraw; any other value only updates
                // playbackState and the roar image, leaving the buttons as they were.
                switch (playbackState) {
                    case 1: {
                        refreshAll();
                        break;
                    }
                    case 2: {
                        refreshAll();
                        break;
                    }
                    default:
                        break;
                }
                // refreshAll doesn't touch the roar button, so each path that needs it calls this
                // as a separate step.
                updateTeraBassImage();

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_REFRESH_VIEW");
                refreshAll();
                updateTeraBassImage();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_REFRESH_VOLUME_LEVEL");
                // Skipped while dragging, otherwise updateCurrentVolumeLevel would snap the thumb
                // back to the device's last reported level mid-gesture.
                if (!trackingVolume) {
                    updateCurrentVolumeLevel();
                }
                updateMuteState();

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO")) {
                // The battery and hardware button state actions are only logged; they are in the
                // filter but change no view.
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_REFRESH_BATTERY_INFO");

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_REFRESH_HW_BUTTON_ENABLE");
                refreshAll();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE")) {
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_REFRESH_HW_BUTTON_STATE");

            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_ON_DEVICE_CONNECTED");
                // Both connection changes only re-run the visibility rules, since the roar and
                // effects buttons hide whenever the device is disconnected.
                updateButtonVisibility();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                Log.debug("AvatarConnect.RecPlaybackFragment", "ACTION_ON_DEVICE_DISCONNECTED");
                updateButtonVisibility();
            }
        }
    };
    /**
     * Shared by the full-size buttons and the mini player's play/pause button, which
     * initMiniPlayer attaches, so the case labels cover both view ids.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every click is refused with a notice while disconnected, before any command is sent.
            if (!deviceManager.isConnected()) {
                MainActivity.showDeviceNotConnected(getActivity());
                return;
            }
            switch (v.getId()) {
                case R.id.imageButton_PlayPause:
                case R.id.miniplayer_playpause: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_PlayPause");
                    // A state of 2 is treated as paused and resumes play; 1, -1 or any other value
                    // sends pause, so a second tap flips back only after a broadcast updates
                    // playbackState.
                    if (playbackState == 2) {
                        Log.debug("AvatarConnect.RecPlaybackFragment", "Current state is pause , play now");
                        deviceManager.getRemoteManager().play();
                    } else {
                        Log.debug("AvatarConnect.RecPlaybackFragment", "Current state is play , pause now");
                        deviceManager.getRemoteManager().pause();
                    }
                    break;
                }
                case R.id.imageButton_NextFile: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_NextFile");
                    deviceManager.getRemoteManager().next();
                    break;
                }
                case R.id.imageButton_PreviousFile: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_PreviousFile");
                    deviceManager.getRemoteManager().previous();
                    break;
                }
                case R.id.imageButton_Recording: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_Recording");
                    // Asks the device to switch to mode 13; initialize hides this button.
                    deviceManager.getRemoteManager().setDeviceMode(13);
                    break;
                }
                // Cycles repeat on the device: mode 0 becomes 1, 1 becomes 0 and 3 (shuffle)
                // becomes 1, while other modes send nothing. The icon is redrawn later by
                // updateRepeatShuffleState when the device reports back.
                case R.id.imageButton_loop: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_loop");

                    if (deviceManager != null) {

                        switch (device.repeatMode) {

                        case 0:

                            deviceManager.getRemoteManager().setRepeatMode(1);

                            // Analytics failures are caught and printed so that a reporting
                            // problem never stops the command that has already been sent.
                            try {

                                if (device != null) {
                                    AnalyticsUtils.sendShuffleMode((SbxApplication) getActivity().getApplicationContext(),
                                                                    1);
                                }

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            }

                            repeatEnabled = true;
                            break;

                        case 1:
                            deviceManager.getRemoteManager().setRepeatMode(0);

                            try {

                                if (device != null) {
                                    AnalyticsUtils.sendShuffleMode((SbxApplication) getActivity().getApplicationContext(),
                                            0);
                                }

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            }

                            repeatEnabled = false;
                            break;

                        case 3:
                            deviceManager.getRemoteManager().setRepeatMode(1);

                            try {

                                if (device != null) {

                                    AnalyticsUtils.sendShuffleMode((SbxApplication) getActivity().getApplicationContext(),
                                            1);
                                }

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            }

                            repeatEnabled = true;
                            break;

                        default:
                            break;
                        }
                    }

                    break;
                }
                // Shuffle toggles between mode 3 and mode 0: from 0 or 1 it sends 3, from 3 it
                // sends 0. The info line text is set at once rather than waiting for a refresh.
                case R.id.imageButton_shuffle: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_shuffle");

                    if (deviceManager != null) {

                        switch (device.repeatMode) {

                        case 0:
                            deviceManager.getRemoteManager().setRepeatMode(3);

                            if (infoLinePlay != null) {
                                infoLinePlay.setText(getString(R.string.shuffle));
                            }

                            try {

                                if (device != null) {
                                    AnalyticsUtils.sendShuffleMode((SbxApplication) getActivity().getApplicationContext(),
                                            3);
                                }

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            }

                            repeatEnabled = false;
                            break;

                        case 1:
                            deviceManager.getRemoteManager().setRepeatMode(3);

                            if (infoLinePlay != null) {
                                infoLinePlay.setText(getString(R.string.shuffle));
                            }

                            try {

                                if (device != null) {
                                    AnalyticsUtils.sendShuffleMode((SbxApplication) getActivity().getApplicationContext(),
                                            3);
                                }

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            }

                            repeatEnabled = false;
                            break;

                        case 3:
                            deviceManager.getRemoteManager().setRepeatMode(0);

                            if (infoLinePlay != null) {
                                infoLinePlay.setText(getString(R.string.play));
                            }

                            try {

                                if (device != null) {
                                    AnalyticsUtils.sendShuffleMode((SbxApplication) getActivity().getApplicationContext(),
                                            0);
                                }

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            }

                            repeatEnabled = false;
                            break;

                        default:
                            // For an unexpected mode it sends 0 and also writes 0 into the local
                            // device object, so the next tap starts from a known state.
                            deviceManager.getRemoteManager().setRepeatMode(0);
                            device.repeatMode = 0;
                            break;
                        }
                    }

                    break;
                }
                // Toggles roar on the device and then stores device.roarLevel as the teraBass
                // value in a copy of the selected profile's effect data, renamed PersonalSound1.
                case R.id.imageButton_Roar: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_Roar");
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().toggleRoar();
                        // Store the current Roar setting in the first personal sound profile.
                        SoundProfileEffectData data = SbxCardsManager.SbxProfileMainCards.getEffectData(SbxCardsManager.SbxProfileMainCards.getSelectedValue(getActivity()));
                        data.teraBass = device.roarLevel;
                        data.mId = "PersonalSound1";
                        // The profile is saved in custom slot 0 for this device before the effects
                        // and card lists are reloaded, so the reload includes it; selecting
                        // PersonalSound1 comes last so the selection refers to a loaded item.
                        PreferencesUtils.saveCustomSoundProfile(getActivity(), 0, device.deviceId, data);
                        SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());
                        SbxCardsManager.SbxProfileMainCards.loadItems(getActivity());
                        SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), "PersonalSound1");
                    }
                    break;
                }
                case R.id.imageButton_SBXeffect: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_SBXeffect");
                    MainActivity.showEffectsPanel(getActivity(), R.id.nowplaying_container);
                    break;
                }
                case R.id.imageButton_MasterVolumeDown: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_MasterVolumeDown");
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().volumeDown();
                        try {
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                // Converts the device volume to a percentage for analytics. Sonic
                                // Carrier devices already use 0–100 (the bar max set in
                                // initialize), so the value passes unchanged; others use 0–20, so
                                // level 7 reports 7*100/20 = 35.
                                int sbxVol = device.volume * 100 / 100;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), sbxVol);
                            } else {
                                int sbxVol = device.volume * 100 / 20;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), sbxVol);
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }
                    }
                    break;
                }
                case R.id.imageButton_MasterVolumeUp: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_MasterVolumeUp");
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().volumeUp();
                        try {
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                int sbxVol = device.volume * 100 / 100;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), sbxVol);
                            } else {
                                int sbxVol = device.volume * 100 / 20;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), sbxVol);
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
    /**
     * A long press on volume down mutes the device and drops the bar to 0. Returning true consumes
     * the event, so the normal volume down click doesn't also fire.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!deviceManager.isConnected()) {
                MainActivity.showDeviceNotConnected(getActivity());
                // The disconnected path also returns true so the press isn't passed on as a click.
                return true;
            }
            switch (v.getId()) {
                case R.id.imageButton_MasterVolumeDown: {
                    Log.debug("AvatarConnect.RecPlaybackFragment", "imageButton_MasterVolumeDown for Long click Listener");
                    deviceManager.getRemoteManager().mute();
                    volumeSeekBar.setProgress(0);
                    updateMuteState();
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
    };
    /**
     * Only user drags send volume; code calls to setProgress arrive with fromUser false, so
     * updateCurrentVolumeLevel doesn't echo volume back to the device.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!deviceManager.isConnected()) {
                MainActivity.showDeviceNotConnected(getActivity());
                if (fromUser) {
                    // While disconnected a drag is snapped back to the device's last known volume
                    // rather than left at a level the device never received.
                    volumeSeekBar.setProgress(device.volume);
                }

            } else {
                if (fromUser) {
                    deviceManager.getRemoteManager().setVolume(progress);
                    // Dragging to 0 sends setVolume(0) and then an explicit mute as well.
                    if (progress == 0) {
                        deviceManager.getRemoteManager().mute();
                    }
                    Log.debug("AvatarConnect.RecPlaybackFragment", "setVolume :" + String.valueOf(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            volumeTrackingHandler.removeCallbacksAndMessages(null);
            trackingVolume = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports the final level to analytics with the same percentage scaling as the volume
            // buttons.
            try {
                if (device != null) {
                    if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                        int sbxVol = device.volume * 100 / 100;
                        AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), sbxVol);
                        // On Sonic Carrier devices the tracking flag is held for 1000 ms after
                        // release, so a volume broadcast arriving just after the drag can't pull
                        // the thumb back; other devices clear it at once.
                        volumeTrackingHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackingVolume = false;
                            }
                        }, 1000);
                    } else {
                        int sbxVol = device.volume * 100 / 20;
                        AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), sbxVol);
                        trackingVolume = false;
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    };

    /**
     * The flag is set even when registration is skipped, so a second call from onResume after
     * onActivityCreated is a no-op. Registration needs an attached activity.
     */
    private void registerStatusReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            getActivity().registerReceiver(statusReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Called from onPause; the flag keeps a second unregister from being attempted on a receiver
     * that is already removed.
     */
    private void unregisterStatusReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Hides the roar and effects buttons while disconnected. On Sonic Carrier devices roar stays
     * hidden in both connection states and only the effects button follows the connection. Nothing
     * happens if no device has been fetched yet.
     */
    private void updateButtonVisibility() {
        if (device != null) {
           if (DeviceUtils.isSonicCarrier(device.deviceType)) {
               if (roarButton != null) {
                   if (!deviceManager.isConnected()) {
                       roarButton.setVisibility(View.INVISIBLE);
                   } else {
                       roarButton.setVisibility(View.INVISIBLE);
                   }
               }
               if (sbxEffectButton != null) {
                   if (!deviceManager.isConnected()) {
                       sbxEffectButton.setVisibility(View.INVISIBLE);
                   } else {
                       sbxEffectButton.setVisibility(View.VISIBLE);
                   }
               }

           } else {
               if (roarButton != null) {
                   if (!deviceManager.isConnected()) {
                       roarButton.setVisibility(View.INVISIBLE);
                   } else {
                       roarButton.setVisibility(View.VISIBLE);
                   }
               }
               if (sbxEffectButton != null) {
                   if (!deviceManager.isConnected()) {
                       sbxEffectButton.setVisibility(View.INVISIBLE);
                   } else {
                       sbxEffectButton.setVisibility(View.VISIBLE);
                   }
               }
           }
        }
    }

    /**
     * Redraws play state, volume, mute, repeat/shuffle and visibility from the current device
     * fields; it reads device without a null check, so a device must be present.
     */
    public void refreshAll() {
        updatePlayPauseState();
        updateCurrentVolumeLevel();
        updateMuteState();
        updateRepeatShuffleState();
        updateButtonVisibility();
    }

    /**
     * Must run after onCreateView, since it uses getView(), and after device is fetched, since it
     * reads deviceType. The bar max (100 or 20) matches the scale the analytics code divides by.
     */
    public void initialize() {
        Log.debug("AvatarConnect.RecPlaybackFragment", "SD onInitialize");
        musicInfoLayout = (LinearLayout) getView().findViewById(R.id.layout_MusicInfo);
        superWideButton = (ImageButton) getView().findViewById(R.id.imageButton_xfi_superwide);
        recordingButton = (ImageButton) getView().findViewById(R.id.imageButton_Recording);
        sbxEffectButton = (ImageButton) getView().findViewById(R.id.imageButton_SBXeffect);
        roarButton = (ImageButton) getView().findViewById(R.id.imageButton_Roar);
        playPauseButton = (ImageButton) getView().findViewById(R.id.imageButton_PlayPause);
        previousButton = (ImageButton) getView().findViewById(R.id.imageButton_PreviousFile);
        nextButton = (ImageButton) getView().findViewById(R.id.imageButton_NextFile);
        volumeDownButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeDown);
        volumeUpButton = (ImageButton) getView().findViewById(R.id.imageButton_MasterVolumeUp);
        volumeSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_MasterVolume);
        shuffleButton = (ImageButton) getView().findViewById(R.id.imageButton_shuffle);
        infoLineSource = (TextView) getView().findViewById(R.id.textView_InfoLineSource);
        infoLine1 = (TextView) getView().findViewById(R.id.textView_InfoLine1);
        infoLine2 = (TextView) getView().findViewById(R.id.textView_InfoLine2);
        infoLine3 = (TextView) getView().findViewById(R.id.textView_InfoLine3);
        locationProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar_Music_Location);
        albumArtView = (ImageView) getView().findViewById(R.id.image_view_albumArt);
        loopButton = (ImageButton) getView().findViewById(R.id.imageButton_loop);
        infoLinePlay = (TextView) getView().findViewById(R.id.textView_InfoLinePlay);
        if (DeviceUtils.isSonicCarrier(device.deviceType)) {
            volumeSeekBar.setMax(100);

        } else {
            volumeSeekBar.setMax(20);

        }
        locationProgressBar.setProgress(0);
        locationProgressBar.setMax(100);
        locationProgressBar.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        // The three info lines, the recording button, and the shuffle and loop buttons start
        // hidden or disabled, while previous, next and play/pause stay usable.
        infoLine1.setVisibility(View.INVISIBLE);
        infoLine2.setVisibility(View.INVISIBLE);
        infoLine3.setVisibility(View.INVISIBLE);
        recordingButton.setVisibility(View.INVISIBLE);
        shuffleButton.setEnabled(false);
        loopButton.setEnabled(false);
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
        playPauseButton.setEnabled(true);
        if (infoLineSource != null) {
            infoLineSource.setText(getResources().getText(R.string.recording));
        }
        if (albumArtView != null) {
            // Uses background resource index 22 for the album art; initMiniPlayer uses the same
            // index for the mini player.
            albumArtView.setImageResource(SbxCardsManager.getBackgroundResource(22));
        }
    }

    /**
     * Looks the mini player views up in the activity layout and null-checks each one, since the
     * activity's layout may lack any of them. It resets text and progress and routes the mini
     * play/pause button to the shared click listener.
     */
    public void initMiniPlayer() {
        miniAlbumArt = (ImageView) getActivity().findViewById(R.id.miniplayer_albumart);
        if (miniAlbumArt != null) {
            miniAlbumArt.setImageResource(SbxCardsManager.getBackgroundResource(22));
        }
        miniPlayPauseButton = (ImageButton) getActivity().findViewById(R.id.miniplayer_playpause);
        if (miniPlayPauseButton != null) {
            miniPlayPauseButton.setOnClickListener(clickListener);
            miniPlayPauseButton.setVisibility(View.VISIBLE);
        }
        miniInfo1 = (TextView) getActivity().findViewById(R.id.miniplayer_info1);
        if (miniInfo1 != null) {
            miniInfo1.setText("");
        }
        miniInfo2 = (TextView) getActivity().findViewById(R.id.miniplayer_info2);
        if (miniInfo2 != null) {
            miniInfo2.setText("");
        }
        miniSeekBar = (ProgressBar) getActivity().findViewById(R.id.miniplayer_seekbar);
        if (miniSeekBar != null) {
            miniSeekBar.setProgress(0);
            miniSeekBar.setMax(100);
        }
        miniAlphabet = (TextView) getActivity().findViewById(R.id.miniplayer_alphabet);
        if (miniAlphabet != null) {
            miniAlphabet.setText("");
        }
    }

    /**
     * Detaches the mini play/pause listener and drops every mini player reference, so a paused
     * fragment no longer drives views owned by the activity; onResume rebinds them.
     */
    public void releaseMiniPlayer() {
        if (miniAlbumArt != null) {
            miniAlbumArt.setImageDrawable(null);
            miniAlbumArt = null;
        }
        if (miniPlayPauseButton != null) {
            miniPlayPauseButton.setOnClickListener(null);
            miniPlayPauseButton = null;
        }
        if (miniInfo1 != null) {
            miniInfo1.setText("");
            miniInfo1 = null;
        }
        if (miniInfo2 != null) {
            miniInfo2.setText("");
            miniInfo2 = null;
        }
        if (miniSeekBar != null) {
            miniSeekBar.setProgress(0);
            miniSeekBar = null;
        }
        if (miniAlphabet != null) {
            miniAlphabet.setText("");
            miniAlphabet = null;
        }
    }

    /**
     * Requires initialize to have bound every view first, since each call dereferences a field
     * without a null check. Only volume down also gets the long-click listener for mute.
     */
    public void setListeners() {
        recordingButton.setOnClickListener(clickListener);
        sbxEffectButton.setOnClickListener(clickListener);
        roarButton.setOnClickListener(clickListener);
        previousButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playPauseButton.setOnClickListener(clickListener);
        volumeDownButton.setOnClickListener(clickListener);
        volumeUpButton.setOnClickListener(clickListener);
        loopButton.setOnClickListener(clickListener);
        shuffleButton.setOnClickListener(clickListener);
        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        volumeDownButton.setOnLongClickListener(longClickListener);
    }

    /**
     * Also writes playbackState, which the play/pause click handler reads. The mini button is
     * null-checked because it is unbound while paused.
     */
    public void updatePlayPauseState() {
        playState = device.genericPlayState;
        playbackState = playState;
        if (playState == 1) {
            playPauseButton.setSelected(true);
            if (miniPlayPauseButton != null) {
                miniPlayPauseButton.setSelected(true);
            }
        } else {
            playPauseButton.setSelected(false);
            if (miniPlayPauseButton != null) {
                miniPlayPauseButton.setSelected(false);
            }
        }
    }

    /**
     * setProgress here reports fromUser as false, so the seek bar listener doesn't send this level
     * back to the device.
     */
    public void updateCurrentVolumeLevel() {
        volumeLevel = device.volume;
        Log.debug("AvatarConnect.RecPlaybackFragment", "updateCurrentVolumeLevel " + volumeLevel);
        volumeSeekBar.setProgress(volumeLevel);
    }

    /**
     * The volume down button's selected state shows mute, matching the long press that mutes.
     */
    public void updateMuteState() {
        if (device.muted) {
            volumeDownButton.setSelected(true);
        } else {
            volumeDownButton.setSelected(false);
        }
    }

    /**
     * Mode 0 shows the plain loop icon and play text, mode 1 the repeat-one icon, and mode 3
     * selects shuffle with shuffle text. Any other mode only clears repeatEnabled and leaves the
     * views as they were.
     */
    public void updateRepeatShuffleState() {
        if (device != null) {
            switch (device.repeatMode) {

            case 0:
                shuffleButton.setSelected(false);
                loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
                if (infoLinePlay != null) {
                    infoLinePlay.setText(getString(R.string.play));
                }
                repeatEnabled = false;
                break;

            case 1:
                shuffleButton.setSelected(false);
                loopButton.setImageResource(R.drawable.svg_btn_repeat_one_normal);
                if (infoLinePlay != null) {
                    infoLinePlay.setText(getString(R.string.play));
                }
                repeatEnabled = true;
                break;

            case 3:
                shuffleButton.setSelected(true);
                loopButton.setImageResource(R.drawable.svg_btn_loop_selected);
                if (infoLinePlay != null) {
                    infoLinePlay.setText(getString(R.string.shuffle));
                }
                repeatEnabled = false;
                break;

            default:
                repeatEnabled = false;
                break;
            }
        }
    }

    /**
     * Only roar level 4 draws the button as selected; levels 0 to 3 and any other value clear it.
     */
    public void updateTeraBassImage() {
        Log.debug("AvatarConnect.RecPlaybackFragment", "updateTeraBassImage " + device.roarLevel);
        switch (device.roarLevel) {
            case 0: {
                roarButton.setSelected(false);
                break;
            }
            case 1: {
                roarButton.setSelected(false);
                break;
            }
            case 2: {
                roarButton.setSelected(false);
                break;
            }
            case 3: {
                roarButton.setSelected(false);
                break;
            }
            case 4: {
                roarButton.setSelected(true);
                break;
            }
            default: {
                roarButton.setSelected(false);
                break;
            }
        }
    }

    /**
     * Fetches the device before initialize (which reads deviceType) and binds views before
     * setListeners, which dereferences them. Registering the receiver last means no broadcast
     * arrives before the views exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity)getActivity();
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        initialize();
        setListeners();
        registerStatusReceiver();
        try {
            // Finds the toolbar two levels up the view tree; a missing parent or a cast failure is
            // caught and printed, leaving toolbar null.
            View parent = (View) getView().getParent().getParent();
            if (parent != null) {
                toolbar = (Toolbar) parent.findViewById(R.id.nowplaying_toolbar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now_playing, container, false);
    }

    /**
     * Unregisters the receiver before releasing the mini player, so no late broadcast can reach
     * views being cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.debug("AvatarConnect.RecPlaybackFragment", "SD onPause");
        unregisterStatusReceiver();
        releaseMiniPlayer();
    }

    /**
     * Re-fetches manager and device, rebinds the mini player, then registers the receiver (a no-op
     * on the first resume after onActivityCreated) and redraws everything, since broadcasts missed
     * while paused were never received.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.debug("AvatarConnect.RecPlaybackFragment", "SD onResume");
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        initMiniPlayer();
        registerStatusReceiver();
        refreshAll();
        updateTeraBassImage();

    }
}
