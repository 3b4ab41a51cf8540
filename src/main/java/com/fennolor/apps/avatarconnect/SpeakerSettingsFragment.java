/*
 * Shows and edits a connected speaker's settings: the audio prompt mode, the auto-standby timeout,
 * auto-shutdown, reset to defaults and the firmware update entry. onActivityCreated fetches the
 * shared device manager and device and registers a broadcast receiver. onResume binds views,
 * rebuilds the spinners with their listeners detached, then refreshSettings fills them from the
 * device fields and reattaches the listeners. User choices are sent through
 * deviceManager.getRemoteManager() and mirrored into the device fields. The device's replies
 * arrive as broadcasts that call refreshSettings or updateFirmwareUi. Most methods read device and
 * deviceManager, so onActivityCreated must have run first.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;
import com.fennolor.lib.protocolmgr.definitions.FeatureControl;
import com.fennolor.lib.protocolmgr.definitions.SelfFirmwareUpdate;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A support Fragment whose only cross-instance state is the two static change flags; every read or
 * write of speaker state goes through the deviceManager and device taken from AppServices.
 */
public class SpeakerSettingsFragment extends Fragment 
{	
	
	private static final int[]       promptLabelIds              	 
	= {
		R.string.no_prompts, 
		R.string.tone_voice_prompts, 
		R.string.tone_prompts
	};	
	
	private static final int[] 		 emptyIntArray 					 = {};
	/**
	 * Mode codes sent by the prompt selection listener: index 0 goes with the R.string.off label,
	 * 1 with tone_voice_prompts and 2 with tone_prompts. The label switches map
	 * device.voicePromptModes entries 0, 1 and 2 to those same labels.
	 */
	private static final int[]       promptModeValues  	             
	= {  
		0, 
		1, 
		2 
	};
	
	/**
	 * Static, so they are shared by every instance and outlive a recreated fragment; this class
	 * only ever sets them to true, in the prompt and auto-shutdown listeners.
	 */
	private static boolean 			audioPromptChanged    			 = false;
	private static boolean 			autoShutdownChanged   			 = false;
	
	
	private UsersManager 			usersManager;	
	private CheckBox 				autoShutdownCheckBox;
	private LinearLayout 			audioPromptsLayout;
	/**
	 * Assigned in onActivityCreated and assigned again in onResume. The receiver, the listeners
	 * and the UI updates all treat these as the current connection's state.
	 */
	private SbxDeviceManager 		deviceManager 				 	 = null;
	private SbxDevice 				device  				 		 = null;
	/**
	 * Guards register and unregister. Both are called from more than one lifecycle method, so the
	 * receiver must not be added twice or removed when absent.
	 */
	private boolean 				receiverRegistered 			 	 = false;
	private TextView 				idleDescription;	
	private Spinner 				audioPromptSpinner 			 	 = null;
	private Spinner 				autoStandbySpinner 			 	 = null;
	private View					resetDefaultItem 			 	 = null;
	private View					autoStandbyItem              	 = null;
	private TextView                firmwareUpdateText 			 	 = null;
	private TextView 			    firmwareUpdateDescription 	 	 = null;
	private TextView 			    firmwareUpdateNumber 		 	 = null;	
	private View                    firmwareSection              	 = null;
	private View                    firmwareUpdateItem           	 = null;
	private View                    firmwareProgress             	 = null;	
	private View                    rootLayout                   	 = null;
	private AlertDialog				alertDialog 				 	 = null;
	private AlertDialog				resetDialog 				 	 = null;
	private AlertDialog 			firmwareInfoDialog 			 	 = null;
	private ProgressDialog     		progressDialog 				 	 = null;
	private int 					selectedIndex 				 	 = -1;	
	/**
	 * Rebuilt by every setupAudioPromptSpinner call. It wraps audioPromptLabels directly, so
	 * clearing and refilling that list and then calling notifyDataSetChanged updates the spinner
	 * without a new adapter.
	 */
	private ArrayAdapter<String> 	audioPromptAdapter 			 	 = null;
	/**
	 * Kept in a field so resetAudioPromptSpinner can detach it and updateAudioPromptUi can
	 * reattach it after its programmatic setSelection call.
	 */
	private AdapterView.OnItemSelectedListener
									audioPromptListener 		 	 = null;
	/**
	 * One list serves both label builders and the adapter. Mode codes other than 0, 1 and 2 get no
	 * label, so positions here line up with device.voicePromptModes only when every code is known.
	 * For example, modes [0,2] give labels [off, tone_prompts].
	 */
	private ArrayList<String>       audioPromptLabels                = new ArrayList<String>();
	private ProgressBar      		firmwareProgressBar 		 	 = null;
	/**
	 * Caches the feature 12 support query made while connected. It is cleared on disconnect and
	 * decides whether the auto-standby row is visible, even when no device answers.
	 */
	boolean                     	autoSleepSupported 			 	 = false;
	/**
	 * The last firmware check time, formatted by Utils.formatDate and persisted through
	 * PreferencesUtils; a value of 0 hides the description line.
	 */
	private long                    lastCheckTime 				 	 = 0L;
	/**
	 * Copied from device.firmwareState by bindViews and updateFirmwareUi; firmwareClickListener
	 * branches on it. It stays -1 until the first copy.
	 */
	private int 					firmwareState 				 	 = -1;
	private boolean 				toastsEnabled 				 	 = false;
	/**
	 * Passed as pEnabled to updateFirmwareProgress; the checking spinner can only appear while
	 * this is true.
	 */
	private boolean                 firmwareCheckEnabled             = true;
	/**
	 * Set only when the user taps the firmware item in the IDLE state. showFirmwareInfoDialog
	 * shows its dialog only while this is set and then clears it, so state broadcasts the user did
	 * not ask for stay silent.
	 */
	private boolean                 firmwareCheckPending             = false;
	/**
	 * Picks the 14 or 18 sp text size in both views of the prompt adapter.
	 */
	private boolean                 smallText                        = true;
	private boolean                 initialized                      = false;
	private boolean					suppressSave 					 = false;
	
	private View 					accountItem  					 = null;
	private View 					generalItem  					 = null;
	private Users 					currentUser  					 = null;	

