/*
 * Drives speaker calibration by hand through the shared CalibrationManager singleton and shows
 * what it reports. Button clicks go through one click listener to the manager, and the manager
 * answers through the CalibrateListener callbacks, each of which posts its view updates to the UI
 * thread. onResume binds the views, registers the broadcast receiver, takes the singleton,
 * initializes it, sets this fragment as listener and clears level-mode data; onPause undoes the
 * receiver and releases the manager. The three calibration buttons stay disabled after each bind
 * until onLevelsDone enables them, and four boolean flags track whether each toggle button last
 * started or stopped its action.
 */
package com.fennolor.apps.avatarconnect;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration.AudioBufferItem;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration.CalibrationManager;

import java.util.ArrayList;

/**
 * Fragment used for testing calibration modules.
 */
public class NewCalibrationTestingFragment extends Fragment implements CalibrationManager.CalibrateListener
{

    /**
     * Tag passed to every Log call in this class.
     */
    private final String logTag = "AvatarConnect.NewCalibrationTestingFragment";

    /**
     * View references are filled by bindViews and stay null until then; the callbacks and the
     * click handler check each one for null before touching it.
     */
    private Button 		 recordButton 		       = null;
    private Button		 timerButton 		       = null;
    private Button 		 processButton             = null;
    private Button		 resetButton               = null;
    private Button       autoCalibrationButton     = null;
    /**
     * Assigned from the singleton in onResume, so it stays null until the first resume; every
     * click branch checks it before calling the manager.
     */
    private CalibrationManager calibrationManager  = null;
    /**
     * Each toggle flag records whether the last click on its own button started (true) or stopped
     * (false) the action; recording and timerRunning are tracked separately even though both drive
     * the same manager recording calls.
     */
    private boolean recording                      = false;
    private boolean timerRunning                   = false;
    /**
     * Besides the button clicks, onStatus, onFinished and onStopped set processRunning and
     * autoRunning to false, and they do so on the callback's thread rather than the UI thread.
     */
    private boolean processRunning                 = false;
    private boolean autoRunning                    = false;
    private TextView dbValueView 				   = null;
    private TextView resultView 				   = null;
    private TextView result2View				   = null;
    private TextView statusView				       = null;

    /**
     * Guards the receiver so it is registered once and unregistered only while registered, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Set to true only in onLevelsDone and never set back to false here.
     */
    private boolean calibrationReady   = false;

