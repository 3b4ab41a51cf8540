/*
 * Drives the automatic speaker-calibration screen: it starts a run through the CalibrationManager
 * singleton, shows the run's progress and shows the final result. Calibration callbacks do not
 * touch views. Each one records its data in fields and posts a state code through sendMessage to
 * messageHandler, which stores the code in currentState and calls updateVisual to set every view
 * for that state. The percentage shown comes from toneCount, turned into a target by myTask and
 * counted up one step at a time on a background thread. onResume attaches the listener, registers
 * the broadcast receiver and posts the initial state, and onPause undoes all of this.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration.AudioBufferItem;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration.CalibrationManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

public class CalibrationStep4Fragment extends Fragment implements CalibrationManager.CalibrateListener {
	
	/**
	 * Log tag used by every Log.debug call in this fragment.
	 */
	private static final String										TAG							= "AvatarConnect.CalibrationStep4Fragment";
	
	// Handler message codes
	private static final int										MSG_INITIAL_STATE			= 0;
	/**
	 * Each code is used three ways: as the handler's message kind, as the value stored in
	 * currentState, and as the state passed to updateVisual. onPause removes every code from 0
	 * through MSG_STOP_CALIBRATION_TONE, so a new code must stay in that range to be cleared on
	 * pause.
	 */
	private static final int										MSG_PRE_CALIBRATION			= 1;
	private static final int										MSG_CALIBRATION_STARTED		= 2;
	private static final int										MSG_CALIBRATING				= 3;
	private static final int										MSG_CALIBRATED				= 4;
	private static final int										MSG_CALIBRATION_FAILED		= 5;
	private static final int										MSG_CALIBRATION_STOPPED		= 6;
	private static final int										MSG_CHECK_CALIBRATION_RESULT	= 7;
	private static final int										MSG_REFRESH_CALIBRATION		= 8;
	private static final int										MSG_PLAY_CALIBRATION_TONE	= 9;
	private static final int										MSG_STOP_CALIBRATION_TONE	= 13;
	
	private Button													btnCancel;
	
	private Button													btnRetry;
	private TextView												statusText;
	private TextView												descText;
	private TextView												manualCalibrationLink;
	private LinearLayout											manualCalibrationLayout;
	private LinearLayout											manualConfigLayout;
	private ImageView												calibrationImage;
	private ProgressBar												progressBar;
	private TextView												progressText;
	/**
	 * Set in onActivityCreated and again in every onResume, together with device.
	 */
	private SbxDeviceManager 										deviceManager 				= null;
	private SbxDevice 												device 						= null;
	/**
	 * Guards against registering or unregistering calibrationReceiver twice, which the platform
	 * would reject for unregistering.
	 */
	private boolean													receiverRegistered 			= false;
	private boolean													wizardMode 					= false;
	/**
	 * Set to the shared singleton in onResume, and its listener is set back to null in onPause.
	 * The fragment also calls it from the button handlers, so it may be null before the first
	 * onResume.
	 */
	private CalibrationManager										calibrationManager 			= null;
	
	
	/**
	 * Holds the code of the last state message handled. It is written only inside messageHandler.
	 */
	private int 													currentState 				= 0;
	/**
	 * Set from the first argument of onStatus. updateVisual shows a description only for 0 and 1,
	 * and any other value leaves the description text empty.
	 */
	private int														errorType 					= 0;
	private int														stepIndex 					= 0;
	private ImageView												resultImage 				= null;
	private ImageView 												calibrationBar	 			= null;
	private int 													waveIndex 					= 0;
	private ImageView												waveImage 					= null;
	private ImageView												iconImage 					= null;
	private int 													toneStepIndex 				= 0;
	/**
	 * Channel index from the latest onChannelSet. It selects the wave image: 0 to 3 and 6 to 9
	 * have a drawable, and any other value leaves the image as it was.
	 */
	private int 													toneIndex 					= 0;
    /**
     * Set to false by onCalibrationStart and to true by onFinished.
     */
    public boolean													calibrationCompleted 		= false;
	/**
	 * Becomes true when a GET_LEVEL result for the TOP_RIGHT channel is broadcast, and is reset in
	 * onPause.
	 */
	private boolean 												levelReceived 				= false;
	private int														calibratingStep 			= 0;
    private int 													calibratingChannel 			= 0;
    /**
     * Number of onChannelSet callbacks since the last onCalibrationStart. myTask turns it into the
     * percentage target.
     */
    private int 													toneCount 					= 0;
    private boolean													manualConfigFlag 			= false;
	/**
	 * targetPercent and donePercent are shared between the UI thread and myTask's background
	 * thread. Cancel, retry and failure each reset both to 0, so the next count starts from an
	 * empty bar.
	 */
	private int														targetPercent=0;
	private int 													donePercent=0;
	/**
	 * The single counting task in flight. It is cancelled before a new one is started, and also on
	 * failure, pause and resume.
	 */
	private myTask 													currentTask=null;
	
	/**
	 * Shared by the cancel button, the retry button and manualConfigLayout. A click from any view
	 * whose id is not one of the two buttons falls through to the default case.
	 */
	private View.OnClickListener clickListener 		= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.btn_cancel: {
				
				// Resetting both counters before cancelling makes the next task compute its range
				// from zero.
				targetPercent=0;
				donePercent=0;
				
				// cancel(true) interrupts the task's sleep, which ends its loop at once.
				if(currentTask!=null) {
					currentTask.cancel(true);
				}
				
				if(progressText!=null)
				{
					progressText.setText("0%");
				}
				
				if (calibrationManager != null) {
					
					// During a run, cancel only stops the process and the screen stays. The
					// manager's onStopped callback then shows the stopped state with Retry.
					// Outside a run, cancel reverts the levels and leaves the screen.
					if(calibrationManager.isCalibrating())
					{
						calibrationManager.stopCalibrationProcess();
					}
					else
					{
						calibrationManager.revertLevels();
						MainActivity.goBack(getActivity());
					}
				}
				else
				{
					MainActivity.goBack(getActivity());
				}
				
				break;
			}
			case R.id.btn_retry: {
				if (btnRetry != null) {
					
					
					// The action is chosen by matching the current label, case-insensitively,
					// against string resources. updateVisual sets the label to done_btn after
					// success and to retry_btn after failure or stop, so this method and
					// updateVisual must agree on those labels.
					String buttonText=btnRetry.getText().toString();
					
					if( buttonText.equalsIgnoreCase( getString(R.string.done_btn)) )
					{
						MainActivity.goBack(getActivity());
					}
					else if( buttonText.equalsIgnoreCase( getString(R.string.retry_btn)) )
					{
						// Restarting needs a connected device. Otherwise the not-connected message
						// is shown and nothing is started. The restart uses the same
						// startCalibration argument as onLevelsDone.
						if (deviceManager != null && deviceManager.isConnected()) {
							
							targetPercent=0;
							donePercent=0;
							
							if (calibrationManager != null) {
								calibrationManager.startCalibration(3);
							}
						} else {
							MainActivity.showDeviceNotConnected(CalibrationStep4Fragment.this.getActivity());
						}
					}
					else if( buttonText.equalsIgnoreCase( getString(R.string.start_setup)) )
					{
						if (deviceManager != null && deviceManager.isConnected()) {
							
							targetPercent=0;
							donePercent=0;
							
							if (calibrationManager != null) {
								calibrationManager.startCalibration(3);
							}
						} else {
							MainActivity.showDeviceNotConnected(CalibrationStep4Fragment.this.getActivity());
						} 
					}
					else if( buttonText.equalsIgnoreCase( getString(R.string.continue_btn)) )
					{
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Registered in onResume and unregistered in onPause, so it only hears broadcasts while the
	 * fragment is resumed. Any exception, for example a missing int array or one with fewer than
	 * two entries, is caught and printed.
	 */
	private BroadcastReceiver calibrationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT")) {
					Log.debug(TAG,"ACTION_REFRESH_CALIBRATION_RESULT");
					Log.debug(TAG,"ACTION_REFRESH_CALIBRATION_RESULT");
					Bundle extra = intent.getExtras();
					if (extra != null) {
						// The array holds the operation at index 0 and the channel mask at index
						// 1.
						int[] array = extra.getIntArray("UPDATE_CALIBRATION");
						
						int operations 	= array[0];
						int channel 	= array[1];
						
						Log.debug(TAG,"[ACTION_REFRESH_CALIBRATION_RESULT] Operation "
								+ operations);
						Log.debug(TAG,"[ACTION_REFRESH_CALIBRATION_RESULT] Channel "
								+ channel);
						// Only a GET_LEVEL result for the TOP_RIGHT channel sets levelReceived.
						// Other operations and channels are only logged.
						if (operations == SpeakerCalibration.OPERATIONS.GET_LEVEL.getValue()) {
							if (channel == SpeakerCalibration.CHANNELMASK.TOP_RIGHT.getValue()) {
								levelReceived = true;
							}
						}
					}
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
					
						Log.debug(TAG,"[BroadcastListener] ACTION_REFRESH_DEVICE_MODE");
						// A device-mode change leaves this screen, whatever state the calibration
						// is in.
						MainActivity.goBack(getActivity());
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	public final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_INITIAL_STATE: {
					currentState = MSG_INITIAL_STATE;
					updateVisual(MSG_INITIAL_STATE);
					break;
				}
				case MSG_PRE_CALIBRATION: {
					currentState = MSG_PRE_CALIBRATION;
					updateVisual(MSG_PRE_CALIBRATION);
					break;
				}
				case MSG_CALIBRATION_STARTED: {
					currentState = MSG_CALIBRATION_STARTED;
					updateVisual(MSG_CALIBRATION_STARTED);
					break;
				}
				case MSG_CALIBRATING: {
					currentState = MSG_CALIBRATING;
					
					updateVisual(MSG_CALIBRATING);
					
					
					break;
				}
				case MSG_CALIBRATED: {
					currentState = MSG_CALIBRATED;
					
					updateVisual(MSG_CALIBRATED);
					break;
				}
				case MSG_CALIBRATION_FAILED: {
					
					currentState = MSG_CALIBRATION_FAILED;
					
					updateVisual(MSG_CALIBRATION_FAILED);
					
					// A late progress message would otherwise switch the screen back to the
					// calibrating layout after the failure is shown. Dropping pending
					// MSG_CALIBRATING prevents that.
					if (messageHandler != null) {
						messageHandler.removeMessages(MSG_CALIBRATING);
					}
					break;
				}
				case MSG_CALIBRATION_STOPPED: {
					
					
					currentState = MSG_CALIBRATION_STOPPED;
					
					updateVisual(MSG_CALIBRATION_STOPPED);
					
					if (messageHandler != null) {
						// Same reason as the failure case: a stopped screen must not be
						// overwritten by a queued progress update.
						messageHandler.removeMessages(MSG_CALIBRATING);
					}
					break;
				}

				// sendMessage has no case for codes 7 and 8, so these two branches run only for
				// messages posted to the handler directly.
				case MSG_CHECK_CALIBRATION_RESULT:{
					
					if (device != null) {
						
						// The check is on device, but the call goes through deviceManager. Both
						// are set together in onActivityCreated and onResume.
						deviceManager.getRemoteManager().requestCalibrationResult(CalibrationFragment.calibrationTarget);
					}
					
					break;
				}
				case MSG_REFRESH_CALIBRATION:{
					
					if (device != null) {
						refreshCalibration();
					}
					
					break;
				}
				
				case MSG_PLAY_CALIBRATION_TONE: {
					if(waveImage!=null)
					{
						// Maps the channel index from onChannelSet to its wave picture. For
						// example, onChannelSet(6) posts this message and shows
						// img_wave_side_left. Indexes 4 and 5, or any index above 9, change
						// nothing.
						switch (toneIndex) {
						case 0: {
							Log.debug(TAG,"img_wave_front_left : ");
							waveImage.setImageResource(R.drawable.img_wave_front_left);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						case 1: {
							Log.debug(TAG,"img_wave_front_right : ");
							waveImage.setImageResource(R.drawable.img_wave_front_right);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						case 2: {
							Log.debug(TAG,"img_wave_front_center : ");
							waveImage.setImageResource(R.drawable.img_wave_front_center);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						case 3: {
							Log.debug(TAG,"subwoofer : ");
							waveImage.setImageResource(R.drawable.img_wave_subwoofer);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						case 6: {
							Log.debug(TAG,"img_wave_side_left : ");
							waveImage.setImageResource(R.drawable.img_wave_side_left);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						case 7: {
							Log.debug(TAG,"img_wave_side_right : ");
							waveImage.setImageResource(R.drawable.img_wave_side_right);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						case 8: {
							Log.debug(TAG,"img_wave_top_left : ");
							waveImage.setImageResource(R.drawable.img_wave_top_left);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						case 9: {
							Log.debug(TAG,"img_wave_top_right : ");
							waveImage.setImageResource(R.drawable.img_wave_top_right);
							waveImage.setVisibility(ImageView.VISIBLE);
							break;
						}
						default:
							break;
						}
					}
					break;
				}
				case MSG_STOP_CALIBRATION_TONE: {
					
					if(waveImage!=null)
					{
						// GONE removes the wave from layout once a tone ends. The state layouts
						// use INVISIBLE, which keeps its space.
						waveImage.setVisibility(ImageView.GONE);
					}
					
					
					break;
				}
				
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// Replaces any pending message of the same kind and posts it again after the delay
	synchronized private void sendMessage(int message, int delay) {
		switch (message) {
		case MSG_INITIAL_STATE: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_INITIAL_STATE);
				messageHandler.sendEmptyMessageDelayed(MSG_INITIAL_STATE, delay);
			}
			break;
		}
		case MSG_PRE_CALIBRATION: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_PRE_CALIBRATION);
				messageHandler.sendEmptyMessageDelayed(MSG_PRE_CALIBRATION, delay);
			}
			break;
		}
		case MSG_CALIBRATION_STARTED: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_CALIBRATION_STARTED);
				messageHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_STARTED, delay);
			}
			break;
		}
		case MSG_CALIBRATING: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_CALIBRATING);
				messageHandler.sendEmptyMessageDelayed(MSG_CALIBRATING, delay);
			}
			break;
		}
		case MSG_CALIBRATED: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_CALIBRATED);
				messageHandler.sendEmptyMessageDelayed(MSG_CALIBRATED, delay);
			}
			break;
		}
		case MSG_CALIBRATION_FAILED: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_CALIBRATION_FAILED);
				messageHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_FAILED, delay);
			}
			break;
		}
		case MSG_CALIBRATION_STOPPED: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_CALIBRATION_STOPPED);
				messageHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_STOPPED, delay);
			}
			break;
		}
		case MSG_PLAY_CALIBRATION_TONE: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_PLAY_CALIBRATION_TONE);
				messageHandler.sendEmptyMessageDelayed(MSG_PLAY_CALIBRATION_TONE, delay);
			}
			break;
		}
		case MSG_STOP_CALIBRATION_TONE: {
			if (messageHandler != null) {
				messageHandler.removeMessages(MSG_STOP_CALIBRATION_TONE);
				messageHandler.sendEmptyMessageDelayed(MSG_STOP_CALIBRATION_TONE, delay);
			}
			break;
		}
		default:
			break;
		}
	}
	
	
	
	/**
	 * Each case sets the whole screen for one state: the texts, both buttons, the images, the
	 * progress views and the manual-config layout. The result does not depend on what the previous
	 * state left behind. Any exception is caught and printed.
	 */
	private synchronized void updateVisual(int calibrationState) {
		try {
			
			switch (calibrationState) {
			case MSG_INITIAL_STATE: {
				if (statusText != null) {
					statusText.setVisibility(TextView.VISIBLE);
					statusText.setText(getString(R.string.calibration_preparing));
				}
				if (descText != null) {
					descText.setVisibility(TextView.INVISIBLE);
				}
				
				
				if (btnRetry != null) {
					btnRetry.setVisibility(TextView.GONE);
					
				}
				if (btnCancel != null) {
					
					btnCancel.setVisibility(Button.VISIBLE);
					btnCancel.setText(getString(android.R.string.cancel));
					btnRetry.setLayoutParams(Utils.createLayoutParams(16, 0,
								16, 8, 1f));
				}
				if (resultImage != null) {
					// resultImage points at the same view as calibrationImage. Every state except
					// success shows the fail drawable here.
					resultImage.setImageResource(R.drawable.img_calibration_fail);
				}
				if (calibrationBar != null) {
					calibrationBar.setVisibility(TextView.INVISIBLE);
				}
				if (manualConfigLayout != null) {
					if (manualConfigFlag) {
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					} else {
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					}
				}
				if (waveImage != null) {
					waveImage.setVisibility(ImageView.INVISIBLE);
				}
				if (iconImage != null) {
					iconImage.setVisibility(ImageView.GONE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
				if (progressText != null) {
					progressText.setText("0%");
					progressText.setVisibility(TextView.INVISIBLE);
				}
				Log.debug(TAG,"[handlerVisual] MSG_INITIAL_STATE");
				break;
			}
			case MSG_PRE_CALIBRATION: {
				if (statusText != null) {
					statusText.setVisibility(TextView.VISIBLE);
					statusText.setText(getString(R.string.calibrating_measure_room));
				}
				if (descText != null) {
					descText.setVisibility(TextView.INVISIBLE);
				}
				
				
				if (btnRetry != null) {
					btnRetry.setVisibility(TextView.GONE);
					
				}
				if (btnCancel != null) {
					
					btnCancel.setVisibility(Button.VISIBLE);
					btnCancel.setText(getString(android.R.string.cancel));
					btnCancel.setLayoutParams(Utils.createLayoutParams(16, 0,
								16, 8, 1f));
				}
				if (resultImage != null) {
					resultImage.setImageResource(R.drawable.img_calibration_fail);
				}
				if (calibrationBar != null) {
					calibrationBar.setVisibility(TextView.INVISIBLE);
				}
				if (manualConfigLayout != null) {
					
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					
				}
				if (waveImage != null) {
					waveImage.setVisibility(ImageView.INVISIBLE);
				}
				if (iconImage != null) {
					iconImage.setVisibility(ImageView.GONE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
				if (progressText != null) {
					progressText.setVisibility(TextView.INVISIBLE);
				}
				Log.debug(TAG,"[handlerVisual] MSG_PRE_CALIBRATION");
				break;
			}
			case MSG_CALIBRATION_STARTED: {
				if (statusText != null) {
					statusText.setVisibility(TextView.VISIBLE);
					statusText.setText(getString(R.string.calibrating));
				}
				if (descText != null) {
					descText.setVisibility(TextView.INVISIBLE);
				}
				
				
				if (btnRetry != null) {
					btnRetry.setVisibility(TextView.GONE);
					
				}
				if (btnCancel != null) {
					
					btnCancel.setVisibility(Button.VISIBLE);
					btnCancel.setText(getString(android.R.string.cancel));
					btnCancel.setLayoutParams(Utils.createLayoutParams(16, 0,
								16, 8, 1f));
				}
				if (resultImage != null) {
					resultImage.setImageResource(R.drawable.img_calibration_fail);
				}
				if (calibrationBar != null) {
					calibrationBar.setVisibility(TextView.INVISIBLE);
				}
				if (manualConfigLayout != null) {
					
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					
				}
				if (waveImage != null) {
					waveImage.setVisibility(ImageView.INVISIBLE);
				}
				if (iconImage != null) {
					iconImage.setVisibility(ImageView.INVISIBLE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				if (progressText != null) {
					progressText.setVisibility(TextView.VISIBLE);
				}
				Log.debug(TAG,"[handlerVisual] MSG_CALIBRATION_STARTED");
				break;
			}
			// statusText is left as it is, so the "calibrating" text from the started state stays.
			// waveImage is also not touched here, so the tone picture from
			// MSG_PLAY_CALIBRATION_TONE stays visible between progress updates.
			case MSG_CALIBRATING: {
				if (statusText != null) {
				}
				if (descText != null) {
					try {
						descText.setVisibility(TextView.INVISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
				if (btnRetry != null) {
					btnRetry.setVisibility(TextView.GONE);
					
				}
				if (btnCancel != null) {
					
					btnCancel.setVisibility(Button.VISIBLE);
					btnCancel.setText(getString(android.R.string.cancel));
					
				}
				if (resultImage != null) {
					resultImage.setImageResource(R.drawable.img_calibration_fail);
				}
				if (calibrationBar != null) {
					calibrationBar.setVisibility(TextView.INVISIBLE);
				}
				if (manualConfigLayout != null) {
					
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					
				}
				if (iconImage != null) {
					iconImage.setVisibility(ImageView.GONE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				// Each progress callback restarts the counter. The new task takes its target from
				// the current toneCount and counts on from the current donePercent, so the shown
				// value rises without jumping back.
				if (progressText != null) {
					
					// restart the progress counter animation
					if(currentTask!=null)
					{
						currentTask.cancel(true);
					}
					
					currentTask=new myTask();
					currentTask.execute();
				}
				Log.debug(TAG,"[handlerVisual] MSG_CALIBRATING");
				break;
			}
			case MSG_CALIBRATED: {
				if (statusText != null) {
					statusText.setVisibility(TextView.VISIBLE);
					statusText.setText(getString(R.string.calibration_complete_desc));
				}
				if (descText != null) {
					descText.setVisibility(TextView.INVISIBLE);
				}
				
				
				if (btnRetry != null) {
					if(wizardMode) {
					}
					btnRetry.setText(getString(R.string.done_btn));
					btnRetry.setLayoutParams(Utils.createLayoutParams(8, 0,
							16, 8, 1f));
					btnRetry.setVisibility(TextView.VISIBLE);
				}
				if (btnCancel != null) {
					btnCancel.setText(getString(android.R.string.cancel));
					btnCancel.setLayoutParams(Utils.createLayoutParams(16, 0,
							8, 8, 1f));
					btnCancel.setVisibility(TextView.VISIBLE);
				}
				if (resultImage != null) {
					resultImage.setImageResource(R.drawable.img_calibration_successful);
				}
				if (calibrationBar != null) {
					calibrationBar.setVisibility(TextView.INVISIBLE);
				}
				if (manualConfigLayout != null) {
					
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					
				}
				if (waveImage != null) {
					waveImage.setVisibility(ImageView.INVISIBLE);
				}
				if (iconImage != null) {
					iconImage.setVisibility(ImageView.VISIBLE);
					iconImage.setImageResource(R.drawable.svg_ic_connection_successful);
				}
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
				if (progressText != null) {
					progressText.setVisibility(TextView.INVISIBLE);
				}
				Log.debug(TAG,"[handlerVisual] MSG_CALIBRATED");
				break;
			}
			case MSG_CALIBRATION_FAILED: {
				if (statusText != null) {
					statusText.setVisibility(TextView.VISIBLE);
					statusText.setText(getString(R.string.calibration_failed));
				}
				if (descText != null) {
					descText.setVisibility(TextView.VISIBLE);
					String errorDescription = "";
					// errorType 0 hides the calibration bar and 1 shows it. In both cases the
					// description's click listener is removed. Any other value shows an empty
					// description.
					switch (errorType) {
					case 0: {
						
						errorDescription = getResources().getString(R.string.calibration_error_msg_2);
						descText.setOnClickListener(null);
						if (calibrationBar != null) {
							calibrationBar.setVisibility(TextView.INVISIBLE);
						}
						break;
					}
					case 1: {
						
						errorDescription = getResources().getString(R.string.calibration_error_msg_1);
						descText.setOnClickListener(null);
						if (calibrationBar != null) {
							calibrationBar.setVisibility(TextView.VISIBLE);
						}
						break;
					}
					default:
						break;
					}
					descText.setText(errorDescription);
				}
				if (btnRetry != null) {
					btnRetry.setText(getString(R.string.retry_btn));
					btnRetry.setLayoutParams(Utils.createLayoutParams(8, 0,
							16, 8, 1f));
					btnRetry.setVisibility(TextView.VISIBLE);
				}
				if (btnCancel != null) {
					btnCancel.setText(getString(android.R.string.cancel));
					btnCancel.setLayoutParams(Utils.createLayoutParams(16, 0,
							8, 8, 1f));
					btnCancel.setVisibility(TextView.VISIBLE);
				}
				if (resultImage != null) {
					resultImage.setImageResource(R.drawable.img_calibration_fail);
				}
				if (manualConfigLayout != null) {
					if (manualConfigFlag) {
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					} else {
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					}
				}
				if (waveImage != null) {
					waveImage.setVisibility(ImageView.INVISIBLE);
				}
				if (iconImage != null) {
					iconImage.setVisibility(ImageView.VISIBLE);
					iconImage.setImageResource(R.drawable.svg_ic_connection_failed_red);
				}
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
				if (progressText != null) {
					progressText.setText("0%");
					progressText.setVisibility(TextView.INVISIBLE);
				}
				
				// Stops the percentage counter so it cannot write a new value over the reset "0%".
				try {
					if(currentTask!=null)
					{
						currentTask.cancel(true);
					}	
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				
				Log.debug(TAG,"[handlerVisual] MSG_CALIBRATION_FAILED");
				break;
			}
			// Stop uses the same headline as failure but shows no error description. progressText
			// keeps its last number here. The cancel click is what sets it to "0%".
			case MSG_CALIBRATION_STOPPED: {
				if (statusText != null) {
					statusText.setVisibility(TextView.VISIBLE);
					statusText.setText(getString(R.string.calibration_failed));
				}
				if (descText != null) {
					descText.setVisibility(TextView.INVISIBLE);
				}
				if (btnRetry != null) {
					btnRetry.setText(getString(R.string.retry_btn));
					btnRetry.setLayoutParams(Utils.createLayoutParams(8, 0,
							16, 8, 1f));
					btnRetry.setVisibility(TextView.VISIBLE);
				}
				if (btnCancel != null) {
					btnCancel.setText(getString(android.R.string.cancel));
					btnCancel.setLayoutParams(Utils.createLayoutParams(16, 0,
							8, 8, 1f));
					btnCancel.setVisibility(TextView.VISIBLE);
				}
				if (resultImage != null) {
					resultImage.setImageResource(R.drawable.img_calibration_fail);
				}
				if (manualConfigLayout != null) {
					if (manualConfigFlag) {
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					} else {
						manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
					}
				}
				if (waveImage != null) {
					waveImage.setVisibility(ImageView.INVISIBLE);
				}
				if (iconImage != null) {
					iconImage.setVisibility(ImageView.VISIBLE);
					iconImage.setImageResource(R.drawable.svg_ic_connection_failed_red);
				}
				Log.debug(TAG,"[handlerVisual] MSG_CALIBRATION_STOPPED");
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
				if (progressText != null) {
					progressText.setVisibility(TextView.INVISIBLE);
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Counts the shown percentage up to the target, one percent every 500 ms
	class myTask extends AsyncTask<String , String , String >{

		@Override
		protected String doInBackground(String... voids) {
			
			
			// The range is fixed once when the task starts. If targetPercent is not above
			// donePercent, the loop does not run and the task returns straight away.
			int range=targetPercent-donePercent;
					
			
			
			for (int i = 0; i < range;i++){
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// cancel(true) interrupts the task: it stops counting at once.
					e.printStackTrace();
					break;
				}
				
				// donePercent is increased on the background thread and read later inside the UI
				// runnable. The text shows the value at the moment the runnable runs.
				donePercent=donePercent+1;
				// Views may only be changed on the UI thread, so each step posts its text update
				// there.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(progressText!=null)
						{
							try{
								progressText.setText(String.valueOf(donePercent)+"%");
								progressText.setVisibility(TextView.VISIBLE);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});
			}
			
			// The returned string is not used: onPostExecute only calls super.
			return "completed";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			try
			{
				if (device != null) {
					
					// three tones are played per channel
					int maxtonePlay=3*device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL;
					// This is integer division. For example, with 5 supported channels maxtonePlay
					// is 15, and after 6 tones the target is 6*100/15 = 40. From donePercent 20
					// the task then counts 20 steps, about 10 seconds. With no device,
					// targetPercent keeps its previous value. A channel count of 0 throws
					// ArithmeticException, which is caught and printed.
					targetPercent=toneCount*100/maxtonePlay;
					
					Log.debug(TAG,"mCurrentPercentage "+targetPercent);
				}	
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onProgressUpdate(text);
		}
		
	}
	
	private void refreshCalibration() {
		
		try {
			
		     SbxDeviceManager manager = deviceManager;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is set after the check, so a second call while registered does nothing. This pairs
	 * with unregisterBroadcastReceiver in onPause.
	 */
	private void registerBroadcastReceiver() {
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
			getActivity().registerReceiver(calibrationReceiver, intentFilter);
		}
		receiverRegistered = true;
	}
	
	private void unregisterBroadcastReceiver() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(calibrationReceiver);
		}
		receiverRegistered = false;
	}
	
	
	
	/**
	 * Called from both onActivityCreated and onResume, so views are looked up again and listeners
	 * set again on each resume. It needs the inflated view, which means it must run after
	 * onCreateView.
	 */
	public void onInitialize() {
		Log.debug(TAG,"onInitialize");
		btnCancel = (Button) getView().findViewById(R.id.btn_cancel);
		btnRetry = (Button) getView().findViewById(R.id.btn_retry);
		statusText = (TextView) getView().findViewById(R.id.textView_calibration_status);
		descText = (TextView) getView().findViewById(R.id.textView_calibration_desc);
		manualCalibrationLink = (TextView) getView().findViewById(R.id.textView_go_to_manual_calibration);
		manualCalibrationLayout = (LinearLayout) getView().findViewById(R.id.layout_manual_calibration);
		manualConfigLayout = (LinearLayout) getView().findViewById(R.id.layout_manual_config);
		calibrationImage = (ImageView) getView().findViewById(R.id.image_view_calibration);
		progressBar = (ProgressBar) getView().findViewById(R.id.calibration_progressbar);
		progressText = (TextView) getView().findViewById(R.id.textView_calibration_progress);
		
		// Uses the same id as calibrationImage, so both fields point to one ImageView.
		resultImage = (ImageView) getView().findViewById(R.id.image_view_calibration);
		calibrationBar = (ImageView) getView().findViewById(R.id.calibration_bar);
		waveImage = (ImageView) getView().findViewById(R.id.image_view_calibration_wave);
		 iconImage = (ImageView) getView().findViewById(R.id.image_view_calibration_icon);
		manualConfigLayout.setOnClickListener(clickListener);
		manualCalibrationLayout.setVisibility(LinearLayout.INVISIBLE);
		btnCancel.setOnClickListener(clickListener);
		btnRetry.setOnClickListener(clickListener);
		
		manualConfigLayout.setVisibility(LinearLayout.INVISIBLE);
		
		if (btnRetry != null) {
			btnRetry.setEnabled(true);
		}
	}
	
	@Override
	public void onDecibelSample(double arg0) {
		Log.debug(TAG,"onDBMeasure");
	}
	
	@Override
	public void onChannelSet(int arg0) {
		Log.debug(TAG,"onCalibrationTonePlay");
		// Stores the channel before posting, so the handler reads this channel when it picks the
		// wave image. The increment feeds the target of the next myTask.
		toneIndex = arg0;
		sendMessage(MSG_PLAY_CALIBRATION_TONE, 0);
		toneCount = toneCount + 1;
	}
	
	@Override
	public void onChannelDb(int arg0, double arg1) {
		Log.debug(TAG,"onAverageDB");
	}
	
	@Override
	public void onChannelRms(int arg0, float arg1) {
		Log.debug(TAG,"onAverageRMS");
	}
	
	@Override
	public void onChannelLevel(int arg0, float arg1, float arg2) {
		Log.debug(TAG,"onSetCalibrationValue");
	}
	
	@Override
	public void onProgress(int arg0, int arg1) {
		Log.debug(TAG,"onCalibrating");
		// The channel and step are stored, then MSG_CALIBRATING restarts the percentage counter
		// with the updated toneCount.
		calibratingStep = arg1;
		calibratingChannel = arg0;
		sendMessage(MSG_CALIBRATING, 0);
	}
	
	@Override
	public void onStatus(int arg0, int arg1, double arg2) {
		Log.debug(TAG,"onCalibrationError");
		// The first argument selects the failure description in updateVisual. The counters are
		// zeroed before the failed state is posted.
		errorType = arg0;
		targetPercent=0;
		donePercent=0;
		sendMessage(MSG_CALIBRATION_FAILED, 0);
	}
	
	@Override
	public void onFinished(ArrayList<AudioBufferItem> arg0) {
		Log.debug(TAG,"onCalibrationCompleted");
		
		// The success state is posted and then the manual calibration screen is shown right away,
		// marked as coming from the automatic run. The success layout may therefore be seen only
		// briefly.
		sendMessage(MSG_CALIBRATED, 0);
		calibrationCompleted = true;
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				MainActivity.showFragment(getActivity(), -1, new CalibrationManualFragment().setComingFromAuto(true), CalibrationManualFragment.class.getName(), R.string.manual_calibration);
			}
		});
	}
	
	@Override
	public void onLevelsDone(boolean arg0) {
		Log.debug(TAG, "isReadyToCalibrate raedy " + arg0);
		// Starts the calibration on the UI thread, whatever the boolean passed in. This is the
		// same call that retry and start_setup use.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (calibrationManager != null) {
					calibrationManager.startCalibration(3);
				}
			}
		});
	}
	
	/**
	 * Returns this so the mode can be set while the fragment is created and handed on.
	 */
	public Fragment setWizardMode(boolean isWizardMode) {
		wizardMode = isWizardMode;
		Log.debug(TAG,"mIsWizardMode : " + wizardMode);
		return this;
	}
	
	@Override
	public void onCalibrationStart() {
		Log.debug(TAG,"onBeforeCalibration");
		// Resetting toneCount here makes the percentage of a new run start from zero tones.
		calibrationCompleted = false;
		toneCount=0;
		sendMessage(MSG_PRE_CALIBRATION, 0);
	}
	
	@Override
	public void onToneStopped(int arg0) {
		Log.debug(TAG,"onCalibrationToneStop");
		sendMessage(MSG_STOP_CALIBRATION_TONE, 0);
	}
	
	@Override
	public void onStarting() {
		Log.debug(TAG,"onCalibrationStarted");
		sendMessage(MSG_CALIBRATION_STARTED, 0);
	}
	
	@Override
	public void onStopped() {
		Log.debug(TAG,"onCalibrationStopped");
		// Unlike the other states, the stopped state is posted after 200 ms.
		sendMessage(MSG_CALIBRATION_STOPPED, 200);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		onInitialize();
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment only inflates its layout here. View lookup waits for onInitialize.
		return inflater.inflate(R.layout.fragment_calibration_v2, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.debug(TAG,"onPause");
		
		unregisterBroadcastReceiver();
		
		if (messageHandler != null) {
			// Removes every code from 0 through 13, covering all the codes defined above.
			for (int i = 0; i < MSG_STOP_CALIBRATION_TONE + 1; i++) {
				messageHandler.removeMessages(i);
			}
		}
		
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		levelReceived = false;
		
		if (calibrationManager != null) {
			calibrationManager.stopCalibrationProcess();
			calibrationManager.setMode(SpeakerCalibration.CALIBRATIONMODE.NOT_CALIBRATION_MODE.getValue(),
					0);
			// Uses deviceManager inside the calibrationManager check. deviceManager is set before
			// calibrationManager in onResume.
			deviceManager.getRemoteManager().clearSpeakerCalibration(0);
			calibrationManager.setListener((CalibrationManager.CalibrateListener) null);
		}
		
		if(currentTask!=null)
		{
			currentTask.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		onInitialize();
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		
		// The singleton is initialised with this activity, given this fragment as listener, and
		// has its level-mode data cleared before a new run can start.
		calibrationManager = CalibrationManager.getInstance();
		calibrationManager.init(getActivity());
		calibrationManager.setListener(this);
		if (calibrationManager != null) {
			calibrationManager.clearCalibrationData(SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue());
		}
		
		
		registerBroadcastReceiver();
		// Keeps the screen on while the fragment is resumed. The flag is cleared again in onPause.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Starts every resume from the "preparing" layout, whatever state was shown before the
		// pause.
		sendMessage(MSG_INITIAL_STATE, 0);
		
		
		if(currentTask!=null)
		{
			// Cancels any counter still running from before the pause, so the initial state's "0%"
			// is not overwritten.
			currentTask.cancel(true);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
}
