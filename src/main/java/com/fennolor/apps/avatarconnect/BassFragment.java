/*
 * Shows a dial that picks one of seven subwoofer levels from -9 to +9 dB and writes the chosen
 * level to the device through the device manager's remote manager. A drag updates currentBassDb
 * and the label through updateBassStep. On release the dial snaps to that step's position, and a
 * handler message delayed by 500 ms sends the value. REFRESH broadcasts, listened for between
 * onResume and onPause, reload the device's level into the dial or update the warning bar. When no
 * subwoofer is paired, a release blinks the bar, plays the notification sound and restores the
 * device's level.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.DialSeekBarView;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.text.DecimalFormat;

/**
 * Subwoofer volume page: a dial sets the sub level in 3 dB steps, and a bottom bar
 * warns when no subwoofer is paired.
 */
public class BassFragment extends Fragment {
    /**
     * Dial steps are 300 / stepDivisor = 50 progress units apart, starting at progress 30; both
     * dbToProgress and setDialValue read it.
     */
    private static int stepDivisor = 6;
    private static final String TAG = "AvatarConnect.BassFragment";

    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    private boolean receiverRegistered = false;
    private boolean fromSetup = false;
    private int lastProgress = 0;
    private boolean pending = false;
    private DialSeekBarView dialView = null;
    private TextView valueText = null;
    private View bottomBar = null;
    private ImageView bottomBarBg = null;
    private TextView bottomBarText = null;
    private AnimatorSet blinkAnimator = null;
    private Ringtone ringtone = null;
    private int dialPercentage = 0;
    private double bassRatio = 0;
    /**
     * Last level read from device.subwooferVolume; the dial falls back to it when a release is
     * rejected for lack of a subwoofer.
     */
    private float initialSubVol = 0;
    private boolean viewsReady = false;
    private TextView display1 = null;
    private TextView display2 = null;
    private TextView display3 = null;
    /**
     * Level picked by the latest drag. The delayed handler message sends this field as it stands
     * when the message runs, not when it was queued.
     */
    private float currentBassDb = 0;
    /**
     * Created in onActivityCreated after initViews, so label updates made before then are skipped
     * by the null checks that guard it.
     */
    private DecimalFormat decimalFormat = null;

    /**
     * Handles the two REFRESH actions while registered. A setup refresh re-evaluates the warning
     * bar; a sub-level refresh copies the device's level into initialSubVol and repositions the
     * dial. Any exception, including one from a broadcast with no action, is caught and printed.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP")) {
                    Log.debug(TAG, "ACTION_REFRESH_SUBWOOFER_SETUP");
                    refreshSubwooferState();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_SUB_LEVEL") ) {
                    Log.debug(TAG, "ACTION_REFRESH_VOLUME_SUB_LEVEL");
                    if (device != null) {
                        initialSubVol = device.subwooferVolume;
                        setDialValue(initialSubVol);
                        Log.debug(TAG, "mInitialSubVol " + initialSubVol);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Message code 0 is the only one acted on: it sends currentBassDb to the remote manager when a
     * device is known. Other codes do nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        if (device != null) {
                            deviceManager.getRemoteManager().setSubwooferVolume(currentBassDb);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps a level in dB to dial progress as step index (-9 dB is 0, +9 dB is 6) times 50, plus
     * 30; for example 3 dB gives 4 * 50 + 30 = 230. Exact float equality is used, so a value
     * matching none of the seven steps keeps index 0 and lands at 30, the same as -9 dB.
     */
    private int dbToProgress(float db) {
        int progress = 0;
        int mStep = 300 / stepDivisor;
        if (db == -9.0f) {
            progress = 0;
        } else if (db == -6.0f) {
            progress = 1;
        } else if (db == -3.0f) {
            progress = 2;
        } else if (db == 0.0f) {
            progress = 3;
        } else if (db == 3.0f) {
            progress = 4;
        } else if (db == 6.0f) {
            progress = 5;
        } else if (db == 9.0f) {
            progress = 6;
        }
        progress = progress * mStep + 30;
        return progress;
    }

    /**
     * Picks the step whose range holds progress, where stepArray[k] is the lowest progress of step
     * k+1 and stepArray[0] is not read. With the default array, 200 is not below 190 but is below
     * 240, so the level becomes 3 dB; anything at or above stepArray[6] gives 9 dB. Only
     * currentBassDb and the label change here; nothing is sent.
     */
    private void updateBassStep(int progress, int[] stepArray) {
        if (progress < stepArray[1]) {
            currentBassDb = -9.0f;
            Log.debug(TAG, "step1 : ");
        } else if (progress < stepArray[2]) {
            currentBassDb = -6.0f;
            Log.debug(TAG, "step2 : ");
        } else if (progress < stepArray[3]) {
            currentBassDb = -3.0f;
            Log.debug(TAG, "step3 : ");
        } else if (progress < stepArray[4]) {
            currentBassDb = 0.0f;
            Log.debug(TAG, "step4 : ");
        } else if (progress < stepArray[5]) {
            currentBassDb = 3.0f;
            Log.debug(TAG, "step5 : ");
        } else if (progress < stepArray[6]) {
            currentBassDb = 6.0f;
            Log.debug(TAG, "step6 : ");
        } else {
            currentBassDb = 9.0f;
            Log.debug(TAG, "step7 : ");
        }
        if (valueText != null && decimalFormat != null) {
            valueText.setText(decimalFormat.format(currentBassDb));
        }
    }

