/*
 * Runs the automatic speaker-calibration page and turns calibration engine callbacks into screen
 * states. onResume binds the views, registers a receiver for result-refresh broadcasts, keeps the
 * screen on and posts MSG_CONNECT_DEVICE. That message polls until the connected device reports a
 * calibration capability, then calls beginCalibration, which prepares the device and attaches a
 * listener whose callbacks post state messages to the handler. The handler records each state and
 * redraws the views on its own thread. A run is started by startCalibration, either from the
 * Retry/Start button or, in wizard mode, two seconds after a refresh broadcast. onPause stops the
 * run, restores the device, unregisters the receiver and clears every queued message.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.TextView;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.CalibrationEngine.Calibration;
import com.fennolor.logic.sbxapplogic.LocalMusicManager;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import java.util.ArrayList;

/**
 * Auto Calibration page
 */
public class CalibrationFragment extends Fragment {

	private static final String TAG = "AvatarConnect.CalibrationFragment";  

	// MESSAGE QUEUE
	private static final int MSG_PRE_CALIBRATION = 0;
	/**
	 * Codes 0 to 11 are all cleared by the loop in onPause, and the first six also serve as
	 * calibrationState values, so a new code above 11 would outlive a pause unless that loop's
	 * bound grows with it.
	 */
	private static final int MSG_CALIBRATION_STARTED = 1;
	private static final int MSG_CALIBRATING = 2;
	private static final int MSG_CALIBRATED = 3;
	private static final int MSG_CALIBRATION_FAILED = 4;
	private static final int MSG_CALIBRATION_STOPPED = 5;
	private static final int MSG_RECTIFY_TRIM_INTERVAL = 6;
	private static final int MSG_START_CALIBRATE = 7;
	private static final int MSG_UPDATE_VISUAL = 8;
	private static final int MSG_CONNECT_DEVICE = 9;
	private static final int MSG_SET_TRIM_LEVEL = 10;
	private static final int MSG_SET_MUTE_LEVEL = 11;  

	// DEFAULT CALIBRATION PARAMETER
	public static int defaultThresholdBuffer = 35;
	/**
	 * These defaults apply in startCalibration whenever the matching stored preference
	 * ("mThresholdBuffer", "mAmbientThreshold", "mInterval") is an empty string; being public
	 * static, they are shared by every instance.
	 */
	public static int defaultAmbientThreshold = 50;
	/**
	 * startCalibration passes this interval twice, as the first and the fourth argument of the
	 * calibration manager's startCalibration.
	 */
	public static int defaultInterval = 1000;
	/**
	 * Sent to the device in beginCalibration and again on MSG_RECTIFY_TRIM_INTERVAL, so a change
	 * between those points changes what the device is told.
	 */
	public static int calibrationSpeakerConfig = SbxRemoteManager.SPEAKER_CONFIG_5_1;
	/**
	 * Applied as the device volume one second after beginCalibration through MSG_SET_TRIM_LEVEL,
	 * and only while isTrimLevelEnabled is true.
	 */
	public static int trimLevel = 20;
	/**
	 * Starts false, so by default neither the trim volume nor the restore of savedVolume in
	 * onPause touches the device volume.
	 */
	public static boolean isTrimLevelEnabled = false;
	/**
	 * What the calibration pages calibrate and ask the results of: SbxRemoteManager.CALIBRATION_LEVEL,
	 * CALIBRATION_DELAY or both.
	 */
	public static int calibrationTarget = SbxRemoteManager.CALIBRATION_ALL;
	
	private Button cancelButton;
	private Button retryButton;
	private TextView statusText;
	private TextView descText;
	private TextView devCalibrationText;
	private TextView goToManualText;
	private LinearLayout manualCalibrationLayout;
	private LinearLayout manualConfigLayout;
	/**
	 * Set in onActivityCreated; most methods check it for null before calling into it.
	 */
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	/**
	 * Obtained in beginCalibration and dropped in onPause; its listener posts every state message
	 * this page shows.
	 */
	private Calibration calibration;
	/**
	 * Both onActivityCreated and onResume register the receiver, so this flag keeps it to one
	 * registration and makes unregistering safe to repeat.
	 */
	private boolean isReceiverRegistered = false;


	/**
	 * Holds the last state code the handler has drawn, starting at 0 (MSG_PRE_CALIBRATION);
	 * onCalibrating compares against it to avoid reposting MSG_CALIBRATING for every tone.
	 */
	private int calibrationState = 0;

