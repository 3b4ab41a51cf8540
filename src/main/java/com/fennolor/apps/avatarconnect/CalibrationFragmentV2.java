/*
 * Runs an automatic speaker calibration screen. The retry button starts a run through the shared
 * CalibrationManager, and the manager reports each phase back through the listener callbacks
 * below. Apart from onLevelsDone, those callbacks never touch views directly: they post message
 * ids through sendDelayedMessage to uiHandler, whose handleMessage records stateIndex and calls
 * updateVisualState to lay out the buttons, texts, images and progress widgets for that phase. A
 * myTask instance counts the percentage text up toward a target derived from how many tones have
 * played. A broadcast receiver, registered in onResume and removed in onPause, watches level
 * results and device mode changes. onPause stops the run and drops queued messages, and onResume
 * rebuilds all of that wiring.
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
import android.view.View.OnClickListener;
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

public class CalibrationFragmentV2 extends Fragment implements CalibrationManager.CalibrateListener {

	private static final String TAG = "AvatarConnect.CalibrationFragmentV2";

	/**
	 * Message ids for uiHandler. The calibration-state ids also serve as the state codes passed to
	 * updateVisualState and stored in stateIndex. No ids 10 to 12 are declared, and onPause clears
	 * every id from 0 to 13.
	 */
	private static final int MSG_INITIAL_STATE				= 0;
	private static final int MSG_PRE_CALIBRATION			= 1;
	private static final int MSG_CALIBRATION_STARTED		= 2;
	private static final int MSG_CALIBRATING				= 3;
	private static final int MSG_CALIBRATED					= 4;
	private static final int MSG_CALIBRATION_FAILED			= 5;
	private static final int MSG_CALIBRATION_STOPPED		= 6;
	/**
	 * This id and MSG_VERIFY_DEVICE_MNGR are handled in uiHandler but are not cases in
	 * sendDelayedMessage, so passing either of them to that method posts nothing.
	 */
	private static final int MSG_GET_CALIBRATION_TARGET		= 7;
	private static final int MSG_VERIFY_DEVICE_MNGR			= 8;
	private static final int MSG_CALIBRATION_TONE_PLAYING	= 9;
	private static final int MSG_CALIBRATION_TONE_STOPPED	= 13;

	/**
	 * View references are looked up again by initViews on each onActivityCreated and onResume, so
	 * they follow whichever view hierarchy is current.
	 */
	private TextView manualCalibrationLink;
	private LinearLayout	manualCalibrationLayout; 
	private LinearLayout	manualConfigLayout;
	private ImageView 		calibrationImage;
	private ProgressBar		progressBar;
	private TextView		progressText;
	
	/*************** SECTION Variables ****************/	

	/**
	 * <p>
	 * SbxDeviceManager
	 * </p>
	 * {@link SbxDeviceManager}
	 */
	private  SbxDeviceManager deviceManager = null;
	/**
	 * <p>
	 * SbxDevice
	 * </p>
	 * {@link SbxDevice}
	 */
	private  SbxDevice device = null;
	/**
	 * Guards both registration methods, so the receiver is registered at most once and is only
	 * unregistered while it is registered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * <p>
	 * Calibration Manager
	 * </p>
	 * {@link CalibrationManager}
	 */
	private CalibrationManager calibrationManager = null;
	
	/**
	 * <p>
	 * State of view
	 * </p>
	 * {@link Integer}
	 */
	private int stateIndex = 0;
	
	/**
	 * <p>
	 * Error code from calibration
	 * </p>
	 * {@link Integer}
	 */
	private int errorCode = 0;
	
	private int pendingCount = 0;
	
	private  ImageView failImage = null;
	private  ImageView barImage = null;
	private int waveCount=0;	
	private  ImageView waveImage = null;
	private  ImageView iconImage = null;
	private int idleCount = 0;
	private Button cancelButton;
	private Button retryButton;
	private TextView statusText;
	private TextView descriptionText;
	/**
	 * Channel reported by the latest onChannelSet. It is read later on the handler thread to pick
	 * the wave drawable, so it must be written before the tone message is posted.
	 */
	private int toneIndex = 0;
	/*************** !SECTION Variables ****************/	
	
	/*************** SECTION Fragment Lifecycle ****************/	

    public boolean calibrationDone = false;
    /**
     * Set by the result receiver when a GET_LEVEL result for the TOP_RIGHT channel arrives, and
     * cleared again in onPause.
     */
    private boolean readyFlag = false;
    private boolean finishPending = false;
    private int calibratingStep = 0;
    private int calibratingValue = 0;
    /**
     * Counts onChannelSet calls since the last onCalibrationStart; myTask.onPreExecute turns this
     * count into targetPercent.
     */
    private int toneCount = 0;
    /**
     * When true, every state that would otherwise show manualConfigLayout keeps it invisible
     * instead.
     */
    private boolean hideManualConfig = false;
    /**
     * currentPercent is the value shown in the progress text, and targetPercent is the value the
     * running myTask counts toward. Both are written on the UI thread and inside the task's
     * background loop. Both are zeroed whenever a run is started or cancelled from the buttons.
     */
    private int targetPercent  = 0;
    private int currentPercent  = 0;
    /**
     * Only one percentage animation is meant to run at a time: every place that creates or resets
     * it cancels the previous task first.
     */
    private myTask progressTask = null;

	/**
	 * Runs after onCreateView, so getView() inside initViews is non-null here. It binds the
	 * singleton CalibrationManager to this activity and makes this fragment its listener. onResume
	 * repeats these steps because onPause releases the manager and clears the listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		calibrationManager = CalibrationManager.getInstance();
        calibrationManager.init(getActivity());
        calibrationManager.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_calibration_v2, container,false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Teardown order keeps stale work off the screen. The receiver goes first, then queued handler
	 * messages, then the keep-screen-on flag. Next the run is stopped and the manager released
	 * with its listener cleared, and last the percentage task is cancelled.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.debug(TAG, "onPause");
		unregisterCalibrationReceiver();
		
		if (uiHandler != null) {
			// Ids 0 through 13 cover every MSG_ constant declared above, so no queued state change
			// fires after the pause.
			for (int i=0;i<14;i++)
			{
				uiHandler.removeMessages(i);
			}
		}

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        readyFlag = false;

        if (null != calibrationManager) {
            calibrationManager.stopCalibrationProcess();
            calibrationManager.release();
            // clear the listener when not using it
            calibrationManager.setListener(null);
        }
        if  ( null != progressTask ) {
        	progressTask.cancel(true);
        }
	}

	/**
	 * Rebuilds everything onPause tore down. It wipes level-mode calibration data so each visit
	 * starts fresh, registers the receiver, keeps the screen on for the run, and posts
	 * MSG_INITIAL_STATE with no delay to show the start screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initViews();
		
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		calibrationManager = CalibrationManager.getInstance();
        calibrationManager.init(getActivity());
        calibrationManager.setListener(this);

		// when start this view, clear calibration data in level mode
		if (calibrationManager != null) {
            calibrationManager.clearCalibrationData(SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue());
        }
		registerCalibrationReceiver();
		
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		   
		
		// initial UI key state
		sendDelayedMessage(MSG_INITIAL_STATE, 0);
		
		// Cancelling a leftover task stops a count from an earlier visit from overwriting the 0%
		// text that the initial state sets.
		if  ( null != progressTask ) {
        	progressTask.cancel(true);
        }
	}
	
	/*************** !SECTION Fragment Lifecycle ****************/
	
	/*************** SECTION UI Handler Initializer ****************/
	private synchronized void sendDelayedMessage(int message , int delay)
	{
		// Each listed id is first removed from the queue and then posted again after delay
		// milliseconds. Repeated requests made before the handler runs therefore collapse into one
		// pending update: three onProgress calls in a row leave a single MSG_CALIBRATING queued.
		// Unlisted ids are ignored, and nothing is posted while uiHandler is null.
		switch (message)
		{
		 case MSG_PRE_CALIBRATION:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_PRE_CALIBRATION);
			        uiHandler.sendEmptyMessageDelayed(MSG_PRE_CALIBRATION, delay);
			    }
				break;
		 case MSG_CALIBRATION_STARTED:	
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_CALIBRATION_STARTED);
			        uiHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_STARTED, delay);
			    }
				break;
		 case MSG_CALIBRATING:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_CALIBRATING);
			        uiHandler.sendEmptyMessageDelayed(MSG_CALIBRATING, delay);
			    }
				break;
		 case MSG_CALIBRATED:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_CALIBRATED);
			        uiHandler.sendEmptyMessageDelayed(MSG_CALIBRATED, delay);
			    }
				break;
		 case MSG_CALIBRATION_FAILED:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_CALIBRATION_FAILED);
			        uiHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_FAILED, delay);
			    }
				break;
		 case MSG_CALIBRATION_STOPPED:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_CALIBRATION_STOPPED);
			        uiHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_STOPPED, delay);
			    }
				break;
		 case MSG_INITIAL_STATE:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_INITIAL_STATE);
			        uiHandler.sendEmptyMessageDelayed(MSG_INITIAL_STATE, delay);
			    }
				break;
		 case MSG_CALIBRATION_TONE_PLAYING:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_CALIBRATION_TONE_PLAYING);
			        uiHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_TONE_PLAYING, delay);
			    }
				break;
		 case MSG_CALIBRATION_TONE_STOPPED:
			    if (uiHandler != null) {
					uiHandler.removeMessages(MSG_CALIBRATION_TONE_STOPPED);
			        uiHandler.sendEmptyMessageDelayed(MSG_CALIBRATION_TONE_STOPPED, delay);
			    }
				break;
		}
	}
	
	/**
	 * Applies the full widget layout for one state id. Each case sets the widgets it needs, so the
	 * result mostly does not depend on the previous state. Every view is null-checked, and any
	 * exception, for example from getString once the fragment is no longer attached, is caught and
	 * printed so a late message cannot crash the screen.
	 */
	private synchronized void updateVisualState(int state)
	{
		try {
			switch (state)
			{
				case MSG_PRE_CALIBRATION:
					if (statusText != null) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(getString(R.string.calibrating_measure_room));
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.INVISIBLE);
					}
					if (retryButton != null) {
						retryButton.setVisibility(View.GONE);
					}
					if (cancelButton != null) {
						cancelButton.setVisibility(View.VISIBLE);
						cancelButton.setText(getString(android.R.string.cancel));
						// A lone cancel button gets the arguments 16,0,16,8. When the retry button
						// is shown beside it, the two get mirrored arguments, 16,0,8,8 for cancel
						// and 8,0,16,8 for retry.
						cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 16, 8, 1.0F));
					}
					if (failImage != null) {
						failImage.setImageResource(R.drawable.img_calibration_fail);
					}
					if (barImage != null) {
						barImage.setVisibility(View.INVISIBLE);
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
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (progressText != null) {
						progressText.setVisibility(View.INVISIBLE);
					}
					
					Log.debug(TAG, "[handlerVisual] MSG_PRE_CALIBRATION");
					break;
				// The progress bar and percent text become visible here, but the count itself only
				// starts once a MSG_CALIBRATING arrives.
				case MSG_CALIBRATION_STARTED:
					if (statusText != null) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(getString(R.string.calibrating));
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.INVISIBLE);
					}
					if (retryButton != null) {
						retryButton.setVisibility(View.GONE);
					}
					
					if (cancelButton != null) {
						cancelButton.setVisibility(View.VISIBLE);
						cancelButton.setText(getString(android.R.string.cancel));
						cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 16, 8, 1.0F));
					}
					if (failImage != null) {
						failImage.setImageResource(R.drawable.img_calibration_fail);
					}
					if (barImage != null) {
						barImage.setVisibility(View.INVISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setVisibility(View.INVISIBLE);
					}
					if (waveImage != null) {
						waveImage.setVisibility(View.INVISIBLE);
					}
					if (iconImage != null) {
						iconImage.setVisibility(View.INVISIBLE);
					}
					if (progressBar != null) {
						 progressBar.setVisibility(View.VISIBLE);
					}
					if (progressText != null) {
						 progressText.setVisibility(View.VISIBLE);
					}
					
					Log.debug(TAG, "[handlerVisual] MSG_CALIBRATION_STARTED");
					break;
				// Leaves statusText and waveImage as they were, so the wave shown for the current
				// tone stays up while progress updates arrive.
				case MSG_CALIBRATING:
					if (statusText != null) {
					}
					if (descriptionText != null) {
						try {
							descriptionText.setVisibility(View.INVISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (retryButton != null) {
						retryButton.setVisibility(View.GONE);
					}
					
					if (cancelButton != null) {
						cancelButton.setVisibility(View.VISIBLE);
						cancelButton.setText(getString(android.R.string.cancel));
					}
					if (failImage != null) {
						failImage.setImageResource(R.drawable.img_calibration_fail);
					}
					if (barImage != null) {
						barImage.setVisibility(View.INVISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setVisibility(View.INVISIBLE);
					}
					if (iconImage != null) {
						iconImage.setVisibility(View.GONE);		
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					// Each progress message restarts the animation. The old task is cancelled,
					// which interrupts its sleep. The new task recomputes targetPercent from
					// toneCount in onPreExecute and counts up from the present currentPercent, so
					// the number never jumps backwards.
					if (progressText != null) {
						// restart the percentage animation
						if  ( null != progressTask ) {
				        	progressTask.cancel(true);
				        }
						
						progressTask = new myTask();
						progressTask.execute(new String[0]);
					}
					
					Log.debug(TAG, "[handlerVisual] MSG_CALIBRATING");
					break;
				// The retry button is relabelled with the done text here. buttonClickListener
				// picks its action from that label, so the label alone turns the next tap into
				// finishing the flow.
				case MSG_CALIBRATED:
					if (statusText != null) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(getString(R.string.calibration_complete_desc));
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.INVISIBLE);
					}
					if (retryButton != null) {
						if (finishPending) {
						}
						retryButton.setText(getString(R.string.done_btn));
						
						retryButton.setLayoutParams(Utils.createLayoutParams(8, 0, 16, 8, 1.0F));
						retryButton.setVisibility(View.VISIBLE);
					}
					if (cancelButton != null) {
						cancelButton.setText(getString(android.R.string.cancel));
						cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 8, 8, 1.0F));
						cancelButton.setVisibility(View.VISIBLE);
					}
					if (failImage != null) {
						failImage.setImageResource(R.drawable.img_calibration_successful);
					}
					if (barImage != null) {
						barImage.setVisibility(View.INVISIBLE);
					}
					if (manualConfigLayout != null) {
						manualConfigLayout.setVisibility(View.INVISIBLE);
					}
					if (waveImage != null) {
						waveImage.setVisibility(View.INVISIBLE);
					}
					if (iconImage != null) {
						iconImage.setVisibility(View.VISIBLE);
						iconImage.setImageResource(R.drawable.svg_ic_connection_successful);			
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (progressText != null) {
						progressText.setVisibility(View.INVISIBLE);
					}
					
					Log.debug(TAG, "[handlerVisual] MSG_CALIBRATED");
					break;
				case MSG_CALIBRATION_FAILED:
					if (statusText != null) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(getString(R.string.calibration_failed));
					}
					// errorCode comes from onStatus. A code of 0 shows calibration_error_msg_2 and
					// hides the bar image, and 1 shows calibration_error_msg_1 and shows the bar
					// image. Any other code leaves the description empty and the bar image as it
					// was.
					if (descriptionText != null) {
						descriptionText.setVisibility(View.VISIBLE);
						String	strError	=	"";
						switch (errorCode)
						{
						case 0:
							strError = getResources().getString(R.string.calibration_error_msg_2);
							descriptionText.setOnClickListener(null);
							if (barImage != null) {
								barImage.setVisibility(View.INVISIBLE);
							}
							break;
						case 1:
							strError = getResources().getString(R.string.calibration_error_msg_1);
							descriptionText.setOnClickListener(null);
							if (barImage != null) {
								barImage.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
						}
						descriptionText.setText(strError);
					}
					
					if (retryButton != null) {
						retryButton.setText(getString(R.string.retry_btn));
						retryButton.setLayoutParams(Utils.createLayoutParams(8, 0, 16, 8, 1.0F));
						retryButton.setVisibility(View.VISIBLE);
					}
					
					if (cancelButton != null) {
						cancelButton.setText(getString(android.R.string.cancel));
						cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 8, 8, 1.0F));
						cancelButton.setVisibility(View.VISIBLE);
					}
					if (failImage != null) {
						failImage.setImageResource(R.drawable.img_calibration_fail);
					}
					
					
					if (manualConfigLayout != null) {
						if ( true == hideManualConfig ) {
							manualConfigLayout.setVisibility(View.INVISIBLE);
						}
						else {
							manualConfigLayout.setVisibility(View.VISIBLE);
						}
					}
					if (waveImage != null) {
						waveImage.setVisibility(View.INVISIBLE);
					}
					if (iconImage != null) {
						iconImage.setVisibility(View.VISIBLE);	
				        iconImage.setImageResource(R.drawable.svg_ic_connection_failed_red);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (progressText != null) {
						progressText.setVisibility(View.INVISIBLE);
					}
					
					Log.debug(TAG, "[handlerVisual] MSG_CALIBRATION_FAILED");
					break;
				// Uses the same layout as the failure state, but shows the start description
				// instead of an error text and leaves the bar image untouched.
				case MSG_CALIBRATION_STOPPED:
					if (statusText != null) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(getString(R.string.calibration_failed));
					}
					if (descriptionText != null) {
						descriptionText.setText(getString(R.string.calibration_start_description));
						descriptionText.setVisibility(View.VISIBLE);
					}
					
					if (retryButton != null) {
						retryButton.setText(getString(R.string.retry_btn));
						retryButton.setLayoutParams(Utils.createLayoutParams(8, 0, 16, 8, 1.0F));
						retryButton.setVisibility(View.VISIBLE);
					}
					
					if (cancelButton != null) {
						cancelButton.setText(getString(android.R.string.cancel));
						cancelButton.setLayoutParams(Utils.createLayoutParams(16, 0, 8, 8, 1.0F));
						cancelButton.setVisibility(View.VISIBLE);
					}
					if (failImage != null) {
						failImage.setImageResource(R.drawable.img_calibration_fail);
					}
			
					
					if (manualConfigLayout != null) {
						if ( true == hideManualConfig ) {
							manualConfigLayout.setVisibility(View.INVISIBLE);
						}
						else {
							manualConfigLayout.setVisibility(View.VISIBLE);
						}
					}
					if (waveImage != null) {
						waveImage.setVisibility(View.INVISIBLE);
					}
					if (iconImage != null) {
						iconImage.setVisibility(View.VISIBLE);	
				        iconImage.setImageResource(R.drawable.svg_ic_connection_failed_red);
					}
					Log.debug(TAG, "[handlerVisual] MSG_CALIBRATION_STOPPED");
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (progressText != null) {
						progressText.setVisibility(View.INVISIBLE);
					}
					
					break;
					
				// The retry button carries the start_setup label, but initViews has left it
				// disabled; in the shown code only onLevelsDone enables it. The percent text is
				// reset to 0% while it is hidden, ready for the next run.
				case MSG_INITIAL_STATE:
					if (statusText != null) {
						statusText.setVisibility(View.INVISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.VISIBLE);
						descriptionText.setText(getString(R.string.calibration_start_description));
					}
					
					if (retryButton != null) {
						retryButton.setVisibility(View.VISIBLE);
						retryButton.setText(getString(R.string.start_setup));
						retryButton.setLayoutParams(Utils.createLayoutParams(16, 0, 16, 8, 1.0F));
					}
					
					
					if (cancelButton != null) {
						cancelButton.setVisibility(View.GONE);
					}
					if (failImage != null) {
						failImage.setImageResource(R.drawable.img_calibration_fail);
					}
					if (barImage != null) {
						barImage.setVisibility(View.INVISIBLE);
					}
					if (manualConfigLayout != null) {
						if ( true == hideManualConfig ) {
							manualConfigLayout.setVisibility(View.INVISIBLE);
						}
						else {
							manualConfigLayout.setVisibility(View.VISIBLE);
						}
					}
					if (waveImage != null) {
						waveImage.setVisibility(View.INVISIBLE);
					}
					if (iconImage != null) {
						iconImage.setVisibility(View.GONE);		
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (progressText != null) {
						progressText.setText("0%");
						progressText.setVisibility(View.INVISIBLE);
					}
					Log.debug(TAG, "[handlerVisual] MSG_INITIAL_STATE");
					break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*************** !SECTION UI Handler Initializer ****************/
	
	/*************** SECTION private methods ****************/
	private void verifyDeviceManager(){
		try {
		    if(deviceManager == null){
		    }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/*************** !SECTION private methods ****************/
	
	
	
	
	

	private BroadcastReceiver	resultReceiver	=	new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Only the two actions added in registerCalibrationReceiver are acted on.
					// Anything thrown while reading the intent is caught and printed below.
					final String action = intent.getAction(); 
					//Intent check
					if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT"))
					{
						Log.debug(TAG, "ACTION_REFRESH_CALIBRATION_RESULT");
						Log.debug(TAG, "ACTION_REFRESH_CALIBRATION_RESULT"); 
						if(intent.getExtras() != null)
						{
							// The extra is read as an int array holding the operation first and
							// then the channel. A missing or shorter array throws, and that
							// exception lands in the catch below.
							int data[]  = intent.getExtras().getIntArray("UPDATE_CALIBRATION");
							int operation = data[0];
							int channel = data[1];
							
							Log.debug(TAG, "[ACTION_REFRESH_CALIBRATION_RESULT] Operation "+operation);
							Log.debug(TAG, "[ACTION_REFRESH_CALIBRATION_RESULT] Channel "+channel);
							
							// readyFlag turns true only for a GET_LEVEL result on the TOP_RIGHT
							// channel; every other operation and channel pair is logged and
							// ignored.
							if((operation== SpeakerCalibration.OPERATIONS.GET_LEVEL.getValue()) && channel == SpeakerCalibration.CHANNELMASK.TOP_RIGHT.getValue())
								readyFlag = true;
						}
					}
					else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")){
						Log.debug(TAG,"[BroadcastListener] ACTION_REFRESH_DEVICE_MODE");
						// A device mode change leaves this screen and goes back to the main
						// screen.
						MainActivity.returnToMain(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	};
	
	/*************** SECTION UI Handler ****************/
	@SuppressLint("HandlerLeak")
	public final Handler uiHandler = new Handler() {

	    // Built with the no-argument Handler constructor, so it is tied to the looper of the
	    // thread that creates the fragment, and every case below runs on that thread. That is what
	    // lets listener callbacks from any thread change views, simply by posting ids.
	    @Override 
	    public void handleMessage(Message message) {
	    	try {
		    	switch (message.what) {

		    	case MSG_CALIBRATED:
		    		stateIndex = MSG_CALIBRATED;
		    		updateVisualState(stateIndex);
		    		break;
		    	case MSG_CALIBRATION_FAILED:
		    		stateIndex = MSG_CALIBRATION_FAILED;
		    		updateVisualState(stateIndex);
		    		// Dropping a queued MSG_CALIBRATING keeps a late progress update from
		    		// replacing the failure screen and restarting the percentage task.
		    		if ( null != uiHandler ) {
		    			uiHandler.removeMessages(MSG_CALIBRATING);
		    		}
		    		break;
		    	case MSG_CALIBRATION_STARTED:
		    		stateIndex = MSG_CALIBRATION_STARTED;
		    		updateVisualState(stateIndex);
		    		break;
		    	case MSG_CALIBRATING:
		    		stateIndex = MSG_CALIBRATING;
		    		updateVisualState(stateIndex);
		    		break;
		    	case MSG_PRE_CALIBRATION:
		    		stateIndex = MSG_PRE_CALIBRATION;
		    		updateVisualState(stateIndex);
		    		break;
		    	case MSG_CALIBRATION_STOPPED:
		    		stateIndex = MSG_CALIBRATION_STOPPED;
		    		updateVisualState(stateIndex);
		    		// Dropped for the same reason as in the failure case: a late progress message
		    		// would otherwise replace the stopped screen.
		    		if ( null != uiHandler ) {
		    			uiHandler.removeMessages(MSG_CALIBRATING);
		    		}
		    		break;
		    	case MSG_INITIAL_STATE:
		    		stateIndex = MSG_INITIAL_STATE;
		    		updateVisualState(stateIndex);
		    		break;
		    	case MSG_GET_CALIBRATION_TARGET:
		    		//Set calibration target
		    		if (device != null)
		    		{
		    			// Reads the static target from CalibrationFragment and forwards it through
		    			// the device manager's remote manager. This only happens while a device is
		    			// known.
		    			int targetStart = CalibrationFragment.calibrationTarget;
		    			deviceManager.getRemoteManager().setCalibrationTarget(targetStart);
		    		}
		    		break;
		    		
		    	case MSG_CALIBRATION_TONE_STOPPED:
		    		if ( null != waveImage ) {
		    			waveImage.setVisibility(View.GONE);
		    		}
		    		break;
		    		
		    	case MSG_VERIFY_DEVICE_MNGR:
		    		if (device != null)
		    			verifyDeviceManager();
		                
		    		break;
		    		
		    	case MSG_CALIBRATION_TONE_PLAYING:
		    		// show the wave image of the channel playing the tone
		    		if ( null != waveImage ) {
		    			// Maps the channel number from onChannelSet to a wave drawable; for
		    			// example, onChannelSet(2) shows img_wave_front_center. Values not listed
		    			// here leave the wave image unchanged.
		    			switch (toneIndex)
		    			{
		    			case 8:
		    				Log.debug(TAG, "img_wave_top_left : ");
		    				waveImage.setImageResource(R.drawable.img_wave_top_left);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    			case 6:
		    				Log.debug(TAG, "img_wave_side_left : ");
		    				waveImage.setImageResource(R.drawable.img_wave_side_left);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    				
		    			case 0:
		    				Log.debug(TAG, "img_wave_front_left : ");
		    				waveImage.setImageResource(R.drawable.img_wave_front_left);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    				
		    			case 2:
		    				Log.debug(TAG, "img_wave_front_center : ");
		    				waveImage.setImageResource(R.drawable.img_wave_front_center);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    			case 1:
		    				Log.debug(TAG, "img_wave_front_right : ");
		    				waveImage.setImageResource(R.drawable.img_wave_front_right);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    			case 9:
		    				Log.debug(TAG, "img_wave_top_right : ");
		    				waveImage.setImageResource(R.drawable.img_wave_top_right);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    			case 7:
		    				Log.debug(TAG, "img_wave_side_right : ");
		    				waveImage.setImageResource(R.drawable.img_wave_side_right);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    			case 3:
		    				Log.debug(TAG, "subwoofer : ");
		    				waveImage.setImageResource(R.drawable.img_wave_subwoofer);
		    				waveImage.setVisibility(View.VISIBLE);
		    				break;
		    			}
		    		}
		    		break;
		    		
		    		
		    	default:
		    		break;
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
	    }
	};
	/*************** !SECTION UI Handler ****************/

	
	/*************** SECTION Broadcast receiver registration ****************/
	private void registerCalibrationReceiver() {
		// receiverRegistered ends up true whether or not registration happened on this call, which
		// matches the receiver already being registered.
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_CALIBRATION_RESULT");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
			getActivity().registerReceiver(resultReceiver, intentFilter);
		}
		receiverRegistered = true;
	}

	/**
	 * Unregistering only while the flag is set avoids the IllegalArgumentException that
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	private void unregisterCalibrationReceiver() {
		if (receiverRegistered)
			getActivity().unregisterReceiver(resultReceiver);
		receiverRegistered = false;
	}
	/*************** !SECTION Broadcast receiver registration ****************/
	
	/*************** SECTION View Initializer ****************/
	public void initViews(){
		// Calls getView(), so this must run after onCreateView; onActivityCreated and onResume
		// both meet that requirement.
		Log.debug(TAG, "onInitialize");
	
		cancelButton	=	(Button) getView().findViewById(R.id.btn_cancel);
		retryButton	=	(Button) getView().findViewById(R.id.btn_retry);
		statusText	=	(TextView) getView().findViewById(R.id.textView_calibration_status);
		descriptionText	=	(TextView) getView().findViewById(R.id.textView_calibration_desc);
		manualCalibrationLink	=	(TextView) getView().findViewById(R.id.textView_go_to_manual_calibration);
		manualCalibrationLayout = (LinearLayout) getView().findViewById(R.id.layout_manual_calibration);
		manualConfigLayout = (LinearLayout) getView().findViewById(R.id.layout_manual_config);
		calibrationImage = (ImageView) getView().findViewById(R.id.image_view_calibration);
		progressBar = (ProgressBar)getView().findViewById(R.id.calibration_progressbar);
		progressText = (TextView) getView().findViewById(R.id.textView_calibration_progress);
	
		// failImage and calibrationImage both refer to image_view_calibration. The state changes
		// swap that view's drawable, while the click listener below opens the testing screen from
		// the same view.
		failImage	=	(ImageView) getView().findViewById(R.id.image_view_calibration);
		barImage	=	(ImageView) getView().findViewById(R.id.calibration_bar);
		waveImage	=	(ImageView) getView().findViewById(R.id.image_view_calibration_wave);
		iconImage	=	(ImageView) getView().findViewById(R.id.image_view_calibration_icon);

		manualConfigLayout.setOnClickListener(buttonClickListener);
		manualCalibrationLayout.setVisibility(View.INVISIBLE);
		cancelButton.setOnClickListener(buttonClickListener);
		retryButton.setOnClickListener(buttonClickListener);
		manualConfigLayout.setVisibility(View.INVISIBLE);
		
		if ( null != retryButton ) {
			// Every call, including the one from onResume, disables the start button until
			// onLevelsDone enables it again.
			retryButton.setEnabled(false);
		}
		
	    if ( null != calibrationImage ) {
	    	calibrationImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MainActivity.showFragment(getActivity(), -1, 
								new NewCalibrationTestingFragment(), 
								NewCalibrationTestingFragment.class.getName(), 
								R.string.nav_calibration);
						
					}
				});
	    }
	}
	/*************** !SECTION View Initializer ****************/
	
	
	/*************** SECTION Calibration listener ****************/
	@Override
	public void onDecibelSample(double sound) {
		// The sample, per-channel dB, RMS and level callbacks only log; this screen shows no live
		// measurement.
		Log.debug(TAG, "onDBMeasure");
	}
	@Override
	public void onChannelSet(int channel) {
		Log.debug(TAG, "onCalibrationTonePlay");
		// The channel is stored before the message is posted, so the handler reads the matching
		// toneIndex. toneCount then grows by one per tone, which feeds the next targetPercent.
		toneIndex = channel;
		sendDelayedMessage(MSG_CALIBRATION_TONE_PLAYING, 0);
		
		toneCount++;
	}

	@Override
	public void onChannelDb(int channel, double db) {
		Log.debug(TAG, "onAverageDB");
		
	}
	@Override
	public void onChannelRms(int channel, float rms) {
		Log.debug(TAG, "onAverageRMS");	
	}
	@Override
	public void onChannelLevel(int channel, float rms, float level) {
		Log.debug(TAG, "onSetCalibrationValue");
	}
	@Override
	public void onProgress(int status, int channel) {
		Log.debug(TAG, "onCalibrating");
		// Any progress report restarts the percentage animation through MSG_CALIBRATING. The
		// percent shown comes from toneCount via myTask rather than from these two values.
		calibratingStep = channel;
		calibratingValue = status;
		sendDelayedMessage(MSG_CALIBRATING, 0);	
	}
	@Override
	public void onStatus(int status, int channel, double value) {
		Log.debug(TAG, "onCalibrationError");
		// The status code becomes errorCode, which the failure state reads to choose its message.
		// The channel and value arguments are not used here.
		errorCode = status;
		sendDelayedMessage(MSG_CALIBRATION_FAILED, 0);
	}
	@Override
	public void onFinished(ArrayList<AudioBufferItem> calibrationBuffer) {
		Log.debug(TAG, "onCalibrationCompleted");
		// calibrationDone is public. It becomes true once the manager reports a finished run, and
		// onCalibrationStart resets it.
		sendDelayedMessage(MSG_CALIBRATED, 0);
		calibrationDone = true;
	}
	@Override
	public void onLevelsDone(boolean raedy) {
		Log.debug(TAG, "isReadyToCalibrate raedy "+raedy);
		
		// Unlike the other callbacks, this one changes a view directly, so it moves to the UI
		// thread itself. The readiness argument is only logged, and the start button is enabled
		// either way.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if ( null != retryButton ) {
					retryButton.setEnabled(true);
				}	
			}
		});
	}
	@Override
	public void onCalibrationStart() {
		Log.debug(TAG, "onBeforeCalibration");
		
		// Clears the run state before posting the pre-calibration screen, so the next
		// targetPercent counts tones from zero.
		calibrationDone = false;
		toneCount = 0;
		sendDelayedMessage(MSG_PRE_CALIBRATION, 0);
	}
	@Override
	public void onToneStopped(int channel) {
		Log.debug(TAG, "onCalibrationToneStop");
		sendDelayedMessage(MSG_CALIBRATION_TONE_STOPPED, 0);
	}
	@Override
	public void onStarting() {
		Log.debug(TAG, "onCalibrationStarted");
		sendDelayedMessage(MSG_CALIBRATION_STARTED, 0);
	}
	@Override
	public void onStopped() {
		Log.debug(TAG, "onCalibrationStopped");
		// The stopped screen is posted 200 ms later. Because sendDelayedMessage removes any queued
		// copy first, several stops within that window produce one update.
		sendDelayedMessage(MSG_CALIBRATION_STOPPED, 200);
	}
	
	/*************** !SECTION Calibration listener ****************/
	
	
	private OnClickListener buttonClickListener = new OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
				// Both buttons and the manual config layout share this listener and are told apart
				// by view id.
				switch (v.getId())
				{
	    		case R.id.btn_retry:
	    			if ( null != retryButton ) {
	    				String	buttonText	=	retryButton.getText().toString();
	    				
	    				// The retry button's action comes from its current label, which
	    				// updateVisualState sets for each state. Done finishes the flow. Retry and
	    				// start_setup both zero the percentages and start a new run with argument
	    				// 3. Continue does nothing.
	    				if ( buttonText.equalsIgnoreCase(getString(R.string.done_btn)) ) {
	    					
	    					// remember that calibration has been done
	    					PreferencesUtils.setCalibrateBefore(getActivity(),true);
	    					
	    					MainActivity.returnToMain(getActivity());
	    					
	    				}
	    				else if ( buttonText.equalsIgnoreCase(getString(R.string.retry_btn)) ) {
		    				targetPercent = 0;
		    				currentPercent = 0;
	    		    		if (calibrationManager != null)
	    		    			calibrationManager.startCalibration(3);
	    			    } 
	    				else if ( buttonText.equalsIgnoreCase(getString(R.string.start_setup)) ) {
		    				targetPercent = 0;
		    				currentPercent = 0;
	    		    		if (calibrationManager != null)
	    		    			calibrationManager.startCalibration(3);
	    			    } else if ( buttonText.equalsIgnoreCase(getString(R.string.continue_btn)) ) {
	    			    }
	    			}
	            	
	    			break;
	    		case R.id.btn_cancel:
	    			
	    			// Zeroing the counts and cancelling the task first keeps the percentage from
	    			// advancing after cancel is pressed.
	    			targetPercent = 0;
    				currentPercent = 0;
	    			if  ( null != progressTask ) {
						progressTask.cancel(true);
	    			}
					
					if ( null != progressText ) {
						progressText.setText("0%");
					}
	    			
	    			//cancel
	    			if (null != calibrationManager) {
						// During a run, cancel only stops the process and stays on this screen.
						// Outside a run, it reverts the levels and leaves for the main screen.
						if (calibrationManager.isCalibrating())
							calibrationManager.stopCalibrationProcess();

						else {
							calibrationManager.revertLevels();
							MainActivity.returnToMain(getActivity());
						}
					}
	    			else {
	    				MainActivity.returnToMain(getActivity());
	    			}
					
					
	    			break;
	    			
				default:
					break;
				}
			
		}
	};
	
	/**
	 * Raw AsyncTask that animates the percent text. onPreExecute runs on the UI thread and sets
	 * targetPercent from toneCount. doInBackground then counts currentPercent up one step every
	 * 500 ms and posts each value to the UI thread. The result and progress hooks only pass
	 * through to the superclass.
	 */
	class myTask extends AsyncTask
	{
	    protected String runProgressLoop( String...params )
	    {
	    	// The step count is fixed when the loop starts, so raising targetPercent later does
	    	// not lengthen this run. A target at or below currentPercent gives zero steps. For
	    	// example, a target of 25 with current 10 gives 15 steps, about 7.5 seconds.
	    	int diffCount = 	targetPercent-currentPercent;
	    	for (int i = 0 ; i < diffCount ; i++) {
	    		try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// cancel(true) interrupts the task: it stops counting at once.
					e.printStackTrace();
					break;
				}
	    		
	    		currentPercent++;
	    		// Text updates go through runOnUiThread because this loop runs on the task's
	    		// background thread.
	    		getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if ( null != progressText ) {
							try {
								progressText.setText(String.valueOf(currentPercent) + "%");
								progressText.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
				});
	    		
	    	}  
	    	
	    	return "completed";
	    }
	    
	    /**
	     * These two wrappers only forward to AsyncTask's own hooks after the raw Object values
	     * have been cast to strings by the overrides below.
	     */
	    protected void finishTask( String result )
	    {
	        super.onPostExecute(result);
	    }
	    
	    protected void publishProgressUpdate( String... values )
	    {
	        super.onProgressUpdate(values);
	    }
	    
	    @Override
	    protected Object doInBackground( Object[] params )
	    {
	        // The task is started with an empty String array, which arrives here as params itself,
	        // so the cast to String[] holds.
	        return runProgressLoop( (String[]) params );
	    }
	    
	    @Override
	    protected void onPostExecute( Object result )
	    {
	        finishTask( (String) result );
	    }
	
	    @Override
	    protected void onPreExecute()
	    {
	    	try {
	    		if ( null != device ) {
	    			// Integer division truncates. If the channel count were 8, totalTone would be
	    			// 24, and 6 tones played would give 600 / 24 = 25 percent. A zero channel
	    			// count throws ArithmeticException, which the catch absorbs. When there is no
	    			// device, targetPercent keeps its previous value.
	    			int totalTone  = 3* device.CALIBRATION_NO_OF_SUPPORTED_CHANNEL ;
	    			targetPercent = (toneCount*100)/  totalTone;
	    			Log.debug(TAG,"mCurrentPercentage "+targetPercent);
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	
	    @Override
	    protected void onProgressUpdate( Object[] values )
	    {
	        publishProgressUpdate( (String[]) values );
	    }
	}
	
}
