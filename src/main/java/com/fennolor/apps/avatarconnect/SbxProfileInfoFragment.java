/*
 * Shows the info page for one sound profile and, on the sound experience profile, drives two
 * buttons that pick an X-Fi SuperWide option on the connected device. onCreateView picks a layout
 * from the profile index or the profile's card name. onActivityCreated fetches the device manager
 * and device. Each onResume binds the buttons, registers for refresh broadcasts and copies
 * device.hwButtonOptionState onto the button selection; onPause unregisters. A click only sends a
 * set-option request and does not change the selection itself; the selection follows on the next
 * refreshButtonState, from a broadcast or a resume.
 */
package com.fennolor.apps.avatarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class SbxProfileInfoFragment extends Fragment
{
	/**
	 * Bound only when isXfiSuperWidePreview is true and null otherwise, which is why
	 * refreshButtonState checks each one for null.
	 */
	private Button mode1Button, mode2Button;
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	/**
	 * Keeps registration and unregistration paired; Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Set through setProfileIndex before onCreateView reads it; also compared with
	 * device.activeProfile when a REFRESH_VIEW broadcast arrives.
	 */
	private int profileIndex = 0;
	private ImageView imageView = null;
	/**
	 * Set only in onCreateView, and only for the sound experience index; initButtons binds the
	 * mode buttons only when it is true.
	 */
	private boolean isXfiSuperWidePreview = false;
	
	/**
	 * Listens for the two hardware-button actions and REFRESH_VIEW, at most once per registration
	 * cycle.
	 */
	private void registerReceiver()
	{
		if (receiverRegistered == false)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_OPTION_STATE");
			getActivity().registerReceiver(mRefreshReceiver, intentFilter);
		}
		receiverRegistered = true;
	}
	
	private void unregisterReceiver()
	{
		if (receiverRegistered == true)
		{
			getActivity().unregisterReceiver(mRefreshReceiver);
		}
		receiverRegistered = false;
	}
		
	/**
	 * Both hardware-button actions just re-sync the mode buttons. On REFRESH_VIEW with an
	 * active-profile update, the profile view is reloaded only when the device's active profile
	 * differs from this page, e.g. profileIndex 2 with activeProfile 0 reloads, 2 with 2 does
	 * nothing. Exceptions are printed and swallowed, so a malformed broadcast never reaches the
	 * caller.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action = intent.getAction();
				if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON"))
				{
					Log.debug("AvatarConnect.SbxProfileInfoFragment", "ACTION_REFRESH_HW_BUTTON");
					
					refreshButtonState();
				}
				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_OPTION_STATE"))
				{
					Log.debug("AvatarConnect.SbxProfileInfoFragment", "ACTION_REFRESH_HW_BUTTON_OPTION_STATE");
					
					refreshButtonState();
				}
				else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW"))
				{
					if (intent.getExtras() != null)
					{
						// Bundle.getInt yields 0 when the UPDATE key is absent; type 1 is only
						// logged.
						int type = intent.getExtras().getInt("UPDATE");
						Log.debug("AvatarConnect.SbxProfileInfoFragment", "UPDATE " + type);
						
						if (type == MainActivity.MALCOLM_ACTIVE_PROFILE)	
						{
							Log.debug("AvatarConnect.SbxProfileInfoFragment", "[SbxProfileMainFragmentV2] MainActivity.MALCOLM_ACTIVE_PROFILE");
							
							if (device != null && profileIndex != device.activeProfile)
							{
								MainActivity.reloadProfileView(getActivity());
							}
						}
						else if (type == 1)
						{
							Log.debug("AvatarConnect.SbxProfileInfoFragment", "[SbxProfileMainFragmentV2] SbxDeviceManager.GET_OPERATION do nothing");
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Copies the device's option value onto the two buttons: the mode 1 value selects the first
	 * and clears the second, and the mode 2 value does the reverse. Any other value leaves both
	 * buttons as they were. Unbound buttons are skipped, so it can run on pages without the
	 * SuperWide layout.
	 */
	private void refreshButtonState()
	{
		try
		{
			if(device != null)
			{
				if (device.hwButtonOptionState == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue())
				{
					if (mode1Button != null)
					{
						mode1Button.setSelected(true);
					}
					if (mode2Button != null)
					{
						mode2Button.setSelected(false);
					}
				}
				else if (device.hwButtonOptionState == HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue())
				{
					if (mode1Button != null)
					{
						mode1Button.setSelected(false);
					}
					if (mode2Button != null)
					{
						mode2Button.setSelected(true);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns this so the index can be set in the same expression that creates the fragment; it
	 * must be called before onCreateView for the layout choice to see it.
	 */
	public Fragment setProfileIndex(int profileIndex)
	{
		Log.debug("AvatarConnect.SbxProfileInfoFragment", "setProfileIndex");
		
		this.profileIndex = profileIndex;
		return this;
	}
	
	/**
	 * Looks the buttons up in getView(), so the view must already exist. It runs from
	 * onActivityCreated and again on every onResume, which rebinds the same listener.
	 */
	public void initButtons()
	{
		Log.debug("AvatarConnect.SbxProfileInfoFragment", "onInitialize");
		if(isXfiSuperWidePreview)
		{
			Log.debug("AvatarConnect.SbxProfileInfoFragment", "mIsXfiSuperWidePreview ");	
			mode1Button = (Button) getView().findViewById(R.id.btn_mode_1);
			mode2Button = (Button) getView().findViewById(R.id.btn_mode_2);
			mode1Button.setOnClickListener(modeClickListener);
			mode2Button.setOnClickListener(modeClickListener);
		}
	}
	
	/**
	 * Sends a request only when a device exists, the manager is connected and the device is not
	 * already in the chosen mode. For example, pressing mode 1 while hwButtonOptionState already
	 * holds the mode 1 value sends nothing. When the device is not connected, the not-connected
	 * notice is shown instead.
	 */
	public View.OnClickListener modeClickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			try
			{
				if (device != null)
				{
					if(deviceManager.isConnected())
					{
						switch (v.getId())
						{
							case R.id.btn_mode_1:
							{
								Log.debug("AvatarConnect.SbxProfileInfoFragment", "btn_mode_1 pressed ");
								if(device != null && (device.hwButtonOptionState != HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue()))
								{
									deviceManager.getRemoteManager().setHardwareButtonOption(HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(), 
															HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), 
															HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_1.getValue());
															
								}
								break;
							}
							
							case R.id.btn_mode_2:
							{
								Log.debug("AvatarConnect.SbxProfileInfoFragment", "btn_mode_2 pressed ");
								if(device != null && (device.hwButtonOptionState != HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue()))
								{
									deviceManager.getRemoteManager().setHardwareButtonOption(HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.getValue(), 
															HardwareButton.BUTTONS.XFI_SUPERWIDE.getValue(), 
															HardwareButton.BUTTON_OPTION.X_FI_SUPERWIDE_MODE_2.getValue());							
								}
								break;
							}
							
							default:
								break;
						}
					}
					else
					{
						MainActivity.showDeviceNotConnected(getActivity());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.debug("AvatarConnect.SbxProfileInfoFragment", "onActivityCreated");
		
		// Fetched here, before initButtons, so that the first onResume can read device state in
		// refreshButtonState.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		
		initButtons();
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.debug("AvatarConnect.SbxProfileInfoFragment", "onCreate");
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.debug("AvatarConnect.SbxProfileInfoFragment", "[onCreateView] mProfileIndex : " + profileIndex);
		View rootView = null;
		
		try
		{
			// The sound experience profile shows the XFi SuperWide mode buttons
			if (profileIndex == SbxProfileMainFragmentV2.soundExperienceIndex) 
			{
				isXfiSuperWidePreview = true;
				rootView = inflater.inflate(R.layout.fragment_sbxprofile_superwide_xfi, container, false);
			}
			else
			{
				// Other profiles choose a layout by the card name, passing "Music" as the default
				// and comparing without regard to case; an unmatched name gets the music layout.
				// BlasterX shares the SuperWide layout but leaves isXfiSuperWidePreview false, so
				// its buttons are not bound.
				String profileName = SbxCardsManager.SbxProfileMainCards.getNameOrDefault(getActivity(), profileIndex, "Music");
				Log.debug("AvatarConnect.SbxProfileInfoFragment", "[profileTag] " + profileName);
				
				if (profileName.equalsIgnoreCase("BlasterX")) {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_superwide_xfi, container, false);
				} else if (profileName.equalsIgnoreCase("Music")) {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_music, container, false);
				} else if (profileName.equalsIgnoreCase("Cinemania")) {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_movie, container, false);
				} else if (profileName.equalsIgnoreCase("GameOn")) {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_gaming, container, false);
				} else if (profileName.equalsIgnoreCase("SonicBass")) {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_sonicbass, container, false);
				} else if (profileName.equalsIgnoreCase("TVSeries")) {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_tvseries, container, false);
				} else if (profileName.equalsIgnoreCase("Night")) {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_night, container, false);
                } else {
					rootView = inflater.inflate(R.layout.fragment_sbxprofile_music, container, false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Stays null if inflation threw, so the fragment then has no view.
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with registerReceiver in onResume, so refresh broadcasts are handled only while
		// the fragment is resumed.
		unregisterReceiver();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The buttons are bound before the receiver starts and before the initial sync, so both a
		// broadcast and this first refresh find them.
		initButtons();
		registerReceiver();
		refreshButtonState();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
}
