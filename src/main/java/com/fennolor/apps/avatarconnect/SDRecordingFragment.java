/*
 * Runs the SD-card recording screen for a connected device. It binds this fragment's own controls
 * and a mini player that belongs to the activity, sends button and slider input to the device
 * manager's remote manager, and redraws from fields of the shared device object. Record commands
 * go through messageHandler, so repeated taps replace a pending message instead of stacking up.
 * While recordState is 0, a countdown timer updates the elapsed time and blinks a dot. A broadcast
 * receiver, registered in onActivityCreated and onResume and removed in onPause, triggers
 * refreshes; onActivityCreated must fetch the device before bindViews, and bindViews must run
 * before setListeners.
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

public class SDRecordingFragment extends Fragment {

    private static final String LOG_TAG = "AvatarConnect.SDRecordingFragment";

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    /**
     * Stops statusReceiver from being registered or unregistered twice; both onActivityCreated and
     * onResume try to register it.
     */
    private boolean receiverRegistered = false;

    LinearLayout musicInfoLayout;
    ImageButton recordingButton;
    ImageButton sbxEffectButton;
    ImageButton roarButton;
    ImageButton previousFileButton;
    ImageButton nextFileButton;
    ImageButton playPauseButton;
    ImageButton volumeDownButton;
    ImageButton volumeUpButton;
    ImageButton loopButton;
    ImageButton shuffleButton;


    SeekBar volumeSeekBar;

    ProgressBar locationProgressBar;

    TextView infoLine1View;
    TextView infoLine2View;
    TextView infoLineSourceView;
    TextView infoLine3View;

    TextView initialSongAlbumView = null;

    ImageView miniAlbumArtView = null;
    ImageButton miniPlayPauseButton = null;
    TextView miniInfo1View = null;
    TextView miniInfo2View = null;
    ProgressBar miniSeekBar = null;

    private static long DEFAULT_COUNTER_START = 1;
    /**
     * Non-null only while a recording is being timed; startRecordingTimer creates it, and
     * cancelRecordingTimer or onFinish clears it.
     */
    private CountDownTimer recordingTimer;
    ImageView albumArtView;

    ImageButton blinkingDotView;

    /**
     * Blink phase for the recording dot: true means the next blink message shows the dot.
     * cancelRecordingTimer resets it to true with the dot hidden, so blinking always starts by
     * showing the dot.
     */
    private boolean dotBlinkOn = false;

    int volumeLevel = 0;

    /**
     * Set while the user drags the volume slider, so incoming volume broadcasts don't move the
     * thumb under the finger. onStopTrackingTouch clears it, after one second for Sonic Carrier
     * devices.
     */
    private boolean trackingVolume = false;
    /**
     * Runs the delayed reset of trackingVolume; onStartTrackingTouch drops any pending reset so a
     * new drag is not cut short.
     */
    private final Handler volumeTrackingHandler = new Handler();

    /**
     * Dispatches device broadcasts by action string; an action with no branch here causes no
     * change.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            if (mAction.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug(LOG_TAG, "ACTION_REFRESH_VIEW");
                refreshView();
            } else if (mAction.equals("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged")) {
                cancelRecordingTimer();
            } else if (mAction.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
                Log.debug(LOG_TAG, "ACTION_REFRESH_VOLUME_LEVEL");
                // Skipped during a drag so the slider keeps the user's position, while the mute
                // indicator still updates.
                if (!trackingVolume)
                    updateVolumeLevel();
                updateMuteButton();
            } else if (mAction.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                Log.debug(LOG_TAG, "ACTION_ON_DEVICE_DISCONNECTED");
                // Stops the timer and the blinking and resets both elapsed-time labels to zero,
                // since a disconnected device reports no recording time.
                cancelRecordingTimer();
                if (infoLine3View != null)
                    infoLine3View.setText("00:00:00");
                if (miniInfo2View != null)
                    miniInfo2View.setText("00:00:00");
            }
        }
    };

    /**
     * Handles the main and mini play/pause, record and volume buttons; when no device is
     * connected, it shows a not-connected notice and does nothing else.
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
                    Log.debug(LOG_TAG, "imageButton_PlayPause");
                    // Toggles recording: while recording (state 0) it posts a stop (message 0),
                    // otherwise a start (message 1). Removing the same message first keeps rapid
                    // taps from queueing repeated commands.
                    if (deviceManager != null) {
                        // record state 0: recording in progress
                        if (device.recordState == 0) {
                            if (messageHandler != null) {
                                messageHandler.removeMessages(0);
                                messageHandler.sendEmptyMessage(0);
                            }
                        } else {
                            if (messageHandler != null) {
                                messageHandler.removeMessages(1);
                                messageHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                    break;
                case R.id.imageButton_Recording:
                    Log.debug(LOG_TAG, "imageButton_Recording");

                    // The record button ends the session: it stops at once, clears the timer and
                    // dot, then message 2, sent 500 ms later, reports the duration and finishes.
                    // Because message 2 is removed first, a second tap inside that window restarts
                    // the delay instead of finishing twice.
                    if (messageHandler != null) {
                        messageHandler.removeMessages(0);
                        messageHandler.sendEmptyMessage(0);
                    }

                    cancelRecordingTimer();

                    if (messageHandler != null) {
                        messageHandler.removeMessages(2);
                        messageHandler.sendEmptyMessageDelayed(2, 500);
                    }

                    break;

                case R.id.imageButton_MasterVolumeDown:
                    Log.debug(LOG_TAG, "imageButton_MasterVolumeDown");
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().volumeDown();
                        try {
                            // Reports the volume as a percentage. Sonic Carrier devices use a
                            // 0-100 scale, so the value passes through unchanged; others use 0-20,
                            // so volume 10 becomes 10*100/20 = 50. Failures are caught so the
                            // button still works.
                            int progress = 0;
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                progress = device.volume * 100 /100;
                                AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), progress);
                            } else {
                                progress = device.volume * 100 /20;
                                AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), progress);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case R.id.imageButton_MasterVolumeUp:
                    Log.debug(LOG_TAG, "imageButton_MasterVolumeUp");
                    if (deviceManager != null) {
                        deviceManager.getRemoteManager().volumeUp();
                        try {
                            // Same percentage conversion as volume down, using device.volume as it
                            // reads right after the command is sent.
                            int progress = 0;
                            if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                                progress = device.volume * 100 /100;
                                AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), progress);
                            } else {
                                progress = device.volume * 100 /20;
                                AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), progress);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

    };

    /**
     * Serialises record commands and the blink tick: 0 stops, 1 starts, 2 reports the duration and
     * finishes, and 3 toggles the dot. Every sender removes a code before sending it, so at most
     * one of each is pending. Messages run on the looper of the thread that built the fragment.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (deviceManager != null)
                        deviceManager.getRemoteManager().stopRecording();
                    break;
                case 1:
                    if (deviceManager != null)
                        deviceManager.getRemoteManager().startRecording();
                    break;
                case 2:
                    // The duration is read when this message runs, 500 ms after the stop command;
                    // any failure in reporting is caught so finishRecording still runs.
                    try {
                        Log.debug(LOG_TAG, "Recording Duration : " + device.recordingDuration);
                        AnalyticsUtils.sendRecordStop(((SbxApplication)getActivity().getApplicationContext()), 13, device.recordingDuration);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (deviceManager != null)
                        deviceManager.getRemoteManager().finishRecording();
                    break;
                case 3:
                    // blink the recording dot while recording is in progress
                    if (device.recordState == 0) {
                        // Re-selects the record button on every tick, which restores the highlight
                        // that cancelRecordingTimer clears during refreshView.
                        recordingButton.setSelected(true);
                        if (dotBlinkOn) {
                            dotBlinkOn = false;
                            blinkingDotView.setVisibility(View.VISIBLE);
                        } else {
                            dotBlinkOn = true;
                            blinkingDotView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        recordingButton.setSelected(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Long-pressing volume down mutes and zeroes the slider; returning true consumes the press so
     * the ordinary volume-down click does not also fire.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (deviceManager.isConnected() == false) {
                MainActivity.showDeviceNotConnected(getActivity());
                return true;
            }
            switch (v.getId()) {
                case R.id.imageButton_MasterVolumeDown:
                    Log.debug(LOG_TAG,
                            "imageButton_MasterVolumeDown for Long click Listener");
                    deviceManager.getRemoteManager().mute();
                    volumeSeekBar.setProgress(0);
                    updateMuteButton();
                    break;
            }
            return true;
        }
    };

    /**
     * Sends slider moves to the device only when they come from the user, so programmatic
     * setProgress calls from updateVolumeLevel are not echoed back as commands.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (deviceManager.isConnected() == false) {
                MainActivity.showDeviceNotConnected(getActivity());
                if (fromUser) {
                    // Snaps the thumb back to the device's current volume so the slider never
                    // shows a level that was not sent.
                    volumeSeekBar.setProgress(device.volume);
                }
                return;
            }
            if (fromUser) {
                deviceManager.getRemoteManager().setVolume(progress);
                // Dragging to zero also mutes, matching the long-press mute on volume down.
                if (progress == 0)
                    deviceManager.getRemoteManager().mute();
                Log.debug(LOG_TAG, "setVolume :" + String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            volumeTrackingHandler.removeCallbacksAndMessages(null);
            trackingVolume = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                if (device != null) {
                    int progress = 0;
                    // Reports the final level as a percentage on the same 100-step or 20-step
                    // scale that bindViews chose for the slider.
                    if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                        progress = device.volume * 100 /100;
                        AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), progress);
                        // For Sonic Carrier devices the drag flag stays set for one more second
                        // after release, so volume broadcasts in that second leave the slider
                        // alone.
                        volumeTrackingHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackingVolume= false;

                            }
                        }, 1000);
                    } else {
                        progress = device.volume * 100 /20;
                        AnalyticsUtils.sendSpeakerVolume(((SbxApplication)getActivity().getApplicationContext()), progress);
                        trackingVolume= false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sdrecording, container, false);
    }

    /**
     * Idempotent: after the first registration the flag blocks any further one.
     */
    private void registerStatusReceiver() {
        if (receiverRegistered == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            getActivity().registerReceiver(statusReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Unregisters only when registered, because unregistering a receiver that isn't registered
     * throws IllegalArgumentException.
     */
    private void unregisterStatusReceiver() {
        if (receiverRegistered == true) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Redraws everything from the device object. cancelRecordingTimer runs before updateTrackInfo
     * so an old timer is stopped before a new one may be created; startRecordingTimer overwrites
     * the field without cancelling, so the old timer would otherwise keep ticking.
     */
    public void refreshView() {
        updateRecordState();
        cancelRecordingTimer();
        updateTrackInfo();
        updateVolumeLevel();
        updateMuteButton();
    }

    /**
     * Each tick writes device.recordingTime to both time labels and posts blink message 3 250 ms
     * later, so the dot flips once per tick. With a 500 ms interval the dot shows for 500 ms, then
     * hides for 500 ms. The previous timer is not cancelled here; callers do that first.
     */
    public void startRecordingTimer(long millisInFuture, long countDownInterval) {
        recordingTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onFinish() {
                recordingTimer.cancel();
                recordingTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (device != null)
                        infoLine3View.setText(Utils.formatTime(device.recordingTime));
                    if (miniInfo2View != null)
                        miniInfo2View.setText(Utils.formatTime(device.recordingTime));
                    if (messageHandler != null) {
                        messageHandler.removeMessages(3);
                        messageHandler.sendEmptyMessageDelayed(3, 250);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (recordingTimer != null) {
            recordingTimer.start();
        }
    }

    /**
     * Starts the tick timer only when recordState is 0. States 1, -1 and 2 cancel it, and other
     * values leave it as it is. Long.MAX_VALUE makes the countdown effectively endless, so only
     * cancelling stops it. Then it sets the mini player's title and both album-art views from
     * device.genericAlbumArt; exceptions end in a toast.
     */
    public void updateTrackInfo() {

        SbxDeviceManager deviceManager = this.deviceManager;
        try {
            if (deviceManager != null) {
                if (device.recordState == 0) {
                    startRecordingTimer(Long.MAX_VALUE, 500);
                } else if (device.recordState == 1) {
                    this.cancelRecordingTimer();
                } else if (device.recordState == -1) {
                    this.cancelRecordingTimer();
                } else if (device.recordState == 2) {
                    this.cancelRecordingTimer();
                }
                if (miniInfo1View != null)
                    miniInfo1View.setText(getString(R.string.sd_recordings));
                if (miniAlbumArtView != null) {
                    miniAlbumArtView.setImageResource(SbxCardsManager.getBackgroundResource(device.genericAlbumArt));
                    miniAlbumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                if (albumArtView != null) {
                    albumArtView.setImageResource(SbxCardsManager.getBackgroundResource(device.genericAlbumArt));
                    albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "updateCurrentMusicName Failed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the mini player in the activity layout, not in this fragment's view, so each lookup
     * may return null and is guarded. It clears the content and hides the play/pause button while
     * attaching the click listener. onResume calls it, and unbindMiniPlayer undoes it in onPause.
     */
    public void bindMiniPlayer() {
        miniAlbumArtView = (ImageView)getActivity().findViewById(R.id.miniplayer_albumart);
        if (miniAlbumArtView != null)
            miniAlbumArtView.setImageResource(0);
        miniPlayPauseButton = (ImageButton)getActivity().findViewById(R.id.miniplayer_playpause);
        if (miniPlayPauseButton != null) {
            miniPlayPauseButton.setOnClickListener(clickListener);
            miniPlayPauseButton.setVisibility(View.INVISIBLE);
        }
        miniInfo1View = (TextView)getActivity().findViewById(R.id.miniplayer_info1);
        if (miniInfo1View != null)
            miniInfo1View.setText("");
        miniInfo2View= (TextView)getActivity().findViewById(R.id.miniplayer_info2);
        if (miniInfo2View != null)
            miniInfo2View.setText("");
        miniSeekBar = (ProgressBar) getActivity().findViewById(R.id.miniplayer_seekbar);
        if (miniSeekBar != null) {
            miniSeekBar.setProgress(0);
            miniSeekBar.setMax(100);
        }
    }

    /**
     * Detaches the click listener and drops every reference, so the activity's mini player no
     * longer calls into this paused fragment.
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
    }

    /**
     * Needs device to be set, because the slider maximum depends on its type: 100 steps for Sonic
     * Carrier, 20 otherwise, matching the percentage conversions. The playback and effect buttons
     * are disabled here; recording and volume stay active.
     */
    public void bindViews() {
        musicInfoLayout = (LinearLayout)getView().findViewById(R.id.layout_MusicInfo);
        recordingButton = (ImageButton)getView().findViewById(R.id.imageButton_Recording);
        sbxEffectButton = (ImageButton)getView().findViewById(R.id.imageButton_SBXeffect);
        roarButton = (ImageButton)getView().findViewById(R.id.imageButton_Roar);
        playPauseButton = (ImageButton)getView().findViewById(R.id.imageButton_PlayPause);
        previousFileButton = (ImageButton)getView().findViewById(R.id.imageButton_PreviousFile);
        nextFileButton = (ImageButton)getView().findViewById(R.id.imageButton_NextFile);
        volumeDownButton = (ImageButton)getView().findViewById(R.id.imageButton_MasterVolumeDown);
        volumeUpButton = (ImageButton)getView().findViewById(R.id.imageButton_MasterVolumeUp);
        volumeSeekBar = (SeekBar)getView().findViewById(R.id.seekBar_MasterVolume);
        shuffleButton = (ImageButton)getView().findViewById(R.id.imageButton_shuffle);
        infoLineSourceView = (TextView)getView().findViewById(R.id.textView_InfoLineSource);
        infoLine1View = (TextView)getView().findViewById(R.id.textView_InfoLine1);
        infoLine2View = (TextView)getView().findViewById(R.id.textView_InfoLine2);
        infoLine3View = (TextView)getView().findViewById(R.id.textView_InfoLine3);
        locationProgressBar = (ProgressBar)getView().findViewById(R.id.progressBar_Music_Location);
        albumArtView = (ImageView)getView().findViewById(R.id.image_view_albumArt);
        loopButton = (ImageButton)getView().findViewById(R.id.imageButton_loop);
        blinkingDotView = (ImageButton)getView().findViewById(R.id.record_blinking_dot);
        initialSongAlbumView = (TextView) getView().findViewById(R.id.textView_InitialSongAlbum);
        initialSongAlbumView.setVisibility(View.GONE);

        if (DeviceUtils.isSonicCarrier(device.deviceType))
            volumeSeekBar.setMax(100);
        else
            volumeSeekBar.setMax(20);
        locationProgressBar.setProgress(0);
        locationProgressBar.setMax(100);
        locationProgressBar.setVisibility(View.INVISIBLE);
        infoLine3View.setVisibility(View.VISIBLE);
        recordingButton.setVisibility(View.VISIBLE);
        sbxEffectButton.setVisibility(View.VISIBLE);
        roarButton.setVisibility(View.VISIBLE);
        shuffleButton.setEnabled(false);
        loopButton.setEnabled(false);
        nextFileButton.setEnabled(false);
        previousFileButton.setEnabled(false);
        playPauseButton.setEnabled(false);
        sbxEffectButton.setEnabled(false);
        roarButton.setEnabled(false);
    }

    /**
     * Must run after bindViews, which fills these fields.
     */
    public void setListeners() {
        playPauseButton.setOnClickListener(clickListener);
        recordingButton.setOnClickListener(clickListener);
        volumeDownButton.setOnLongClickListener(longClickListener);
        volumeDownButton.setOnClickListener(clickListener);
        volumeUpButton.setOnClickListener(clickListener);
        loopButton.setOnClickListener(clickListener);
        shuffleButton.setOnClickListener(clickListener);
        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Highlights the record button only for state 0; the log labels name states 0, 1, -1 and 2 as
     * play, pause, unknown and stop.
     */
    public void updateRecordState() {
        if (device.recordState == 0) {
            recordingButton.setSelected(true);
            Log.debug(LOG_TAG, "SbxData.RecordState.PLAY ");
        } else if (device.recordState == 1) {
            recordingButton.setSelected(false);
            Log.debug(LOG_TAG, "SbxData.RecordState.PAUSE ");
        } else if (device.recordState == -1) {
            recordingButton.setSelected(false);
            Log.debug(LOG_TAG, "SbxData.RecordState.UNKNOWN ");
        } else if (device.recordState == 2) {
            recordingButton.setSelected(false);
            Log.debug(LOG_TAG, "SbxData.RecordState.STOP ");
        }
    }

    /**
     * Can be called when no timer or views exist, since every step checks for null. Besides
     * stopping the timer, it clears the button highlight and hides the dot.
     */
    public void cancelRecordingTimer() {
        if (recordingButton != null) {
            recordingButton.setSelected(false);
        }
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
        if (blinkingDotView != null) {
            dotBlinkOn = true;
            blinkingDotView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors device.muted on the volume-down button, which is also the mute control through its
     * long press.
     */
    public void updateMuteButton() {
        if (device.muted) {
            volumeDownButton.setSelected(true);
        } else {
            volumeDownButton.setSelected(false);
        }
    }

    /**
     * This setProgress call is programmatic, so seekBarListener sees fromUser as false and sends
     * nothing to the device.
     */
    public void updateVolumeLevel() {
        // Set volume level
        volumeLevel = device.volume;
        Log.debug(LOG_TAG, "updateCurrentVolumeLevel "+volumeLevel);
        volumeSeekBar.setProgress(volumeLevel);
    }


    /**
     * Fetches the manager and device before bindViews, because bindViews reads device.deviceType.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        bindViews();
        setListeners();
        registerStatusReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stops the broadcasts, the timer and the mini-player binding so nothing updates views while
     * paused; onResume rebuilds all three.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterStatusReceiver();
        cancelRecordingTimer();
        unbindMiniPlayer();
    }

    /**
     * Re-reads the manager and device on every resume, then registers the receiver (a no-op if
     * already registered), binds the mini player and redraws.
     */
    @Override
    public void onResume() {
        super.onResume();
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        registerStatusReceiver();
        bindMiniPlayer();
        refreshView();
    }

}
