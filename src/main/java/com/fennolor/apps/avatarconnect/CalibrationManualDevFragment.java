/*
 * Drives a developer screen for speaker calibration on the connected device: it starts and stops
 * automatic calibration, picks which output channels take part, and sends manual delay, level and
 * tone settings through the device manager's remote manager. Lifecycle callbacks bind the views,
 * load the saved tuning values and register a broadcast receiver; calibration events arrive
 * through a listener set on the calibration object in onResume and are moved onto the UI thread.
 * Delayed commands go through commandHandler, and results are re-read from the device's result
 * lists whenever the refresh broadcast arrives. Fields such as channel, interval and operationType
 * are shared between click handlers, the dialog and the handler, so each path reads whatever was
 * last written.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.Calibration;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CalibrationManualDevFragment extends Fragment {
    private final static String TAG = "AvatarConnect."+CalibrationManualDevFragment.class.getSimpleName();

    /**
     * Set in onActivityCreated. Until then, and whenever the device manager has no device, these
     * stay null; most paths check them before use.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    private static float speedOfSound = 343.2f;
    private Button playButton, genToneButton, recorderButton, setDelayButton, setLevelButton;
    private Button setToneButton, resetAllButton, saveSettingButton;
    private CheckBox channelCheckBox1, channelCheckBox2, channelCheckBox3, channelCheckBox4;
    private CheckBox channelCheckBox5, channelCheckBox6, channelCheckBox7, channelCheckBox8;
    private TextView statusView, latencyView, distanceView, testingView, testingView1, testingView2, testingView3;
    private TextView testingView4, existingLevelView, existingDelayView, displayView, averageView, maxDelayView;
    private EditText bufferEdit, scheduleEdit, intervalEdit, toneCountEdit, ambientThresholdEdit;
    private Button calibrateButton;
    private boolean receiverRegistered = false;

    /**
     * bufferSize equals sampleRate × durationSeconds (44100 × 30 = 1,323,000). It is passed to the
     * AudioTrack constructor as the buffer size.
     */
    private final int durationSeconds = 30;
    private final int sampleRate = 44100;
    private final int bufferSize = 1323000;

    private RadioGroup toneRadioGroup;
    private RadioButton sineToneRadio, whiteNoiseRadio;

    private Spinner channelSpinner;
    private TextView suggestedValueView;
    private EditText desiredValueEdit;
    private String selectedChannel;

    private Calibration calibration;
    /**
     * True between an AUTO START tap and the matching stop, completion callback or error dialog;
     * the calibrate button's label and action follow it.
     */
    private boolean calibrating = false;
    /**
     * channel comes from the spinner in the set-value dialog, toneType from the tone radio group
     * (0 until a radio is checked), and operationType from the last showSetValueDialog call.
     */
    private int channel,
            toneType,
            operationType;

    private boolean busy = false;
    /**
     * Remembers across a pause whether a start message (code 1) was still queued, so onResume can
     * queue it again.
     */
    private boolean startPending = false;
    private AlertDialog alertDialog;

    /**
     * Both stay null until a calibration completes without being aborted. The spinner listener
     * indexes them by channel id, and an exception from a null list or a missing index is caught
     * there.
     */
    private ArrayList levelAdjustList;
    private ArrayList delayAdjustList;

    Handler handler = new Handler();

    private AudioTrack audioTrack;
    DecimalFormat decimalFormat;
    private double meanDb = 0;
    /**
     * The three tuning values are loaded from preferences by loadSettings and overwritten by
     * readInputValues. They are passed to startCalibration and sendSpeakerCalibration as they
     * stand when the message runs.
     */
    private int thresholdBuffer = 0, interval = 0,
            ambientThreshold = 0, scratch = 0, counter = 0;

    /**
     * The device manager comes from the AppServices singleton each time the activity is created,
     * so a recreated fragment picks up the current device.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        // With pattern 00.00, a value of 5.5 shows as "05.50" and 123.456 as "123.46"; at least
        // two integer digits and exactly two fraction digits are printed.
        decimalFormat = new DecimalFormat("00.00");
    }

    /**
     * Builds a mono 16-bit streaming AudioTrack at 8000 Hz, sized by bufferSize. onDestroy
     * releases it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dev_calibration_manual, container, false);
    }

    /**
     * The track is nulled after release, so a second onDestroy pass does not release it twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }


    /**
     * Undoes onResume: it stops any running calibration, drops the calibration reference, holds
     * back a queued start, unregisters the receiver and lets the screen turn off again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (deviceManager != null) {
            deviceManager.getCalibrationManager().stopCalibration();
        }

        calibration = null;

        // hasMessages must be read before removeMessages; in the other order startPending would
        // always be false and a queued start would be lost for good.
        startPending = commandHandler.hasMessages(1);
        commandHandler.removeMessages(1);

        unregisterRefreshReceiver();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs on every return to the foreground. initViews must come before loadSettings, because
     * loadSettings writes into the edit fields that initViews looks up.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();
        loadSettings();
        registerRefreshReceiver();

        // toneType keeps its last value until a different radio button is checked. It is sent only
        // by the set-tone button.
        toneRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_sine_tone) {
                    toneType = Calibration.SINE_TONE;

                    Log.debug(TAG, "Sine tone selected");
                } else if (checkedId == R.id.rb_white_noise) {
                    toneType = Calibration.WHITE_NOISE;

                    Log.debug(TAG, "White noise selected");
                }
            }
        });

        if (deviceManager != null) {
            // The calibration object is fetched again on each resume because onPause clears the
            // reference. The listener below is set only when the manager returns one.
            calibration = deviceManager.getCalibrationManager().getCalibration();
        }

        if (calibration != null) {
            // The error, completion and progress callbacks each post their UI work through
            // runOnUiThread before touching views.
            Calibration.CalibrateListener eventListener = new Calibration.CalibrateListener() {
                @Override
                public void onCalibrationError(final int result, int errorDetail) {
                    Log.debug(TAG, "onCalibrationError");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(result);
                        }
                    });
                }

                @Override
                public void onBeforeCalibration() {
                    Log.debug(TAG, "onBeforeCalibration");
                }

                @Override
                public void onCalibrationStarted() {
                    Log.debug(TAG, "onCalibrationStarted");

                    if (setLevelButton != null) {
                        setLevelButton.setEnabled(false);
                    }

                    if (setDelayButton != null) {
                        setDelayButton.setEnabled(false);
                    }
                }

                // On completion both set buttons are re-enabled and the UI returns to the idle
                // state. Adjustment lists are kept only when the run was not aborted, but the
                // stored device results are cleared and re-requested either way. The refresh
                // broadcast then fills the result views through refreshResults.
                @Override
                public void onCalibrationCompleted(final boolean aborted, final ArrayList arrayDelayAdjust, final ArrayList arrayLevelAdjust) {
                    Log.debug(TAG, "onCalibrationCompleted");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (setLevelButton != null) {
                                setLevelButton.setVisibility(View.VISIBLE);
                                setLevelButton.setEnabled(true);
                            }

                            if (setDelayButton != null) {
                                setDelayButton.setVisibility(View.VISIBLE);
                                setDelayButton.setEnabled(true);
                            }

                            calibrating = false;
                            calibrateButton.setText("AUTO START");

                            if (!aborted) {
                                // The copy constructor makes new lists, so later changes to the
                                // lists passed in do not alter the values offered in the set-value
                                // dialog.
                                delayAdjustList = new ArrayList(arrayDelayAdjust);
                                levelAdjustList = new ArrayList(arrayLevelAdjust);

                                for (int i = 0; i < levelAdjustList.size(); i++) {
                                    Log.debug(TAG, "mArrayLevelAdjust : " + levelAdjustList.get(i).toString());
                                }

                                for (int i = 0; i < delayAdjustList.size(); i++) {
                                    Log.debug(TAG, "mArrayDelayAdjust : " + delayAdjustList.get(i).toString());
                                }
                            }

                            if (deviceManager != null) {
                                // Each result list is cleared while holding that list's own lock,
                                // the same objects commandHandler locks for message 2.
                                synchronized (device.CALIBRATION_RESULT_LEVEL) {
                                    device.CALIBRATION_RESULT_LEVEL.clear();
                                }

                                synchronized (device.CALIBRATION_RESULT_DELAY) {
                                    device.CALIBRATION_RESULT_DELAY.clear();
                                }

                                deviceManager.getRemoteManager().requestCalibrationResult(CalibrationFragment.calibrationTarget);
                            }

                            if (averageView != null)
                                averageView.setText("Mean in Db : " + String.valueOf(Calibration.getMeanLevel()));

                            if (maxDelayView != null)
                                maxDelayView.setText("Max Delay in ms : " + String.valueOf(Calibration.getMaxDelay()));
                        }
                    });
                }

                @Override
                public void onCalibrationProgress(int progress) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateResultViews();
                        }
                    });
                }

                @Override
                public void onCalibrationStopped() {
                    Log.debug(TAG, "onCalibrationStopped");
                }
            };

            calibration.setCalibrateListener(eventListener);
        }

        // A held-back start is queued again with the full 5-second delay, not the time that was
        // left when the fragment paused.
        if (startPending) {
            startPending = false;
            commandHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up every view again on each resume, wires the shared listeners and restores the
     * channel check boxes from the device's channel mask.
     */
    private void initViews() {
        statusView = getView().findViewById(R.id.tv_status);
        latencyView = getView().findViewById(R.id.tv_latency);
        distanceView = getView().findViewById(R.id.tv_distance);
        testingView = getView().findViewById(R.id.tv_testing);
        testingView1 = getView().findViewById(R.id.tv_testing_1);
        testingView2 = getView().findViewById(R.id.tv_testing_2);
        testingView3 = getView().findViewById(R.id.tv_testing_3);
        testingView4 = getView().findViewById(R.id.tv_testing_4);
        existingLevelView = getView().findViewById(R.id.tvExistingCalibrationResultLevel);
        existingDelayView = getView().findViewById(R.id.tvExistingCalibrationResultDelay);
        displayView = getView().findViewById(R.id.tv_testing_display1);
        averageView = getView().findViewById(R.id.tv_result_average_manual);
        maxDelayView = getView().findViewById(R.id.tv_result_max_delay_manual);
        bufferEdit = getView().findViewById(R.id.etBuffer);
        intervalEdit = getView().findViewById(R.id.etInterval);
        scheduleEdit = getView().findViewById(R.id.etSchedule);
        toneCountEdit = getView().findViewById(R.id.etNoOfTone);
        ambientThresholdEdit = getView().findViewById(R.id.etAmbientThreshold);
        calibrateButton = getView().findViewById(R.id.btn_calibrate);
        playButton = getView().findViewById(R.id.btn_play);
        genToneButton = getView().findViewById(R.id.btn_gen_tone);
        recorderButton = getView().findViewById(R.id.btn_start_recorder);
        setDelayButton = getView().findViewById(R.id.btn_set_delay);
        setLevelButton = getView().findViewById(R.id.btn_set_level);
        toneRadioGroup = getView().findViewById(R.id.rg_tone);
        sineToneRadio = getView().findViewById(R.id.rb_sine_tone);
        whiteNoiseRadio = getView().findViewById(R.id.rb_white_noise);
        setToneButton = getView().findViewById(R.id.btn_set_tone);
        resetAllButton = getView().findViewById(R.id.btn_reset_all);
        saveSettingButton = getView().findViewById(R.id.btn_save_setting);

        channelCheckBox1 = getView().findViewById(R.id.checkBox1);
        channelCheckBox2 = getView().findViewById(R.id.checkBox2);
        channelCheckBox3 = getView().findViewById(R.id.checkBox3);
        channelCheckBox4 = getView().findViewById(R.id.checkBox4);
        channelCheckBox5 = getView().findViewById(R.id.checkBox5);
        channelCheckBox6 = getView().findViewById(R.id.checkBox6);
        channelCheckBox7 = getView().findViewById(R.id.checkBox7);
        channelCheckBox8 = getView().findViewById(R.id.checkBox8);

        // Listeners are attached before the boxes are set from the mask below. CompoundButton
        // calls the listener only when the checked state actually changes, so each box that
        // changes also updates the calibration manager and the channel count.
        channelCheckBox1.setOnCheckedChangeListener(channelCheckListener);
        channelCheckBox2.setOnCheckedChangeListener(channelCheckListener);
        channelCheckBox3.setOnCheckedChangeListener(channelCheckListener);
        channelCheckBox4.setOnCheckedChangeListener(channelCheckListener);
        channelCheckBox5.setOnCheckedChangeListener(channelCheckListener);
        channelCheckBox6.setOnCheckedChangeListener(channelCheckListener);
        channelCheckBox7.setOnCheckedChangeListener(channelCheckListener);
        channelCheckBox8.setOnCheckedChangeListener(channelCheckListener);

        calibrateButton.setOnClickListener(buttonClickListener);
        playButton.setOnClickListener(buttonClickListener);
        genToneButton.setOnClickListener(buttonClickListener);
        recorderButton.setOnClickListener(buttonClickListener);
        setDelayButton.setOnClickListener(buttonClickListener);
        setLevelButton.setOnClickListener(buttonClickListener);
        setToneButton.setOnClickListener(buttonClickListener);
        resetAllButton.setOnClickListener(buttonClickListener);
        saveSettingButton.setOnClickListener(buttonClickListener);

        // Both set buttons start disabled; the completion callback enables them again.
        if (setLevelButton != null) {
            setLevelButton.setVisibility(View.VISIBLE);
            setLevelButton.setEnabled(false);
        }

        if (setDelayButton != null) {
            setDelayButton.setVisibility(View.VISIBLE);
            setDelayButton.setEnabled(false);
        }

        if (existingLevelView != null && device != null)
            existingLevelView.setText(device.CALIBRATION_RESULT_LEVEL.toString());

        if (existingDelayView != null && device != null)
            existingDelayView.setText(device.CALIBRATION_RESULT_DELAY.toString());

        // Box 1 to 4 take mask bits 0 to 3 and boxes 5 to 8 take bits 6 to 9. For example, a mask
        // of 0x3CF (975) checks all eight boxes, while 0x030 (48) checks none. Any exception while
        // applying the mask is caught and printed.
        try {
            if (device != null) {
                boolean bitmask1 = (device.CALIBRATION_CHANNEL_MASK & (1 << 0)) != 0;
                boolean bitmask2 = (device.CALIBRATION_CHANNEL_MASK & (1 << 1)) != 0;
                boolean bitmask3 = (device.CALIBRATION_CHANNEL_MASK & (1 << 2)) != 0;
                boolean bitmask4 = (device.CALIBRATION_CHANNEL_MASK & (1 << 3)) != 0;
                boolean bitmask5 = (device.CALIBRATION_CHANNEL_MASK & (1 << 4)) != 0;
                boolean bitmask6 = (device.CALIBRATION_CHANNEL_MASK & (1 << 5)) != 0;
                boolean bitmask7 = (device.CALIBRATION_CHANNEL_MASK & (1 << 6)) != 0;
                boolean bitmask8 = (device.CALIBRATION_CHANNEL_MASK & (1 << 7)) != 0;
                boolean bitmask9 = (device.CALIBRATION_CHANNEL_MASK & (1 << 8)) != 0;
                boolean bitmask10 = (device.CALIBRATION_CHANNEL_MASK & (1 << 9)) != 0;

                Log.debug(TAG, "bitmask1  : " + bitmask1);
                Log.debug(TAG, "bitmask2  : " + bitmask2);
                Log.debug(TAG, "bitmask3  : " + bitmask3);
                Log.debug(TAG, "bitmask4  : " + bitmask4);
                Log.debug(TAG, "bitmask5  : " + bitmask5);
                Log.debug(TAG, "bitmask6  : " + bitmask6);
                Log.debug(TAG, "bitmask7  : " + bitmask7);
                Log.debug(TAG, "bitmask8  : " + bitmask8);
                Log.debug(TAG, "bitmask9  : " + bitmask9);
                Log.debug(TAG, "bitmask10 : " + bitmask10);
                Log.debug(TAG, "mDevice.CALIBRATION_CHANNEL_MASK : " + device.CALIBRATION_CHANNEL_MASK);

                // Channels 5 and 6 (bits 4 and 5) have no check box
                channelCheckBox1.setChecked(bitmask1);
                channelCheckBox2.setChecked(bitmask2);
                channelCheckBox3.setChecked(bitmask3);
                channelCheckBox4.setChecked(bitmask4);
                channelCheckBox5.setChecked(bitmask7);
                channelCheckBox6.setChecked(bitmask8);
                channelCheckBox7.setChecked(bitmask9);
                channelCheckBox8.setChecked(bitmask10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result code 1 or 2 picks a matching message; any other code shows only the generic title
     * with an empty message. The method also resets the calibrating flag and both button labels,
     * then registers the dialog with MainActivity. Exceptions are caught, for example when
     * resources are read after the fragment has detached.
     */
    private void showErrorDialog(int errId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = "", msg = "";
            title = getResources().getString(R.string.calibration_error_tittle);

            switch (errId) {
                case 1:
                    title = getResources().getString(R.string.calibration_error_tittle);
                    msg = getResources().getString(R.string.calibration_error_msg_1);
                    break;
                case 2:
                    title = getResources().getString(R.string.calibration_error_tittle);
                    msg = getResources().getString(R.string.calibration_error_msg_2);
                    break;
                default:
                    break;
            }

            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(true);

            builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            calibrating = false;
            calibrateButton.setText("AUTO START");
            recorderButton.setText("START RECORDER");

            alertDialog = builder.create();
            alertDialog.show();
            MainActivity.registerDialog(alertDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each box to the same channel id as its mask bit (boxes 5 to 8 map to 6 to 9), passes
     * the new state to the calibration manager, then recounts how many of channels 0 to 9 are
     * enabled. An id outside the eight boxes falls back to channel 0.
     */
    CompoundButton.OnCheckedChangeListener channelCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
            int checkBoxId = compoundButton.getId();
            int chnId = 0;

            switch (checkBoxId) {
                case R.id.checkBox1:
                    chnId = 0;
                    Log.debug(TAG, "checkBox1 : " + bChecked);
                    break;
                case R.id.checkBox2:
                    chnId = 1;
                    Log.debug(TAG, "checkBox2 : " + bChecked);
                    break;
                case R.id.checkBox3:
                    chnId = 2;
                    Log.debug(TAG, "checkBox3 : " + bChecked);
                    break;
                case R.id.checkBox4:
                    chnId = 3;
                    Log.debug(TAG, "checkBox4 : " + bChecked);
                    break;
                case R.id.checkBox5:
                    chnId = 6;
                    Log.debug(TAG, "checkBox5 : " + bChecked);
                    break;
                case R.id.checkBox6:
                    chnId = 7;
                    Log.debug(TAG, "checkBox6 : " + bChecked);
                    break;
                case R.id.checkBox7:
                    chnId = 8;
                    Log.debug(TAG, "checkBox7 : " + bChecked);
                    break;
                case R.id.checkBox8:
                    chnId = 9;
                    Log.debug(TAG, "checkBox8 : " + bChecked);
                    break;
            }

            if (deviceManager != null) {
                deviceManager.getCalibrationManager().setChannelEnabled(chnId, bChecked);
            }

            // The count is rebuilt from scratch rather than incremented, so the result is right no
            // matter the order of changes. For example, with channels 0, 1 and 6 enabled it
            // becomes 3. Message 1 passes this count to startCalibration, and refreshResults
            // compares it with the number of delay results.
            if (device != null) {
                device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL = 0;

                for (int i = 0; i < 10; i++) {
                    if (deviceManager.getCalibrationManager().isChannelEnabled(i)) {
                        device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL++;
                    }
                }

                Log.debug(TAG, "mDevice.CALIBRATION_NO_OF_SUPPORTED_CHANNEL : " + device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL);
            }

            // The lines below only read the mask and log each bit; the mask itself is not changed
            // by toggling a box.
            if (device == null) return;

            boolean bitmask1 = (device.CALIBRATION_CHANNEL_MASK & (1 << 0)) != 0;
            boolean bitmask2 = (device.CALIBRATION_CHANNEL_MASK & (1 << 1)) != 0;
            boolean bitmask3 = (device.CALIBRATION_CHANNEL_MASK & (1 << 2)) != 0;
            boolean bitmask4 = (device.CALIBRATION_CHANNEL_MASK & (1 << 3)) != 0;
            boolean bitmask5 = (device.CALIBRATION_CHANNEL_MASK & (1 << 4)) != 0;
            boolean bitmask6 = (device.CALIBRATION_CHANNEL_MASK & (1 << 5)) != 0;
            boolean bitmask7 = (device.CALIBRATION_CHANNEL_MASK & (1 << 6)) != 0;
            boolean bitmask8 = (device.CALIBRATION_CHANNEL_MASK & (1 << 7)) != 0;
            boolean bitmask9 = (device.CALIBRATION_CHANNEL_MASK & (1 << 8)) != 0;
            boolean bitmask10 = (device.CALIBRATION_CHANNEL_MASK & (1 << 9)) != 0;

            Log.debug(TAG, "bitmask1  : " + bitmask1);
            Log.debug(TAG, "bitmask2  : " + bitmask2);
            Log.debug(TAG, "bitmask3  : " + bitmask3);
            Log.debug(TAG, "bitmask4  : " + bitmask4);
            Log.debug(TAG, "bitmask5  : " + bitmask5);
            Log.debug(TAG, "bitmask6  : " + bitmask6);
            Log.debug(TAG, "bitmask7  : " + bitmask7);
            Log.debug(TAG, "bitmask8  : " + bitmask8);
            Log.debug(TAG, "bitmask9  : " + bitmask9);
            Log.debug(TAG, "bitmask10 : " + bitmask10);
        }
    };

    /**
     * Handles every button in the layout. Those not matched below, such as play, generate tone and
     * recorder, fall through and do nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_calibrate:
                    try {
                        Log.debug(TAG, "btn_calibrate");
                        // Parsing comes first. An empty or non-numeric field throws
                        // NumberFormatException before saveSettings or the start is reached; the
                        // catch shows the invalid-value toast and leaves the calibrating state
                        // unchanged.
                        readInputValues();
                        saveSettings();

                        if (!calibrating) {
                            // Any queued start is removed first, so repeated taps leave exactly
                            // one start message pending, due 5 seconds after the latest tap.
                            if (commandHandler != null) {
                                commandHandler.removeMessages(1);
                                commandHandler.sendEmptyMessageDelayed(1, 5000);
                            }

                            calibrateButton.setText("STOP");
                            calibrating = true;
                        } else {
                            // Stopping also clears the tone count field and the testing displays,
                            // so the next run starts with empty readouts.
                            if (deviceManager != null) {
                                Log.debug(TAG, "button Stop pressed");

                                deviceManager.getCalibrationManager().stopCalibration();
                            }

                            calibrateButton.setText("AUTO START");
                            calibrating = false;
                            toneCountEdit.setText("");
                            testingView1.setText("");
                            testingView2.setText("");
                            testingView3.setText("");
                            testingView4.setText("");
                            displayView.setText("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Invalid setting value !", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Asks the device to clear its calibration, then requests fresh results after 3
                // seconds through message 2. Re-queuing message 2 on each tap keeps only the
                // latest request.
                case R.id.btn_reset_all:
                    try {
                        if (deviceManager != null)
                            deviceManager.getRemoteManager().clearSpeakerCalibration(CalibrationFragment.calibrationTarget);

                        Toast.makeText(getActivity(), "All value have been reset", Toast.LENGTH_SHORT).show();

                        if (commandHandler != null) {
                            commandHandler.removeMessages(2);
                            commandHandler.sendEmptyMessageDelayed(2, 3000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btn_save_setting:
                    saveSettings();
                    break;
                // Parse failure stops the command and shows the toast; otherwise the current
                // channel mask, the parsed interval (passed twice) and the selected tone type are
                // sent.
                case R.id.btn_set_tone:
                    try {
                        readInputValues();
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "Invalid setting value !", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    if (deviceManager != null)
                        deviceManager.getRemoteManager().sendSpeakerCalibration(SpeakerCalibration.OPERATIONS.SET_CALIBRATION_TONE.getValue(),
                                device.CALIBRATION_CHANNEL_MASK, interval, interval, toneType);
                    break;
                // The dialog opens without blocking, so the 5-second result refresh is queued
                // whether or not a value is then set.
                case R.id.btn_set_delay:
                    showSetValueDialog(SpeakerCalibration.OPERATIONS.SET_DELAY.getValue());

                    if (commandHandler != null) {
                        commandHandler.removeMessages(2);
                        commandHandler.sendEmptyMessageDelayed(2, 5000);
                    }
                    break;
                case R.id.btn_set_level:
                    showSetValueDialog(SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue());

                    if (commandHandler != null) {
                        commandHandler.removeMessages(2);
                        commandHandler.sendEmptyMessageDelayed(2, 5000);
                    }
                    break;
            }
        }
    };

    /**
     * Built on the main thread at field initialisation, so messages run on the UI thread. Codes: 0
     * resets calibration, 1 starts it, 2 clears the stored results and requests fresh ones.
     * A pending start (message 1) is held back in onPause and posted again in onResume; other
     * pending messages can still run after the fragment pauses.
     */
    @SuppressLint("HandlerLeak")
    public final Handler commandHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (deviceManager != null) {
                        if (deviceManager != null) {
                            deviceManager.getRemoteManager().clearSpeakerCalibration(CalibrationFragment.calibrationTarget);
                        }
                    }
                    break;
                // The start uses the interval, ambient threshold and buffer values current when
                // the message runs, plus the enabled-channel count kept by channelCheckListener.
                case 1:
                    if (deviceManager != null) {
                        if (deviceManager != null) {
                            deviceManager.getCalibrationManager()
                                    .startCalibration(interval, device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL, false, interval, ambientThreshold, thresholdBuffer);
                        }
                    }
                    break;
                case 2:
                    if (deviceManager != null) {
                        synchronized (device.CALIBRATION_RESULT_LEVEL) {
                            device.CALIBRATION_RESULT_LEVEL.clear();
                        }

                        synchronized (device.CALIBRATION_RESULT_DELAY) {
                            device.CALIBRATION_RESULT_DELAY.clear();
                        }

                        deviceManager.getRemoteManager().requestCalibrationResult(CalibrationFragment.calibrationTarget);
                    }
                    break;
            }
        }
    };

    /**
     * An empty preference falls back to the default in CalibrationFragment. A stored value that is
     * not a number throws, and the catch skips every later setting. For example, if "mInterval"
     * holds "abc", thresholdBuffer is loaded but interval and ambientThreshold keep their previous
     * values and their fields are not filled.
     */
    private void loadSettings() {
        try {
            String value = Utils.getPreference(getActivity(), "mThresholdBuffer");

            if (value.equalsIgnoreCase("")) {
                thresholdBuffer = CalibrationFragment.defaultThresholdBuffer;
            } else {
                thresholdBuffer = Integer.parseInt(value);
            }

            bufferEdit.setText(String.valueOf(thresholdBuffer));

            value = Utils.getPreference(getActivity(), "mInterval");

            if (value.equalsIgnoreCase("")) {
                interval = CalibrationFragment.defaultInterval;
            } else {
                interval = Integer.parseInt(value);
            }

            intervalEdit.setText(String.valueOf(interval));

            value = Utils.getPreference(getActivity(), "mAmbientThreshold");

            if (value.equalsIgnoreCase("")) {
                ambientThreshold = CalibrationFragment.defaultAmbientThreshold;
            } else {
                ambientThreshold = Integer.parseInt(value);
            }

            ambientThresholdEdit.setText(String.valueOf(ambientThreshold));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the text exactly as typed, without parsing it, under the same keys loadSettings
     * reads. Each field is skipped if its view has not been looked up.
     */
    private void saveSettings() {
        try {
            if (ambientThresholdEdit != null)
                Utils.savePreference(getActivity(), "mAmbientThreshold", ambientThresholdEdit.getText().toString());

            if (intervalEdit != null)
                Utils.savePreference(getActivity(), "mInterval", intervalEdit.getText().toString());

            if (bufferEdit != null)
                Utils.savePreference(getActivity(), "mThresholdBuffer", bufferEdit.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses in the order ambient threshold, interval, buffer, and throws NumberFormatException on
     * the first empty or non-numeric field. Fields parsed before the failure keep their new
     * values. For example, an empty interval updates ambientThreshold but leaves interval and
     * thresholdBuffer unchanged.
     */
    private void readInputValues() {
        if (ambientThresholdEdit != null)
            ambientThreshold = Integer.parseInt(ambientThresholdEdit.getText().toString());

        if (intervalEdit != null)
            interval = Integer.parseInt(intervalEdit.getText().toString());

        if (bufferEdit != null)
            thresholdBuffer = Integer.parseInt(bufferEdit.getText().toString());
    }

    /**
     * Called on the UI thread for each progress callback. It shows the current level, threshold
     * and four testing texts read from Calibration's static getters, plus the local buffer value,
     * formatted with decimalFormat.
     */
    private void updateResultViews() {
        if (statusView != null)
            statusView.setText(decimalFormat.format(Calibration.getCurrentDb()) + " dB");

        if (testingView1 != null)
            testingView1.setText(Calibration.getTestingText1());

        if (testingView2 != null)
            testingView2.setText(Calibration.getTestingText2());

        if (testingView3 != null)
            testingView3.setText(Calibration.getTestingText3());

        if (displayView != null)
            displayView.setText("Current : " + decimalFormat.format(Calibration.getCurrentDb()) + " dB   "
                    + "Buffer : " + decimalFormat.format(thresholdBuffer) + "   "
                    + "Threshold : " + decimalFormat.format(Calibration.getThreshold()));

        if (testingView4 != null)
            testingView4.setText(Calibration.getTestingText4());
    }

    /**
     * The flag keeps the receiver from being registered twice when onResume runs again without a
     * matching onPause.
     */
    private void registerRefreshReceiver() {
        if (!receiverRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
            getActivity().registerReceiver(refreshReceiver, iFilter);
        }

        receiverRegistered = true;
    }

    /**
     * The receiver is unregistered only while registered, because Context.unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterRefreshReceiver() {
        if (receiverRegistered)
            getActivity().unregisterReceiver(refreshReceiver);

        receiverRegistered = false;
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the check repeats it before
            // refreshing.
            if (intent.getAction().equals("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT")) {
                Log.debug(TAG, "ACTION_REFRESH_CALIBRATION_RESULT");
                refreshResults();
            }
        }
    };

    /**
     * Shows the device's current level and delay result lists as text. The calibrate button is
     * enabled once the number of delay results equals the enabled-channel count; for example, 3
     * enabled channels and 3 delay entries enable it.
     */
    private void refreshResults() {
        if (existingLevelView != null && device != null)
            existingLevelView.setText(device.CALIBRATION_RESULT_LEVEL.toString());

        if (existingDelayView != null && device != null)
            existingDelayView.setText(device.CALIBRATION_RESULT_DELAY.toString());

        if (device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL == device.CALIBRATION_RESULT_DELAY.size()) {
            calibrateButton.setEnabled(true);
        }
    }

    /**
     * Fills the dialog spinner with the ids of the enabled channels among 0 to 9, as Integer
     * items. channelSpinner must already point at the dialog's spinner, which showSetValueDialog
     * does before calling this.
     */
    public void populateChannelSpinner() {
        try {
            if (deviceManager != null) {
                ArrayList<Integer> channelNameList = new ArrayList<>();

                for (int i = 0; i < 10; i++) {
                    if (deviceManager.getCalibrationManager().isChannelEnabled(i)) {
                        channelNameList.add(i);
                    }
                }

                channelSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener2());
                ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, channelNameList);
                channelSpinner.setAdapter(adapter);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the chosen item back into a channel id and shows the suggested value for the current
     * operation. The id itself is the list index, not the spinner position: with channels 0, 1 and
     * 6 enabled, choosing 6 reads element 6. Because the toast sits in the finally block, it
     * appears on every selection.
     */
    public class MyOnItemSelectedListener2 implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            try {
                ((TextView) channelSpinner.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                selectedChannel = parent.getItemAtPosition(pos).toString();
                channel = Integer.parseInt(selectedChannel);
                Log.info(TAG, "mChannelID " + channel + " mChannel : " + selectedChannel);

                if (deviceManager != null) {

                    if (operationType == SpeakerCalibration.OPERATIONS.SET_DELAY.getValue()) {
                        suggestedValueView.setText(delayAdjustList.get(channel).toString());//mArrayDelayAdjust
                    } else if (operationType == SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue()) {
                        suggestedValueView.setText(levelAdjustList.get(channel).toString());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Toast.makeText(getActivity(), "Please perform recording of test tone before set level or Delay", Toast.LENGTH_SHORT).show();
            }
        }

        public void onNothingSelected(AdapterView adapterView) {
        }
    }

    /**
     * Opens a dialog sized to 70% of the screen width and 30% of its height; on a 1080 × 1920
     * display that is 756 × 576 pixels. The fragment's spinner, suggestion and input fields are
     * pointed at this dialog's views. operationType is set before the spinner is filled so that
     * the selection listener reads the matching adjustment list.
     */
    public void showSetValueDialog(int type) {
        try {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.custom_dialogbox_calibration_manual);
            dialog.getWindow().setTitleColor(getResources().getColor(R.color.white));

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            int deviceWidth = displayMetrics.widthPixels;
            int deviceHeight = displayMetrics.heightPixels;
            Double finalWidth = deviceWidth * 0.7;
            Double finalHeight = deviceHeight * 0.3;
            dialog.getWindow().setLayout(finalWidth.intValue(), finalHeight.intValue());
            TextView tvDialogTitle = ((TextView) dialog.findViewById(R.id.tvDialogTitle));

            if (type == SpeakerCalibration.OPERATIONS.SET_DELAY.getValue()) {
                tvDialogTitle.setText("SET DELAY");
            } else {
                tvDialogTitle.setText("SET LEVEL");
            }

            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            dialog.getWindow().setBackgroundDrawable(d);

            channelSpinner = (Spinner) dialog.findViewById(R.id.spinner_channel);
            suggestedValueView = (TextView) dialog.findViewById(R.id.tv_suggested_value);
            desiredValueEdit = (EditText) dialog.findViewById(R.id.et_desire_value);

            operationType = type;

            populateChannelSpinner();

            // Checks the entered value before sending it for the selected channel. Delay accepts 0
            // to 14, since 15 and above is rejected, and level accepts -6 to 6 inclusive. The
            // dialog closes after every outcome, including a rejected value, so the user must
            // reopen it to try again.
            dialog.findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deviceManager != null) {

                        String value = desiredValueEdit.getText().toString().trim();

                        // The text was trimmed above, so input made only of spaces counts as empty
                        // and shows the empty-value toast.
                        if (!value.isEmpty() && !value.equalsIgnoreCase("")) {
                            int desiredValue;

                            try {
                                desiredValue = Integer.valueOf(value);
                            } catch (NumberFormatException e) {
                                Toast.makeText(getActivity(), "Invalid value !", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                return;
                            }

                            if (operationType == SpeakerCalibration.OPERATIONS.SET_DELAY.getValue()) {
                                if (desiredValue < 0) {
                                    Toast.makeText(getActivity(), "Delay cannot be negative !", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (desiredValue >= 15) {
                                        Toast.makeText(getActivity(), "Maximum delay is 15 !", Toast.LENGTH_SHORT).show();
                                    } else {
                                        deviceManager.getRemoteManager().setSpeakerCalibrationValue
                                                (SpeakerCalibration.OPERATIONS.SET_DELAY.getValue(), channel, desiredValue);
                                        Log.debug(TAG, "Set Delay " + desiredValue);
                                        Toast.makeText(getActivity(), "[SET DELAY] Channel : " + channel + " value : " + desiredValue, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else if (operationType == SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue()) {
                                if (desiredValue < -6) {
                                    Toast.makeText(getActivity(), "Minimum level is -6 !", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (desiredValue > 6) {
                                        Toast.makeText(getActivity(), "Maximum level is 6 !", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Level is sent as a float while delay is sent as an int,
                                        // matching the two setSpeakerCalibrationValue calls used
                                        // here.
                                        deviceManager.getRemoteManager().setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_LEVEL.getValue(), channel, (float) desiredValue);
                                        Toast.makeText(getActivity(), "[SET LEVEL] Channel : " + channel + " value : " + desiredValue, Toast.LENGTH_LONG).show();
                                        Log.debug(TAG, "Set Level " + desiredValue);
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), "Canot set null value !", Toast.LENGTH_SHORT).show();
                        }
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
