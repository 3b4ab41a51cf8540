/*
 * Drives a now-playing screen for music played from the connected speaker's SD card or USB drive.
 * Views are bound and listeners attached once the activity exists; a broadcast receiver, the mini
 * player and the toolbar menu are attached on resume and released on pause. Each device broadcast
 * funnels into refreshUi, which copies the shared SbxDevice state (play state, volume, track,
 * position, repeat and shuffle modes) into the views and restarts a CountDownTimer that polls
 * playback position. User actions go back through the remote manager. Volume changes are debounced
 * through volumeHandler and held at 50 behind a one-time safe-volume dialog.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicDurationHelper;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SDPlaybackFragment extends Fragment {

    private static final String LOG_TAG = "AvatarConnect.SDPlaybackFragment";

    /**
     * Tick interval in milliseconds for the position timer. refreshUi passes it as the songDur
     * argument of updatePlaybackState, which hands it on as the CountDownTimer interval.
     */
    private static long refreshInterval = 500;

    /**
     * Set from getActivity() in onActivityCreated.
     */
    private MainActivity mainActivity;

    /**
     * Fetched again in onResume as well as in onActivityCreated. Most handlers call deviceManager
     * without a null check, so they rely on one of those having run.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    /**
     * Guards registration so the receiver is never registered twice, even though both
     * onActivityCreated and onResume register it.
     */
    private boolean receiverRegistered = false;
    /**
     * Non-null only while a position countdown is running. updatePlaybackState starts a new timer
     * only when this is null, so anything that wants a fresh timer must call stopPositionTimer
     * first.
     */
    private CountDownTimer positionTimer;

    /**
     * Track length in milliseconds, copied from device.duration. updatePlaybackState sets it to
     * Long.MAX_VALUE when the remaining time is zero or negative, and that drives the computed
     * progress to 0.
     */
    private long songDuration;
    /**
     * Last known playback position in milliseconds, read from device.position by
     * updateCurrentPosition.
     */
    private long currentPosition;
    /**
     * Percentage from 0 to 100, written to both progress bars, whose maximum is 100.
     */
    private int progressValue;

    SeekBar musicSeekBar = null;
    /**
     * Only assigned when MusicDurationHelper.enabled is set; every use checks it for null.
     */
    MusicDurationHelper durationHelper;

    /**
     * Mini-player views live in the activity layout, not in this fragment's view. They are found
     * in initMiniPlayer and nulled in releaseMiniPlayer, so every use must check for null.
     */
    ImageView miniAlbumArt = null;
    ImageButton miniPlayPauseButton = null;
    TextView miniInfo1 = null;
    TextView miniInfo2 = null;
    ProgressBar miniProgress = null;
    TextView miniAlphabet = null;
    TextView initialSongAlbum = null;
    /**
     * Volume level in master-bar units (0..100 or 0..20, depending on device type). Used by the
     * step buttons and overwritten from device.volume on each refresh.
     */
    int currentVolume = 0;

    LinearLayout musicInfoLayout;
    private ImageButton spotifyButton;
    ImageButton xfiSuperWideButton;
    ImageButton nightButton;
    ImageButton recordingButton;
    ImageButton sbxEffectButton;
    ImageButton roarButton;
    ImageButton playPauseButton;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageButton loopButton;
    ImageButton shuffleButton;
    ImageButton volumeDownButton;
    ImageButton volumeUpButton;
    SeekBar masterVolumeBar;
    ImageView albumArt;

    TextView infoLineSource;
    TextView infoLinePlay;
    TextView infoLine1;
    TextView infoLine2;
    TextView infoLine3;

    ProgressBar locationProgress;

    /**
     * Public key name; this class does not read it.
     */
    public static String lastActiveModeKey = "LAST_ACTIVE_MODE_KEY";
    final int containerId = R.id.container;

    private ArrayAdapter<String> trackAdapter = null;
    private ArrayList<String> playlist = null;

    private boolean initialized = false;
    private boolean active = true;

    private Menu optionsMenu = null;
    private Toolbar toolbar = null;
    private AlertDialog safeVolumeDialog;

    /**
     * Mirrors whether the device is in repeat-one mode. When set, updatePlaybackState starts a
     * countdown that does not end at the track's end.
     */
    private boolean repeatOne = false;

    /**
     * True while the user drags the volume bar, and for one second after release on isSonicCarrier
     * devices. While true, volume broadcasts do not move the bar under the user's finger.
     */
    private boolean userTrackingSeek = false;
    /**
     * Only schedules the delayed clear of userTrackingSeek. Its queue is emptied at the start of
     * each new drag.
     */
    private final Handler volumeTrackingHandler = new Handler();

    /**
     * Last volume the app accepted: set by programmatic bar changes, by successful sends, and by
     * the dialog. The safe-volume checks compare against it, so during a drag it still holds the
     * value from before the drag began.
     */
    private int lastVolume = 0;

    private boolean imageLoading = false;

    /**
     * Set while step-button volume changes are in flight. Message 3 clears it two seconds after
     * the last step is sent; until then, volume-level broadcasts do not overwrite the bar.
     */
    private boolean volumeChanging = false;

    /**
     * Runs after updateConnectionState in refreshUi, so a connected device with an empty track
     * name still ends with loop, shuffle, previous and next disabled. Play/pause is not touched
     * here.
     */
    private void updateControlsForTrack() {
        if (getCurrentTrackName().isEmpty()) {
            disablePlaybackControls(); // No track title
        } else {
            enablePlaybackControls(); // Has track title
        }

    }

    private void updateConnectionState() {
        if (deviceManager.isConnected()) {
            showConnectedState(); // Device is connected
        } else {
            showDisconnectedState(); // Device is disconnected
        }

    }

    /**
     * Each view is null-checked because refreshUi can be reached from a broadcast before or after
     * the views are bound.
     */
    private void showConnectedState() {
        if (infoLineSource != null)
            infoLineSource.setVisibility(View.VISIBLE);
        if (infoLinePlay != null)
            infoLinePlay.setVisibility(View.VISIBLE);
        if (infoLine1 != null)
            infoLine1.setVisibility(View.VISIBLE);
        if (infoLine2 != null)
            infoLine2.setVisibility(View.VISIBLE);

        if (loopButton != null)
            loopButton.setEnabled(true);
        if (shuffleButton != null)
            shuffleButton.setEnabled(true);
        if (previousButton != null)
            previousButton.setEnabled(true);
        if (nextButton != null)
            nextButton.setEnabled(true);
        if (playPauseButton != null)
            playPauseButton.setEnabled(true);
    }

    /**
     * While disconnected, the title lines show the Demo string and the unknown-artist text instead
     * of track data. The mini player gets the same text.
     */
    private void showDisconnectedState() {

        if (loopButton != null)
            loopButton.setEnabled(false);
        if (shuffleButton != null)
            shuffleButton.setEnabled(false);
        if (previousButton != null)
            previousButton.setEnabled(false);
        if (nextButton != null)
            nextButton.setEnabled(false);
        if (playPauseButton != null)
            playPauseButton.setEnabled(false);
        if (infoLineSource != null)
            infoLineSource.setVisibility(View.GONE);
        if (infoLinePlay != null)
            infoLinePlay.setVisibility(View.GONE);
        if (infoLine1 != null) {
            infoLine1.setText(R.string.Demo);
            infoLine1.setVisibility(View.VISIBLE);
        }
        if (infoLine2 != null) {
            infoLine2.setText(getString(R.string.unknown_artist));
            infoLine2.setVisibility(View.VISIBLE);
        }
        if (miniInfo2 != null) {
            miniInfo2.setText(getString(R.string.unknown_artist));
            miniInfo2.setVisibility(View.VISIBLE);
        }

        if (miniInfo1 != null) {
            miniInfo1.setText(R.string.Demo);
        }
    }

    /**
     * For isSonicCarrier devices the SBX, super-wide and night buttons appear only while
     * connected, and the roar button stays invisible in both states. Super-wide and night take
     * their enabled and selected states from device flags. For other models the roar and SBX
     * buttons appear only while connected.
     */
    private void updateEffectButtons() {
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
                if (xfiSuperWideButton != null && device != null) {
                    if (deviceManager.isConnected()) {
                        xfiSuperWideButton.setVisibility(View.VISIBLE);
                        xfiSuperWideButton.setEnabled(device.superWideEnabled);
                        xfiSuperWideButton.setSelected(device.superWideOn);
                    } else {
                        xfiSuperWideButton.setVisibility(View.INVISIBLE);

                    }
                }
                if (nightButton != null && device != null) {
                    if (deviceManager.isConnected()) {
                        nightButton.setVisibility(View.VISIBLE);
                        nightButton.setEnabled(device.nightEnabled);
                        nightButton.setSelected(device.nightOn);
                    } else {
                        nightButton.setVisibility(View.INVISIBLE);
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
     * Reads the hardware button state array: index 0 for legacy and default models, index 18 for
     * isSonicCarrier. Each branch leaves the recording button invisible, which overrides the
     * VISIBLE set in initViews on every refresh. Assumes device is non-null and recordingButton is
     * bound.
     */
    private void updateRecordingButton() {
        if (deviceManager != null) {
            boolean[] volumeStates = deviceManager.getRemoteManager()
                    .getHardwareButtonStates();

            if (DeviceUtils.isLegacyModel(device.deviceType)) {
                if (volumeStates[0]) {
                    recordingButton.setVisibility(View.INVISIBLE);
                } else {
                    recordingButton.setVisibility(View.INVISIBLE);
                }
            } else if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                if (volumeStates[18]) {
                    recordingButton.setVisibility(View.INVISIBLE);
                } else {
                    recordingButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if (volumeStates[0]) {
                    recordingButton.setVisibility(View.INVISIBLE);
                } else {
                    recordingButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Shown when a volume change would cross above 50 before the user has accepted safe volume.
     * prevVolume is the level to restore on cancel; targetVolume is the level to send on OK, and
     * every shown caller passes 50.
     */
    private void showSafeVolumeDialog(final int prevVolume, final int targetVolume) {
        Log.debug(LOG_TAG, "[popSafeVolumeMessage]");
        try {
            String message = getResources().getString(R.string.safe_volume_message);
            String title = getResources().getString(R.string.safe_volume_message_title);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setTitle(title);
            // Not cancelable, so the user must pick OK or Cancel. Back and outside touches cannot
            // leave the bar in between.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the target and updates lastVolume and currentVolume. The
                            // setProgress call also reaches onProgressChanged with fromUser false,
                            // which sets lastVolume again to the same value.
                            if (deviceManager != null) {
                                deviceManager.getRemoteManager().setVolume(targetVolume);
                                lastVolume = targetVolume;
                                currentVolume = targetVolume;
                                if (masterVolumeBar != null) {
                                    masterVolumeBar.setProgress(targetVolume);
                                }
                                if (targetVolume == 0) {
                                    deviceManager.getRemoteManager().mute();
                                }
                                // Process-wide flag on MainActivity. Once set, neither the step
                                // buttons nor the drag path show this dialog again.
                                MainActivity.safeVolumeAccepted = true;
                                Log.debug(LOG_TAG,
                                        "setVolume targetVolume :" + String.valueOf(targetVolume));
                            }
                        }
                    });
            builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores only local state and the bar. Nothing is sent to the
                            // device, so the speaker keeps its previous level.
                            lastVolume = prevVolume;
                            if (masterVolumeBar != null) {
                                masterVolumeBar.setProgress(prevVolume);
                            }
                            Log.debug(LOG_TAG,
                                    "setVolume prevVolume :" + String.valueOf(prevVolume));
                            dialog.dismiss();
                        }
                    });
            // The dialog is also handed to MainActivity.registerDialog. Any failure while building
            // it is printed and swallowed, in which case the volume stays unchanged.
            safeVolumeDialog = builder.create();
            safeVolumeDialog.show();
            MainActivity.registerDialog(safeVolumeDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException on Android,
     * so the flag is checked first.
     */
    private void unregisterDeviceReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(deviceReceiver);
        }

        receiverRegistered = false;
    }

    private void disablePlaybackControls() {
        if (loopButton != null)
            loopButton.setEnabled(false);
        if (shuffleButton != null)
            shuffleButton.setEnabled(false);
        if (previousButton != null)
            previousButton.setEnabled(false);
        if (nextButton != null)
            nextButton.setEnabled(false);
    }

    private void enablePlaybackControls() {
        if (loopButton != null)
            loopButton.setEnabled(true);
        if (shuffleButton != null)
            shuffleButton.setEnabled(true);
        if (previousButton != null)
            previousButton.setEnabled(true);
        if (nextButton != null)
            nextButton.setEnabled(true);
    }

    /**
     * Full resync from the shared device object. stopPositionTimer comes before
     * updatePlaybackState because that method only starts a timer when none exists. The fresh
     * timer then counts from the current position: for example, duration 200000 and position 50000
     * give a 150000 ms countdown that ticks every 500 ms. Connection state is applied before track
     * state so the empty-track rule wins.
     */
    public void refreshUi() {
        updatePlayState();
        updateCurrentVolumeLevel();
        updateMuteState();
        updateCurrentMusicName();
        requestPosition();
        updateDuration();
        updateCurrentPosition();
        updateProgressBar();
        stopPositionTimer();
        updateLoopShuffleState();
        updatePlaybackState(songDuration, refreshInterval, currentPosition,
                device.genericPlayState);
        updateEffectButtons();
        updateRecordingButton();
        updateConnectionState();
        updateControlsForTrack();
    }

    /**
     * Converts a millisecond position to a percentage in double arithmetic. For example, position
     * 90000 of songDuration 180000 gives 0.5 × 100 = 50. When songDuration is Long.MAX_VALUE the
     * result truncates to 0.
     */
    public void updateProgress(int position) {
        double percentage = position;
        try {
            progressValue = (int) (percentage / songDuration * 100);
            locationProgress.setProgress(progressValue);
            if (miniProgress != null) {
                miniProgress.setProgress(progressValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first argument is used as the CountDownTimer's total run time and the second as its tick
     * interval, despite their names. updatePlaybackState passes the remaining milliseconds and
     * refreshInterval.
     */
    public void startPositionTimer(long currentPos, long songDur) {
        positionTimer = new CountDownTimer(currentPos, songDur) {
            @Override
            public void onFinish() {
                // Clearing the field at the end lets the next updatePlaybackState start a new
                // timer. That method returns early while the field is non-null.
                if (positionTimer != null) {
                    positionTimer.cancel();
                    positionTimer = null;
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    // On a tick while disconnected, the position text is cleared, the mini artist
                    // line reverts to unknown artist, and this timer cancels itself. While
                    // connected, each tick asks the device for a position and copies the last
                    // known value.
                    if (!deviceManager.isConnected()) {
                        infoLine3.setText("");
                        if (miniInfo2 != null) {
                            if (deviceManager.isConnected()) {
                                miniInfo2.setText("");
                            } else {
                                miniInfo2.setText(R.string.unknown_artist);
                            }
                        }
                        stopPositionTimer();
                    } else {
                        requestPosition();
                        updateCurrentPosition();
                    }
                    // Runs after either branch, so even the final disconnected tick redraws
                    // progress from the last currentPosition.
                    updateProgress((int) currentPosition);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        positionTimer.start();
    }

    /**
     * timeDur is the track length, songDur is the tick interval, initialPosition is the current
     * position, and playState follows the log labels: 1 playing, 2 paused, 3 waiting, -1 unknown.
     * Any other state leaves the timer as it is. Nothing happens while a timer is already running.
     */
    public void updatePlaybackState(long timeDur, long songDur,
                                    long initialPosition, int playState) {
        if (positionTimer == null) {
            if (playState == 1) {
                Log.debug(LOG_TAG,
                        "*********************************");
                Log.debug(LOG_TAG,
                        "Is PLAYING STATE , Start New Timer ");
                Log.debug(LOG_TAG,
                        "********************************");
                // For example, timeDur 240000 and initialPosition 60000 leave 180000 ms for the
                // countdown.
                long remainingDuration = timeDur - initialPosition;
                Log.debug(LOG_TAG,
                        "duration :" + Utils.formatDuration((int) timeDur));
                Log.debug(
                        LOG_TAG,
                        "currentPos :"
                                + Utils.formatDuration((int) initialPosition));

                Log.debug(
                        LOG_TAG,
                        "remainingDuration :"
                                + Utils.formatDuration((int) remainingDuration));
                Log.debug(LOG_TAG,
                        "remainingDuration in mili :"
                                + String.valueOf(remainingDuration));

                // A position at or past the end, or an unknown duration of 0, gives a non-positive
                // remainder. Both values become Long.MAX_VALUE so the timer keeps polling and
                // updateProgress computes 0 instead of dividing by zero.
                if (remainingDuration <= 0) {
                    songDuration = Long.MAX_VALUE;
                    remainingDuration = Long.MAX_VALUE;
                }

                // In repeat-one mode the track restarts instead of ending, so the countdown gets
                // no finite end.
                long futureDur = remainingDuration;
                if (repeatOne) {
                    futureDur = Long.MAX_VALUE;
                }
                startPositionTimer(futureDur, songDur);
            } else if (playState == 2) {
                stopPositionTimer();
                Log.debug(LOG_TAG,
                        "*********************************");
                Log.debug(LOG_TAG,
                        "IS PAUSE STATE , Stop Timer ");
                Log.debug(LOG_TAG,
                        "********************************");
            } else if (playState == -1) {
                stopPositionTimer();
                Log.debug(LOG_TAG,
                        "*********************************");
                Log.debug(LOG_TAG,
                        "IS UNKNOWN STATE , Stop Timer ");
                Log.debug(LOG_TAG,
                        "********************************");
            } else if (playState == 3) {
                stopPositionTimer();
                Log.debug(LOG_TAG,
                        "*********************************");
                Log.debug(LOG_TAG,
                        "IS WAITING STATE , Stop Timer ");
                Log.debug(LOG_TAG,
                        "********************************");
            }
        }

    }

    /**
     * Needs getView() to be non-null and device to be set, since the volume bar range depends on
     * device.deviceType. It is therefore called from onActivityCreated after device is fetched.
     */
    public void initViews() {
        Log.debug(LOG_TAG,
                "SD onInitialize");

        musicInfoLayout = (LinearLayout) getView().findViewById(
                R.id.layout_MusicInfo);

        xfiSuperWideButton = (ImageButton) getView().findViewById(
                R.id.imageButton_xfi_superwide);
        nightButton = (ImageButton) getView().findViewById(R.id.imageButton_night);
        recordingButton = (ImageButton) getView().findViewById(
                R.id.imageButton_Recording);
        sbxEffectButton = (ImageButton) getView().findViewById(
                R.id.imageButton_SBXeffect);
        roarButton = (ImageButton) getView().findViewById(R.id.imageButton_Roar);
        playPauseButton = (ImageButton) getView().findViewById(
                R.id.imageButton_PlayPause);
        previousButton = (ImageButton) getView().findViewById(
                R.id.imageButton_PreviousFile);
        nextButton = (ImageButton) getView().findViewById(
                R.id.imageButton_NextFile);
        volumeDownButton = (ImageButton) getView().findViewById(
                R.id.imageButton_MasterVolumeDown);
        volumeUpButton = (ImageButton) getView().findViewById(
                R.id.imageButton_MasterVolumeUp);
        masterVolumeBar = (SeekBar) getView().findViewById(
                R.id.seekBar_MasterVolume);
        shuffleButton = (ImageButton) getView().findViewById(
                R.id.imageButton_shuffle);
        infoLineSource = (TextView) getView().findViewById(
                R.id.textView_InfoLineSource);
        infoLine1 = (TextView) getView().findViewById(R.id.textView_InfoLine1);
        infoLine2 = (TextView) getView().findViewById(R.id.textView_InfoLine2);
        infoLine3 = (TextView) getView().findViewById(R.id.textView_InfoLine3);
        locationProgress = (ProgressBar) getView().findViewById(
                R.id.progressBar_Music_Location);
        albumArt = (ImageView) getView().findViewById(
                R.id.image_view_albumArt);
        loopButton = (ImageButton) getView().findViewById(
                R.id.imageButton_loop);
        infoLinePlay = (TextView) getView().findViewById(R.id.textView_InfoLinePlay);

        // The Spotify button and the music seek bar belong to the shared now-playing layout and
        // are hidden on this screen.
        spotifyButton = (ImageButton) getView().findViewById(R.id.imageButton_spotify);

        spotifyButton.setVisibility(View.GONE);

        initialSongAlbum = (TextView) getView().findViewById(R.id.textView_InitialSongAlbum);
        musicSeekBar = (SeekBar) getView().findViewById(R.id.seekBar_music);

        musicSeekBar.setVisibility(View.GONE);

        // The volume bar range is 0..100 on isSonicCarrier devices and 0..20 otherwise. The step
        // size of 2 and the safe-volume threshold of 50 are applied in these bar units.
        if (DeviceUtils.isSonicCarrier(device.deviceType)) {
            masterVolumeBar.setMax(100);
        } else {
            masterVolumeBar.setMax(20);
        }

        locationProgress.setProgress(0);
        locationProgress.setMax(100);

        locationProgress.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        infoLine1.setVisibility(View.VISIBLE);
        infoLine2.setVisibility(View.VISIBLE);
        infoLine3.setVisibility(View.VISIBLE);

        // Made visible here, but updateRecordingButton sets it invisible again on every refresh.
        recordingButton.setVisibility(View.VISIBLE);
        if (infoLineSource != null) {
            infoLineSource.setText(getResources().getText(
                    R.string.sd_music));
        }
    }

    /**
     * The mini player's views are looked up in the activity, and this fragment takes them over
     * while resumed. Its play/pause button shares buttonClickListener with the main play/pause
     * button.
     */
    public void initMiniPlayer() {

        miniAlbumArt = (ImageView) getActivity().findViewById(
                R.id.miniplayer_albumart);
        if (miniAlbumArt != null) {
            miniAlbumArt.setImageResource(0);
        }
        miniPlayPauseButton = (ImageButton) getActivity().findViewById(R.id.miniplayer_playpause);
        if (miniPlayPauseButton != null) {

            miniPlayPauseButton.setOnClickListener(buttonClickListener);
            miniPlayPauseButton.setVisibility(View.VISIBLE);
        }
        miniInfo1 = (TextView) getActivity().findViewById(R.id.miniplayer_info1);
        if (miniInfo1 != null) {
            miniInfo1.setText(getResources().getText(R.string.sd_music));
        }
        miniInfo2 = (TextView) getActivity().findViewById(R.id.miniplayer_info2);
        if (miniInfo2 != null) {
            miniInfo2.setText("");
        }
        miniProgress = (ProgressBar) getActivity().findViewById(R.id.miniplayer_seekbar);
        if (miniProgress != null) {
            miniProgress.setProgress(0);
            miniProgress.setMax(100);
        }

        miniAlphabet = (TextView) getActivity().findViewById(
                R.id.miniplayer_alphabet);
        if (miniAlphabet != null) {
            miniAlphabet.setText("");
        }
    }

    /**
     * Resets the shared mini-player views to neutral text and drops the references. Later
     * null-checked updates then skip them while the fragment is paused.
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
            miniInfo1.setText(getResources().getText(R.string.sd_music));
            miniInfo1 = null;
        }
        if (miniInfo2 != null) {
            miniInfo2.setText("");
            miniInfo2 = null;
        }
        if (miniProgress != null) {
            miniProgress.setProgress(0);
            miniProgress = null;
        }
        if (miniAlphabet != null) {
            miniAlphabet.setText("");
            miniAlphabet = null;
        }
    }

    /**
     * Must run after initViews, since every target view must already be bound or this throws. Only
     * the volume-down button gets a long-click handler, which mutes.
     */
    public void setListeners() {
        recordingButton.setOnClickListener(buttonClickListener);
        sbxEffectButton.setOnClickListener(buttonClickListener);
        roarButton.setOnClickListener(buttonClickListener);
        previousButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);
        playPauseButton.setOnClickListener(buttonClickListener);
        volumeDownButton.setOnClickListener(buttonClickListener);
        volumeUpButton.setOnClickListener(buttonClickListener);
        loopButton.setOnClickListener(buttonClickListener);
        shuffleButton.setOnClickListener(buttonClickListener);
        masterVolumeBar.setOnSeekBarChangeListener(volumeSeekListener);
        // A long press on volume-down mutes the device through buttonLongClickListener.
        volumeDownButton.setOnLongClickListener(buttonLongClickListener);
        xfiSuperWideButton.setOnClickListener(buttonClickListener);
        nightButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Raw AsyncTask that fetches a bitmap from a URL string off the main thread and puts it into
     * both album-art views on completion. The fragment field must be set before execute, because
     * onPreExecute and showBitmap read it without a check.
     */
    public class LoadImageTask extends AsyncTask {
        SDPlaybackFragment fragment;

        /**
         * Only the first argument is used. A null URL or an IOException yields null, and the
         * stream is closed in finally even if decoding fails.
         */
        protected Bitmap downloadBitmap(String... arg0) {
            if (null != arg0[0]) {
                try {
                    Log.debug(LOG_TAG,
                            "arg0[0] " + arg0[0]);
                    URL newurl = new URL(arg0[0]);
                    InputStream in = (InputStream) newurl.getContent();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void showBitmap(Bitmap result) {
            // Calls the base onPostExecute directly; this method itself is reached from the
            // overridden onPostExecute.
            super.onPostExecute(result);
            if (result != null) {

                // imageLoading is cleared only when a bitmap arrives; a null result leaves it
                // true.
                fragment.imageLoading = false;
                Log.debug(LOG_TAG,
                        "bitmap  not null");
                try {

                    if (fragment.albumArt != null) {
                        fragment.albumArt.setImageBitmap(result);
                        fragment.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    if (fragment.miniAlbumArt != null) {
                        fragment.miniAlbumArt.setImageBitmap(result);
                        fragment.miniAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Log.debug(LOG_TAG,
                        "bitmap is null");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return downloadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            showBitmap((Bitmap) result);
        }

        /**
         * Runs on the main thread before doInBackground and marks that a load is in progress.
         */
        @Override
        protected void onPreExecute() {

            fragment.imageLoading = true;
        }

    }

    /**
     * Shared by every control button and the mini-player play/pause. Any tap while disconnected
     * only shows the not-connected dialog. The whole dispatch is inside one try, so an exception
     * from the device layer or analytics is printed and ignored.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                if (!deviceManager.isConnected()) {
                    // Pop Dialog - Device Disconnected
                    MainActivity.showDeviceNotConnected(getActivity());
                    return;
                }

                switch (v.getId()) {
                    case R.id.miniplayer_playpause:
                    case R.id.imageButton_PlayPause:
                        // Every state other than paused is treated as playing: pause is sent and
                        // the local position timer is stopped at once instead of waiting for a
                        // broadcast. After play, a warning is shown if device.playbackAvailable is
                        // false.
                        Log.debug(LOG_TAG,
                                "imageButton_PlayPause");
                        // 2: paused
                        if (device.genericPlayState == 2) {
                            Log.debug(
                                    LOG_TAG,
                                    "Current state is pause , play now");
                            deviceManager.getRemoteManager().play();
                            if (!device.playbackAvailable) {
                                MainActivity.showPlaybackUnavailable(getActivity());
                            }

                        } else {
                            Log.debug(LOG_TAG,
                                    "Current state is play , pause now");
                            deviceManager.getRemoteManager().pause();
                            stopPositionTimer();
                        }
                        break;

                    case R.id.imageButton_NextFile:
                        Log.debug(LOG_TAG,
                                "imageButton_NextFile");
                        deviceManager.getRemoteManager().next();
                        break;

                    case R.id.imageButton_PreviousFile:
                        Log.debug(LOG_TAG,
                                "imageButton_PreviousFile");
                        deviceManager.getRemoteManager().previous();
                        break;

                    case R.id.imageButton_MasterVolumeDown:
                        Log.debug(
                                LOG_TAG,
                                "imageButton_MasterVolumeDown");

                        // The 300 ms delay after removing pending message 2 means quick repeated
                        // taps send only one setVolume, carrying the latest level. For example,
                        // three taps from 10 send a single setVolume(4).
                        if (deviceManager != null) {
                            if (volumeHandler != null) {
                                volumeChanging = true;
                                // Steps by 2 in bar units and sends that absolute level, not a
                                // relative delta. The value is kept within the bar's 0..max.
                                // The resulting programmatic progress change also updates
                                // lastVolume.
                                currentVolume = Math.max(currentVolume - 2, 0);
                                if (masterVolumeBar != null) {
                                    masterVolumeBar.setProgress(currentVolume);
                                }
                                if (volumeDownButton != null) {
                                    volumeDownButton.setSelected(false);
                                }

                                volumeHandler.removeMessages(2);
                                volumeHandler.sendMessageDelayed(volumeHandler
                                        .obtainMessage(2,
                                                R.id.imageButton_MasterVolumeDown,
                                                currentVolume), 300);

                            }
                            // device.volume * 100 / 100 equals device.volume in integer
                            // arithmetic. The raw device level is reported, unlike the drag path,
                            // which scales 0..20 devices to a percentage.
                            try {
                                if (device != null) {
                                    int deviceType = device.volume * 100
                                            / 100;
                                    AnalyticsUtils.sendSpeakerVolume(
                                            ((SbxApplication) (getActivity()
                                                    .getApplicationContext())),
                                            deviceType);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }

                        break;
                    case R.id.imageButton_MasterVolumeUp:
                        Log.debug(
                                LOG_TAG,
                                "imageButton_MasterVolumeUp");
                        if (deviceManager != null) {

                            if (volumeHandler != null) {
                                // Checked before stepping. From currentVolume 50 with lastVolume
                                // 50, the step to 52 crosses 50 and the dialog offers 50 instead,
                                // leaving the bar untouched. Because currentVolume must exceed 48
                                // to reach this point, it can only trigger when the bar maximum is
                                // large enough.
                                if ((currentVolume + 2 > 50) && (lastVolume <= 50)
                                        && (!MainActivity.safeVolumeAccepted)) {
                                    showSafeVolumeDialog(lastVolume, 50);
                                    break;
                                }
                                volumeChanging = true;
                                // Clamped to the bar maximum, so at 99 of 100 the step goes to
                                // 100, not 101.
                                currentVolume = Math.min(currentVolume + 2,
                                        masterVolumeBar.getMax());
                                if (masterVolumeBar != null) {
                                    masterVolumeBar.setProgress(currentVolume);
                                }
                                if (volumeDownButton != null)
                                    volumeDownButton.setSelected(false);

                                volumeHandler.removeMessages(2);
                                volumeHandler.sendMessageDelayed(volumeHandler
                                        .obtainMessage(2,
                                                R.id.imageButton_MasterVolumeUp,
                                                currentVolume), 300);

                            }
                            try {
                                if (device != null) {
                                    int deviceType = device.volume * 100
                                            / 100;
                                    AnalyticsUtils.sendSpeakerVolume(
                                            ((SbxApplication) (getActivity()
                                                    .getApplicationContext())),
                                            deviceType);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Each device type cycles repeatMode differently. Legacy and default models
                    // toggle 0 and 1, and the shuffle state 3 goes to 1. isSonicCarrier devices
                    // cycle 0→1→2→0. Only the device state is sent; the loop icon changes when a
                    // later refresh reads the new repeatMode.
                    case R.id.imageButton_loop:
                        Log.debug(LOG_TAG,
                                "imageButton_loop");
                        if (deviceManager != null) {

                            // repeatOne is set locally right away so a position timer started
                            // before the device broadcast already uses the new mode.
                            if (DeviceUtils.isLegacyModel(device.deviceType)) {

                                // Loop mode: 0 normal, 1 repeat one, 3 shuffle
                                switch (device.repeatMode) {
                                    case 0:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(1);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        1);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = true;
                                        break;

                                    case 1:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(0);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        0);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    case 3:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(1);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        1);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = true;
                                        break;

                                    default:
                                        break;
                                }

                            } else if (DeviceUtils.isSonicCarrier(device.deviceType)) {

                                // Repeat and shuffle are separate here, and repeatOne is not
                                // updated on this path. The mode 2→0 step sends no analytics
                                // event.
                                switch (device.repeatMode) {
                                    case 0:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(1);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        1);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 1:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(2);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        0);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 2:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(0);
                                        break;

                                    default:
                                        break;
                                }

                            } else {
                                switch (device.repeatMode) {
                                    case 0:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(1);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        (SbxApplication) (getActivity()
                                                                .getApplicationContext()),
                                                        1);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = true;
                                        break;

                                    case 1:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(0);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        (SbxApplication) (getActivity()
                                                                .getApplicationContext()),
                                                        0);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    case 3:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(1);
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        (SbxApplication) (getActivity()
                                                                .getApplicationContext()),
                                                        1);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = true;
                                        break;

                                    default:
                                        break;
                                }
                            }

                        }

                        break;

                    // Legacy and default models keep shuffle inside repeatMode: states 0 and 1 go
                    // to 3 and state 3 goes to 0. Any other value is reset to 0 both on the device
                    // and in the local device object. isSonicCarrier devices toggle a separate
                    // shuffleMode between 0 and 1.
                    case R.id.imageButton_shuffle:
                        Log.debug(
                                LOG_TAG,
                                "imageButton_shuffle");
                        if (deviceManager != null) {

                            if (DeviceUtils.isLegacyModel(device.deviceType)) {

                                switch (device.repeatMode) {
                                    case 0:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(3);
                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.shuffle));
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        3);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    case 1:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(3);

                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.shuffle));
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        3);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    case 3:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(0);

                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.play));
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        0);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    // Unrecognised modes are written back to 0 locally, so the
                                    // next refresh sees normal play even before the device
                                    // reports.
                                    default:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(0);
                                        device.repeatMode = 0;
                                        break;
                                }
                            } else if (DeviceUtils.isSonicCarrier(device.deviceType)) {

                                // This path sends analytics only when turning shuffle on; turning
                                // it off sends nothing.
                                switch (device.shuffleMode) {
                                    case 0:
                                        deviceManager
                                                .getRemoteManager().setShuffleMode(1);

                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.shuffle));
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        3);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 1:
                                        deviceManager
                                                .getRemoteManager().setShuffleMode(0);

                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.play));

                                        break;

                                    default:

                                        break;
                                }

                            } else {
                                switch (device.repeatMode) {
                                    case 0:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(3);

                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.shuffle));
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        3);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    case 1:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(3);

                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.shuffle));
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        3);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    case 3:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(0);

                                        if (infoLinePlay != null)
                                            infoLinePlay.setText(getString(R.string.play));
                                        try {
                                            if (device != null) {
                                                AnalyticsUtils.sendShuffleMode(
                                                        ((SbxApplication) (getActivity()
                                                                .getApplicationContext())),
                                                        0);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        repeatOne = false;
                                        break;

                                    default:
                                        deviceManager
                                                .getRemoteManager().setRepeatMode(0);
                                        device.repeatMode = 0;
                                        break;
                                }
                            }
                        }
                        break;

                    case R.id.imageButton_SBXeffect:
                        Log.debug(
                                LOG_TAG,
                                "imageButton_SBXeffect");
                        MainActivity.showEffectsPanel(getActivity(),
                                R.id.nowplaying_container);
                        break;

                    // Sends hardware button code 13 directly, without checking deviceManager for
                    // null; the connected check above already used it.
                    case R.id.imageButton_Recording:
                        Log.debug(
                                LOG_TAG,
                                "imageButton_Recording");
                        deviceManager
                                .getRemoteManager().sendHardwareButton(13);

                        break;

                    // Toggles roar on the device, then stores the roar level into the currently
                    // selected sound profile's data, renamed as "PersonalSound1". It saves that as
                    // custom profile 0 for this device, reloads effects and profile cards, and
                    // selects "PersonalSound1". device.roarLevel is read immediately after the
                    // toggle request.
                    case R.id.imageButton_Roar:
                        Log.debug(
                                LOG_TAG,
                                "imageButton_Roar");
                        if (deviceManager != null) {

                            deviceManager.getRemoteManager()
                                    .toggleRoar();

                            SoundProfileEffectData effectData = SbxCardsManager.SbxProfileMainCards.getEffectData(
                                    SbxCardsManager.SbxProfileMainCards.getSelectedValue(getActivity()));
                            effectData.teraBass = device.roarLevel;
                            effectData.mId = "PersonalSound1";
                            PreferencesUtils.saveCustomSoundProfile(getActivity(), 0, device.deviceId,
                                    effectData);
                            SbxEffectsManager.SpeakerSoundProfileEffects.loadEffects(getActivity());
                            SbxCardsManager.SbxProfileMainCards.loadItems(getActivity());
                            SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(),
                                    "PersonalSound1");


                        }

                        break;

                    case R.id.imageButton_xfi_superwide:
                        if (device != null) {

                            Log.debug(
                                    LOG_TAG,
                                    "mDevice.XFI_SUPER_WIDE  "
                                            + device.superWideOn);
                            // Sends the inverse of the current superWideOn flag. The button's
                            // selected state follows on the next refresh from the device.
                            deviceManager.getRemoteManager().setHardwareButtonState(
                                    HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(),
                                    device.superWideOn ? false : true);
                            try {
                                if (deviceManager != null && device != null
                                        && deviceManager.isConnected()) {
                                    String deviceSDWstatus = "";
                                    // The analytics status is the requested new state: "On" when
                                    // super-wide was off before the tap.
                                    if (!device.superWideOn) {
                                        deviceSDWstatus = "On";
                                    } else {
                                        deviceSDWstatus = "Off";
                                    }
                                    AnalyticsUtils.sendSuperWideXfi(
                                            ((SbxApplication) (getActivity()
                                                    .getApplicationContext())),
                                            deviceSDWstatus,
                                            0);

                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    // Same inversion as super-wide, using the night flag and without analytics.
                    case R.id.imageButton_night:
                        if (device == null) {
                            return;
                        }
                        deviceManager.getRemoteManager().setHardwareButtonState(
                                HardwareButton.BUTTONS.NIGHT.getValue(),
                                device.nightOn ? false : true);
                        break;

                    default:
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // Messages: 1 set volume, 2 step volume up/down, 3 reset volume-changing flag
    @SuppressLint("HandlerLeak")
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages 1 and 2 both send absolute levels. Message 1 carries the bar value in arg1.
            // Message 2 carries the button id in arg1 and the level in arg2.
            switch (msg.what) {

                case 1:
                    try {
                        if (deviceManager != null) {
                            int targetVolume = msg.arg1;
                            // Same safe-volume rule as the up button, applied to drags. With
                            // lastVolume 40, a drag ending at 70 opens the dialog: OK sends 50,
                            // Cancel puts the bar back to 40. A drag from above 50 to a higher
                            // level passes, because lastVolume is already above 50.
                            if (targetVolume > 50) {

                                if ((lastVolume <= 50) && (!MainActivity.safeVolumeAccepted)) {
                                    showSafeVolumeDialog(lastVolume, 50);
                                    return;
                                }
                            }
                            deviceManager.getRemoteManager()
                                    .setVolume(targetVolume);
                            lastVolume = targetVolume;
                            currentVolume = targetVolume;
                            // A level of 0 sends mute as well as setVolume.
                            if (targetVolume == 0) {
                                deviceManager
                                        .getRemoteManager().mute();
                            }
                            Log.debug(
                                    LOG_TAG,
                                    "setVolume normal :" + String.valueOf(targetVolume));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    try {
                        // Despite its name, volumeDelta holds the absolute target level computed
                        // by the step button, not a difference.
                        int btnID = msg.arg1;
                        int volumeDelta = msg.arg2;

                        switch (btnID) {
                            case R.id.imageButton_MasterVolumeDown:
                                if (deviceManager != null) {
                                    volumeChanging = true;
                                    Log.debug(LOG_TAG,
                                            "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeDown "
                                                    + volumeDelta);
                                    deviceManager.getRemoteManager().setVolume(
                                            volumeDelta);
                                }
                                if (volumeHandler != null) {

                                    // Re-arming message 3 on each send keeps volumeChanging true
                                    // until two seconds after the last step, so device echoes of
                                    // earlier steps do not move the bar backwards.
                                    volumeHandler.removeMessages(3);
                                    volumeHandler
                                            .sendEmptyMessageDelayed(
                                                    3,
                                                    2000);
                                }

                                break;
                            case R.id.imageButton_MasterVolumeUp:
                                if (deviceManager != null) {
                                    volumeChanging = true;
                                    Log.debug(
                                            LOG_TAG,
                                            "MSG_SET_SPEAKER_VOLUME_INCREMENTAL setVolumeUp "
                                                    + volumeDelta);
                                    deviceManager.getRemoteManager().setVolume(
                                            volumeDelta);
                                }
                                if (volumeHandler != null) {

                                    volumeHandler.removeMessages(3);
                                    volumeHandler
                                            .sendEmptyMessageDelayed(
                                                    3,
                                                    2000);
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 3:

                    Log.debug(LOG_TAG,
                            "[MSG_RESET_SET_VOLUME_FLAG ");
                    volumeChanging = false;

                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Debounces user drags into a single message 1 sent 300 ms after the last movement.
     * Programmatic changes only update lastVolume, and that is how the step buttons, refreshes and
     * the dialog keep lastVolume in step with the bar.
     */
    public SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            try {
                if (device != null) {
                    if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                        // For isSonicCarrier devices the 0..100 level is reported as is. The drag
                        // flag is cleared one second later, which leaves time for the debounced
                        // send before a volume broadcast can move the bar.
                        int deviceType = device.volume * 100 / 100;

                        AnalyticsUtils.sendSpeakerVolume(
                                ((SbxApplication) (getActivity()
                                        .getApplicationContext())), deviceType);

                        volumeTrackingHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                userTrackingSeek = false;
                            }
                        }, 1000);

                    } else {
                        // Scales a 0..20 level to a percentage for analytics; for example, volume
                        // 10 reports 10 × 100 / 20 = 50.
                        int deviceType = device.volume * 100
                                / 20;
                        AnalyticsUtils.sendSpeakerVolume(
                                ((SbxApplication) (getActivity()
                                        .getApplicationContext())), deviceType);

                        userTrackingSeek = false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels a pending delayed clear from an earlier drag, so it cannot reset
            // userTrackingSeek in the middle of this one.
            volumeTrackingHandler.removeCallbacksAndMessages(null);
            userTrackingSeek = true;

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            Log.debug(LOG_TAG,
                    "fromUser : " + fromUser);

            // When disconnected, a user drag snaps back to device.volume. That setProgress call
            // re-enters this method with fromUser false.
            if (!deviceManager.isConnected()) {
                MainActivity.showDeviceNotConnected(getActivity());
                if (fromUser) {
                    masterVolumeBar.setProgress(device.volume);
                }
                return;
            } else {

                if (fromUser) {
                    if (volumeHandler != null) {
                        volumeHandler
                                .removeMessages(1);
                        Message message = volumeHandler
                                .obtainMessage(1);
                        message.arg1 = progress;
                        volumeHandler.sendMessageDelayed(message, 300);
                    }
                } else {
                    // Programmatic moves record the shown level as accepted, so the safe-volume
                    // comparison uses what the bar last displayed.
                    lastVolume = progress;
                }

                return;

            }
        }
    };

    /**
     * Returns true in every case, so the long press is consumed and no click follows. The mute
     * button state is refreshed right away from device.muted.
     */
    public View.OnLongClickListener buttonLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            if (!deviceManager.isConnected()) {
                MainActivity.showDeviceNotConnected(getActivity());
                return true;
            }

            switch (v.getId()) {
                case R.id.imageButton_MasterVolumeDown:
                    Log.debug(
                            LOG_TAG,
                            "imageButton_MasterVolumeDown for Long click Listener");

                    if (deviceManager != null) {
                        deviceManager.getRemoteManager()
                                .mute();
                    }

                    updateMuteState();

                    break;

                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Runs on the main thread for each action in registerDeviceReceiver's filter. Most actions end
     * in refreshUi. Battery-info and button-state actions are only logged, and a disconnect also
     * stops the duration helper's countdown.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
                Log.debug(LOG_TAG,
                        "ACTION_REFRESH_HW_BUTTON");

                // Hardware-button changes refresh the screen only while playing (1) or paused (2).
                // The roar button is redrawn in every state.
                switch (device.genericPlayState) {

                    case 1:
                        refreshUi();
                        break;

                    case 2:
                        refreshUi();
                        break;

                    default:
                        break;
                }
                updateTeraBassImage();

            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug(LOG_TAG,
                        "ACTION_REFRESH_VIEW");
                refreshUi();
                updateTeraBassImage();

            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_LEVEL")) {
                Log.debug(LOG_TAG,
                        "ACTION_REFRESH_VOLUME_LEVEL");

                // Skipped while a drag or a step sequence is in progress so the bar does not jump
                // back to a stale device level. Mute state is still applied.
                if (!userTrackingSeek && !volumeChanging) {
                    updateCurrentVolumeLevel();
                }
                updateMuteState();

            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO")) {
                Log.debug(LOG_TAG,
                        "ACTION_REFRESH_BATTERY_INFO");

            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
                Log.debug(LOG_TAG,
                        "ACTION_REFRESH_HW_BUTTON_ENABLE");
                refreshUi();

            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_STATE")) {
                Log.debug(LOG_TAG,
                        "ACTION_REFRESH_HW_BUTTON_STATE");

            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {

                Log.debug(LOG_TAG,
                        "ACTION_ON_DEVICE_CONNECTED");

                updateEffectButtons();
                refreshUi();
            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                Log.debug(LOG_TAG,
                        "ACTION_REFRESH_DEVICE");

                updateEffectButtons();
                refreshUi();
            } else if (action
                    .equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {

                Log.debug(LOG_TAG,
                        "ACTION_ON_DEVICE_DISCONNECTED");
                updateEffectButtons();
                refreshUi();

                if (durationHelper != null) {
                    durationHelper.stopTimer();
                }
            }
        }
    };

    /**
     * receiverRegistered is set after the check, so repeated calls register only once until
     * unregisterDeviceReceiver clears it.
     */
    private void registerDeviceReceiver() {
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
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");

            getActivity().registerReceiver(deviceReceiver,
                    filter);
        }

        receiverRegistered = true;
    }

    /**
     * Selects both play/pause buttons while device.genericPlayState is 1, and starts the duration
     * helper countdown from device.duration and device.position when the helper is enabled and
     * connected. Any other state deselects them and stops the countdown.
     */
    public void updatePlayState() {

        Log.debug(
                LOG_TAG,
                "mDevice.genericPlayState : " + device.genericPlayState);
        if (device.genericPlayState == 1) {
            playPauseButton.setSelected(true);

            if (miniPlayPauseButton != null) {
                miniPlayPauseButton.setSelected(true);
            }

            if (MusicDurationHelper.enabled) {
                if (durationHelper != null && device != null
                        && deviceManager.isConnected()) {
                    durationHelper.startCountdown(device.duration,
                            device.position);
                }
            }
        } else {
            playPauseButton.setSelected(false);

            if (miniPlayPauseButton != null) {
                miniPlayPauseButton.setSelected(false);
            }

            if (durationHelper != null && device != null) {
                durationHelper.stopTimer();
            }
        }
    }

    /**
     * Keeps currentVolume when device is null. The setProgress call also sets lastVolume through
     * onProgressChanged with fromUser false.
     */
    public void updateCurrentVolumeLevel() {
        if (device != null) {
            currentVolume = device.volume;
        }
        Log.debug(LOG_TAG,
                "updateCurrentVolumeLevel " + currentVolume);
        if (masterVolumeBar != null) {
            masterVolumeBar.setProgress(currentVolume);
        }
    }

    public void updateMuteState() {
        if (volumeDownButton != null) {

            if (device.muted) {
                volumeDownButton.setSelected(true);
            } else {
                volumeDownButton.setSelected(false);
            }
        }
    }

    /**
     * Asks the device for its playback position. The value used afterwards is whatever
     * device.position holds when it is read.
     */
    public void requestPosition() {
        deviceManager.getRemoteManager().requestPlaybackPosition();
    }

    public void updateDuration() {
        Log.debug(LOG_TAG, "updateDuration :" +
                Utils.formatDuration((int) device.duration));
        songDuration = device.duration;
    }

    /**
     * When the duration helper is enabled, the elapsed-time text is written by its onProgress
     * callback instead of here.
     */
    public void updateCurrentPosition() {
        currentPosition = device.position;
        if (!MusicDurationHelper.enabled) {
            infoLine3.setText(Utils
                    .formatDuration((int) currentPosition));
        }
    }

    /**
     * Progress is computed only when both position and duration are positive; otherwise the bars
     * keep their previous value. For example, 45000 of 180000 gives 25.
     */
    public void updateProgressBar() {
        if (currentPosition > 0 && songDuration > 0) {
            try {
                progressValue = (int) (((double) currentPosition / songDuration) * 100);
                locationProgress.setProgress(progressValue);
                if (miniProgress != null) {
                    miniProgress.setProgress(progressValue);
                }

                Log.debug(LOG_TAG,
                        "mCurrentPosition :"
                                + String.valueOf(currentPosition));
                Log.debug(LOG_TAG,
                        "mSongDuration :" + String.valueOf(songDuration));
                Log.debug(LOG_TAG,
                        "mProgressValue :" + String.valueOf(progressValue)
                                + "%");
                Log.debug(LOG_TAG,
                        "position now :"
                                + Utils.formatDuration((int) currentPosition));
                Log.debug(LOG_TAG,
                        "song duration :" + Utils.formatDuration((int) songDuration));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.debug(LOG_TAG,
                    "No Sound found or currently not PLAYING STATE");
        }
    }

    public void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Legacy and default models encode both loop and shuffle in repeatMode: 0 normal, 1 repeat
     * one, 3 shuffle. Any other value only clears repeatOne. For isSonicCarrier devices,
     * repeatMode (0, 1, 2) sets the loop icon and shuffleMode (0, 1) sets the shuffle button.
     * Because the shuffle switch runs second, its text is what ends up in infoLinePlay.
     */
    public void updateLoopShuffleState() {
        if (device != null) {
            if (DeviceUtils.isLegacyModel(device.deviceType)) {

                switch (device.repeatMode) {
                    case 0:
                        shuffleButton.setSelected(false);
                        loopButton
                                .setImageResource(R.drawable.svg_btn_loop_selected);
                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        repeatOne = false;
                        break;

                    case 1:
                        shuffleButton.setSelected(false);
                        loopButton
                                .setImageResource(R.drawable.svg_btn_repeat_one_normal);
                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        repeatOne = true;
                        break;

                    case 3:
                        shuffleButton.setSelected(true);
                        loopButton
                                .setImageResource(R.drawable.svg_btn_loop_selected);

                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.shuffle));
                        repeatOne = false;
                        break;

                    default:
                        repeatOne = false;
                        break;
                }
            } else if (DeviceUtils.isSonicCarrier(device.deviceType)) {

                switch (device.repeatMode) {
                    case 0:

                        loopButton
                                .setImageResource(R.drawable.svg_btn_loop_normal);

                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        break;

                    case 1:

                        loopButton
                                .setImageResource(R.drawable.svg_btn_repeat_one_normal);

                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        break;

                    case 2:

                        loopButton
                                .setImageResource(R.drawable.svg_btn_loop_selected);

                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        break;

                    default:
                        break;
                }

                switch (device.shuffleMode) {
                    case 0:

                        shuffleButton.setSelected(false);

                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        break;

                    case 1:

                        shuffleButton.setSelected(true);

                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.shuffle));
                        break;

                    default:
                        break;
                }

            } else {
                switch (device.repeatMode) {
                    case 0:
                        shuffleButton.setSelected(false);
                        loopButton
                                .setImageResource(R.drawable.svg_btn_loop_selected);
                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        repeatOne = false;
                        break;

                    case 1:
                        shuffleButton.setSelected(false);
                        loopButton
                                .setImageResource(R.drawable.svg_btn_repeat_one_normal);
                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.play));
                        repeatOne = true;
                        break;

                    case 3:
                        shuffleButton.setSelected(true);
                        loopButton
                                .setImageResource(R.drawable.svg_btn_loop_selected);
                        if (infoLinePlay != null)
                            infoLinePlay.setText(getString(R.string.shuffle));
                        repeatOne = false;
                        break;

                    default:
                        repeatOne = false;
                        break;
                }
            }
        }
    }

    /**
     * Fills the title, artist, album art and first-letter views from getCurrentTrackName,
     * getCurrentArtist and getAlbumArtResource. An empty track name shows the SD-music label in
     * the mini player. Any exception is printed and shown as a short toast.
     */
    public void updateCurrentMusicName() {
        SbxDeviceManager manager = deviceManager;
        try {
            if (manager != null) {

                // The title is selected only for isSonicCarrier devices.
                if (DeviceUtils.isSonicCarrier(device.deviceType)) {
                    infoLine1.setSelected(true);
                } else {
                    infoLine1.setSelected(false);
                }
                infoLine1.setText(getCurrentTrackName());

                if (miniInfo1 != null) {
                    if (getCurrentTrackName().isEmpty()) {
                        miniInfo1.setText(getResources().getText(R.string.sd_music));
                    } else {
                        miniInfo1.setText(getCurrentTrackName());
                    }
                }

                if (infoLine2 != null)
                    infoLine2.setText(getCurrentArtist());

                if (miniAlbumArt != null) {
                    miniAlbumArt.setImageResource(getAlbumArtResource());
                    miniAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                if (miniInfo2 != null) {
                    miniInfo2.setText(getCurrentArtist());
                }
                if (albumArt != null) {
                    albumArt.setImageResource(getAlbumArtResource());

                    Log.debug(LOG_TAG,
                            " mDevice.SDCARD_PLAYBACK_ID : "
                                    + device.genericAlbumArt);

                    albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                if (miniAlphabet != null) {
                    miniAlphabet.setVisibility(View.VISIBLE);
                    miniAlphabet.setText(SbxCardsManager.getFirstLetter(getCurrentTrackName()));
                }
                if (initialSongAlbum != null) {
                    initialSongAlbum.setText(SbxCardsManager
                            .getFirstLetter(getCurrentTrackName()));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "updateCurrentMusicName Failed",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The order matters: device must be fetched before initViews reads its type, views must be
     * bound before setListeners, and the receiver is registered last. The toolbar is looked up in
     * the grandparent of this fragment's view; if that lookup fails, toolbar stays null and the
     * options menu path is used instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        deviceManager = AppServices.getInstance()
                .getDeviceManager();
        device = deviceManager.getDevice();
        try {
            // The last mode is this screen's tag, the form its readers compare with.
            PreferencesUtils.setLastMode(getActivity(), LOG_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
        setListeners();
        registerDeviceReceiver();

        try {
            View toolbarWrapper = (View) getView().getParent().getParent();

            if (toolbarWrapper != null) {
                toolbar = (Toolbar) toolbarWrapper
                        .findViewById(R.id.nowplaying_toolbar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The duration helper is a shared instance, and this screen replaces its listener. Only
        // onProgress does work: it posts to volumeHandler so the elapsed-time text is set on that
        // handler's thread. The text comes from currentPosition, not from the progress argument.
        if (MusicDurationHelper.enabled) {
            durationHelper = MusicDurationHelper.getInstance();
            durationHelper.setListener(new MusicDurationHelper.ElapseListener() {

                        @Override
                        public void onUpdate() {

                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(final int progress) {

                            try {

                                volumeHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (deviceManager != null) {
                                            if (deviceManager.isConnected()) {
                                                if (infoLine3 != null) {
                                                    infoLine3
                                                            .setText(Utils
                                                                    .formatDuration((int) currentPosition));
                                                }
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    }

            );

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    /**
     * Inflates the playlist item into the activity's options menu and applies its visibility at
     * once through onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.nowplaying_playlist, menu);
        optionsMenu = menu;
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_now_playing, container,
                false);

        return view;
    }

    /**
     * The playlist item toggles the music folder screen: if that screen is already in the main
     * container, this goes back; otherwise it opens it. While disconnected, any item only shows
     * the not-connected dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (deviceManager != null && deviceManager.isConnected()) {
            switch (item.getItemId()) {
                case R.id.nowplaying_playlistItem:

                    if (getFragmentManager().findFragmentById(
                            R.id.main_container) instanceof MusicFolderFragmentV2) {
                        MainActivity.goBack(getActivity());
                    } else {
                        MainActivity.showFragment(getActivity(),
                                R.id.main_container, new MusicFolderFragmentV2(),
                                MusicFolderFragmentV2.class.getName(),
                                R.string.music);

                    }
                    break;

                default:
                    break;
            }
        } else {
            MainActivity.showDeviceNotConnected(getActivity());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: the receiver, the timer, the mini-player binding, the toolbar
     * items and listener, and the duration helper countdown. Broadcasts and ticks therefore stop
     * reaching views while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.debug(LOG_TAG, "SD onPause");
        unregisterDeviceReceiver();
        stopPositionTimer();
        releaseMiniPlayer();
        clearToolbarMenu();

        if (durationHelper != null) {
            durationHelper.stopTimer();
        }
    }

    /**
     * With no toolbar the item also gets its music icon here; with a toolbar only its visibility
     * is set.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            if (toolbar == null) {
                MenuItem playlistItem = menu
                        .findItem(R.id.nowplaying_playlistItem);

                if (playlistItem != null) {
                    playlistItem.setVisible(true);
                    playlistItem.setIcon(R.drawable.svg_btn_music);
                }
            } else {
                MenuItem playlistItem = menu
                        .findItem(R.id.nowplaying_playlistItem);

                if (playlistItem != null) {
                    playlistItem.setVisible(true);
                }

            }
        }
    }

    /**
     * Fetches deviceManager and device again so a device that changed while paused is picked up
     * before the mini player is bound and refreshUi reads it. The toolbar menu is inflated again
     * here because clearToolbarMenu emptied it in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.debug(LOG_TAG, "SD onResume");
        deviceManager = AppServices.getInstance()
                .getDeviceManager();
        device = deviceManager.getDevice();
        initMiniPlayer();
        registerDeviceReceiver();

        refreshUi();
        updateTeraBassImage();
        setupToolbarMenu();

    }

    /**
     * Only roar level 4 shows the roar button as selected; levels 0 to 3 and any other value clear
     * it. Assumes device and roarButton are non-null.
     */
    public void updateTeraBassImage() {

        Log.debug(
                LOG_TAG,
                "updateTeraBassImage " + device.roarLevel);
        switch (device.roarLevel) {
            case 0:
                roarButton
                        .setSelected(false);
                break;

            case 1:
                roarButton
                        .setSelected(false);
                break;

            case 2:
                roarButton
                        .setSelected(false);
                break;

            case 3:
                roarButton
                        .setSelected(false);
                break;

            case 4:
                roarButton
                        .setSelected(true);
                break;

            default:
                roarButton
                        .setSelected(false);
                break;
        }
    }

    /**
     * Modes 1 and 2 prefer the track title and fall back to the track name when the title is null
     * or empty. Modes 13 and 21 give an empty name, and other modes give the unknown-track string.
     * A null result becomes "", so callers can call isEmpty safely, and an empty name disables the
     * track controls.
     */
    public String getCurrentTrackName() {
        String currentSong = getResources().getString(
                R.string.unknown_track);

        // Media source: 1 SD card, 2 USB drive
        if (device.deviceMode == 1) {
            currentSong = device.genericTrackTitle;

            if (currentSong == null || currentSong.isEmpty()) {
                currentSong = device.genericTrackName;
            }

        } else if (device.deviceMode == 2) {
            currentSong = device.genericTrackTitle;

            if (currentSong == null || currentSong.isEmpty()) {
                currentSong = device.genericTrackName;
            }

        } else if (device.deviceMode == 13
                || device.deviceMode == 21) {
            currentSong = "";
        }

        if (currentSong == null) {
            currentSong = "";
        }

        return currentSong;
    }

    /**
     * Modes 1 and 2 return device.artist as is, which may be null. Modes 13 and 21 return "", and
     * other modes return the unknown-artist string.
     */
    public String getCurrentArtist() {
        String currentArtist = getResources().getString(
                R.string.unknown_artist);
        if (device.deviceMode == 1) {
            currentArtist = device.artist;

        } else if (device.deviceMode == 2) {
            currentArtist = device.artist;

        } else if (device.deviceMode == 13
                || device.deviceMode == 21) {
            currentArtist = "";
        }
        return currentArtist;
    }

    /**
     * With no track name, mode 1 shows the SD card background and mode 2 the USB drive background.
     * In every other case the image is looked up from device.genericAlbumArt.
     */
    public int getAlbumArtResource() {

        int drawableID;
        if (getCurrentTrackName().isEmpty()) {

            if (device.deviceMode == 1) {
                drawableID = R.drawable.svg_bg_sd_card;
            } else if (device.deviceMode == 2) {
                drawableID = R.drawable.svg_bg_usb_drive;
            } else {
                drawableID = SbxCardsManager
                        .getBackgroundResource(device.genericAlbumArt);
            }

        } else {
            drawableID = SbxCardsManager
                    .getBackgroundResource(device.genericAlbumArt);
        }
        return drawableID;

    }

    /**
     * Only acts when onActivityCreated found a toolbar. Item clicks are routed through
     * onOptionsItemSelected, so the toolbar and the options menu behave the same.
     */
    public void setupToolbarMenu() {
        if (toolbar != null) {

            toolbar.inflateMenu(R.menu.nowplaying_playlist);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            return onOptionsItemSelected(item);
                        }
                    }

            );

            updateToolbarMenu();
        }
    }

    /**
     * Reads toolbar.getMenu() before the null check on toolbar, so it relies on being called only
     * from setupToolbarMenu, which has already checked it. The icon is set only when the first
     * lookup finds no item.
     */
    public void updateToolbarMenu() {
        MenuItem playlistItem = toolbar.getMenu().findItem(
                R.id.nowplaying_playlistItem);

        if (playlistItem == null) {

            if (toolbar != null) {

                Menu toolbarMenu = toolbar.getMenu();
                if (toolbarMenu != null) {
                    playlistItem = toolbarMenu
                            .findItem(R.id.nowplaying_playlistItem);

                    if (playlistItem != null) {
                        playlistItem.setVisible(true);
                        playlistItem.setIcon(R.drawable.svg_btn_music);
                    }
                }

            }
        } else {

            playlistItem.setVisible(true);
        }
    }

    /**
     * Removes the click listener and all items so the next setupToolbarMenu starts from an empty
     * menu instead of adding duplicate items.
     */
    public void clearToolbarMenu() {

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(null);

            Menu toolbarMenu = toolbar.getMenu();

            if (toolbarMenu != null) {
                toolbarMenu.clear();
            }

        }
    }

}
