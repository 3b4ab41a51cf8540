/*
 * The second step of the calibration flow: it offers cancel and continue, and shows a
 * manual-configuration entry only in wizard mode. Clicks act only while the device manager reports
 * a connection. Continue opens step 3 with the same wizard mode, the manual entry opens manual
 * calibration marked as coming from the automatic flow, and cancel goes back. On pause, if the
 * device is in level or delay calibration mode, the step sends a SET_MODE request that switches it
 * to NOT_CALIBRATION_MODE.
 */
package com.fennolor.apps.avatarconnect;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class CalibrationStep2Fragment extends Fragment {
	
	private LinearLayout layoutManualConfig;
	private Button btnCancel;
	private Button btnContinue;
	
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null; 
	
	private boolean isOnline = false;
	private boolean wizardMode = false;

	
	/**
	 * Returns this so the call can be chained onto construction before showFragment. It must be
	 * called before initViews runs to affect visibility.
	 */
	public Fragment setWizardMode (boolean isWizardMode)
	{
		this.wizardMode = isWizardMode;
		Log.debug("AvatarConnect.CalibrationStep2Fragment", "mIsWizardMode : "+this.wizardMode);
		return this;
	}
	
	
	/**
	 * Runs from both onActivityCreated and onResume. INVISIBLE hides the manual entry but keeps
	 * its space in the layout.
	 */
	public void initViews() {
		Log.debug("AvatarConnect.CalibrationStep2Fragment", "onInitialize");		
		
		layoutManualConfig = (LinearLayout) getView().findViewById(R.id.layout_manual_config);
		btnCancel = (Button) getView().findViewById(R.id.btn_cancel);
		btnContinue = (Button) getView().findViewById(R.id.btn_continue);
		
		btnCancel.setOnClickListener(buttonClickListener);
		btnContinue.setOnClickListener(buttonClickListener);
		layoutManualConfig.setOnClickListener(buttonClickListener);
		
		if (layoutManualConfig != null) {
			if (wizardMode) {
				layoutManualConfig.setVisibility(View.VISIBLE);
			} else {
				layoutManualConfig.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_calibration_step2, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (deviceManager != null) {
			// Calibration mode is reset only when the device reports level or delay mode. Leaving
			// this step in any other mode sends nothing.
			if (device.calibrationMode == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_LEVEL_MODE.getValue()
						|| device.calibrationMode == SpeakerCalibration.CALIBRATIONMODE.CALIBRATION_DELAY_MODE.getValue()) {

					deviceManager.getRemoteManager().setSpeakerCalibrationValue(SpeakerCalibration.OPERATIONS.SET_MODE.getValue(),
							SpeakerCalibration.CALIBRATIONMODE.NOT_CALIBRATION_MODE.getValue(), 0);
			}		

		}


	}
	
	@Override
	public void onResume() {
		super.onResume();
		initViews();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {

				// Every button is gated on the connection. When disconnected, all clicks show the
				// not-connected notice instead.
				if (deviceManager.isConnected()) {

					switch (v.getId()) {

					case R.id.btn_cancel:

						try {
							MainActivity.goBack(getActivity());
						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
						break;

					case R.id.btn_continue:

						try {

							// Checks the connection a second time just before opening step 3,
							// passing on this step's wizard mode.
							if (deviceManager != null && deviceManager.isConnected()) {
								MainActivity.showFragment(getActivity(), R.id.main_container,
										new CalibrationStep3Fragment().setWizardMode(wizardMode),
										CalibrationStep3Fragment.class.getName(), R.string.nav_calibration);

							} else {

								MainActivity.showDeviceNotConnected(getActivity());
							}

						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
						break;

					case R.id.layout_manual_config:

						try {
							// The flag passed here marks the manual calibration screen as opened
							// from the automatic flow.
							MainActivity.showFragment(getActivity(), R.id.main_container,
									new CalibrationManualFragment().setComingFromAutoAndLink(true), 
									CalibrationManualFragment.class.getName(), R.string.nav_calibration);

						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}

						break;

					default:
						break;
					}

				} else {
					MainActivity.showDeviceNotConnected(getActivity());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

}