	/**
	 * Copied from onCalibrationError and read when the failed state is drawn: 1 and 2 select a
	 * message, any other value leaves the description blank.
	 */
	private int errorCode = 0;
	private int errorDetail = 0;
	/**
	 * Set through setWizardMode before the page is shown; decides whether a refresh broadcast
	 * starts calibration automatically or only enables the Start button.
	 */
	private boolean wizardMode = false;
	private ImageView calibrationImage = null;
	private ImageView calibrationBar = null;
	/**
	 * Device volume captured in beginCalibration before the trim level is applied, written back on
	 * MSG_SET_MUTE_LEVEL or in onPause when trimming is enabled.
	 */
	private int savedVolume = 0;
	private ImageView waveImage = null;
	private ImageView iconImage = null;
	/**
	 * Last tone index reported by onCalibrating; reset to 0 on stop, completion or error, and used
	 * to pick the wave image.
	 */
	private int noOfTone = 0;
	/**
	 * Set by onCalibrationCompleted, cleared by onBeforeCalibration and by Retry; while true, a
	 * wizard-mode refresh does not start another run.
	 */
	public boolean isCalibrationCompleted = false;
    /**
     * The broadcast receiver event for REFRESH_CALIBRATION_RESULT
     */
    private BroadcastReceiver calibrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
        		if (intent.getAction().equals("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT")) {
        			// Refresh the information.
        			Log.debug(TAG, "ACTION_REFRESH_CALIBRATION_RESULT");
        			// A receiver registered without a handler is called on the main thread, so the
        			// view changes in refreshCalibrationResult run there.
        			refreshCalibrationResult();
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    };