    /**
     * Receiver for calibration refresh broadcasts; the broadcasts are currently ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * One listener shared by all five buttons, dispatching on the clicked view's id; before the
     * first onResume every branch skips the manager call, and only the reset branch still clears
     * result2View.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // Each click alternates between starting and stopping audio recording through the
                // manager.
                case R.id.btn_recording:
                    if(calibrationManager != null) {
                        if (!recording) {
                            calibrationManager.startAudioRecording();
                            recording = true;
                        }
                        else {
                            calibrationManager.stopAudioRecording();
                            recording = false;
                        }
                    }
                    break;
                // Uses the same start and stop recording calls as the record button but toggles on
                // its own flag, so the two buttons do not see each other's state.
                case R.id.start_timer:
                    if(calibrationManager != null) {
                        if (!timerRunning) {
                            calibrationManager.startAudioRecording();
                            timerRunning = true;
                        }
                        else {
                            calibrationManager.stopAudioRecording();
                            timerRunning = false;
                        }
                    }
                    break;
                // A second click only asks the manager to stop; the label returns to its start
                // text when onStopped, onFinished or onStatus arrives, not here.
                case R.id.start_process_calibration:
                    if(calibrationManager != null) {
                        if (!processRunning) {
                            calibrationManager.startCalibration(1);
                            processRunning = true;
                            if (processButton != null) {
                                processButton.setText("Stop 1 round calibration");
                            }
                        } else {
                            calibrationManager.stopCalibrationProcess();
                            processRunning = false;
                        }
                    }
                    break;
                case R.id.start_auto_calibration:
                    if(calibrationManager != null) {
                        if (!autoRunning) {
                            // The auto button passes 3 instead of 1. autoRunning is reset by a
                            // second click on this button or when the run ends, errors or stops.
                            calibrationManager.startCalibration(3);
                            autoRunning = true;
                            if (autoCalibrationButton != null) {
                                autoCalibrationButton.setText("Stop Auto Calibration Process");
                            }
                        } else {
                            calibrationManager.stopCalibrationProcess();
                            autoRunning = false;
                        }
                    }
                    break;
                // Resets the level-mode value in the manager and wipes the per-channel log, while
                // the totals in resultView are kept.
                case R.id.btn_reset_value:
                    if(calibrationManager != null) {
                        calibrationManager.resetCalibrationValue(SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue());
                    }
                    if(result2View != null) {
                        result2View.setText("");
                    }
                    break;
            }
        }
    };

	/**
	 * Registers the receiver for calibration refresh broadcasts.
	 */
    private void registerRefreshReceiver()
    {
        // Registration is skipped when already registered; the flag is then set either way.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DATASTORE");
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            // Needs an attached activity, which holds because this runs from onResume.
            getActivity().registerReceiver(refreshReceiver, filter);
        }
        receiverRegistered = true;
    }

	/**
	 * Unregisters the refresh receiver.
	 */
    private void unregisterRefreshReceiver()
    {
        // Skipping the unregister when nothing is registered keeps a pause without a matching
        // resume from throwing.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        receiverRegistered = false;
    }

	/**
	 * Looks up the views, attaches the click listener and disables the calibration buttons.
	 */
    private void bindViews()
    {
        // Requires getView() to be non-null; it runs from onActivityCreated after onCreateView,
        // and again from every onResume, which reattaches the listener each time.
        recordButton 			 = (Button) getView().findViewById(R.id.btn_recording);
        timerButton 			 = (Button) getView().findViewById(R.id.start_timer);
        dbValueView 			 = (TextView) getView().findViewById(R.id.tv_db_value);
        resultView 				 = (TextView) getView().findViewById(R.id.tv_result);
		result2View              = (TextView) getView().findViewById(R.id.tv_result2);
        statusView               = (TextView) getView().findViewById(R.id.tv_result_status);
        processButton 			 = (Button) getView().findViewById(R.id.start_process_calibration);
		resetButton 		 	 = (Button) getView().findViewById(R.id.btn_reset_value);
        autoCalibrationButton    = (Button) getView().findViewById(R.id.start_auto_calibration);
        recordButton.setOnClickListener(clickListener);
        timerButton.setOnClickListener(clickListener);
        processButton.setOnClickListener(clickListener);
        resetButton.setOnClickListener(clickListener);
        autoCalibrationButton.setOnClickListener(clickListener);
        // Locked until the manager reports its levels in onLevelsDone, and locked again on each
        // resume because bindViews runs there.
        if(processButton != null) {
            processButton.setEnabled(false);
        }
        if(autoCalibrationButton != null) {
            autoCalibrationButton.setEnabled(false);
        }
        if(resetButton != null) {
            resetButton.setEnabled(false);
        }
    }

    private boolean hasRecordPermission()
    {
        // True only when RECORD_AUDIO is currently granted to this app.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Manager callbacks may arrive off the UI thread, so every view change in them is posted
     * through runOnUiThread.
     */
    @Override
    public void onDecibelSample(final double db) {
        Log.debug(logTag, "onDBMeasure");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the raw double as String.valueOf gives it, for example 62.5 becomes
                // "62.5".
                if(dbValueView != null) {
                    dbValueView.setText(String.valueOf(db));
                }
            }
        });

    }

    @Override
    public void onChannelSet(final int channelId) {
        // The channel id is only logged; the status text is the same for every channel.
        Log.debug(logTag, "[onCalibrationTonePlay] Channel ID " + channelId);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(statusView != null) {
                    statusView.setText(String.valueOf("Calibration Tone play"));
                }
            }
        });

    }

    /**
     * Logs only; nothing on screen changes for per-channel decibel or RMS reports.
     */
    @Override
    public void onChannelDb(int channel, double dBSPLValue) {
        Log.debug(logTag, "onAverageDB channelID "+channel+" value "+dBSPLValue);
    }

    @Override
    public void onChannelRms(int channel, float rmsValue) {
        Log.debug(logTag, "onAverageRMS");
    }

    /**
     * Maps channel indices 0 to 9 to speaker names and appends one line per report to result2View;
     * any other index leaves the name empty.
     */
    @Override
    public void onChannelLevel(final int channel, final float adjustment, final float finalValue) {
        Log.debug(logTag, "onSetCalibrationValue");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String channelIdString = "";
                // For example channel 3 with adjustment -1.5 and finalValue 0.5 appends "[channel
                // ID]  Subwoofer [value adjustment] -1.5 [final] 0.5".
                switch (channel) {
                    case 0:
                        channelIdString = "Front Left";
                        break;
                    case 1:
                        channelIdString = "Front Right";
                        break;
                    case 2:
                        channelIdString = "Front Center";
                        break;
                    case 3:
                        channelIdString = "Subwoofer";
                        break;
                    case 4:
                        channelIdString = "Rear Left";
                        break;
                    case 5:
                        channelIdString = "Rear Right";
                        break;
                    case 6:
                        channelIdString = "Side Left";
                        break;
                    case 7:
                        channelIdString = "Side Right";
                        break;
                    case 8:
                        channelIdString = "Top Left";
                        break;
                    case 9:
                        channelIdString = "Top Right";
                        break;
                    default:
                        break;
                }
                // The text grows with each report until onCalibrationStart or the reset button
                // clears it.
                if(result2View != null) {
                    // channel 9 is the last channel of a round
                    if (channel == 9) {
                        result2View.setText(result2View.getText().toString() + "\r\n" + "[channel ID]  " + channelIdString + " [value adjustment] " + String.valueOf(adjustment) + " [final] " + finalValue + "\r\n" + " END OF ROUND*******************");
                    } else {
                        result2View.setText(result2View.getText().toString() + "\r\n" + "[channel ID]  " + channelIdString + " [value adjustment] " + String.valueOf(adjustment) + " [final] " + finalValue);
                    }
                }
            }
        });
    }

    @Override
    public void onProgress(final int channel, final int percentage) {
        Log.debug(logTag, "onCalibrating");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(statusView != null) {
                    // channel -1 stands for the ambient noise measurement
                    if( channel != -1) {
                        statusView.setText(String.valueOf("Calibrating"));
                    }
                    else {
                        statusView.setText(String.valueOf("Measuring ambient noise. Please be quiet."));
                    }
                }
            }
        });
    }

    /**
     * Ends the run: the flags are cleared, codes 0 and 1 get their own toast, any other code only
     * sets the status text, and both calibration buttons get their start labels back; the channel
     * and decibel arguments are not used.
     */
    @Override
    public void onStatus(final int code, int channel, double decibels) {
        Log.debug(logTag, "onCalibrationError " + code);
        processRunning = false;
        autoRunning = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(code == 0) {
                    Toast.makeText(getActivity(), "Calibration error CALIBRATION_TONE_LOW", Toast.LENGTH_SHORT).show();
                } else if(code == 1){
                    Toast.makeText(getActivity(), "Calibration error AMBIENT_NOISE_TOO_HIGH", Toast.LENGTH_SHORT).show();
                }
                if(statusView != null) {
                    statusView.setText(String.valueOf("Calibration Error"));
                }
                if(processButton != null) {
                    processButton.setText("Start 1 round calibration");
                }
                if(autoCalibrationButton != null) {
                    autoCalibrationButton.setText("Start Auto Calibration Process");
                }
            }
        });
    }

    /**
     * Each item's line is put in front of the existing text, so items A then B end up with B above
     * A; [amp] and [DB] both print the decibel field and so always show the same number.
     */
    @Override
    public void onFinished(final ArrayList<AudioBufferItem> items) {
        Log.debug(logTag, "onCalibrationCompleted");
        processRunning = false;
        autoRunning = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(resultView != null) {
                    for (int i = 0; i < items.size(); i++) {
                        Log.debug(logTag, "averageDB " + String.valueOf(items.get(i).rmsDb));

                        String averageDB = String.valueOf(items.get(i).rmsDb);
                        String tempVolumeValue = String.valueOf(items.get(i).decibel);
                        String channelID = String.valueOf(items.get(i).channelID);
                        String rms = String.valueOf(items.get(i).rmsValue);
                        String db = String.valueOf(items.get(i).decibel);
                        resultView.setText("[avgDb] " + averageDB + " [amp] " + tempVolumeValue + " [ID] " + channelID + " [avgRMS] " + rms + " [DB] " + db + "\r\n" + resultView.getText().toString());
                    }

                }
                // The status and button labels are updated even when the item list is empty.
                if(statusView != null) {
                    statusView.setText(String.valueOf("Calibration Completed"));
                }
                if(processButton != null) {
                    processButton.setText("Start 1 round calibration");
                }
                if(autoCalibrationButton != null) {
                    autoCalibrationButton.setText("Start Auto Calibration Process");
                }
            }
        });
    }

    /**
     * The success flag is not consulted: the calibration and reset buttons are enabled either way.
     */
    @Override
    public void onLevelsDone(boolean success) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calibrationReady = true;
                if( processButton != null ) {
                    processButton.setEnabled(true);
                }
                if( resetButton != null ) {
                    resetButton.setEnabled(true);
                }
                if( autoCalibrationButton != null ){
                    autoCalibrationButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Below Android M runtime permissions do not exist, so the permission counts as granted; on M
     * and later a missing permission starts the system request and returns false at once without
     * waiting for the answer.
     */
    public boolean ensureRecordPermission() {

        boolean permissionGranted;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.error(logTag, "Permission is granted");
            permissionGranted = true;
        } else {
            if (hasRecordPermission()){
                Log.error(logTag, "Permission is granted");
                permissionGranted = true;
            } else {
                //invoke permission dialog
                Log.error(logTag, "Permission is revoked");
                // The answer arrives in onRequestPermissionsResult under request code 1.
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1 /* request code*/);
                permissionGranted = false;
            }
        }
        return permissionGranted;
    }

    /**
     * Clears the totals, status and per-channel log so a new run starts from empty views.
     */
    @Override
    public void onCalibrationStart()
    {
        Log.debug(logTag, "onBeforeCalibration");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(resultView != null) {
                    resultView.setText("");
                }
                if(statusView != null) {
                    statusView.setText("");
                }
                if(result2View != null) {
                    result2View.setText("");
                }
            }
        });
    }

    @Override
    public void onToneStopped(final int channelIndex) {
        Log.debug(logTag, "[onCalibrationToneStop] Channel ID " + channelIndex);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(statusView != null) {
                    statusView.setText(String.valueOf("Calibration Tone Stopped"));
                }
            }
        });
    }

    /**
     * Both calibration buttons get their stop labels, whichever one started the run.
     */
    @Override
    public void onStarting() {
        Log.debug(logTag, "onCalibrationStarted");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(statusView != null) {
                    statusView.setText(String.valueOf("Calibration Started"));
                }
                if(processButton != null) {
                    processButton.setText("Stop 1 round calibration");
                }
                if(autoCalibrationButton != null) {
                    autoCalibrationButton.setText("Stop Auto Calibration Process");
                }
            }
        });
    }

    /**
     * Clears both calibration flags and restores both start labels.
     */
    @Override
    public void onStopped() {
        Log.debug(logTag, "onCalibrationStopped");
        processRunning = false;
        autoRunning = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(processButton != null) {
                    processButton.setText("Start 1 round calibration");
                }
                if(autoCalibrationButton != null) {
                    autoCalibrationButton.setText("Start Auto Calibration Process");
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.debug(logTag, "onActivityCreated");
        // The permission request is fired first and its result is ignored here; bindViews can find
        // the views because onCreateView has already run.
        ensureRecordPermission();
        bindViews();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container; the fragment manager attaches
        // it.
        return inflater.inflate(R.layout.fragment_calibration_testing, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.debug(logTag, "onPause");
        // Unregisters the receiver, then releases the manager and drops this fragment as its
        // listener so no callbacks reach a paused fragment.
        unregisterRefreshReceiver();
        if(calibrationManager != null) {
            calibrationManager.release();
            calibrationManager.setListener(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only logs a grant; a denial or an empty result is passed over silently.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
            Log.error(logTag, "Permission: "+permissions[0]+ "was "+grantResults[0]);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.debug(logTag, "onResume");
        // Rebinding disables the calibration buttons again, so each resume waits for a fresh
        // onLevelsDone.
        bindViews();
        registerRefreshReceiver();
        // The order matters: the manager is initialized with the activity and given this listener
        // before the level-mode data is cleared, so the callbacks that follow reach this fragment.
        calibrationManager = CalibrationManager.getInstance();
        calibrationManager.init(getActivity());
        calibrationManager.setListener(this);
        if(calibrationManager != null) {
            calibrationManager.clearCalibrationData(SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue());
            // Tells the user to wait, since the calibration buttons stay disabled until
            // onLevelsDone.
            Toast.makeText(getActivity(), "Please wait. Getting value from speaker" , Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.debug(logTag, "onStop");
    }

}
