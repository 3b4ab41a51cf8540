/*
 * A developer screen for running and watching automatic speaker calibration through the device
 * manager's calibration manager. Pressing the auto-start button posts message 0 at once to prepare
 * calibration, and message 1 five seconds later to start it with settings read from stored
 * preferences. Pressing it again stops calibration and clears the input and result fields. While
 * the screen is resumed, a listener on the current Calibration object moves progress, errors and
 * completion onto the UI thread, and a broadcast receiver refreshes the stored level and delay
 * results once completion has asked the remote side for them. Pausing stops calibration and
 * remembers whether the delayed start was still queued, so onResume can queue it again.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.CalibrationEngine.Calibration;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CalibrationDevFragment extends Fragment {

	private static float speedOfSound = 343.2f;
	private TextView tvStatus;
	private TextView tvLatency;
	private TextView tvDistance;
	private TextView tvTesting;
	private TextView tvPercentage;
	private TextView tvTesting1;
	private TextView tvTesting2;
	private TextView tvTesting3;
	private TextView tvTesting4;
	private TextView tvExistingResultLevel;
	private TextView tvExistingResultDelay;
	private TextView tvTestingDisplay1;
	private TextView tvResultAverage;
	private TextView tvResultMaxDelay;

	private EditText etBuffer;
	private EditText etSchedule;
	private EditText etInterval;
	private EditText etNoOfTone;

	private Button btnCalibrate;
	private Button btnCalibrateManual;
	private Button btnCalibrate2;
	private Button btnCalibrate3;
	private Button btnPlay;
	private Button btnGenTone;
	private Button btnStartRecorder;

	private AudioTrack audioTrack;
	private AlertDialog dialog;
	private Calibration calibration;

	private SbxDeviceManager deviceManager = null;
	private SbxDevice  device = null; 
	private boolean receiverRegistered = false;
    private final int toneLength = 30;
    private final int sampleRate = 44100;
    /**
     * Equals sampleRate × toneLength (44100 × 30 = 1,323,000). onCreate passes it to the
     * AudioTrack as its buffer size in bytes.
     */
    private final int bufferSize = 1323000;
    /**
     * Chooses what the auto-start button does: false means the next press starts, true means it
     * stops. showCalibrationError and the completion callback also set it back to false.
     */
    private boolean calibrating = false;
    /**
     * Set in onPause when message 1 (start) was still queued. onResume uses it to queue the start
     * again.
     */
    private boolean startPending = false;
    private boolean isReady = false;
    
    Handler uiHandler = new Handler();
    
    private double sampleValue = 0.0;
    private double bufferLevel = 0.0;
    private int mode = 0;
    private long startTime = 0;
    private int status = 0;
    private int progress = 0;
    DecimalFormat decimalFormat;
    
    /**
     * Only the auto-start and manual buttons have branches here. Each of them is also
     * re-registered every time initViews runs.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_calibrate:

				try {
					Log.debug("AvatarConnect.CalibrationDevFragment", "btn_calibrate");
					if (!calibrating) {

						Log.debug("AvatarConnect.CalibrationDevFragment", "button Start pressed");

						// Removing any queued copy before sending keeps repeated presses from
						// queueing more than one prepare (message 0) or start (message 1).
						if (calibrationHandler != null) {
							calibrationHandler.removeMessages(0);
							calibrationHandler.sendEmptyMessageDelayed(0, 0);
						}

						if (calibrationHandler != null) {
							calibrationHandler.removeMessages(1);
							// The start runs five seconds after the prepare request, so
							// preparation is underway before startCalibration reads its settings.
							calibrationHandler.sendEmptyMessageDelayed(1, 5000);
						}

						btnCalibrate.setText("STOP");
						calibrating = true;

					} else {

						if (deviceManager != null) {
							Log.debug("AvatarConnect.CalibrationDevFragment", "button Stop pressed");
							// The stop request is sent only when a device manager exists. The
							// button text, the flag and the fields below are reset either way.
							deviceManager.getCalibrationManager().stopCalibration();
						}

						btnCalibrate.setText("AUTO START");

						calibrating = false;

						etBuffer.setText("");
						etInterval.setText("");
						etSchedule.setText("");
						etNoOfTone.setText("");

						tvTesting1.setText("");
						tvPercentage.setText("");
						tvTesting2.setText("");
						tvTesting3.setText("");
						tvTesting4.setText("");
						tvTestingDisplay1.setText("");

						tvResultAverage.setText("");
						tvResultMaxDelay.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case R.id.btn_calibrate_manual:

				openManualCalibration();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles two messages: 0 prepares calibration for the target mask, and 1 starts it with
	 * stored settings. The no-argument Handler constructor binds it to the looper of the thread
	 * that creates the fragment.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler calibrationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0: {
				if (deviceManager != null) {

					if (deviceManager != null){
						// The channel mask comes from the static
						// CalibrationFragment.calibrationTarget, so it is read when the message
						// runs, not when the button is pressed.
						int mask = CalibrationFragment.calibrationTarget;
						deviceManager.getCalibrationManager().prepareCalibration(mask);
					}

				}
			}

				break;
			case 1: {
				if (deviceManager != null) {

					// Read calibration settings
					String thresholdBufferValue = Utils.getPreference(getActivity(), "mThresholdBuffer");
					// An empty preference falls back to the CalibrationFragment default. A
					// non-numeric value makes Integer.parseInt throw NumberFormatException, which
					// nothing in this handler catches.
					int thresholdBuffer = thresholdBufferValue.equalsIgnoreCase("") ? CalibrationFragment.defaultThresholdBuffer
							: Integer.parseInt(thresholdBufferValue);

					String intervalValue = Utils.getPreference(getActivity(), "mInterval");
					// The value stored under mInterval is passed as both the first and the fourth
					// argument of startCalibration.
					int noOfTone = intervalValue.equalsIgnoreCase("") ? CalibrationFragment.defaultInterval
							: Integer.parseInt(intervalValue);

					String ambientThresholdValue = Utils.getPreference(getActivity(), "mAmbientThreshold");
					int ambientThreshold = ambientThresholdValue.equalsIgnoreCase("") ? CalibrationFragment.defaultAmbientThreshold
							: Integer.parseInt(ambientThresholdValue);

					deviceManager.getCalibrationManager().startCalibration(noOfTone, device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL, true, noOfTone, ambientThreshold, thresholdBuffer);
				}
			}

				break;

			default:
				break;
			}

		}
	};

	/**
	 * Runs on every onResume. It looks the views up again, re-attaches the shared click listener,
	 * re-enables both calibration buttons, and shows any level and delay results already stored on
	 * the device.
	 */
	private void initViews() {

		tvStatus = (TextView) getView().findViewById(R.id.tv_status);
		tvLatency = (TextView) getView().findViewById(R.id.tv_latency);
		tvDistance = (TextView) getView().findViewById(R.id.tv_distance);
		tvTesting = (TextView) getView().findViewById(R.id.tv_testing);
		tvPercentage = (TextView) getView().findViewById(R.id.tv_percentage);
		tvTesting1 = (TextView) getView().findViewById(R.id.tv_testing_1);
		tvTesting2 = (TextView) getView().findViewById(R.id.tv_testing_2);
		tvTesting3 = (TextView) getView().findViewById(R.id.tv_testing_3);
		tvTesting4 = (TextView) getView().findViewById(R.id.tv_testing_4);
		tvExistingResultLevel = (TextView) getView().findViewById(R.id.tvExistingCalibrationResultLevel);
		tvExistingResultDelay = (TextView) getView().findViewById(R.id.tvExistingCalibrationResultDelay);
		tvTestingDisplay1 = (TextView) getView().findViewById(R.id.tv_testing_display1);
		tvResultAverage = (TextView) getView().findViewById(R.id.tv_result_average);
		tvResultMaxDelay = (TextView) getView().findViewById(R.id.tv_result_max_delay);

		etBuffer = (EditText) getView().findViewById(R.id.etBuffer);
		etInterval = (EditText) getView().findViewById(R.id.etInterval);
		etSchedule = (EditText) getView().findViewById(R.id.etSchedule);
		etNoOfTone = (EditText) getView().findViewById(R.id.etNoOfTone);

		btnCalibrate = (Button) getView().findViewById(R.id.btn_calibrate);
		btnCalibrateManual = (Button) getView().findViewById(R.id.btn_calibrate_manual);
		btnCalibrate2 = (Button) getView().findViewById(R.id.btn_calibrate2);
		btnCalibrate3 = (Button) getView().findViewById(R.id.btn_calibrate3);
		btnPlay = (Button) getView().findViewById(R.id.btn_play);
		btnGenTone = (Button) getView().findViewById(R.id.btn_gen_tone);
		btnStartRecorder = (Button) getView().findViewById(R.id.btn_start_recorder);

		btnCalibrate.setOnClickListener(buttonClickListener);
		btnCalibrateManual.setOnClickListener(buttonClickListener);
		btnCalibrate2.setOnClickListener(buttonClickListener);
		btnCalibrate3.setOnClickListener(buttonClickListener);
		btnPlay.setOnClickListener(buttonClickListener);
		btnGenTone.setOnClickListener(buttonClickListener);
		btnStartRecorder.setOnClickListener(buttonClickListener);

		btnCalibrateManual.setEnabled(true);
		btnCalibrate.setEnabled(true);

		if (tvExistingResultLevel != null && device != null) {
			tvExistingResultLevel.setText(device.CALIBRATION_RESULT_LEVEL.toString());
		}

		if (tvExistingResultDelay != null && device != null) {
			tvExistingResultDelay.setText(device.CALIBRATION_RESULT_DELAY.toString());
		}
	}

	/**
	 * Maps codes to messages: 1 gives msg_1; 2 gives msg_3 when errorDetail is 3 and msg_2
	 * otherwise; any other code leaves the message empty. The dialog is registered with
	 * MainActivity after it is shown.
	 */
	private void showCalibrationError(int errorCode, int errorDetail) {

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String title = getResources().getString(R.string.calibration_error_tittle);
			String message = "";

			switch (errorCode) {

			case 1:
				message = getResources().getString(R.string.calibration_error_msg_1);
				break;
			case 2:
				if (errorDetail == 3) {
					message = getResources().getString(R.string.calibration_error_msg_3);
				} else {
					message = getResources().getString(R.string.calibration_error_msg_2);
				}
				break;
			default:
				break;
			}

			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// Resets the button state before the dialog appears, so the next auto-start press
			// starts a new run instead of sending a stop.
			calibrating = false;
			btnCalibrate.setText("AUTO START");

			btnCalibrate2.setText("PLAY WHITE NOISE");
			btnStartRecorder.setText("START RECORDER");

			dialog = builder.create();
			dialog.show();
			MainActivity.registerDialog(dialog);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openManualCalibration() {
		
		MainActivity.showFragment(getActivity(), -1, new CalibrationManualDevFragment(),
				CalibrationManualDevFragment.class.getName(), R.string.nav_calibration);
	}

	/**
	 * Pulls the current text and levels from static Calibration getters, so it shows whatever the
	 * running calibration last stored. It touches views, so it must run on the UI thread, which
	 * the progress callback ensures.
	 */
	private void updateResults() {

		try {

			if (tvTesting1 != null) {
				tvTesting1.setText(Calibration.getTestingText1());
			}

			if (tvTesting2 != null) {
				tvTesting2.setText(Calibration.getTestingText2());
			}

			if (tvTesting3 != null) {
				tvTesting3.setText(Calibration.getTestingText3());
			}

			if (tvTestingDisplay1 != null) {
				// The "00.00" pattern pads to two integer digits and rounds to two decimals; for
				// example, 5.5 is shown as "05.50".
				tvTestingDisplay1.setText("Ambient : " + decimalFormat.format(Calibration.getAmbientLevel()) + " dB   Buffer : " + decimalFormat.format(bufferLevel)
						+ "   Threshold : " + decimalFormat.format(Calibration.getThreshold()));
			}

			if (tvTesting4 != null) {
				tvTesting4.setText(Calibration.getTestingText4());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerRefreshReceiver() {
		// Called from both onActivityCreated and onResume, so the flag keeps the same receiver
		// from being registered twice.
		if (!receiverRegistered) {
			final IntentFilter actionReceiver = new IntentFilter();
			actionReceiver.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
			getActivity().registerReceiver(refreshReceiver, actionReceiver);
		}
		receiverRegistered = true;
	}

	private void unregisterRefreshReceiver() {
		// Unregistering only when registered avoids the IllegalArgumentException that
		// Context.unregisterReceiver throws for an unknown receiver.
		if (receiverRegistered) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
		receiverRegistered = false;
	}
	
	/**
	 * Receives the refresh broadcast that follows the requestCalibrationResult call made on
	 * completion, and redraws the stored results.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT")) {
				Log.debug("AvatarConnect.CalibrationDevFragment", "ACTION_REFRESH_CALIBRATION_RESULT");
				refreshResultViews();
			}
		}
	};

	private void refreshResultViews() {
		if (tvExistingResultLevel != null && deviceManager != null) {
			tvExistingResultLevel.setText(device.CALIBRATION_RESULT_LEVEL.toString());
		}

		if (tvExistingResultDelay != null && deviceManager != null) {
			tvExistingResultDelay.setText(device.CALIBRATION_RESULT_DELAY.toString());
		}

		// The buttons are enabled only once the delay list holds one entry per supported channel,
		// that is, after every result has arrived.
		if (device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL == device.CALIBRATION_RESULT_DELAY.size()) {
			btnCalibrateManual.setEnabled(true);
			btnCalibrate.setEnabled(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The device manager and device are fetched once here. The handler, the receiver and the
		// lifecycle methods all rely on them afterwards.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		decimalFormat = new DecimalFormat("00.00");

		try {

			// Each flag tests one bit of the channel mask, from 0x01 up to 0x200. For example, a
			// mask of 0x05 makes test1 and test3 true and the rest false. The flags are only
			// logged.
			boolean test1 = (device.CALIBRATION_CHANNEL_MASK & 0x01) == 0x00 ? false : true;
			boolean test2 = (device.CALIBRATION_CHANNEL_MASK & 0x02) == 0x00 ? false : true;
			boolean test3 = (device.CALIBRATION_CHANNEL_MASK & 0x04) == 0x00 ? false : true;
			boolean test4 = (device.CALIBRATION_CHANNEL_MASK & 0x08) == 0x00 ? false : true;
			boolean test5 = (device.CALIBRATION_CHANNEL_MASK & 0x10) == 0x00 ? false : true;
			boolean test6 = (device.CALIBRATION_CHANNEL_MASK & 0x20) == 0x00 ? false : true;
			boolean test7 = (device.CALIBRATION_CHANNEL_MASK & 0x40) == 0x00 ? false : true;
			boolean test8 = (device.CALIBRATION_CHANNEL_MASK & 0x80) == 0x00 ? false : true;
			boolean test9 = (device.CALIBRATION_CHANNEL_MASK & 0x100) == 0x00 ? false : true;
			boolean test10 = (device.CALIBRATION_CHANNEL_MASK & 0x200) == 0x00 ? false : true;

			Log.debug("AvatarConnect.CalibrationDevFragment", "testing1  : " + test1);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing2  : " + test2);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing3  : " + test3);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing4  : " + test4);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing5  : " + test5);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing6  : " + test6);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing7  : " + test7);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing8  : " + test8);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing9  : " + test9);
			Log.debug("AvatarConnect.CalibrationDevFragment", "testing10 : " + test10);
			Log.debug("AvatarConnect.CalibrationDevFragment", "mDevice.CALIBRATION_CHANNEL_MASK : " + device.CALIBRATION_CHANNEL_MASK);

		} catch (Exception e) {
			e.printStackTrace();
		}
		registerRefreshReceiver();	
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Creates an 8000 Hz mono 16-bit streaming track, which onDestroy releases.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8 * 1000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
	}

	@Override
	public void onDestroy() {
		// Dropping all queued messages keeps a prepare or start from running after the fragment is
		// destroyed.
		calibrationHandler.removeCallbacksAndMessages(null);
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dev_calibration, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.debug("AvatarConnect.CalibrationDevFragment", "onPause");

		if (deviceManager != null) {

			deviceManager.getCalibrationManager().stopCalibration();
		}

		calibration = null;

		// Records whether the start was still waiting before removing it, so the start does not
		// fire while paused. Message 0 (prepare) is left queued.
		startPending = calibrationHandler.hasMessages(1);
		calibrationHandler.removeMessages(1);

		unregisterRefreshReceiver();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.debug("AvatarConnect.CalibrationDevFragment", "onResume");
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initViews();
		registerRefreshReceiver();

		if (deviceManager != null) {

			// A new listener is attached to the manager's current Calibration on each resume.
			calibration = deviceManager.getCalibrationManager().getCalibration();
		}

		if (calibration != null) {

			calibration.setCalibrateListener(new Calibration.CalibrateListener() {

				@Override
				public void onBeforeCalibration() {
					Log.debug("AvatarConnect.CalibrationDevFragment", "onBeforeCalibration");
				}

				@Override
				public void onCalibrationStarted() {
					Log.debug("AvatarConnect.CalibrationDevFragment", "onCalibrationStarted");

				}

				@Override
				public void onCalibrationStopped() {
					Log.debug("AvatarConnect.CalibrationDevFragment", "onCalibrationStopped");

				}

				@Override
				public void onCalibrationProgress(int progress) {

					// Callbacks hand all view work to runOnUiThread, because views may only be
					// changed on the main thread.
					CalibrationDevFragment.this.progress = progress;
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							updateResults();
						}
					});

				}

				@Override
				public void onCalibrationError(final int error, final int errorDetail) {
					Log.debug("AvatarConnect.CalibrationDevFragment", "onCalibrationError");
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showCalibrationError(error, errorDetail);
						}
					});
				}

				@Override
				public void onCalibrationCompleted(boolean isComplete, final ArrayList levels, final ArrayList delays) {
					
					Log.debug("AvatarConnect.CalibrationDevFragment", "onCalibrationCompleted");
					
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							calibrating = false;
							btnCalibrate.setText("AUTO START");

							if (tvResultAverage != null) {
								tvResultAverage.setText("Mean in Db : " + String.valueOf(Calibration.getMeanLevel()));
							}

							if (tvResultMaxDelay != null) {
								tvResultMaxDelay.setText("Max Delay in ms : " + String.valueOf(Calibration.getMaxDelay()));
							}
						}
					});
					
					if (deviceManager != null) {
						// Each result list is cleared while holding its own lock, before
						// requesting new results. refreshResultViews re-enables the buttons only
						// when the delay list is full again.
						synchronized (device.CALIBRATION_RESULT_LEVEL) {
							device.CALIBRATION_RESULT_LEVEL.clear();
						}
						synchronized (device.CALIBRATION_RESULT_DELAY) {
							device.CALIBRATION_RESULT_DELAY.clear();
						}
						deviceManager.getRemoteManager().requestCalibrationResult(CalibrationFragment.calibrationTarget);
					}
				}
			});
		}

		if (startPending) {
			startPending = false;
			// The start is queued with the full five-second delay again, not with the time that
			// was left when the fragment paused.
			calibrationHandler.sendEmptyMessageDelayed(1, 5000);
		}
	}
}
