package com.fennolor.apps.avatarconnect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

/**
 * Pre setup subwoofer fragment
 */
public class PreSetupSubwooferFragment extends Fragment {
	//// Member variables.
	/**
	 * Tag
	 */
	private static final String TAG = "AvatarConnect.PreSetupSubwooferFragment";
	
	/**
	 * Device manager.
	 */
	private SbxDeviceManager deviceManager = null;		
	
	/**
	 * Device.
	 */
	private SbxDevice device = null;
					
	/**
	 * Whether the fragment runs in wizard mode.
	 */		
	private boolean wizardMode = false;
	
	/**
	 * Device address handed on to the subwoofer setup step.
	 */	
	private String address = null;
	
	//// Common variables.
	private boolean isReady = false;
	
	// Widgets
	/**
	 * Continue Button.
	 */
	private Button continueButton;
	
	/**
	 * Set wizard mode.
	 * @return The current fragment.
	 */
	public Fragment configure(boolean isWizardMode, String address) {
		// Only stores the values. It returns this so the call can be chained where the fragment is
		// created and shown.
		wizardMode = isWizardMode;		
		this.address = address;
		Log.debug(TAG, "setIsWizardMode " + wizardMode);
		return this;
	}	
	
	/**
	 * Initialize the fragment.
	 */
	public void initialize() {
		Log.debug(TAG, "onInitialize");
		// getView() is non-null only after onCreateView, so this must run from onActivityCreated
		// or later.
		continueButton = (Button) getView().findViewById(R.id.btn_continue);
		continueButton.setOnClickListener(continueClickListener);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
						
		// Get the device manager and the current device.
		AppServices appServices = AppServices.getInstance();
		deviceManager = appServices.getDeviceManager();		
		device = deviceManager.getDevice();
				
		// Runs after the device lookup and after the layout from onCreateView exists.
		initialize();		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_pre_setup_subwoofer, container, false);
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
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.debug(TAG, "onResume");
								
		// Get updated device.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.debug(TAG, "onStop");
	}
		
	/**
	 * On-Click Listener
	 */
	View.OnClickListener continueClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			int buttonId = v.getId();
			switch(buttonId) {
			// Any other view id falls through and does nothing.
			case R.id.btn_continue:					
				try{									 			
					// Navigate to the subwoofer setup fragment.
					MainActivity.showFragment(getActivity(), -1, new SetUpSubwooferFragment().setWizardModeWithTag(PreSetupSubwooferFragment.this.wizardMode, PreSetupSubwooferFragment.this.address), SetUpSubwooferFragment.class.getName(), R.string.nav_setup_subwoofer);			
				}catch(Exception e){
					// A failure to navigate is only printed, and the user stays on this screen.
					e.printStackTrace();
				}
			}
		}
	};
}