    /**
     * Shows the warning bar with the not-connected text when the device reports zero subwoofers,
     * and hides it for any other count. With no device the bar keeps whatever visibility it had.
     */
    private void updateBottomBar() {
        if (device != null) {
            if (device.subwooferCount == 0) {
                // Subwoofer is not connected
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBarText.setText(R.string.subwoofer_not_connected_desc);
                }
            } else {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Positions the dial with the same index-times-50-plus-30 mapping as dbToProgress, e.g. -6 dB
     * gives 80. The label shows subVolume itself, so a level off the seven steps puts the dial at
     * 30 while the text shows the real number. currentBassDb is left unchanged.
     */
    private void setDialValue(float subVolume) {
        int progress = 0;
        if (dialView != null) {
            int mStep = 300 / stepDivisor;
            if (subVolume == -9.0f) {
                progress = 0;
            } else if (subVolume == -6.0f) {
                progress = 1;
            } else if (subVolume == -3.0f) {
                progress = 2;
            } else if (subVolume == 0.0f) {
                progress = 3;
            } else if (subVolume == 3.0f) {
                progress = 4;
            } else if (subVolume == 6.0f) {
                progress = 5;
            } else if (subVolume == 9.0f) {
                progress = 6;
            }
            progress = progress * mStep + 30;
            dialView.setProgress(progress);
        }

        if (valueText != null && decimalFormat != null) {
            valueText.setText(decimalFormat.format(subVolume));
        }
    }

    /**
     * Does nothing when the bar background view was not found. Calling end() on a running blink
     * fires its onAnimationEnd, which clears blinkAnimator before the new set is assigned below;
     * the new set clears the field again when it finishes.
     */
    private void startBlinkAnimation() {
        if (bottomBarBg != null) {
            // Stop previous animation if there is one
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (blinkAnimator != null && blinkAnimator.isStarted()) {
                    blinkAnimator.end();
                }
            } else {
                if (blinkAnimator != null && blinkAnimator.isRunning()) {
                    blinkAnimator.end();
                }
            }
            blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
            blinkAnimator.setStartDelay(0);
            blinkAnimator.setTarget(bottomBarBg);
            blinkAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    blinkAnimator = null;
                }
            });
            blinkAnimator.start();
            try {
                // The default notification ringtone is looked up once and kept for later blinks.
                // Failures while loading or playing it are caught; the blink has already started
                // by then.
                if (ringtone == null) {
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                }
                if (ringtone != null) {
                    // Restart the sound if it is still playing
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                    ringtone.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing any queued code-0 message before posting a new one 500 ms ahead means releases less
     * than 500 ms apart send only the last level. The subVol argument is not what gets sent; the
     * handler reads currentBassDb when it runs.
     */
    private void scheduleVolumeUpdate(float subVol) {
        try {
            if (volumeHandler != null) {
                volumeHandler.removeMessages(0);
                Message msg = volumeHandler.obtainMessage(0, null);
                volumeHandler.sendMessageDelayed(msg, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The flag stops a second registration when onResume runs again without a matching onPause;
     * unregisterReceiver clears it.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH.VOLUME_SUB_LEVEL");
            getActivity().registerReceiver(refreshReceiver, filter);
        }
        receiverRegistered = true;
    }


    /**
     * Unregisters only when the flag is set, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private void unregisterReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Logs the paired-subwoofer count and refreshes the warning bar. With no device nothing
     * happens, and exceptions are caught and printed.
     */
    private void refreshSubwooferState() {
        try {
            if (device != null) {
                Log.debug(TAG, "SUBSET_NO_OF_PAIRED_SUBWOOFER : " + device.subwooferCount);
                if (device.subwooferCount >= 1) {
                    Log.debug(TAG, "Subwoofer is connected ");
                } else {
                    Log.debug(TAG, "Subwoofer is not connected ");
                }
                updateBottomBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag and returns this so the call can be chained on a new instance.
     */
    public Fragment setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
        return this;
    }

    /**
     * Create or update views according to current values
     */
    public void initViews() {
        // Runs from both onActivityCreated and onResume, so every view lookup and the bar's click
        // listener are redone on each resume; getView() must already return the inflated layout.
        Log.debug(TAG, "onInitialize");

        dialView = (DialSeekBarView) getView().findViewById(R.id.prostudio_bass);

        valueText = (TextView) getView().findViewById(R.id.prostudio_bass_value);

        display1 = (TextView) getView().findViewById(R.id.prostudio_bass_display_1);
        display2 = (TextView) getView().findViewById(R.id.prostudio_bass_display_2);
        display3 = (TextView) getView().findViewById(R.id.prostudio_bass_display_3);

        // BottomBar1 is for warning UI
        bottomBar = getView().findViewById(R.id.bottombar1);
        // Tapping the warning bar opens subwoofer setup when connected, or the not-connected
        // notice otherwise; with no device the tap does nothing.
        if (bottomBar != null) {
            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (device != null) {
                            if (deviceManager.isConnected()) {
                                MainActivity.showFragment(getActivity(), R.id.main_container, new PreSetupSubwooferFragment().configure(false, TAG), PreSetupSubwooferFragment.class.getName(), R.string.nav_setup_subwoofer);
                            } else {
                                MainActivity.showDeviceNotConnected(getActivity());
                            }
                        }

                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                }
            });
        }

        bottomBarBg = (ImageView) getView().findViewById(R.id.bottombar1_bg);
        bottomBarText = (TextView) getView().findViewById(R.id.bottombar1_text);

        // Runs after bottomBarText is looked up, because updateBottomBar writes to that text view
        // once the bar is found.
        updateBottomBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onResume fetches the manager and device again, so later callbacks use whichever device
        // was current at the last resume.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        initViews();

        decimalFormat = new DecimalFormat("0");

        // A device for which DeviceUtils.isSonicCarrier returns false is handed to
        // MainActivity.handleUnsupportedDevice, and this page still finishes its setup afterwards.
        if (deviceManager != null && !DeviceUtils.isSonicCarrier(device.deviceType)) {
            MainActivity.handleUnsupportedDevice(getActivity());
        }

        setHasOptionsMenu(true);

        // With no device, initialSubVol stays 0, which places the dial at the 0 dB step, progress
        // 180.
        if (device != null) {
            initialSubVol = device.subwooferVolume;
            Log.debug(TAG, "mInitialSubVol " + initialSubVol);

        }


        if (dialView != null) {
            dialView.setOnSeekBarChangeListener(new DialSeekBarView.OnSeekBarChangeListener() {
                // Lowest progress of steps two through seven. onStartTrackingTouch may replace the
                // array at the start of a drag; the chosen array stays in use for later drags
                // until replaced again.
                private int[] stepArray = {0, 40, 90, 140, 190, 240, 290};
                private int mSelectedProgress = 0;

                @Override
                public void onProgressChanged(View seekBar, int progress, boolean fromUser, boolean fromThumb) {
                    // Changes not flagged fromUser are ignored, so they leave currentBassDb and
                    // the label as they are.
                    if (fromUser && valueText != null) {
                        // percentage must be in range (0, 100)
                        dialPercentage = (progress - 30) * 100 / 300;
                        // Example: progress 180 gives 150 * 100 / 300 = 50. Progress 20 gives
                        // -1000 / 300 = -3 in integer math, clamped to 0, and 360 gives 110,
                        // clamped to 100.
                        if (dialPercentage <= 0) {
                            dialPercentage = 0;
                        }
                        if (dialPercentage > 100) {
                            dialPercentage = 100;
                        }
                        mSelectedProgress = progress;

                        updateBassStep(mSelectedProgress, stepArray);

                        Log.debug(TAG, "progress : " + progress + " mBassDialPercentage : " + dialPercentage);

                        lastProgress = progress;
                    }
                }

                @Override
                public void onTouchDown(View seekBar) {

                }

                @Override
                public void onTouchUp(View seekBar) {

                }

                // The array chosen depends on currentBassDb left by the previous drag, or its
                // starting value 0. The test against -0.0f also matches 0.0f, because the two
                // compare equal as floats. A level matching none of the seven values leaves the
                // previous array in place.
                @Override
                public void onStartTrackingTouch(View seekBar) {
                    // Widen the upper bound of the current step so small moves keep it selected
                    if (currentBassDb == -9.0f) {
                        stepArray = new int[]{0, 40, 90, 140, 190, 240, 290};
                    } else if (currentBassDb == -6.0f) {
                        stepArray = new int[]{0, 70, 90, 140, 190, 240, 290};
                    } else if (currentBassDb == -3.0f) {
                        stepArray = new int[]{0, 40, 120, 140, 190, 240, 290};
                    } else if (currentBassDb == -0.0f) {
                        stepArray = new int[]{0, 40, 90, 170, 190, 240, 290};
                    } else if (currentBassDb == 3.0f) {
                        stepArray = new int[]{0, 40, 90, 140, 220, 240, 290};
                    } else if (currentBassDb == 6.0f) {
                        stepArray = new int[]{0, 40, 90, 140, 190, 270, 290};
                    } else if (currentBassDb == 9.0f) {
                        stepArray = new int[]{0, 40, 90, 140, 190, 240, 320};
                    }
                }

                // On release while connected with a subwoofer paired, the dial snaps to the center
                // of the chosen step and the write is debounced. With no subwoofer the warning bar
                // blinks and the dial goes back to the device's level. Without a connection only
                // the notice is shown and the dial stays where the finger stopped.
                @Override
                public void onStopTrackingTouch(View seekBar) {
                    if (device != null) {
                        if (deviceManager.isConnected()) {
                            // Connected
                            if (device.subwooferCount >= 1) {
                                if (dialView != null) {
                                    // Snaps to the chosen step's position; a release at progress
                                    // 200 (3 dB) moves the dial to 230.
                                    int progress = dbToProgress(currentBassDb);
                                    dialView.setProgress(progress);
                                }
                                // Set subwoofer volume to SBX core
                                scheduleVolumeUpdate(currentBassDb);
                            } else {
                                // The drag is undone by putting the dial and label back at
                                // initialSubVol. currentBassDb keeps the dragged level, and
                                // nothing is sent.
                                startBlinkAnimation();
                                setDialValue(initialSubVol);
                            }
                        } else {
                            // Not connected
                            MainActivity.showDeviceNotConnected(getActivity());
                        }

                    }

                }
            });
            // Progress runs from 0 to 360, above the +9 dB position at 330. With the default
            // steps, anything from 290 up reads as 9 dB.
            dialView.setMaxValue(360);
            dialView.setColor(getResources().getColor(R.color.sub_volume_dial_color));


            // Places the dial and label at the device's level without touching currentBassDb,
            // which keeps its prior value until the first drag.
            setDialValue(initialSubVol);
            viewsReady = true;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);
        Log.debug(TAG, "[onCreateOptionsMenu]");
        // Adds the subwoofer setup item; onPrepareOptionsMenu sets its visibility and icon.
        inflater.inflate(R.menu.subwoofer_setup, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bass, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(TAG, "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG, "[onOptionsItemSelected]");
        // While disconnected, any selected item shows the not-connected notice. When connected,
        // only setup_subwoofer is acted on. Every path returns the superclass result.
        if (deviceManager != null && deviceManager.isConnected()) {
            // Connected
            try {
                switch (item.getItemId()) {
                    case R.id.setup_subwoofer:
                        try {
                            MainActivity.showFragment(getActivity(), R.id.main_container, new PreSetupSubwooferFragment().configure(false, TAG), PreSetupSubwooferFragment.class.getName(), R.string.nav_setup_subwoofer);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Not connected
            MainActivity.showDeviceNotConnected(getActivity());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug(TAG, "onPause");
        // Unregister the broadcast receiver
        unregisterReceiver();
        // The loop covers only code 0, the single code the volume handler uses, so a queued write
        // is dropped when the page pauses.
        if (volumeHandler != null) {
            for (int i = 0; i < 1; i++) {
                volumeHandler.removeMessages(i);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            Log.debug(TAG, "[onPrepareOptionsMenu]");
            MenuItem setupSubwoofer = menu.findItem(R.id.setup_subwoofer);
            if (setupSubwoofer != null) {
                // Forces the setup item visible with the add-subwoofer icon each time the menu is
                // prepared.
                setupSubwoofer.setVisible(true);
                setupSubwoofer.setIcon(R.drawable.btn_add_subwoofer);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug(TAG, "onResume");
        // Fetched again so this page works with the manager's current device after each resume.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        // Register the broadcast receiver
        registerReceiver();

        // Initialize the views
        initViews();

        if (deviceManager != null && !DeviceUtils.isSonicCarrier(device.deviceType)) {
            MainActivity.handleUnsupportedDevice(getActivity());
        }

        // Requests the subwoofer status and volume from the remote manager. By this point the
        // receiver registered above is already listening for the two REFRESH actions.
        if (device != null && deviceManager != null) {
            deviceManager.getRemoteManager().requestSubwooferStatus();
            deviceManager.getRemoteManager().refreshSubwooferVolume();
        }

        try {
            // Screen usage is reported only while connected. Any Throwable from the report is
            // caught, so resume still completes.
            if (deviceManager != null && deviceManager.isConnected()) {
                AnalyticsUtils.sendScreenUsage((SbxApplication) getActivity().getApplicationContext(), "Subwoofer");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.debug(TAG, "onStop");


    }
}