    /**
     * Handles clicks on the buttons and links of this page.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch (v.getId()) {
            // The description only gets this listener when the failure is error code 2 with detail
            // 3; it opens subwoofer setup and keeps the current wizard mode.
            case R.id.textView_calibration_desc :
            	MainActivity.showFragment(getActivity(), -1, new SetUpSubwooferFragment().setWizardMode(wizardMode), SetUpSubwooferFragment.class.getName(), R.string.nav_setup_subwoofer);
            	break;
            case R.id.textView_dev_calibration :
            	MainActivity.showFragment(getActivity(), -1, new CalibrationDevFragment(), CalibrationDevFragment.class.getName(), R.string.nav_calibration);
            	break;
            // The manual-config layout and the go-to-manual link open the same manual calibration
            // page.
            case R.id.layout_manual_config :
            	MainActivity.showFragment(getActivity(), -1, new CalibrationManualFragment(), CalibrationManualFragment.class.getName(), R.string.manual_calibration);
            	break;
            case R.id.textView_go_to_manual_calibration :
            	MainActivity.showFragment(getActivity(), -1, new CalibrationManualFragment(), CalibrationManualFragment.class.getName(), R.string.manual_calibration);
            	break;
            // Every branch goes back, so neither wizard mode nor the Done label changes what a
            // click does.
            case R.id.btn_cancel :
            	if (wizardMode) {
            		if (cancelButton.getText().toString().equalsIgnoreCase(getString(R.string.done_btn))) {
            			MainActivity.goBack(getActivity());
            		}
            		else {	
            			MainActivity.goBack(getActivity());
            		}	
            	}
            	else {
            		if (cancelButton.getText().toString().equalsIgnoreCase(getString(R.string.done_btn))) {
            			MainActivity.goBack(getActivity());
            		}
            		else{
            			MainActivity.goBack(getActivity());
            		}
            	}
                break;
            case R.id.btn_retry:
        		// Clearing the flag lets a later wizard-mode refresh start a run again;
        		// startCalibration returns at once if deviceManager is still null.
        		isCalibrationCompleted = false;
            	startCalibration();
            	break;
            default:
                break;
            }
        }
    };

    /**
     * Handler when receive message in the queue.
     */
    @SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
        		switch(msg.what) {
        		// Each state message stores its code before redrawing so that onCalibrating can
        		// tell whether MSG_CALIBRATING is already shown.
        		case MSG_CALIBRATION_STARTED:
        			calibrationState = MSG_CALIBRATION_STARTED;
        			updateVisualState(MSG_CALIBRATION_STARTED);
        			break;
        		case MSG_CALIBRATING:
        			calibrationState = MSG_CALIBRATING;
        			updateVisualState(MSG_CALIBRATING);
        			break;
        		case MSG_CALIBRATION_FAILED:
        			calibrationState = MSG_CALIBRATION_FAILED;
        			updateVisualState(MSG_CALIBRATION_FAILED);
        			// A failure or stop cancels a pending MSG_CALIBRATING so a late tone update
        			// cannot redraw over the result.
        			if (handler != null) {
        				handler.removeMessages(MSG_CALIBRATING);
        			}
        			break;
        		case MSG_CALIBRATION_STOPPED:
        			calibrationState = MSG_CALIBRATION_STOPPED;
        			updateVisualState(MSG_CALIBRATION_STOPPED);
        			if (handler != null) {
        				handler.removeMessages(MSG_CALIBRATING);
        			}
        			break;
        		case MSG_CALIBRATED:
        			calibrationState = MSG_CALIBRATED;
        			updateVisualState(MSG_CALIBRATED);
        			break;
        		case MSG_PRE_CALIBRATION:
        			calibrationState = MSG_PRE_CALIBRATION;
        			updateVisualState(MSG_PRE_CALIBRATION);
        			break;
        		// Posted two seconds after a wizard-mode refresh, together with an immediate
        		// MSG_RECTIFY_TRIM_INTERVAL.
        		case MSG_START_CALIBRATE:
        			if (device != null) {
        				startCalibration();
        			}
        			break;
        		case MSG_RECTIFY_TRIM_INTERVAL:
        			// Resends calibrationSpeakerConfig to the device ahead of the delayed restart
        			// posted with it.
        			if (device != null) {
        				deviceManager.getRemoteManager().setCalibrationSpeakerConfig(calibrationSpeakerConfig);
        			}
        			break;
        		// While connected but the device reports a calibrationCapability of 0, this
        		// reposts itself every 3 seconds; a nonzero value begins calibration, and a
        		// disconnect ends the polling without beginning.
        		case MSG_CONNECT_DEVICE:
        			if (handler != null && device != null) {
        				if (deviceManager.isConnected()) {
        					if (device.calibrationCapability != 0) {
        						beginCalibration();
        						// Clears any further poll already queued, for example by a second
        						// onResume, so beginCalibration does not run twice for one
        						// connection.
        						handler.removeMessages(MSG_CONNECT_DEVICE);
        					}
        					else {
        						handler.sendEmptyMessageDelayed(MSG_CONNECT_DEVICE, 3000);
        					}	
        				}
        				else {
        					handler.removeMessages(MSG_CONNECT_DEVICE);
        				}	
        			}	
        			break;
        		case MSG_SET_TRIM_LEVEL :
        			// Checked again at delivery because the device may have disconnected during
        			// the one-second delay.
        			if (isTrimLevelEnabled && device != null && deviceManager.isConnected()) {
        				deviceManager.getRemoteManager().setVolume(trimLevel);
        			}
        			break;
        		case MSG_SET_MUTE_LEVEL :
        			// Puts back the volume captured in beginCalibration under the same conditions
        			// as the trim level.
        			if (isTrimLevelEnabled && device != null && deviceManager.isConnected()) {
        				deviceManager.getRemoteManager().setVolume(savedVolume);
        			}
        			break;
        		case MSG_UPDATE_VISUAL :	
        			Log.debug(TAG, "mNoOfTone : " + noOfTone);
        			if (waveImage != null) {
        				// Indices above 8 wrap modulo 8, so tone 9 shows index 1 (front left) and
        				// tone 16 index 0 (top right); 8 itself stays 8, also top right, and a
        				// negative index matches no case and leaves the image as it was.
        				int index = noOfTone > 8 ? noOfTone%8 : noOfTone;
        				switch (index) {
        				case 0:
        					Log.debug(TAG, "img_wave_top_right : ");
        					waveImage.setImageResource(R.drawable.img_wave_top_right);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 1:
        					Log.debug(TAG, "img_wave_front_left : ");
        					waveImage.setImageResource(R.drawable.img_wave_front_left);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 2:
        					Log.debug(TAG, "img_wave_front_right : ");
        					waveImage.setImageResource(R.drawable.img_wave_front_right);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 3:
        					Log.debug(TAG, "img_wave_front_center : ");
        					waveImage.setImageResource(R.drawable.img_wave_front_center);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 4:
        					Log.debug(TAG, "subwoofer : ");
        					waveImage.setImageResource(R.drawable.img_wave_subwoofer);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 5:
        					Log.debug(TAG, "img_wave_side_left : ");
        					waveImage.setImageResource(R.drawable.img_wave_side_left);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 6:
        					Log.debug(TAG, "img_wave_side_right : ");
        					waveImage.setImageResource(R.drawable.img_wave_side_right);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 7:
        					Log.debug(TAG, "img_wave_top_left : ");
        					waveImage.setImageResource(R.drawable.img_wave_top_left);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				case 8:
        					Log.debug(TAG, "img_wave_top_right : ");
        					waveImage.setImageResource(R.drawable.img_wave_top_right);
        					waveImage.setVisibility(View.VISIBLE);
        					break;
        				}	
        			}
        			break;
        		default :
                    break;
        		} 
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    };

    /**
     * Stops device playback only when the active product's play state says it plays: 3 for the
     * phone's Bluetooth player, 1 for the others. Any other product id, or a disconnected device,
     * is left untouched.
     */
    private void stopConflictingPlayback() {
    	try {
    		// Only the play state field belonging to the product id is consulted, and any
    		// exception is printed so page setup carries on.
    		if (device != null && deviceManager.isConnected()) {
    			if (device.productId == 0) {
    				if (LocalMusicManager.BLUETOOTH_PLAYSTATE == 3) {
    					deviceManager.getRemoteManager().pause();
    				}
    			} else if (device.productId == 1) {
    				if (device.localPlaybackState == 1) {
    					deviceManager.getRemoteManager().pause();
    				}
    			} else if (device.productId == 2) {
    				if (device.omniLocalPlaybackState == 1) {
    					deviceManager.getRemoteManager().pause();
    				}
    			} else if (device.productId == 28) {
    				if (device.genericPlayState == 1) {
    					deviceManager.getRemoteManager().pause();
    				}
    			}
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }

    /**
     * Redraws the page for one state code; each view is null-checked and any exception is printed
     * rather than thrown. Synchronized on the fragment, like sendDelayedMessage and
     * beginCalibration.
     */
    private synchronized void updateVisualState(int state) {
    	try {
    		switch (state) {
    		case MSG_PRE_CALIBRATION :
    			if (statusText != null) {
    				statusText.setVisibility(View.VISIBLE);
    				statusText.setText(getString(R.string.calibrating_measure_room));
    			}
    			if (descText != null) {
    				descText.setVisibility(View.INVISIBLE);
    			}
    			if (retryButton != null) {
    				retryButton.setVisibility(View.GONE);
    			}
    			if (cancelButton != null) {
    				cancelButton.setText(getString(android.R.string.cancel));
    				cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 16, 8, 1f));
    			}
    			if (calibrationImage != null) {
    				// The fail image is also the picture for idle and running states; only the
    				// calibrated state switches to the successful image.
    				calibrationImage.setImageResource(R.drawable.img_calibration_fail);
    			}
    			if (calibrationBar != null) {
    				calibrationBar.setVisibility(View.INVISIBLE);
    			}
    			if (manualConfigLayout != null) {
    				manualConfigLayout.setVisibility(View.INVISIBLE);
    			}
    			if (waveImage != null) {
    				waveImage.setVisibility(View.INVISIBLE);
    			}
    			if (iconImage != null) {
    				iconImage.setVisibility(View.GONE);
    			}
    			Log.debug(TAG, "[handlerVisual] MSG_PRE_CALIBRATION");
    			break;
    		case MSG_CALIBRATION_STARTED:
    			if (statusText != null) {
    				statusText.setVisibility(View.VISIBLE);
    				statusText.setText(getString(R.string.calibrating));
    			}
    			if (descText != null) {
    				descText.setVisibility(View.INVISIBLE);
    			}
    			if (retryButton != null) {
    				retryButton.setVisibility(View.GONE);
    			}
    			if (cancelButton != null) {
    				cancelButton.setText(getString(android.R.string.cancel));
    			}
    			if (calibrationImage != null) {
    				calibrationImage.setImageResource(R.drawable.img_calibration_fail);
    			}
    			if (calibrationBar != null) {
    				calibrationBar.setVisibility(View.INVISIBLE);
    			}
    			if (manualConfigLayout != null) {
    				manualConfigLayout.setVisibility(View.INVISIBLE);
    			}
    			if (waveImage != null) {
    				// The started state is the only one here that shows the wave image; later,
    				// MSG_UPDATE_VISUAL shows it again for each new tone.
    				waveImage.setVisibility(View.VISIBLE);
    			}
    			if (iconImage != null) {
    				iconImage.setVisibility(View.GONE);
    			}
    			Log.debug(TAG, "[handlerVisual] MSG_CALIBRATION_STARTED");
    			break;
    		case MSG_CALIBRATING:
    			if (statusText != null) {
    			}
    			if (descText != null) {
    				descText.setVisibility(View.INVISIBLE);
    			}

    			if (cancelButton != null) {
    				cancelButton.setText(getString(android.R.string.cancel));
    			}
    			if (calibrationImage != null) {
    				calibrationImage.setImageResource(R.drawable.img_calibration_fail);
    			}
    			if (calibrationBar != null) {
    				calibrationBar.setVisibility(View.INVISIBLE);
    			}
    			if (manualConfigLayout != null) {
    				manualConfigLayout.setVisibility(View.INVISIBLE);
    			}
    			if (waveImage != null) {
    				// Hidden here, then shown again by the MSG_UPDATE_VISUAL that onCalibrating
    				// posts right after MSG_CALIBRATING, since the handler runs them in posting
    				// order.
    				waveImage.setVisibility(View.INVISIBLE);
    			}
    			if (iconImage != null) {
    				iconImage.setVisibility(View.GONE);
    			}
    			Log.debug(TAG, "[handlerVisual] MSG_CALIBRATING");
    			break;
    		case MSG_CALIBRATED:
    			if (statusText != null) {
    				statusText.setVisibility(View.VISIBLE);
    				statusText.setText(getString(R.string.calibration_complete_desc));
    			}
    			if (descText != null) {
    				descText.setVisibility(View.INVISIBLE);
    			}
    			if (retryButton != null) {
    				retryButton.setVisibility(View.GONE);
    			}
    			if (cancelButton != null) {
    				// Cancel becomes Done; the click handler still just goes back.
    				cancelButton.setText(getString(R.string.done_btn));
    			}
    			if (calibrationImage != null) {
    				calibrationImage.setImageResource(R.drawable.img_calibration_successful);
    			}
    			if (calibrationBar != null) {
    				calibrationBar.setVisibility(View.INVISIBLE);
    			}
    			if (manualConfigLayout != null) {
    				manualConfigLayout.setVisibility(View.VISIBLE);
    			}
    			if (waveImage != null) {
    				waveImage.setVisibility(View.INVISIBLE);
    			}
    			if (iconImage != null) {
    				iconImage.setVisibility(View.VISIBLE);
    				iconImage.setImageResource(R.drawable.svg_ic_connection_successful);
    			}
    			Log.debug(TAG, "[handlerVisual] MSG_CALIBRATED");
    			break;
    		case MSG_CALIBRATION_FAILED:
    			if (statusText != null) {
    				statusText.setVisibility(View.VISIBLE);
    				statusText.setText(getString(R.string.calibration_failed));
    			}
    			if (descText != null) {
    				descText.setVisibility(View.VISIBLE); 		
    				String testString = "";
    				// Error code 1 shows the first message; code 2 shows the third message with a
    				// link to subwoofer setup when the detail is 3, else the second; any other
    				// code leaves the text empty and keeps whatever click listener an earlier
    				// failure set.
    				switch (errorCode) {
    				case 1:   					
    					testString = getResources().getString(R.string.calibration_error_msg_1);
    					if (calibrationBar != null) {
    						calibrationBar.setVisibility(View.INVISIBLE);
    						descText.setOnClickListener(null);
    					}
    					break;
    				case 2:
    					if (errorDetail == 3) {
    						testString = getResources().getString(R.string.calibration_error_msg_3);
    						descText.setOnClickListener(clickListener);
    					}
    					else {
    						testString = getResources().getString(R.string.calibration_error_msg_2);	 
    						descText.setOnClickListener(null);
    					}
    					if (calibrationBar != null) {
    						calibrationBar.setVisibility(View.INVISIBLE);
    					}
    					break;
    				}
    				descText.setText(testString);
    			}
    			if (retryButton != null) {
    				retryButton.setText(getString(R.string.retry_btn));
    				retryButton.setLayoutParams(Utils.createLayoutParams(8, 0, 16, 8,1f));
    				retryButton.setVisibility(View.VISIBLE);
    			}
    			if (cancelButton != null) {
    				cancelButton.setText(getString(android.R.string.cancel));
    				cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 8, 8, 1f));
    			}
    			if (calibrationImage != null) {
    				calibrationImage.setImageResource(R.drawable.img_calibration_fail);
    			}
    			if (manualConfigLayout != null) {
    				manualConfigLayout.setVisibility(View.VISIBLE);
    			}
    			if (waveImage != null) {
    				waveImage.setVisibility(View.INVISIBLE);
    			}
    			if (iconImage != null) {
    				iconImage.setVisibility(View.VISIBLE);
    				iconImage.setImageResource(R.drawable.svg_ic_connection_failed_red);
    			}
    			Log.debug(TAG, "[handlerVisual] MSG_CALIBRATION_FAILED");
    			break;
    		case MSG_CALIBRATION_STOPPED:
    			if (statusText != null) {
    				statusText.setVisibility(View.VISIBLE);
    				statusText.setText(getString(R.string.calibration_failed));
    			}
    			if (descText != null) {
    				// Stopping does not replace the description, so it shows whatever text and
    				// click target an earlier failure left, or the layout's text if none.
    				descText.setVisibility(View.VISIBLE); 		
    			}
    			if (retryButton != null) {
    				retryButton.setText(getString(R.string.retry_btn));
    				retryButton.setLayoutParams(Utils.createLayoutParams(8, 0, 16, 8, 1f));
    				retryButton.setVisibility(View.VISIBLE);
    			}
    			if (cancelButton != null) {
    				cancelButton.setText(getString(android.R.string.cancel));
    				cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 8, 8, 1f));
    			}
    			if (calibrationImage != null) {
    				calibrationImage.setImageResource(R.drawable.img_calibration_fail);
    			}
    			if (manualConfigLayout != null) {
    				manualConfigLayout.setVisibility(View.VISIBLE);
    			}
    			if (waveImage != null) {
    				waveImage.setVisibility(View.INVISIBLE);
    			}
    			if (iconImage != null) {
    				iconImage.setVisibility(View.VISIBLE);
    				iconImage.setImageResource(R.drawable.svg_ic_connection_failed_red);
    			}
    			Log.debug(TAG, "[handlerVisual] MSG_CALIBRATION_STOPPED");
    			break;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Removes any pending message with the same code before posting, so a burst of callbacks
     * collapses to the latest one; codes not listed here, such as MSG_CONNECT_DEVICE, are ignored.
     */
    private synchronized void sendDelayedMessage(int state, int time) {
    	switch (state) {
    	case MSG_PRE_CALIBRATION:
    		if (handler != null) {
    			handler.removeMessages(MSG_PRE_CALIBRATION);
    			handler.sendEmptyMessageDelayed(MSG_PRE_CALIBRATION, time);
    		}	
    		break;
    	case MSG_CALIBRATION_STARTED: 		
    		if (handler != null) { 		
    			handler.removeMessages(MSG_CALIBRATION_STARTED);
    			handler.sendEmptyMessageDelayed(MSG_CALIBRATION_STARTED, time);
    		}	
    		break;
    	case MSG_CALIBRATING:
    		if (handler != null) {
    			handler.removeMessages(MSG_CALIBRATING);
    			handler.sendEmptyMessageDelayed(MSG_CALIBRATING, time);
    		}	
    		break;
    	case MSG_CALIBRATED:
    		if (handler != null) {
    			handler.removeMessages(MSG_CALIBRATED);
    			handler.sendEmptyMessageDelayed(MSG_CALIBRATED, time);
    		}	
    		break;
    	case MSG_CALIBRATION_FAILED:
    		if (handler != null) {
    			handler.removeMessages(MSG_CALIBRATION_FAILED);
    			handler.sendEmptyMessageDelayed(MSG_CALIBRATION_FAILED, time);
    		}	
    		break;
    	case MSG_CALIBRATION_STOPPED:
    		if (handler != null) {
    			handler.removeMessages(MSG_CALIBRATION_STOPPED);
    			handler.sendEmptyMessageDelayed(MSG_CALIBRATION_STOPPED, time);
    		}	
    		break;
    	case MSG_UPDATE_VISUAL:
    		if (handler != null) {
    			handler.removeMessages(MSG_UPDATE_VISUAL);
    			handler.sendEmptyMessageDelayed(MSG_UPDATE_VISUAL, time);
    		}		
    		break;
    	}	
    }

    /**
     * Looks up the views of the page and sets their initial state.
     */
    private void initViews() {
    	Log.debug(TAG, "onInitialize");

		// getView() is non-null only after onCreateView, which holds for both callers,
		// onActivityCreated and onResume; the second call rebinds the same views.
		cancelButton = (Button) getView().findViewById(R.id.btn_cancel);
        retryButton = (Button) getView().findViewById(R.id.btn_retry);
        statusText = (TextView) getView().findViewById(R.id.textView_calibration_status);
        descText = (TextView) getView().findViewById(R.id.textView_calibration_desc);
        devCalibrationText = (TextView) getView().findViewById(R.id.textView_dev_calibration);
        goToManualText = (TextView) getView().findViewById(R.id.textView_go_to_manual_calibration);
        manualCalibrationLayout = (LinearLayout) getView().findViewById(R.id.layout_manual_calibration);
        manualConfigLayout = (LinearLayout) getView().findViewById(R.id.layout_manual_config);
        calibrationImage = (ImageView) getView().findViewById(R.id.image_view_calibration);
        calibrationBar = (ImageView) getView().findViewById(R.id.calibration_bar);
        waveImage = (ImageView) getView().findViewById(R.id.image_view_calibration_wave);
        iconImage = (ImageView) getView().findViewById(R.id.image_view_calibration_icon);

        // setting default
        devCalibrationText.setOnClickListener(clickListener);
        manualConfigLayout.setOnClickListener(clickListener);
        
        // Manual sections start hidden; refreshCalibrationResult shows the config layout when the
        // device supports manual calibration, and the calibrated, failed and stopped states show
        // it as well.
        manualCalibrationLayout.setVisibility(View.INVISIBLE);
        cancelButton.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
        manualConfigLayout.setVisibility(View.INVISIBLE);
        // Because onResume calls this again, returning to the page resets the buttons to this
        // starting layout whatever the last calibration state was.
        if (wizardMode) {
        	if (cancelButton != null) {
        		cancelButton.setText(getString(android.R.string.cancel));
        		cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 16, 8, 1f));
        	}
        	if (retryButton != null) {
        		retryButton.setVisibility(View.GONE);
        	}
        	if (statusText != null) {
        		statusText.setVisibility(View.VISIBLE);
        	}
        }
        else {
        	if (cancelButton != null) {
        		cancelButton.setText(getString(android.R.string.cancel));
        		cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 8, 8, 1f));
        	}
        	if (retryButton != null) {
        		retryButton.setText(getString(R.string.start_setup));
        		retryButton.setLayoutParams(Utils.createLayoutParams(8, 0, 16, 8, 1f));
        		retryButton.setVisibility(View.VISIBLE);
        		// Outside wizard mode Retry acts as a disabled Start button until
        		// refreshCalibrationResult enables it.
        		retryButton.setEnabled(false);
        	}
        	if (statusText != null) {
        		statusText.setVisibility(View.INVISIBLE);
        	}
        }	
    }

    private void registerCalibrationReceiver() {
    	if(!isReceiverRegistered) {
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
    		getActivity().registerReceiver(calibrationReceiver, intentFilter);
    	}
    	// Set even when already registered, which makes repeated calls harmless.
    	isReceiverRegistered = true;
    }

    private void unregisterCalibrationReceiver() {
    	if(isReceiverRegistered) {
    		// Unregistering a receiver that is not registered throws, so the flag gates this call
    		// and is cleared afterwards.
    		getActivity().unregisterReceiver(calibrationReceiver);
    	}
    	isReceiverRegistered = false;
    }

    private void refreshCalibrationResult() {
    	try {
    		// Counts the results gathered since beginCalibration cleared them, plus one for the
    		// 5.1 config, and acts only when that count does not exceed the device's supported
    		// channel count.
    		int fileNum = -1; 		
    		if (SbxRemoteManager.speakerConfig == SbxRemoteManager.SPEAKER_CONFIG_2_1) {
    			fileNum = device.calibrationResults.size();
    		}
    		else if (SbxRemoteManager.speakerConfig == SbxRemoteManager.SPEAKER_CONFIG_3_1) {
    			fileNum = device.calibrationResults.size();
    		}
    		else if (SbxRemoteManager.speakerConfig == SbxRemoteManager.SPEAKER_CONFIG_7_1) {
    			fileNum = device.calibrationResults.size();
    		}
    		else if (SbxRemoteManager.speakerConfig == SbxRemoteManager.SPEAKER_CONFIG_5_1) {
    			// Example: with 5.1, 5 results and 6 supported channels the count is 6 and a run
    			// is scheduled; with 6 results it is 7 and nothing is scheduled or enabled.
    			fileNum = device.calibrationResults.size() + 1;
    		}
    		else {
    			fileNum = device.calibrationResults.size();
    		}
    		if (device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL >= fileNum && fileNum != -1) {   			
    			// Wizard mode resends the config at once and starts a run 2 seconds later unless
    			// one has already completed; other modes only enable the Start button.
    			if (wizardMode) {
    				if (!isCalibrationCompleted) {
    					if (handler != null) {
    						handler.removeMessages(MSG_RECTIFY_TRIM_INTERVAL);
    						handler.sendEmptyMessageDelayed(MSG_RECTIFY_TRIM_INTERVAL, 0);
    					}
    					if (handler != null) {
    						handler.removeMessages(MSG_START_CALIBRATE);
    						handler.sendEmptyMessageDelayed(MSG_START_CALIBRATE, 2000);
    					}
    				}
    			}
    			else {
    				if (retryButton != null) {
        	    		retryButton.setEnabled(true);
        	    	}
        	    }	
    		}
    		// Checked after the count, so the manual-config entry appears even when no run is
    		// scheduled.
    		if (device != null && (device.hasManualCalibration || device.hasManualSpeakerConfig)) {
    			manualConfigLayout.setVisibility(View.VISIBLE);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Reads three tuning values from preferences, falling back to the static defaults on an empty
     * string, then starts the calibration manager over the device's supported channel count. A
     * non-numeric preference makes parseInt throw, which is caught, and no run starts.
     */
    private void startCalibration() {
    	try {
    		if (deviceManager == null) {
    			return;
    		}

        	if (deviceManager == null) {
    			return;
    		}
        	
        	int threshold;
        	int interval;
        	int ambientThreshold;
        	
        	String keyThreshold = Utils.getPreference(getActivity(), "mThresholdBuffer");
        	if (keyThreshold.equalsIgnoreCase("")) {
        		threshold = defaultThresholdBuffer;
        	}
        	else {
        		threshold = Integer.parseInt(keyThreshold);	
        	}
        	
        	String keyInterval = Utils.getPreference(getActivity(), "mInterval");
        	if (keyInterval.equalsIgnoreCase("")) {
        		interval = defaultInterval;
        	}
        	else {
        		interval = Integer.parseInt(keyInterval);	
        	}
        	
        	String keyAmbientThreshold = Utils.getPreference(getActivity(), "mAmbientThreshold");
        	if (keyAmbientThreshold.equalsIgnoreCase("")) {
        		ambientThreshold = defaultAmbientThreshold;
        	}
        	else {
        		ambientThreshold = Integer.parseInt(keyAmbientThreshold);	
        	}
        	
        	
    		// The argument order here (interval, channels, flag, interval, ambient threshold,
    		// threshold) must match the calibration manager's startCalibration signature.
    		deviceManager.getCalibrationManager().startCalibration(interval, device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL, true, interval, ambientThreshold, threshold);  	    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Reached only from MSG_CONNECT_DEVICE once the device reports a calibration capability; it
     * prepares the device and attaches the listener that turns engine callbacks into handler
     * messages.
     */
    private synchronized void beginCalibration() {
    	if (deviceManager != null) {
    		// Captured before the trim level is posted one second later, so the restore in onPause
    		// and MSG_SET_MUTE_LEVEL puts back the volume from before calibration.
    		savedVolume = device.volume;  		
    		if (handler != null) {
    			handler.sendEmptyMessageDelayed(MSG_SET_TRIM_LEVEL, 1000);
    		}
    		synchronized (device.calibrationResults) {			
    			device.calibrationResults.clear();
    		}
    		synchronized (device.calibrationResults) {			
    			device.calibrationResults.clear();
    		}
    		// Puts the device into level calibration mode with active audio muted; onPause
    		// switches it back to not-calibration mode.
    		deviceManager.getRemoteManager().setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_MODE.getValue(), 
    					SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue(), 
    					SpeakerCalibration.CALIBRATIONFLAG.MUTE_ACTIVE_AUDIO.getValue());
    		deviceManager.getRemoteManager().setCalibrationSpeakerConfig(calibrationSpeakerConfig);
    		// If the manager returns null, no listener is attached and no state messages will
    		// arrive for this run.
    		calibration = deviceManager.getCalibrationManager().getCalibration();
    	}
    	if (calibration != null) {
    		calibration.setCalibrateListener(new Calibration.CalibrateListener() {

    			@Override
    			public void onBeforeCalibration() {
    				Log.debug(TAG, "onBeforeCalibration");
    				sendDelayedMessage(MSG_PRE_CALIBRATION, 0);
    				// Clearing the flag lets a wizard-mode refresh after this run start another
    				// one.
    				isCalibrationCompleted = false;
    			}

    			@Override
    			public void onCalibrationStarted() {
    				Log.debug(TAG, "onCalibrationStarted");
    				sendDelayedMessage(MSG_CALIBRATION_STARTED, 0);
    			}

    			@Override
    			public void onCalibrationStopped() {
    				Log.debug(TAG, "onCalibrationStopped");
    				sendDelayedMessage(MSG_CALIBRATION_STOPPED, 0);
    				noOfTone = 0;
    			}

    			@Override
    			public void onCalibrationCompleted(boolean isSuccess, ArrayList speakerFails, ArrayList speakerOutPhases) {
    				Log.debug(TAG, "onCalibrationCompleted");
    				isCalibrationCompleted = true;
    				// The calibrated screen appears after 3 seconds, while the flag is set at once
    				// so a refresh in between does not restart calibration.
    				sendDelayedMessage(MSG_CALIBRATED, 3000);
    				noOfTone = 0;
    			}

    			@Override
    			public void onCalibrationError(int errorType, int detail) {
    				Log.debug(TAG, "onCalibrationError");
    				sendDelayedMessage(MSG_CALIBRATION_FAILED, 0);
    				errorCode = errorType;
    				errorDetail = detail;
    				noOfTone = 0;
    			}

    			@Override
    			public void onCalibrating(int toneIndex) {
    				// Posts MSG_CALIBRATING only while another state is shown; calibrationState
    				// changes when the handler runs, so repeats before then are collapsed by
    				// sendDelayedMessage.
    				if (calibrationState != MSG_CALIBRATING) {
    					sendDelayedMessage(MSG_CALIBRATING, 0);
    				}	
    				// noOfTone starts at 0, so a first tone index of 0 posts no wave update; each
    				// later change of index does.
    				if (noOfTone != toneIndex) {
						Log.debug(TAG, "[onCalibrating ] update wave noOfTone :" + toneIndex);
    					noOfTone = toneIndex;
    					sendDelayedMessage(MSG_UPDATE_VISUAL, 0);
    				}	
    			}
    		});
    	} 	
    }
	
    
	/**
	 * Sets the wizard mode of this page.
	 * @param isWizardMode Value of wizard mode set.
	 * @return An object of same class.
	 */
	public Fragment setWizardMode(boolean isWizardMode) {
	    // Read by initViews and the click handler, so it must be set before the page is shown;
	    // returning this lets the call chain onto the constructor, as the subwoofer link does.
	    this.wizardMode = isWizardMode;
	    Log.debug(TAG, "mIsWizardMode : " + wizardMode);
	    return this;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.debug(TAG, "onActivityCreated");
		// Obtain a reference to the device manager for the configuration.
    	deviceManager = AppServices.getInstance().getDeviceManager();
    	// The device is read only here, so every later step works on the device current when the
    	// activity was created.
    	device = deviceManager.getDevice();

    	// Runs before the receiver is registered and calibration begins, pausing device playback
    	// so it does not play over the tones.
    	stopConflictingPlayback();
    	registerCalibrationReceiver();
    	
    	// Called again from onResume, which follows this callback.
    	initViews(); 
	}
	
	@Override
	public void onCreate(Bundle bundle) {
	    super.onCreate(bundle);
	    Log.debug(TAG, "onCreate");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	    final View v = inflater.inflate(R.layout.fragment_calibration, container, false);
	    Log.debug(TAG, "onCreateView");
	    return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.debug(TAG, "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.debug(TAG, "onPause");
		
		// on pause, give release
		if (deviceManager != null) {
			// Stops any run, restores the saved volume if trimming is on, and takes the device out
			// of calibration mode before the page leaves the screen.
			deviceManager.getCalibrationManager().stopCalibration();
			if (isTrimLevelEnabled && device != null && deviceManager.isConnected()) {
				deviceManager.getRemoteManager().setVolume(savedVolume);
			}	
			deviceManager.getRemoteManager().setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_MODE.getValue(),
					SpeakerCalibration.CALIBRATIONMODE.NOT_CALIBRATION_MODE.getValue(), 0);
		}	
		// The next onResume reaches beginCalibration again through MSG_CONNECT_DEVICE and attaches
		// a new listener.
		calibration = null;
		unregisterCalibrationReceiver();	

		if (handler != null) {
			// Codes 0 to 11 cover every MSG_ constant, so no queued state, poll or volume change
			// runs after the pause.
			for (int i = 0; i < 12; i++) {
				handler.removeMessages(i);
			}
		}	

		// Matches the flag added in onResume.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    Log.debug(TAG, "onResume");
	    
	    initViews();
	    registerCalibrationReceiver();
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    if (handler != null) {
	    	// Starts the connect poll that leads to beginCalibration; in wizard mode the run
	    	// itself starts after the next refresh broadcast.
	    	handler.sendEmptyMessage(MSG_CONNECT_DEVICE);
	    }
	}
}