	/*------------------------------------------------------------------------------
	 * Settings receiver
	 */
	private BroadcastReceiver settingsReceiver = new BroadcastReceiver()
	{
		// Dispatches on the four actions added in registerSettingsReceiver. Any exception is
		// caught and printed, so one bad broadcast cannot take down the screen.
		public void onReceive(Context pContext, Intent pIntent) 
		{   
			try
			{
				String action = pIntent.getAction();

				// The spinner is first rebuilt disabled and with no listener. refreshSettings then
				// selects the device's mode and reattaches the listener, so the selection made
				// during the refresh is not sent back to the speaker.
				if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS"))
				{
					Log.debug("AvatarConnect.SpeakerSettingsFragment", "ACTION_REFRESH_SETTINGS");

					resetAudioPromptSpinner();
					refreshSettings();
				}
				else if(action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected"))
				{
					Log.debug("AvatarConnect.SpeakerSettingsFragment", "ACTION_ON_DEVICE_DISCONNECTED");
					
					// reset audio prompt state
					device.voicePromptMode = -1;
					// A count of 0 makes updateAudioPromptUi leave the labels empty and hide the
					// prompt row. Mode -1 matches no entry, so indexOf returns -1.
					device.voicePromptModeCount = 0;
					
					// The disconnected path in updateAutoSleepUi does not query support again, so
					// clearing this hides the auto-standby row until the next connected refresh.
					autoSleepSupported = false;
					
					refreshSettings();
				}
				else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) 
				{
					Log.debug("AvatarConnect.SpeakerSettingsFragment", "ACTION_ON_DEVICE_CONNECTED");
					
				}
				else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_FIRMWARE_UPDATE"))
				{
					Log.debug("AvatarConnect.SpeakerSettingsFragment", "ACTION_REFRESH_FIRMWARE_UPDATE");

					// The operation code travels under the "FIRMWARE_UPDATE" extra. Bundle.getInt
					// returns 0 when that key is absent.
					if(pIntent.getExtras()!=null)
					{
						int op = pIntent.getExtras().getInt("FIRMWARE_UPDATE");

						// A support answer only changes whether the firmware section is shown and
						// clickable.
						if (op == SelfFirmwareUpdate.OPERATIONS.GET_SUPPORT.getValue())
						{
							updateFirmwareVisibility();
						}
						else if (op == SelfFirmwareUpdate.OPERATIONS.GET_LAST_CHECK.getValue())
						{
							// The device's last check time is stored in preferences so onResume
							// can show it before the device answers again.
							if (device != null)
							{

								lastCheckTime = device.firmwareLastCheck;
								PreferencesUtils.setFirmwareCheckTime(getActivity(), lastCheckTime);
							}

							// With GET_LAST_CHECK, updateFirmwareUi only redraws the description
							// line from lastCheckTime.
							updateFirmwareUi(op);
						}
						else if (op == SelfFirmwareUpdate.OPERATIONS.GET_STATE.getValue())
						{
							// With GET_STATE, updateFirmwareUi redraws the label and the spinner,
							// and may show the result dialog if the user started the check.
							updateFirmwareUi(op);
						}
						else if (op == SelfFirmwareUpdate.OPERATIONS.SET_STATE.getValue())
						{

						}

					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Attached to the firmware item only while updateFirmwareVisibility finds firmware updates
	 * supported. The action depends on the cached firmwareState: the three pending-update states
	 * ask to install, IDLE starts a check, and any other state does nothing.
	 */
	private View.OnClickListener firmwareClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{		
			try
			{
				if (deviceManager != null)
				{
					if (deviceManager.isConnected())
					{
						switch(view.getId()){
						case R.id.speaker_firmware_update_listitem:

							// Logs the cached state that selects the branch below.
							Log.debug("AvatarConnect.SpeakerSettingsFragment", "Current mState ******" + firmwareState);
							
							if(firmwareState == SelfFirmwareUpdate.STATES.UPDATE_AVAILABLE_AWAITING_DOWNLOAD.getValue())
							{
								showFirmwareUpdateDialog();
							}
							else if(firmwareState == SelfFirmwareUpdate.STATES.DOWNLOADING_IN_PROGRESS.getValue())
							{
								showFirmwareUpdateDialog();
							}
							else if(firmwareState == SelfFirmwareUpdate.STATES.DOWNLOAD_READY_WAITING_INITIATE.getValue())
							{
								showFirmwareUpdateDialog();
							}
							else if(firmwareState == SelfFirmwareUpdate.STATES.IDLE.getValue())
							{
								// The spinner is shown and the firmware and reset items are
								// disabled before anything is sent, so neither can be tapped while
								// the check runs. The device is then put into CHECKING_UPDATE and
								// asked for its last check time; both answers come back as
								// REFRESH_FIRMWARE_UPDATE broadcasts.
								updateFirmwareProgress(firmwareCheckEnabled, SelfFirmwareUpdate.STATES.CHECKING_UPDATE.getValue());

								deviceManager.getRemoteManager().setFirmwareUpdate(SelfFirmwareUpdate.OPERATIONS.SET_STATE.getValue(), SelfFirmwareUpdate.STATES.CHECKING_UPDATE.getValue());																
								deviceManager.getRemoteManager().requestFirmwareUpdate(SelfFirmwareUpdate.OPERATIONS.GET_LAST_CHECK.getValue());
								// Marks this check as started by the user, so the GET_STATE answer
								// that follows shows its result dialog.
								firmwareCheckPending = true;
							}
							break;
						}

					}
					else
					{
						// A tap while disconnected only shows the not-connected notice.
						MainActivity.showDeviceNotConnected(getActivity());						
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};	

	/*------------------------------------------------------------------------------
	 * Constructor
	 */
	public SpeakerSettingsFragment() 
	{
		
	}	

	/**
	 * Selection listener for the auto-standby spinner. Utils.getAutoStandbyMinutes turns the
	 * chosen label into minutes. A non-zero value is written as the AUTO_SLEEP feature value and
	 * the feature is enabled; zero only disables the feature.
	 */
	class AutoStandBySpinnerActivity implements AdapterView.OnItemSelectedListener 
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{
			if (deviceManager != null)
			{
				// The conversion works on the label text from R.array.auto_standby_time, not on
				// the position.
				int minutes = Utils.getAutoStandbyMinutes(getActivity().getApplicationContext(), parent.getItemAtPosition(pos).toString());
				if (minutes != 0)
				{
					// The timeout is written before the feature is enabled, so the feature is
					// switched on with the new value already set.
					deviceManager.getRemoteManager().setFeatureValue(7, FeatureControl.FEATURE_ID.AUTO_SLEEP.getValue(), minutes);
					deviceManager.getRemoteManager().setFeatureEnabled(FeatureControl.FEATURE_ID.AUTO_SLEEP.getValue(), 1);	
				}
				else
				{
					deviceManager.getRemoteManager().setFeatureEnabled(FeatureControl.FEATURE_ID.AUTO_SLEEP.getValue(), 0);
				}
			    Log.debug("AvatarConnect.SpeakerSettingsFragment","standby time set "+minutes+" minutes "+parent.getItemAtPosition(pos).toString() );	
			}
		}

		public void onNothingSelected(AdapterView<?> parent) 
		{
			
		}
	}

	/**
	 * Maps stored minutes to positions in R.array.auto_standby_time: 15→0, 30→1, 60→2, 1440→3.
	 * Every other value, including 0 and, for example, 45, maps to 4. The two setup paths rely on
	 * this, with 0 standing for standby off.
	 */
	private int minutesToIndex(int pMinutes)
	{
		int pos = 0;

		switch(pMinutes)
		{
		case 15:
			pos = 0;
			break;

		case 30:
			pos = 1;
			break;

		case 60:
			pos = 2;
			break;

		case 1440:
			pos = 3;
			break;

		default:
			pos = 4;
			break;
		}

		return pos;
	}
	
	/**
	 * Replaces any open progress dialog with a new one that cannot be cancelled. Message 6 is
	 * scheduled pHandlerDelay ms later; the handler then dismisses the dialog and calls
	 * refreshSettings. The reset dialog passes 5000.
	 */
	private void showProgressDialog(int pTitle, int pMessage, int pHandlerDelay)
	{
		if (progressDialog != null)
		{
			progressDialog.cancel();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(getActivity());

		progressDialog.setTitle(pTitle);
		progressDialog.setMessage(getResources().getString(pMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Null formats hide the count and percent text, which an indeterminate bar has no use for.
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);


		progressDialog.show();
		SbxEffectsManager.debugMode = true;

		if (mHandler != null)
		{
			// Earlier pending dismissals are removed, so only the delay from the latest call
			// applies.
			mHandler.removeMessages(6);
			mHandler.sendEmptyMessageDelayed(6, pHandlerDelay);
		}
	}


	
	/**
	 * Shows text only while toastsEnabled is true; otherwise the call has no effect.
	 */
	private void showToast(String pString)
	{
		if (toastsEnabled)
		{
			Toast.makeText(getActivity(), pString, Toast.LENGTH_SHORT).show();
		}	
	}


	/**
	 * The spinner is shown, with the firmware and reset items disabled, only when connected,
	 * pEnabled is true and pState is CHECKING_UPDATE. Any other state, or a lost connection, hides
	 * the spinner and re-enables both items. With a null deviceManager nothing changes.
	 */
	private void updateFirmwareProgress(boolean pEnabled, int pState)
	{
		try
		{
			if (deviceManager != null)
			{
				if (deviceManager.isConnected())
				{	
					if (firmwareProgress != null)
					{						
						if(pEnabled && pState == SelfFirmwareUpdate.STATES.CHECKING_UPDATE.getValue())
						{						

							firmwareProgress.setVisibility(View.VISIBLE );

							if(firmwareUpdateItem != null)
							{
								firmwareUpdateItem.setEnabled(false);
							}

							if(resetDefaultItem != null)
							{
								resetDefaultItem.setEnabled(false);
							}
						}
						else
						{
							firmwareProgress.setVisibility(View.GONE);

							if(firmwareUpdateItem != null)
							{
								firmwareUpdateItem.setEnabled(true);
							}

							if(resetDefaultItem != null)
							{
								resetDefaultItem.setEnabled(true);
							}							
						}
					}	
				}
				else
				{
					if (firmwareProgress != null)
					{
						firmwareProgress.setVisibility(View.GONE);

						if(firmwareUpdateItem != null)
						{
							firmwareUpdateItem.setEnabled(true);
						}

						if(resetDefaultItem != null)
						{
							resetDefaultItem.setEnabled(true);
						}						
					}					
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For GET_STATE it copies the device's firmware state, sets the item label, shows the result
	 * dialog and updates the spinner. For GET_LAST_CHECK it shows or hides the check-time line.
	 * When device is null it hides the line and restores the plain label.
	 */
	private void updateFirmwareUi(int pOp)
	{
		Log.debug("AvatarConnect.SpeakerSettingsFragment", "[updateFWUpdateUIState] op " + pOp + "  mDevice.FIRMWARE_STATE " + device.firmwareState);		
		
		try
		{
			if(device!=null)
			{
				// Cached so the next tap in firmwareClickListener acts on the state the device
				// last reported.
				firmwareState = device.firmwareState;

				if (pOp == SelfFirmwareUpdate.OPERATIONS.GET_STATE.getValue())
				{		
					String stateString = null;
					
					// IDLE and the four update states ask for the info dialog; CHECKING_UPDATE and
					// unknown states only relabel. The "new" label is used for the four update
					// states.
					if(firmwareState == SelfFirmwareUpdate.STATES.IDLE.getValue())
					{
						stateString = getString(R.string.speaker_firmware_update);
						showFirmwareInfoDialog(firmwareState);
					}
					else if(firmwareState == SelfFirmwareUpdate.STATES.CHECKING_UPDATE.getValue())
					{
						stateString = getString(R.string.speaker_firmware_update);
					}
					else if(firmwareState == SelfFirmwareUpdate.STATES.UPDATE_AVAILABLE_AWAITING_DOWNLOAD.getValue())
					{
						stateString = getString(R.string.speaker_firmware_update_new);
						showFirmwareInfoDialog(firmwareState);
					}
					else if(firmwareState == SelfFirmwareUpdate.STATES.DOWNLOADING_IN_PROGRESS.getValue())
					{
						stateString = getString(R.string.speaker_firmware_update_new);
						showFirmwareInfoDialog(firmwareState);
					}
					else if(firmwareState == SelfFirmwareUpdate.STATES.DOWNLOAD_READY_WAITING_INITIATE.getValue())
					{
						stateString = getString(R.string.speaker_firmware_update_new);
						showFirmwareInfoDialog(firmwareState);
					}
					else if(firmwareState == SelfFirmwareUpdate.STATES.UPGRADING_IN_PROGRESS.getValue())
					{
						stateString = getString(R.string.speaker_firmware_update_new);
						showFirmwareInfoDialog(firmwareState);
					}
					else
					{
						stateString = getString(R.string.speaker_firmware_update);	
					}									

					if (firmwareUpdateText != null)
					{
						firmwareUpdateText.setText(stateString);
					}

					// CHECKING_UPDATE keeps the spinner showing; any other state hides it and
					// re-enables the items.
					updateFirmwareProgress(firmwareCheckEnabled, firmwareState);

					showToast(stateString);
				}
				else if(pOp == SelfFirmwareUpdate.OPERATIONS.GET_LAST_CHECK.getValue())
				{
					if (firmwareUpdateDescription != null)
					{
						// 0 is the field's starting value and is treated as no recorded check, so
						// the line is hidden but keeps its space.
						if (lastCheckTime==0)
						{
							firmwareUpdateDescription.setVisibility(View.INVISIBLE);
						}
						else
						{			
							// The system locale from Resources.getSystem formats the time, not the
							// app's own resources.
							Locale locale = Resources.getSystem().getConfiguration().locale;

							String formattedDateTime = Utils.formatDate(lastCheckTime, locale);

							// The formatted time fills the single argument of the description
							// resource.
							String s = getResources().getString(R.string.speaker_firmware_update_description, formattedDateTime);

							firmwareUpdateDescription.setText(s);
							firmwareUpdateDescription.setVisibility(View.VISIBLE);
							Log.debug("AvatarConnect.SpeakerSettingsFragment", "date" +" "+ formattedDateTime);
						}
					}	
				}				
			}
			else
			{
				if (firmwareUpdateDescription != null)
				{
					firmwareUpdateDescription.setVisibility(View.INVISIBLE);
				}

				if(firmwareUpdateText != null)
				{
					String s = getString(R.string.speaker_firmware_update);
					firmwareUpdateText.setText(s);	
				}				
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Picks the up-to-date message for IDLE, CHECKING_UPDATE and unknown states, and the
	 * update-available message for the other four. The dialog is built every time but shown only
	 * for a user-started check.
	 */
	private void showFirmwareInfoDialog(int pState)
	{
	    try
	    {
	  	    String msg = getString(R.string.speaker_firmware_up_to_date);
	  	    
			if(pState == SelfFirmwareUpdate.STATES.IDLE.getValue())
			{
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[popDialogBoxFirmwareInfo] IDLE");

				msg = getString(R.string.speaker_firmware_up_to_date);
			}
			else if(pState == SelfFirmwareUpdate.STATES.CHECKING_UPDATE.getValue())
			{
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[popDialogBoxFirmwareInfo] CHECKING_UPDATE");

				msg = getString(R.string.speaker_firmware_up_to_date);
			}
			else if(pState == SelfFirmwareUpdate.STATES.UPDATE_AVAILABLE_AWAITING_DOWNLOAD.getValue())
			{
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[popDialogBoxFirmwareInfo] UPDATE_AVAILABLE_AWAITING_DOWNLOAD");

				msg = getString(R.string.update_available_notification);
			}
			else if(pState == SelfFirmwareUpdate.STATES.DOWNLOADING_IN_PROGRESS.getValue())
			{
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[popDialogBoxFirmwareInfo] DOWNLOADING_IN_PROGRESS");

				msg = getString(R.string.update_available_notification);
			}
			else if(pState == SelfFirmwareUpdate.STATES.DOWNLOAD_READY_WAITING_INITIATE.getValue())
			{
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[popDialogBoxFirmwareInfo] DOWNLOAD_READY_WAITING_INITIATE");

				msg = getString(R.string.update_available_notification);
			}
			else if(pState == SelfFirmwareUpdate.STATES.UPGRADING_IN_PROGRESS.getValue())
			{
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[popDialogBoxFirmwareInfo] UPGRADING_IN_PROGRESS");
				
				msg = getString(R.string.update_available_notification);
			}
			else
			{
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[popDialogBoxFirmwareInfo] Else");			
				msg = getString(R.string.speaker_firmware_up_to_date);
			}
		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.speaker_firmware_update));
			builder.setMessage(msg);
			builder.setCancelable(true);
			// AlertDialog buttons dismiss the dialog on their own, so the empty handler is enough
			// to close it.
			builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) 
				{

				}

			});

			// The pending flag is cleared whether or not the dialog was shown, so only the first
			// answer after a tap produces a dialog.
			if (firmwareCheckPending)
			{
				firmwareInfoDialog=builder.create();
				firmwareInfoDialog.show();
			}
			firmwareCheckPending=false;

			MainActivity.registerDialog(firmwareInfoDialog);				
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}	
	
	/**
	 * Called from onActivityCreated and from onResume; the flag keeps the receiver from being
	 * added twice.
	 */
	private void registerSettingsReceiver()
	{
		if (!receiverRegistered)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_FIRMWARE_UPDATE");

			getActivity().registerReceiver(settingsReceiver, intentFilter);
		}
		receiverRegistered = true;
	}

	/**
	 * Called from onPause. The flag avoids calling unregisterReceiver on a receiver that is not
	 * registered, which Android rejects with an IllegalArgumentException.
	 */
	private void unregisterSettingsReceiver()
	{
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(settingsReceiver);
		}
		receiverRegistered = false;
	}
	
	/**
	 * Looks up the spinner and fills it from R.array.auto_standby_time. It preselects from
	 * device.autoStandbyTime when feature 12 is enabled, or the minutesToIndex(0) entry otherwise.
	 * The listener is attached only after that selection is made.
	 */
	private void setupAutoStandbySpinner()
	{
		autoStandbySpinner = (Spinner) getView().findViewById(R.id.auto_standby_spinner);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.auto_standby_time, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		autoStandbySpinner.setAdapter(adapter); 

		if (deviceManager.getRemoteManager().isFeatureEnabled(12))
		{
			int pos = minutesToIndex(device.autoStandbyTime);			
			autoStandbySpinner.setSelection(pos, false);
		}
		else
		{
			// minutesToIndex(0) returns 4, the last entry.
			int pos = minutesToIndex(0);			
			autoStandbySpinner.setSelection(pos, false);
		}
		autoStandbySpinner.setOnItemSelectedListener(new AutoStandBySpinnerActivity());
	}
	
	/**
	 * Leaves the prompt spinner with a fresh adapter, no listener and disabled; it stays inert
	 * until updateAudioPromptUi restores the listener and enables it.
	 */
	private void resetAudioPromptSpinner()
	{
		setupAudioPromptSpinner();
		
		// De-focus 
		audioPromptSpinner.setOnItemSelectedListener(null); 
		audioPromptSpinner.setEnabled(false);
	}

	/**
	 * Refills the labels from the first voicePromptModeCount entries of device.voicePromptModes
	 * and selects the current mode. For example, modes [0,1,2] with mode 2 give labels off,
	 * tone_voice_prompts, tone_prompts, and indexOf(2)=2 selects tone_prompts. The row is hidden
	 * when the count is 0.
	 */
	private void updateAudioPromptUi()
	{
		if (audioPromptSpinner != null)
		{
			audioPromptLabels.clear();
			if (device.voicePromptModeCount > 0)
			{
				for(int i=0; i<device.voicePromptModeCount; i++)
				{
					switch(device.voicePromptModes.get(i))
					{
					case 0:
						audioPromptLabels.add(getResources().getString(R.string.off));
						break;

					case 1: 
						audioPromptLabels.add(getResources().getString(R.string.tone_voice_prompts));
						break;

					case 2:
						audioPromptLabels.add(getResources().getString(R.string.tone_prompts));
						break;         	
					}
				}
			}
			
			if (audioPromptAdapter != null)
			{
			    audioPromptAdapter.notifyDataSetChanged();
			}

			try
			{
				if (device.voicePromptModes != null)
				{
				    Log.debug("AvatarConnect.SpeakerSettingsFragment", "index " + device.voicePromptModes.indexOf(device.voicePromptMode));
					// indexOf returns -1 when the mode is not in the list, for example after a
					// disconnect sets it to -1; any exception from the spinner is caught below.
					audioPromptSpinner.setSelection(device.voicePromptModes.indexOf(device.voicePromptMode));
					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Restore default state
			audioPromptSpinner.setOnItemSelectedListener(audioPromptListener);
			// Re-enabled only here, so after resetAudioPromptSpinner the spinner stays disabled
			// until the next refresh.
			audioPromptSpinner.setEnabled(true);
		}

		if (audioPromptsLayout != null)
		{
			// A device that reports no prompt modes, or a disconnected one, hides the whole prompt
			// row.
			if (device.voicePromptModeCount == 0)
			{
				audioPromptsLayout.setVisibility(View.GONE);
			}
			else
			{
				audioPromptsLayout.setVisibility(View.VISIBLE);
			}			
		}
	}
	
	/**
	 * Splits device.autoStandbyTime into whole days, or hours plus minutes, or plain minutes. For
	 * example, 2000 gives "1 day" with the remainder dropped, 90 gives "1 hours 30 minutes", 120
	 * gives "2 hours" and 15 gives "15 minutes". A null device or any exception returns the empty
	 * string.
	 */
	private String formatAutoStandbyTime()
	{
		int minute, hours = 0, day = 0;
		String time = "";

	    try
	    {
	    	if (device != null)
	    	{
	    		// Recalculate the time
	    		if (device.autoStandbyTime >= 1440) {
	    			// Math.floor of a non-negative quotient gives the same result as integer
	    			// division.
	    			day = (int) Math.floor((double) device.autoStandbyTime / (double) 1440);
	    			minute = 0;
	    		} else if (device.autoStandbyTime >= 60 && device.autoStandbyTime < 1440) {
	    			hours = (int) Math.floor((double) device.autoStandbyTime / (double) 60);
	    			minute = (int) device.autoStandbyTime % 60;
	    		} else {
	    			minute = (int) device.autoStandbyTime;
	    		}

	    		Log.debug("AvatarConnect.SpeakerSettingsFragment", " day : " + day + " hours : " + hours + " minute : " + minute );

	    		if (day > 0) {
	    			time = String.valueOf(day) + " " + getResources().getString(R.string.day);
	    		} else if (hours == 0) {
	    			time = String.valueOf(minute) + " " + getResources().getString(R.string.minutes);
	    		} else if (hours > 0 && hours <= 24) {
	    			if(minute > 0) {
	    				time = String.valueOf(hours) + " " + getResources().getString(R.string.hours) + " " + String.valueOf(minute) + " " + getResources().getString(R.string.minutes);
	    			}
	    			else{
	    				time = String.valueOf(hours) + " " + getResources().getString(R.string.hours);
	    			}
	    		} else {
	    			time =  String.valueOf(hours) + " " + getResources().getString(R.string.hours) + " " + String.valueOf(minute) + " " + getResources().getString(R.string.minutes);
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
		
		return time;
	}
	
	/**
	 * The connection is checked at tap time, so a reset can never start while no device is
	 * connected.
	 */
	private void setupResetListener()
	{
		if (resetDefaultItem != null)
		{
			resetDefaultItem.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (deviceManager.isConnected())
					{
						showResetDefaultDialog();
					}
					else
					{
						MainActivity.showDeviceNotConnected(getActivity());
					}					
				}
			});

		}
	}
	
	/**
	 * The checkbox listener stores the new value in device.autoShutdown, sends it at once when
	 * connected and sets autoShutdownChanged. Both controls end up disabled; updateAutoSleepUi
	 * enables them after it has loaded the device's values.
	 */
	private void setupCheckBoxListeners()
	{
		if ((autoStandbyItem != null) && (deviceManager.isConnected()))
		{
			autoStandbyItem.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{					

				}
			});
		}
		
		if (autoShutdownCheckBox != null)
		{
			// updateAutoSleepUi calls setChecked while this listener is attached, so a value
			// change it makes also runs here and is sent again with saveAutoShutdown.
			autoShutdownCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					Log.debug("AvatarConnect.SpeakerSettingsFragment", "CheckBox auto ShutDown " + isChecked);
					
					device.autoShutdown = isChecked;

					if(deviceManager != null)
					{
						if (deviceManager.isConnected())
						{
							saveAutoShutdown();		
						}
					}

					autoShutdownChanged = true;
				}

			});
		}
		autoShutdownCheckBox.setEnabled(false);
		autoStandbyItem.setEnabled(false);
	}
	

	/**
	 * Sends feature 12 as enabled (1) or disabled (0) from device.autoShutdown; nothing is sent
	 * when the checkbox is not bound. Feature 12 is also what setupAutoStandbySpinner and
	 * updateAutoSleepUi test.
	 */
	private void saveAutoShutdown()
	{
		if (autoShutdownCheckBox != null)
		{
			if (device.autoShutdown)
			{
				deviceManager.getRemoteManager().setFeatureEnabled(12, 1);
				device.autoShutdown = true;
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "mDevice.AUTO_SHUTDOWN " + device.autoShutdown);
			}
			else
			{
				deviceManager.getRemoteManager().setFeatureEnabled(12, 0);
				device.autoShutdown = false;
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "mDevice.AUTO_SHUTDOWN " + device.autoShutdown);
			}
		}
	}
	
	/**
	 * When firmware updates are supported, the section is shown and the click listener attached.
	 * Otherwise the section becomes INVISIBLE, keeping its space, and taps do nothing. A null
	 * device leaves both unchanged.
	 */
	private void updateFirmwareVisibility()
	{
		if(device != null)
		{
			if((device.firmwareUpdateSupported))
			{
				firmwareSection.setVisibility(View.VISIBLE);
				firmwareUpdateItem.setOnClickListener(firmwareClickListener);
			}
			else
			{
				firmwareSection.setVisibility(View.INVISIBLE);
				firmwareUpdateItem.setOnClickListener(null);
			}
		}
	}

	/*==============================================================================
	 * Reset message
	 */
	private void showResetDefaultDialog()
	{
		try
		{
			// Asks the user to confirm before anything is sent; Cancel only dismisses.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String s = getResources().getString(R.string.speaker_reset_default_text);
			builder.setMessage(s);
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					try
					{
						if (deviceManager != null)
						{
							if (deviceManager.isConnected())
							{
								// The connection is checked again at confirm time, since it can
								// drop while the dialog is open. The defaults command is sent, a
								// progress dialog is shown for 5000 ms, delay(3000) is called on
								// the remote manager and the local defaults are restored. Message
								// 6 later redraws the screen from those restored values.
								deviceManager.getRemoteManager().resetToDefaults(1);
								// show it
								showProgressDialog(R.string.speaker_reset_default_title, R.string.reset_complete_text, 5000);
								deviceManager.getRemoteManager().delay(3000);
								device.restoreDefaultSettings();									
							}
						}

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

			});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});

			// Stored in resetDialog, the same field showFirmwareUpdateDialog uses.
			resetDialog = builder.create();
			resetDialog.show();
			
			MainActivity.registerDialog(resetDialog);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Confirms the install; OK calls startFirmwareUpgrade. The dialog replaces whatever
	 * resetDialog held before.
	 */
	private void showFirmwareUpdateDialog()
	{
	    try
	    {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String msg = getResources().getString(R.string.disconnect_device_fw_update);
			builder.setTitle(getResources().getString(R.string.installing_firmware));
			builder.setMessage(msg);
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					try
					{
						startFirmwareUpgrade();						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});

			resetDialog = builder.create();
			resetDialog.show();	
			
			MainActivity.registerDialog(resetDialog);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}	
	
	
	/**
	 * Puts the device into UPGRADING_IN_PROGRESS. It then records in preferences that an update
	 * was triggered, plus the device id when one is known. The preference writes happen even when
	 * deviceManager is null.
	 */
	private void startFirmwareUpgrade()
	{
	    try
	    { 
			if(deviceManager != null)
			{
				deviceManager.getRemoteManager().setFirmwareUpdate(SelfFirmwareUpdate.OPERATIONS.SET_STATE.getValue(), SelfFirmwareUpdate.STATES.UPGRADING_IN_PROGRESS.getValue());
			}

			PreferencesUtils.setFirmwareUpdateTrigger(getActivity(), true);
			if(device.firmwareDeviceId!=null)
			{
				PreferencesUtils.setFirmwareDeviceId(getActivity(), device.firmwareDeviceId);
			}
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
		
	/*==============================================================================
	 * Update the settings
	 */
	public void refreshSettings()
	{
		// Prompt controls first, then auto-sleep. Called by the receiver, onResume and message 6.
		updateAudioPromptUi();
		updateAutoSleepUi();
	}

	/*==============================================================================
	 * Bind views
	 */
	public void bindViews() 
	{
		// Runs first; it reads deviceManager and device, so onActivityCreated must already have
		// set them. Every view is looked up again on each resume.
		setupAutoStandbySpinner();

		audioPromptSpinner = (Spinner) getView().findViewById(R.id.audio_prompts_spinner);
		resetDefaultItem = getView().findViewById(R.id.speaker_reset_default_listitem);
		autoStandbyItem = getView().findViewById(R.id.auto_standby_listitem);
		autoShutdownCheckBox = (CheckBox) getView().findViewById(R.id.cb_enable_autoshut);
		audioPromptsLayout = (LinearLayout)getView().findViewById(R.id.audio_prompts_listitem);
		idleDescription = (TextView)getView().findViewById(R.id.speaker_idle_description);
		
		firmwareSection = getView().findViewById(R.id.speaker_firmware);
		firmwareUpdateItem = getView().findViewById(R.id.speaker_firmware_update_listitem);		
		firmwareUpdateText = (TextView)getView().findViewById(R.id.speaker_firmware_update_text);
		firmwareUpdateDescription = (TextView)getView().findViewById(R.id.speaker_firmware_update_description);
		firmwareUpdateNumber = (TextView)getView().findViewById(R.id.speaker_firmware_update_number);
		firmwareProgressBar = (ProgressBar)getView().findViewById(R.id.progressbar_waiting_fw_update);
		firmwareProgress = getView().findViewById(R.id.speaker_firmware_progress);
		rootLayout = getView().findViewById(R.id.linear_layout_root); 
		
		accountItem = getView().findViewById(R.id.view_account_item );
		generalItem = getView().findViewById(R.id.view_general_item );
		// The account row opens UserInformationFragment in R.id.main_container.
		if (accountItem != null)
		{
			accountItem.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{					
				     MainActivity.showFragment(getActivity(), R.id.main_container, new UserInformationFragment(), UserInformationFragment.class.getName(), R.string.account_info);
				}
			});
		}
		
		
		// Uses the same label mapping as the GET_STATE path of updateFirmwareUi, without dialogs
		// or spinner changes, so a resume only shows the cached state.
		if(device!=null)
		{
			firmwareState = device.firmwareState;

			String stateString = null;
			
			if(firmwareState==SelfFirmwareUpdate.STATES.IDLE.getValue())
			{
				stateString = getString(R.string.speaker_firmware_update);
			}
			else if(firmwareState == SelfFirmwareUpdate.STATES.CHECKING_UPDATE.getValue())
			{
				stateString = getString(R.string.speaker_firmware_update);
			}
			else if(firmwareState == SelfFirmwareUpdate.STATES.UPDATE_AVAILABLE_AWAITING_DOWNLOAD.getValue())
			{
				stateString = getString(R.string.speaker_firmware_update_new);	
			}
			else if(firmwareState == SelfFirmwareUpdate.STATES.DOWNLOADING_IN_PROGRESS.getValue())
			{
				stateString = getString(R.string.speaker_firmware_update_new);	
			}
			else if(firmwareState == SelfFirmwareUpdate.STATES.DOWNLOAD_READY_WAITING_INITIATE.getValue())
			{
				stateString = getString(R.string.speaker_firmware_update_new);	
			}
			else if(firmwareState == SelfFirmwareUpdate.STATES.UPGRADING_IN_PROGRESS.getValue())
			{
				stateString = getString(R.string.speaker_firmware_update_new);	
			}
			else
			{
				stateString = getString(R.string.speaker_firmware_update);	
			}
			if (firmwareUpdateText != null)
			{
				firmwareUpdateText.setText(stateString);
			}
		}		
		// Runs last because it needs firmwareSection and firmwareUpdateItem, which are looked up
		// above.
		updateFirmwareVisibility();
	}

	


	/*==============================================================================
	 * Audio prompt selector
	 */
	public void setupAudioPromptSpinner()
	{
		// Builds the labels the same way updateAudioPromptUi does, installs a new adapter over the
		// shared list and creates a new selection listener. It does not attach that listener; the
		// callers decide when.
		Log.debug("AvatarConnect.SpeakerSettingsFragment", "mDevice.VOICE_PROMPT_MODE_COUNT " + device.voicePromptModeCount);

		// Setup the array adapter
		audioPromptLabels.clear();
		if (device.voicePromptModeCount > 0)
		{
			for(int i=0; i<device.voicePromptModeCount; i++)
			{
				switch(device.voicePromptModes.get(i))
				{
				case 0:
					audioPromptLabels.add(getResources().getString(R.string.off));
					break;

				case 1: 
					audioPromptLabels.add(getResources().getString(R.string.tone_voice_prompts));
					break;

				case 2:
					audioPromptLabels.add(getResources().getString(R.string.tone_prompts));
					break;         	
				}
			}
		}

		// create an array adapter and tell it how we want items to look in our list
		audioPromptAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, audioPromptLabels)
		{
			// The cast assumes the dropdown row is a TextView; Android's
			// simple_spinner_dropdown_item root is a CheckedTextView, which is one.
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) 
			{
				View view = super.getDropDownView(position, convertView, parent);
				((TextView)view).setGravity(Gravity.CENTER);
				((TextView)view).setBackgroundResource(R.drawable.list_item_highlight);
				((TextView)view).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				if (smallText)
				{
					((TextView)view).setTextSize(14.0f);
				}
				else
				{
					((TextView)view).setTextSize(18.0f);
				}
				((TextView)view).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);
				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View view = super.getView(position, convertView, parent);
				((TextView)view).setGravity(Gravity.CENTER);
				((TextView)view).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				if (smallText)
				{
					((TextView)view).setTextSize(14.0f);
				}
				else
				{
					((TextView)view).setTextSize(18.0f);
				}
				((TextView)view).setShadowLayer(2.0f, 0.0f, 2.0f, 0x80000000);
				return view;
			}

		};

		if(audioPromptAdapter != null)
		{
			audioPromptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);				
		}

		if(audioPromptSpinner != null)
		{
			// apply the adapter to the spinner
			audioPromptSpinner.setAdapter(audioPromptAdapter);	
		}

		// on select this captures the selected item in the droplist 
		audioPromptListener = new AdapterView.OnItemSelectedListener() 
		{

			// The mode is chosen by comparing the selected label text, ignoring case, with the
			// three resource strings, not by position, because unknown codes leave gaps. For
			// example, pos 1 in [off, tone_prompts] sends code 2. The code is sent with a first
			// argument of 0 and mirrored into device.voicePromptMode.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) 
			{
				if (pos >= 0)
				{                		
					try
					{
						Log.debug("AvatarConnect.SpeakerSettingsFragment",  "pos :" + pos);
						// A position past the end of the list throws here; the catch below absorbs
						// it.
						String valueSelected = audioPromptLabels.get(pos).toString();

						if (valueSelected.equalsIgnoreCase(getResources().getString(R.string.off)))
						{
							if (deviceManager != null)
							{
								deviceManager.getRemoteManager().setVoicePromptMode(0, promptModeValues[0]);
								device.voicePromptMode = promptModeValues[0];
							}
						}
						else if (valueSelected.equalsIgnoreCase(getResources().getString(R.string.tone_voice_prompts)))
						{
							if (deviceManager != null)
							{
								deviceManager.getRemoteManager().setVoicePromptMode(0, promptModeValues[1]);
								device.voicePromptMode = promptModeValues[1];
							}
						}
						else if (valueSelected.equalsIgnoreCase(getResources().getString(R.string.tone_prompts)))
						{
							if (deviceManager != null)
							{
								deviceManager.getRemoteManager().setVoicePromptMode(0, promptModeValues[2]);
								device.voicePromptMode = promptModeValues[2];
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					// Set for any non-negative position, even when no label matched or nothing was
					// sent.
					audioPromptChanged = true;

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{

			}                        
		};
	}

	/**
	 * While connected, it queries support for feature 12, asks the device to refresh feature
	 * states and sets the standby selection. It then shows or hides the standby row, writes the
	 * idle description and loads the checkbox. Finally it enables the controls that
	 * setupCheckBoxListeners disabled.
	 */
	public void updateAutoSleepUi() 
	{
		if ((deviceManager.isConnected()) && (deviceManager != null))
		{
			autoSleepSupported = deviceManager.getRemoteManager().isFeatureSupported(12);

			deviceManager.getRemoteManager().refreshFeatureStates();
			
			Log.debug("AvatarConnect.SpeakerSettingsFragment", "mIsAutoSleepSupported " + autoSleepSupported);
		}

		if (autoSleepSupported)
		{
			autoStandbyItem.setVisibility(View.VISIBLE);
		}
		else
		{
			autoStandbyItem.setVisibility(View.GONE);
		}

		if ((deviceManager.isConnected()) && (deviceManager != null))
		{
			if (deviceManager.getRemoteManager().isFeatureEnabled(12))
			{
				// The listener is detached during setSelection so a selection set by code is not
				// sent as a user choice; a new listener is then attached.
				autoStandbySpinner.setOnItemSelectedListener(null);
				int pos = minutesToIndex(device.autoStandbyTime);			
				autoStandbySpinner.setSelection(pos, false);
				autoStandbySpinner.setOnItemSelectedListener(new AutoStandBySpinnerActivity());
			}
			else 
			{
				autoStandbySpinner.setOnItemSelectedListener(null);
				int pos = minutesToIndex(0);			
				autoStandbySpinner.setSelection(pos, false);
				autoStandbySpinner.setOnItemSelectedListener(new AutoStandBySpinnerActivity());
			}
		}

		if (device != null)
		{
			// The formatted standby time fills the argument of speaker_idle_desc.
			idleDescription.setText(getResources().getString(R.string.speaker_idle_desc, formatAutoStandbyTime()));
		}
		autoShutdownCheckBox.setChecked(device.autoShutdown);
		autoShutdownCheckBox.setEnabled(true);
		autoStandbyItem.setEnabled(true);
	}

	/*==============================================================================
	 * onActivityCreated()
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// Fetches the device manager from the AppServices singleton and registers the receiver, so
		// broadcasts arrive even before the first resume.
		super.onActivityCreated(savedInstanceState);
		Log.debug("AvatarConnect.SpeakerSettingsFragment", "onActivityCreated");
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		registerSettingsReceiver();  
	}

	/*==============================================================================
	 * onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}    

	/*==============================================================================
	 * onCreateView()
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_speaker_settings, container, false);
	}

	/*==============================================================================
	 * onPause()
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		// Broadcasts sent while paused are missed; onResume registers again and refreshes
		// everything to catch up.
		unregisterSettingsReceiver();        
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A pending redraw (message 6) must not run once the screen is gone.
		mHandler.removeMessages(6);
	}

	/*==============================================================================
	 * onResume()
	 */
	@Override
	public void onResume() 
	{
		// The order matters: bindViews needs the device from onActivityCreated. The prompt spinner
		// must be reset before refreshSettings enables it, and the check-box listeners set
		// controls disabled that refreshSettings then enables. The request for the last check time
		// is answered later by broadcast.
		super.onResume();
		Log.debug("AvatarConnect.SpeakerSettingsFragment", "onResume");

		bindViews();

		deviceManager = AppServices.getInstance().getDeviceManager();

		device = deviceManager.getDevice();

		
		usersManager = UsersManager.getInstance(getActivity());
		if (usersManager != null)
		{
			currentUser = usersManager.getCurrentUser();
			if (generalItem != null)
			{
				// The general row is visible only when accounts are enabled and a user is signed
				// in.
				if (MainActivity.accountEnable && (currentUser != null))
				{
					generalItem.setVisibility(View.VISIBLE);
				}
				else
				{
					generalItem.setVisibility(View.GONE);
				}
			}
		}
		registerSettingsReceiver();
		resetAudioPromptSpinner();
		setupResetListener();
		setupCheckBoxListeners();

		if (deviceManager != null)
		{
			// The answer comes back as a REFRESH_FIRMWARE_UPDATE broadcast with the GET_LAST_CHECK
			// operation.
			deviceManager.getRemoteManager().requestFirmwareUpdate(SelfFirmwareUpdate.OPERATIONS.GET_LAST_CHECK.getValue()); 
		}			

		refreshSettings();
		try
		{
			if (deviceManager != null && deviceManager.isConnected())
			{
				// Throwable is caught so a failure in reporting cannot break the resume.
				AnalyticsUtils.sendScreenUsage((SbxApplication)getActivity().getApplicationContext(), "Settings");
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		// The stored time is shown at once and replaced when the device's answer arrives.
		lastCheckTime = PreferencesUtils.getFirmwareCheckTime(getActivity());
		updateFirmwareUi(SelfFirmwareUpdate.OPERATIONS.GET_LAST_CHECK.getValue());
	}

	//Basic Handler
	public final Handler mHandler = new Handler()
	{
		// The no-argument Handler constructor binds to the Looper of the thread that creates the
		// fragment. Only message 6 does work; messages 1 to 4 are only logged.
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1:
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[MSG_REFRESH_DEVICE]");

				break;
			case 2:
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[MSG_UPDATE_SETTINGS]");

				break;
			case 3:
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[MSG_UPDATE_INDICATOR]");
				break;
			case 4:
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[MSG_SYNC_BUTTON_PROFILE]");
				break;  
			// Posted by showProgressDialog after its delay: it closes the progress dialog and
			// redraws every setting from the device fields.
			case 6:
				Log.debug("AvatarConnect.SpeakerSettingsFragment", "[MSG_DISMISS_PROGRESSDIALOG]");

				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				refreshSettings();

				break;
			}
		}
	};
}
