/*
 * Drives a recording screen for a connected speaker. It reflects the device's record state, volume
 * and mute in its own views and in an activity-level mini player, and sends record, volume and
 * mute commands through the device manager's remote manager. Broadcasts from the device layer
 * trigger refreshViews or narrower updates, and clicks post messages to playbackHandler, which
 * issues the remote commands or flips the recording dot. While recordState is 0, a CountDownTimer
 * ticks every 500 ms to show the recording time and blink the dot. Views are wired in
 * onActivityCreated; the mini player and receiver are bound in onResume and released in onPause.
 */
package com.fennolor.apps.avatarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class USBRecordingFragment extends Fragment {
    LinearLayout layoutMusicInfo;
    ImageButton recordButton;
    ImageButton sbxEffectButton;
    ImageButton roarButton;
    ImageButton previousFileButton;
    ImageButton nextFileButton;
    ImageButton playPauseButton;
    ImageButton volumeDownButton;
    ImageButton volumeUpButton;
    ImageButton loopButton;
    ImageButton shuffleButton;

    ImageView albumArtView;
    ImageButton recordingDot;

    SeekBar volumeSeekBar;
    ProgressBar locationProgressBar;
    TextView infoLine3;
    TextView infoLine2;
    TextView infoLine1;
    TextView infoLineSource;

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    private boolean receiverRegistered = false;

    private static long defaultTickPeriod = 1;

    ImageView miniAlbumArt = null;
    ImageButton miniPlayPauseButton = null;
    TextView miniInfoLine1 = null;
    TextView miniInfoLine2 = null;
    ProgressBar miniSeekBar = null;

    /**
     * Last volume copied from the device in updateVolumeLevel, which sets the seek bar from it.
     */
    int currentVolume = 0;

    /**
     * Holds the dot's current state so each message 3 flips it. stopBlinking sets it true with the
     * dot hidden, so the next flip shows the dot.
     */
    private boolean dotHidden = false;
    /**
     * True while the user drags the volume seek bar and shortly after. While it is set, volume
     * broadcasts skip updateVolumeLevel, so the thumb is not moved under the finger.
     */
    private boolean volumeTracking = false;
    /**
     * Runs the delayed reset of volumeTracking; a new drag clears it.
     */
    private final Handler volumeTrackingHandler = new Handler();

    /**
     * The running blink timer, or null when not blinking; stopBlinking and onFinish both cancel
     * and clear it.
     */
    private CountDownTimer blinkTimer;

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views
     * directly.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug("AvatarConnect.USBRecordingFragment", "ACTION_REFRESH_VIEW");
                refreshViews();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged")) {
                stopBlinking();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
                Log.debug("AvatarConnect.USBRecordingFragment", "ACTION_REFRESH_VOLUME_LEVEL");
                if (!volumeTracking) {
                    updateVolumeLevel();
                }
                // Mute state is refreshed even during a drag; only the volume level is held back.
                updateRoarState();
            }
        }
    };

    /**
     * Called from both onActivityCreated and onResume; the flag keeps the receiver from being
     * registered twice.
     */
    private void registerStateReceiver() {
        if (false == receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged");
            getActivity().registerReceiver(stateReceiver, filter);
        }
        receiverRegistered = true;
    }

    private void unregisterStateReceiver() {
        if (true == receiverRegistered) {
            getActivity().unregisterReceiver(stateReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Order matters. stopBlinking cancels any running timer before updateMusicInfo, which starts a
     * new one when recordState is 0, so a refresh never leaves an older timer running beside the
     * new one.
     */
    public void refreshViews() {
        updateRecordState();
        stopBlinking();
        updateMusicInfo();
        updateVolumeLevel();
        updateRoarState();
    }

    /**
     * Creates a CountDownTimer that calls onTick every durationMills until totalMills have passed.
     * Each tick writes device.recordingTime to the info lines and posts message 3 for 250 ms
     * later, which flips the recording dot. With a 500 ms period the dot therefore changes state
     * every 500 ms. With totalMills of Long.MAX_VALUE, as updateMusicInfo passes, the timer runs
     * until it is cancelled.
     */
    public void startBlinking(final long totalMills, final long durationMills) {
        blinkTimer = new CountDownTimer(totalMills, durationMills) {
            @Override
            public void onFinish() {
                blinkTimer.cancel();
                blinkTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (null != device) {
                        infoLine3.setText(Utils.formatTime(device.recordingTime));
                    }

                    if (miniInfoLine2 != null) {
                        miniInfoLine2.setText(Utils.formatTime(device.recordingTime));
                    }

                    if (null != playbackHandler) {
                        // Removing first leaves at most one pending flip, so ticks never queue
                        // two.
                        playbackHandler.removeMessages(3);
                        playbackHandler.sendEmptyMessageDelayed(
                                3, (1000 / 4)
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (null != blinkTimer) {
            blinkTimer.start();
        }
    }

    /**
     * Picks blinking by recordState: 0 starts it, while 1, -1 and 2 stop it (logged as PAUSE,
     * UNKNOWN and STOP in updateRecordState). It then sets the mini player's title and both
     * album-art views from device.genericAlbumArt. A null device manager skips all of this; any
     * exception is printed and shown as a short toast.
     */
    public void updateMusicInfo() {
        SbxDeviceManager deviceManager = this.deviceManager;
        try {
            if (null != deviceManager) {
                if (device.recordState == 0) {
                    startBlinking(Long.MAX_VALUE, 500);
                } else if (device.recordState == 1) {
                    stopBlinking();
                } else if (device.recordState == -1) {
                    stopBlinking();
                } else if (device.recordState == 2) {
                    stopBlinking();
                }

                if (miniInfoLine1 != null) {
                    miniInfoLine1.setText(getString(R.string.sd_recordings));
                }

                if (miniAlbumArt != null) {
                    // CENTER_CROP fills the view and trims the edges instead of leaving bands.
                    miniAlbumArt.setImageResource(
                            SbxCardsManager.getBackgroundResource(device.genericAlbumArt));
                    miniAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                if (albumArtView != null) {
                    albumArtView.setImageResource(
                        SbxCardsManager.getBackgroundResource(device.genericAlbumArt));
                    albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "updateCurrentMusicName Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The mini player's views live in the activity's layout, not this fragment's, so they are
     * found through getActivity() and may be absent. Each one found is reset to a blank state. Its
     * play/pause button shares clickListener but is hidden here.
     */
    public void bindMiniPlayer() {
        miniAlbumArt = (ImageView) getActivity().findViewById(R.id.miniplayer_albumart);
        if (miniAlbumArt != null) {
            miniAlbumArt.setImageResource(0);
        }

        miniPlayPauseButton = (ImageButton) getActivity().findViewById(R.id.miniplayer_playpause);
        if (miniPlayPauseButton != null) {
            miniPlayPauseButton.setOnClickListener(clickListener);
            miniPlayPauseButton.setVisibility(View.INVISIBLE);
        }

        miniInfoLine1 = (TextView) getActivity().findViewById(R.id.miniplayer_info1);
        if (miniInfoLine1 != null) {
            miniInfoLine1.setText("");
        }

        miniInfoLine2 = (TextView) getActivity().findViewById(R.id.miniplayer_info2);
        if (miniInfoLine2 != null) {
            miniInfoLine2.setText("");
        }

        miniSeekBar = (ProgressBar) getActivity().findViewById(R.id.miniplayer_seekbar);
        if (miniSeekBar != null) {
            miniSeekBar.setProgress(0);
            miniSeekBar.setMax(100);
        }
    }

    /**
     * Clears and drops the activity's mini player views on pause. Code that updates them checks
     * for null, so afterwards only the fragment's own views change.
     */
    public void unbindMiniPlayer() {
        if (miniAlbumArt != null) {
            miniAlbumArt.setImageDrawable(null);
            miniAlbumArt = null;
        }

        if (miniPlayPauseButton != null) {
            miniPlayPauseButton.setOnClickListener(null);
            miniPlayPauseButton = null;
        }

        if (miniInfoLine1 != null) {
            miniInfoLine1.setText("");
            miniInfoLine1 = null;
        }

        if (miniInfoLine2 != null) {
            miniInfoLine2.setText("");
            miniInfoLine2 = null;
        }

        if (miniSeekBar != null) {
            miniSeekBar.setProgress(0);
            miniSeekBar = null;
        }
    }

    /**
     * Needs getView() and device to be set, so it runs from onActivityCreated after the device is
     * fetched. Sonic-carrier devices get a 0 to 100 volume scale and others 0 to 20, matching the
     * percentage math in the listeners. Playback controls are disabled and the location bar is
     * hidden.
     */
    public void findViews() {
        // find views
        layoutMusicInfo = (LinearLayout) getView().findViewById(R.id.layout_MusicInfo);
        recordButton = (ImageButton) getView().findViewById(R.id.imageButton_Recording);
        sbxEffectButton = (ImageButton) getView().findViewById(R.id.imageButton_SBXeffect);
        roarButton = (ImageButton) getView().findViewById(R.id.imageButton_Roar);
        playPauseButton = (ImageButton) getView().findViewById(R.id.imageButton_PlayPause);
        previousFileButton = (ImageButton) getView().findViewById(R.id.imageButton_PreviousFile);
        nextFileButton = (ImageButton) getView().findViewById(R.id.imageButton_NextFile);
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
        recordingDot = (ImageButton) getView().findViewById(R.id.record_blinking_dot);

        if (DeviceUtils.isSonicCarrier(device.deviceType)) {
            volumeSeekBar.setMax(100);
        } else {
            volumeSeekBar.setMax(20);
        }

        // hide unnecessary buttons
        locationProgressBar.setProgress(0);
        locationProgressBar.setMax(100);
        locationProgressBar.setVisibility(View.INVISIBLE);
        infoLine3.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);

        sbxEffectButton.setVisibility(View.INVISIBLE);

        shuffleButton.setEnabled(false);
        loopButton.setEnabled(false);
        nextFileButton.setEnabled(false);
        previousFileButton.setEnabled(false);
        playPauseButton.setEnabled(false);
    }

    public void setListeners() {
        playPauseButton.setOnClickListener(clickListener);
        recordButton.setOnClickListener(clickListener);
        // Volume down gets both listeners: a tap lowers the volume and a long press mutes.
        volumeDownButton.setOnLongClickListener(longClickListener);
        volumeDownButton.setOnClickListener(clickListener);
        volumeUpButton.setOnClickListener(clickListener);
        loopButton.setOnClickListener(clickListener);
        shuffleButton.setOnClickListener(clickListener);
        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * The record button is selected only for recordState 0. The other listed states clear it, and
     * any other value leaves it as it is.
     */
    public void updateRecordState() {
        if (device.recordState == 0) {
            recordButton.setSelected(true);
            Log.debug("AvatarConnect.USBRecordingFragment", "SbxData.RecordState.PLAY ");
        } else if (device.recordState == 1) {
            recordButton.setSelected(false);
            Log.debug("AvatarConnect.USBRecordingFragment", "SbxData.RecordState.PAUSE ");
        } else if (device.recordState == -1) {
            recordButton.setSelected(false);
            Log.debug("AvatarConnect.USBRecordingFragment", "SbxData.RecordState.UNKNOWN ");
        } else if (device.recordState == 2) {
            recordButton.setSelected(false);
            Log.debug("AvatarConnect.USBRecordingFragment", "SbxData.RecordState.STOP ");
        }
    }

    /**
     * Resets the record button, cancels the timer and hides the dot with dotHidden true, so the
     * next blink starts by showing the dot. Each step checks for null, so it may run before
     * findViews or after onFinish.
     */
    public void stopBlinking() {
        if (null != recordButton) {
            recordButton.setImageResource(R.drawable.btn_record);
            recordButton.setSelected(false);
        }
        if (null != blinkTimer) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        if (null != recordingDot) {
            dotHidden = true;
            recordingDot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The selected state of volume down mirrors device.muted.
     */
    public void updateRoarState() {
        if (device.muted) {
            volumeDownButton.setSelected(true);
        } else {
            volumeDownButton.setSelected(false);
        }
    }

    /**
     * Setting progress from code makes onProgressChanged receive fromUser false, so no volume is
     * sent back to the device.
     */
    public void updateVolumeLevel() {
        currentVolume = device.volume;

        Log.debug("AvatarConnect.USBRecordingFragment", "updateCurrentVolumeLevel " + currentVolume);
        volumeSeekBar.setProgress(currentVolume);
    }

    /**
     * Messages 0, 1 and 2 send pause, resume and toggle recording, and are skipped when
     * deviceManager is null. Message 3 flips the recording dot while recordState is 0 and
     * otherwise clears the record button's selection.
     */
    private Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().pauseRecording();
                    }
                    break;
                case 1:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().resumeRecording();
                    }
                    break;
                case 2:
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().toggleRecording();
                        try {
                            // Analytics errors are caught here, so they do not escape the handler
                            // after the toggle has been sent.
                            AnalyticsUtils.sendSourceSelection((SbxApplication) getActivity().getApplicationContext(), 21,
                                    device.deviceMode);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    if (device.recordState == 0) {
                        recordButton.setSelected(true);

                        if (dotHidden) {
                            dotHidden = false;
                            recordingDot.setVisibility(View.VISIBLE);
                        } else {
                            dotHidden = true;
                            recordingDot.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        recordButton.setSelected(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every click first checks the connection and shows the not-connected notice instead of
     * acting. Commands go through playbackHandler messages so that removeMessages can keep each
     * one to a single pending copy.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deviceManager.isConnected() == false) {
                MainActivity.showDeviceNotConnected(getActivity());
                return;
            }

            switch (v.getId()) {
                case R.id.imageButton_PlayPause:
                case R.id.miniplayer_playpause:
                    Log.debug("AvatarConnect.USBRecordingFragment", "imageButton_PlayPause");
                    if (deviceManager != null) {
                        // recordState 0 is the recording state, so play/pause sends pause (0); any
                        // other state sends resume (1).
                        if (device.recordState == 0) {
                            if (null != playbackHandler) {
                                playbackHandler.removeMessages(0);
                                playbackHandler.sendEmptyMessage(0);
                            }
                        } else {
                            if (null != playbackHandler) {
                                playbackHandler.removeMessages(1);
                                playbackHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                    break;
                case R.id.imageButton_MasterVolumeUp:
                    Log.debug("AvatarConnect.USBRecordingFragment", "imageButton_MasterVolumeUp");
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().volumeUp();
                        try {
                            int percentage;
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                // Turns the volume into a percentage of its scale. On the 0 to 100
                                // scale it is unchanged; on the 0 to 20 scale it is multiplied by
                                // 5, e.g. 7 * 100 / 20 = 35.
                                percentage = device.volume * 100 / 100;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), percentage);
                            } else {
                                percentage = device.volume * 100 / 20;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), percentage);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.imageButton_MasterVolumeDown:
                    Log.debug("AvatarConnect.USBRecordingFragment", "imageButton_MasterVolumeDown");
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().volumeDown();
                        try {
                            int percentage;
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                percentage = device.volume * 100 / 100;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), percentage);
                            } else {
                                percentage = device.volume * 100 / 20;
                                AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), percentage);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.imageButton_Recording:
                    Log.debug("AvatarConnect.USBRecordingFragment", "imageButton_Recording");
                    // Sends pause at once, clears the blink display, then toggles recording 500 ms
                    // later. Removing the message first means rapid taps leave only one pending
                    // toggle.
                    if (null != playbackHandler) {
                        playbackHandler.removeMessages(0);
                        playbackHandler.sendEmptyMessage(0);
                    }
                    stopBlinking();
                    if (null != playbackHandler) {
                        playbackHandler.removeMessages(2);
                        playbackHandler.sendEmptyMessageDelayed(2, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the same press does not also fire the
            // click that would lower the volume.
            if (deviceManager.isConnected() == false) {
                MainActivity.showDeviceNotConnected(getActivity());
                return true;
            }

            switch (v.getId()) {
                case R.id.imageButton_MasterVolumeDown:
                    Log.debug("AvatarConnect.USBRecordingFragment", "imageButton_MasterVolumeDown for Long click Listener");
                    deviceManager.getRemoteManager().mute();
                    // Set from code, so onProgressChanged sees fromUser false and does not send a
                    // volume of 0.
                    volumeSeekBar.setProgress(0);
                    updateRoarState();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Only user drags send setVolume, and a drag to 0 also sends mute. When disconnected, a user
     * change is pulled back to device.volume. The callback that reset causes has fromUser false,
     * so it does not reset again.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (deviceManager.isConnected() == false) {
                MainActivity.showDeviceNotConnected(getActivity());

                if (fromUser) {
                    volumeSeekBar.setProgress(device.volume);
                }
                return;
            }

            if (fromUser) {
                deviceManager.getRemoteManager().setVolume(progress);
                if (progress == 0) {
                    deviceManager.getRemoteManager().mute();
                }
                Log.debug("AvatarConnect.USBRecordingFragment", "setVolume :" + String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels a pending reset from an earlier drag, so it cannot clear the flag in the
            // middle of this one.
            volumeTrackingHandler.removeCallbacksAndMessages(null);
            volumeTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                if (null != device) {
                    int percentage;
                    if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                        percentage = device.volume * 100 / 100;
                        AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), percentage);

                        // On the 0 to 100 scale the flag stays set for 1000 ms after release,
                        // holding back volume broadcasts for that time. On the 0 to 20 scale it
                        // clears at once.
                        volumeTrackingHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                volumeTracking = false;
                            }
                        }, 1000);
                    } else {
                        percentage = device.volume * 100 / 20;
                        AnalyticsUtils.sendSpeakerVolume((SbxApplication) getActivity().getApplicationContext(), percentage);
                        volumeTracking = false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The device must be fetched before findViews, which reads deviceType for the seek bar
        // range. Listeners are attached only after the views exist.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        findViews();
        setListeners();
        registerStateReceiver();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sdrecording,
                container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes onResume: while paused there are no broadcasts, no blink timer and no hold on the
        // activity's mini player.
        unregisterStateReceiver();
        stopBlinking();
        unbindMiniPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches the device again, then rebinds the mini player before refreshViews, so the
        // refresh fills the mini player too.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        bindMiniPlayer();
        registerStateReceiver();
        refreshViews();
    }
}
