/*
 * Shows the connected device's audio sources in a two-page view pager, with input cards on page 0
 * and output cards on page 1, and sends the user's choices to the device. onActivityCreated must
 * run its steps in order: it reads screen size, fetches the device manager and device, loads card
 * data from SbxCardsManager, binds views, builds the pager and then attaches both list adapters.
 * Device state comes back as broadcasts to refreshReceiver, which re-checks the active rows
 * through selectInputItem and selectOutputItem from device.deviceMode, deviceModeIndex and
 * activeOutputMask. Renaming runs from a row's overflow menu through showRenameDialog to
 * renameSource, which writes the name to the device, to preferences and to the device object that
 * getView reads. A headphone listener posts message 1 to refreshHandler, which shows the connect
 * dialog; onPause removes the receiver, the listener and any pending message, and onResume
 * restores them.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;
import com.fennolor.apps.avatarconnect.widget.ViewPagerChild;
import com.fennolor.lib.protocolmgr.definitions.DeviceMode;
import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphone;
import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphoneState;
import com.fennolor.lib.protocolmgr.definitions.SpeakerOutputTarget;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.Managers.BluetoothHeadphoneManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as the item click listener for both the input and output lists; onItemClick tells them
 * apart by the parent view's id.
 */
public class SourceFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "AvatarConnect.SourceFragment";

	// Members
	private SbxDeviceManager deviceManager = null;
	/**
	 * Fetched again from deviceManager in onActivityCreated and onResume; most methods read
	 * deviceType, deviceMode, the per-card names and enabled flags, and activeOutputMask from it.
	 */
	private SbxDevice device = null;

	// Refresh Receiver
	private boolean receiverRegistered = false;

	/**
	 * Starting values only; each adapter's getCount overwrites its count from SbxCardsManager
	 * every time the list asks.
	 */
	private int mSourceCardCount = SbxCardsManager.SourcePage.getCount();
	private int mOutputCardCount = SbxCardsManager.OutputSourcePage.getCount();

	private boolean bFirstStart = true;

	// Tab strip related
	private int mSourceStampId = 0;
	/**
	 * Each row's ViewHolder stores the stamp that was current when the row was inflated, and
	 * getView reuses a recycled row only when both position and stamp match, so changing these
	 * values forces every row to be inflated again.
	 */
	private int mOutputStampId = 0;

	// member variables
	public int mScreenWidth;
	/**
	 * Pixel size written by updateOrientation; setupPager derives the tab width from mScreenWidth.
	 */
	public int mScreenHeight;

	private boolean isCompact = false;
	/**
	 * Read only in setupPager's branch for assignTabWidth == false, where either flag shrinks the
	 * usable width to three fifths.
	 */
	private boolean isLarge = false;

	private boolean showPagerTabs = true;
	/**
	 * Selects which width rule setupPager uses for the tab strip.
	 */
	private boolean assignTabWidth = true;

	ListView sourceList;
	ListView outputSourceList;
	String sourceTitles[];

	// * Custom Rename *
	private static int MODE_EDITABLE = 0x0;
	/**
	 * Evaluates to 1. showRenameDialog performs a rename only when its mode equals MODE_EDITABLE.
	 */
	private static int MODE_READONLY = MODE_EDITABLE + 0x1;
	// * Custom Rename *

	private MainListAdapter sourceAdapter = null;

	/**
	 * List position of the highlighted input row, or -1 for none. selectInputItem sets it for
	 * Sonic Carrier devices, and a click resets it to -1 until the device reports the new mode.
	 */
	private int mSelectedSourceIndex = -1;

	/**
	 * Taken from the remote manager in selectInputItem; for Iroar Go devices isSourceEnabled reads
	 * entries 2 and 3 from it.
	 */
	private boolean[] sourceEnabledFlags;
	private boolean sourceChanged = false;
	/**
	 * Copy of device.deviceMode taken in the last selectInputItem call; stays -1 until that first
	 * call.
	 */
	private int mCurrentSourceMode = -1;

	// View pager related
	private ImageView mTabStripBackground = null;
	private PagerSlidingTabStrip mPagerTabStrip = null;
	private ViewPagerChild mPager = null;
	private SourceFragment.ViewPagerAdapter mPagerAdapter = null;
	/**
	 * Created in setupPager and handed to the tab strip together with the pager.
	 */
	private SourceFragment.ViewPagerOnPageChangeListener mPagerOnPageChangeListener = null;

	/**
	 * setupPager sets this to 2 for Sonic Carrier devices and to 1 otherwise; it is the adapter
	 * count, the offscreen limit and the divisor for tab width.
	 */
	private int mPageCount = 2;
	private int mPreviousPage = 1;
	/**
	 * Updated only by selectInputPage and selectOutputPage, which save the old value in
	 * mPreviousPage.
	 */
	private int mCurrentPage = 0;

	/**
	 * The pager does not build its pages: instantiateItem returns these two views from the
	 * fragment layout, and destroyItem only hides them.
	 */
	private FrameLayout mInputSourcePage = null;
	private FrameLayout mOutputSourcePage = null;

	private AnimatorSet mInputAnimator = null;
	private AnimatorSet mOutputAnimator = null;

	/**
	 * Orientation recorded by the last updateOrientation call; setupPager uses two thirds of the
	 * screen width when this is landscape.
	 */
	private int initialOrientation = -1;

	/**
	 * List position of the highlighted output row, or -1 for none; OutputSourceListAdapter
	 * compares positions against it to colour and highlight rows.
	 */
	private int mSelectedOutputIndex = -1;

	private OutputSourceListAdapter outputAdapter = null;

	private String mCustomName = "";

	/**
	 * Kept so the text watcher can reach the positive button of the dialog that is currently
	 * showing.
	 */
	private AlertDialog renameDialog;
	private Button renameButton = null;
	/**
	 * Every toast in the rename flow is gated on this flag, so while it stays false the rename
	 * dialog shows none of them.
	 */
	private boolean showToasts = false;

	/**
	 * Set in onItemClick when the headphone output is picked while it is not yet the selected row.
	 * selectOutputItem starts a headphone scan once BT_OUT shows as active, and clears the flag on
	 * every call that has a device.
	 */
	private boolean mIsSwitchingBluetoothHeadphoneOutput = false;

	/**
	 * Kept so that a newer connect dialog, or an output-target refresh, can dismiss the one on
	 * screen.
	 */
	private AlertDialog connectDialog;

	private ImageView mBluetoothOutputManageButton = null;
	/**
	 * Set to the manage button and progress bar of the Bluetooth headphone row while that row is
	 * selected, and reset to null when it is not.
	 */
	private ProgressBar mBluetoothOutputProgressbar = null;

	/**
	 * Message 1 dismisses any open connect dialog and shows a fresh one; message 0 does nothing.
	 * The no-argument Handler binds to the looper of the thread that creates the fragment.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					break;
				case 1:
					// Dismissing first keeps at most one connect dialog on screen when message 1
					// arrives again.
					if (connectDialog != null) {
						connectDialog.dismiss();
					}

					showNewDeviceDialog();

					break;
			}
		}
	};
	/**
	 * Receives the seven actions added in registerRefreshReceiver and brings the lists in line
	 * with the device state. It is live from onActivityCreated or onResume until onPause.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
				Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON_ENABLE");
				// Hardware button and device mode changes both re-check the input and output rows.
				refreshViews();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
				Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE");
				refreshViews();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICEMODE_CUSTOM_NAME")) {
				Log.debug(TAG, "ACTION_REFRESH_DEVICEMODE_CUSTOM_NAME");
				// A changed custom name needs its row redrawn, because getView reads the name from
				// preferences on every draw.
				if (sourceAdapter != null) {
					sourceAdapter.notifyDataSetChanged();
					selectInputItem();
				}
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
				Log.debug(TAG, "ACTION_REFRESH_DEVICE");

				// A device refresh replaces both adapters instead of notifying them, so the list
				// drops its recycled rows and re-reads the card counts from SbxCardsManager.
				if (sourceList != null) {
					sourceList
							.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					sourceList.setOnItemClickListener(SourceFragment.this);
					sourceList.setAdapter(sourceAdapter = new MainListAdapter());
					sourceAdapter.notifyDataSetChanged();
				}

				if (outputSourceList != null) {
					outputSourceList
							.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					outputSourceList.setOnItemClickListener(SourceFragment.this);
					outputSourceList.setAdapter(outputAdapter = new OutputSourceListAdapter());
					outputAdapter.notifyDataSetChanged();
				}

				// The new adapters start with no highlight, so the active rows are checked again
				// from the device state.
				selectInputItem();
				selectOutputItem();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET")) {
				Log.debug(TAG, "ACTION_REFRESH_OUTPUT_TARGET");
				// A new output target closes the connect dialog, drops the cached headphones,
				// requests a new list and re-checks the output row.
				if (connectDialog != null) {
					connectDialog.dismiss();
				}

				resetBluetoothList();

				selectOutputItem();
				if (outputAdapter != null) {
					outputAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
				Log.debug(TAG, "ACTION_ON_DEVICE_CONNECTED");
				// Asks for the custom names that are still unknown once the device is connected.
				requestMissingStates();
			} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BLUETOOTH_HEADPHONE_LIST")) {
				Log.debug(TAG, "ACTION_ON_DEVICE_CONNECTED");
				// A new headphone list only needs the output rows redrawn, since the headphone row
				// reads the paired headphones on each draw.
				if (outputAdapter != null) {
					outputAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Shows the not-connected notice when the device manager reports no connection.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!deviceManager.isConnected()) {
				MainActivity.showDeviceNotConnected(getActivity());
			} else {
				view.getId();
			}
		}
	};

	/**
	 * Sends the source choice only while a device is connected. Any Throwable is caught and
	 * printed, so analytics can never interrupt the click handler that calls this.
	 */
	private void trackAnalytics(int mode, int index) {
		try {
			if (deviceManager != null && device != null && deviceManager.isConnected()) {
				AnalyticsUtils.sendSourceSelection((SbxApplication) getActivity().getApplicationContext(), mode, index);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * * Custom Rename * Shows the dialog for renaming a source card.
	 *
	 * @param defaultName
	 * @param sourceKey
	 * @param mode
	 */
	private void showRenameDialog(final String defaultName, final String sourceKey, final int mode) {
		try {
			// The preference stored under sourceKey holds the custom name; the value "UNKNOWN"
			// means none was set, so the field is prefilled with defaultName instead.
			String oldName = PreferencesUtils.getStringValue(getActivity(), sourceKey);

			// get rename_edittext.xml view
			View renameLogView = View.inflate(getActivity(), R.layout.rename_edittext, null);
			final EditText editableName = (EditText) renameLogView
					.findViewById(R.id.edittext_rename);
			ImageButton clearButton = (ImageButton) renameLogView.findViewById(R.id.btn_clear_text);

			if(oldName.equalsIgnoreCase("UNKNOWN")){
				editableName.setText(defaultName);
			}
			else{
				editableName.setText(oldName);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(R.string.rename_source_title));
			builder.setCancelable(true);
			builder.setView(renameLogView);

			// The text watcher is added after the field is prefilled, so prefilling fires none of
			// its callbacks.
			editableName.requestFocus();
			if(clearButton != null){
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (editableName != null) {
							editableName.setText("");
							editableName.setError(null);
						}
					}
				});
			}

			// The watcher keeps the OK button enabled only for names that are not blank, and warns
			// when the name reaches the length limit.
			if(editableName != null){
				editableName.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
						Log.debug(TAG, "[beforeTextChanged] s.length() : " + s.length() + " count : " + count + " s : " + s);
						// The positive button exists only once the dialog is shown, so it is
						// fetched here when the user first types rather than while the builder is
						// set up.
						if (renameDialog != null) {
							renameButton = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						}
						// beforeTextChanged sees the text before the edit, so with 19 characters
						// present, typing the 20th character triggers the warning.
						if (s.length() >= 19) {
							if (showToasts) {
								Toast.makeText(getActivity(), getString(R.string.max_custom_name_length), Toast.LENGTH_SHORT).show();
							}
						}
					}

					public void onTextChanged(CharSequence s, int start, int before,int count) {
						try {
							if (renameButton != null) {
								// The name cannot be empty or only spaces
								renameButton.setEnabled(!(TextUtils.isEmpty(s) || (s.toString().trim().isEmpty())));
								if (TextUtils.isEmpty(s) || s.toString().trim().length() == 0) {
									renameButton.setTextColor(getResources().getColor(R.color.grey));
								} else {
									renameButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			builder.setPositiveButton(getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The stored name is trimmed, and names longer than 20 characters
								// or left empty are refused. For example "  Living Room  " becomes
								// "Living Room" with length 11, which is written.
								String newName = editableName.getText().toString().trim();
								int writeLength = newName.length();

								// Nothing is written when no device is cached; a MODE_READONLY
								// call also writes nothing.
								if (device != null) {
									if (mode == MODE_EDITABLE) {
										if (writeLength > 20) {
											if (showToasts) {
												Toast.makeText(getActivity(),getString(R.string.max_custom_name_length),Toast.LENGTH_SHORT)
														.show();
											}
										} else if( writeLength == 0 ) {
											if (showToasts) {
												Toast.makeText(getActivity(),getString(R.string.empty_rename), Toast.LENGTH_SHORT).show();
											}
										}else {
											// Rename Name and Set to Device
											renameSource(sourceKey, newName, defaultName);

											// Here Display Rename Success Toast
											if (showToasts) {
												Toast.makeText(getActivity(),getString(R.string.rename_sucess),Toast.LENGTH_SHORT).show();
											}

											dialog.dismiss();
										}
									} else if (mode == MODE_READONLY) {
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			builder.setNegativeButton(getResources().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Saved in the field so the text watcher can fetch this dialog's positive button.
			renameDialog = builder.create();
			renameDialog.show();

			MainActivity.applyDialogStyle(renameDialog);//Make scrollable
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * * Custom Rename * Sends the new source name to the device and stores it.
	 *
	 * @param sourceKey
	 * @param name
	 * @param defaultName
	 */
	private void renameSource(String sourceKey,String name,String defaultName) {
		try {
			// Each write has three parts: setModeCustomName on the device, the preference that
			// getView and the dialog read, and the matching name field on the device object. An
			// unknown sourceKey matches no branch and writes nothing.
			if (deviceManager != null) {
				// a name of "default" restores the default name
				if(name.equalsIgnoreCase("default")){
					// The card key selects the mode value and an index: HDMI 1 to 4 use
					// HDMI_PLAYBACK with indexes 0 to 3, OPTICAL 1 and 2 use indexes 0 and 1, and
					// every other card uses index 0. Here defaultName is written in place of the
					// typed text.
					if(sourceKey.equalsIgnoreCase("card_Bluetooth")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.BLUETOOTH.getValue(), 0, defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_Bluetooth",defaultName);
						device.bluetoothName = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_1")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 0,defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_1",defaultName);
						device.hdmi1Name = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_2")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 1, defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_2",defaultName);
						device.hdmi2Name = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_3")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 2, defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_3",defaultName);
						device.hdmi3Name = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_4")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 3, defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_4",defaultName);
						device.hdmi4Name = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_OPTICAL_1")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.OPTICAL_PLAYBACK.getValue(),0, defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_OPTICAL_1",defaultName);
						device.optical1Name = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_OPTICAL_2")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.OPTICAL_PLAYBACK.getValue(),1, defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_OPTICAL_2",defaultName);
						device.optical2Name = defaultName;
					}

					else if(sourceKey.equalsIgnoreCase("card_ANDROID_TV")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.OTT_PLAYBACK.getValue(),0,defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_ANDROID_TV",defaultName);
						device.androidTvName = defaultName;
					}

					else if(sourceKey.equalsIgnoreCase("card_WIFI_AUDIO")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.WIFI_PLAYBACK.getValue(),0, defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_WIFI_AUDIO",defaultName);
						device.wifiAudioName = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_RCA")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.RCA_PLAYBACK.getValue(),0,defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_RCA",defaultName);
						device.rcaName = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_ARC")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_ARC_PLAYBACK.getValue(), 0,defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_ARC",defaultName);
						device.hdmiArcName = defaultName;
					}
					else if(sourceKey.equalsIgnoreCase("card_AUX_1")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.AUX_PLAYBACK.getValue(), 0,defaultName);
						PreferencesUtils.setStringValue(getActivity(),"card_AUX_1",defaultName);
						device.aux1Name = defaultName;
					}
				}
				else {
					// Same key-to-mode table as the branch above, but it writes the typed name.
					if(sourceKey.equalsIgnoreCase("card_Bluetooth")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.BLUETOOTH.getValue(), 0, name);
						PreferencesUtils.setStringValue(getActivity(),"card_Bluetooth",name);
						device.bluetoothName = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_1")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 0,name);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_1",name);
						device.hdmi1Name = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_2")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 1, name);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_2",name);
						device.hdmi2Name = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_3")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 2, name);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_3",name);
						device.hdmi3Name = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_4")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 3,name);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_4",name);
						device.hdmi4Name = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_OPTICAL_1")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.OPTICAL_PLAYBACK.getValue(),0, name);
						PreferencesUtils.setStringValue(getActivity(),"card_OPTICAL_1",name);
						device.optical1Name = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_OPTICAL_2")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.OPTICAL_PLAYBACK.getValue(),1, name);
						PreferencesUtils.setStringValue(getActivity(),"card_OPTICAL_2",name);
						device.optical2Name = name;
					}

					else if(sourceKey.equalsIgnoreCase("card_ANDROID_TV")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.OTT_PLAYBACK.getValue(),0, name);
						PreferencesUtils.setStringValue(getActivity(),"card_ANDROID_TV",name);
						device.androidTvName = name;
					}

					else if(sourceKey.equalsIgnoreCase("card_WIFI_AUDIO")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.WIFI_PLAYBACK.getValue(),0, name);
						PreferencesUtils.setStringValue(getActivity(),"card_WIFI_AUDIO", name);
						device.wifiAudioName = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_RCA")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.RCA_PLAYBACK.getValue(),0, name);
						PreferencesUtils.setStringValue(getActivity(),"card_RCA", name);
						device.rcaName = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_HDMI_ARC")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.HDMI_ARC_PLAYBACK.getValue(), 0,name);
						PreferencesUtils.setStringValue(getActivity(),"card_HDMI_ARC",name);
						device.hdmiArcName = name;
					}
					else if(sourceKey.equalsIgnoreCase("card_AUX_1")){
						deviceManager.getRemoteManager().setModeCustomName(DeviceMode.MODES.AUX_PLAYBACK.getValue(), 0, name);
						PreferencesUtils.setStringValue(getActivity(),"card_AUX_1",name);
						device.aux1Name = name;
					}
				}


				Log.debug(TAG, "Rename successful");

				// refresh the list to show the new name
				if(sourceAdapter != null){
					sourceAdapter.notifyDataSetChanged();
					selectInputItem();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs when the pager moves to page 0, or on every call when changeOnly is true, which
	 * refreshes the tab strip without moving mCurrentPage. Example: from page 1,
	 * selectInputPage(false) sets mPreviousPage to 1 and mCurrentPage to 0.
	 */
	private void selectInputPage(boolean changeOnly) {
		if (mCurrentPage != 0 || changeOnly) {
			// Animator.isStarted exists only from API 14, so older platforms check isRunning
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (mInputAnimator != null && mInputAnimator.isStarted()) {
					mInputAnimator.end();
				}
			} else {
				if (mInputAnimator != null && mInputAnimator.isRunning()) {
					mInputAnimator.end();
				}
			}

			// With changeOnly the page fields stay as they are and only the tab strip redraws.
			if (changeOnly != true) {
				mPreviousPage = mCurrentPage;
				mCurrentPage = 0;
			}

			if (mPagerTabStrip != null) {
				mPagerTabStrip.notifyPageTabsChanged();
			}
		}
	}

	/**
	 * Counterpart of selectInputPage for page 1, with the same changeOnly rule.
	 */
	private void selectOutputPage(boolean changeOnly) {
		if (mCurrentPage != 1 || changeOnly) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (mInputAnimator != null && mInputAnimator.isStarted()) {
					mInputAnimator.end();
				}
			} else {
				if (mInputAnimator != null && mInputAnimator.isRunning()) {
					mInputAnimator.end();
				}
			}

			if (changeOnly != true) {
				mPreviousPage = mCurrentPage;
				mCurrentPage = 1;
			}

			if (mPagerTabStrip != null) {
				mPagerTabStrip.notifyPageTabsChanged();
			}
		}
	}

	/**
	 * Sizes the tab strip and page count for the current device and screen. With no cached device,
	 * mPageCount keeps its previous value, which starts at 2.
	 */
	private void setupPager(boolean initTabs) {

		Log.error(TAG, "[initDataSource]");

		if (device != null) {
			if (DeviceUtils.isSonicCarrier(device.deviceType)) {
				mPageCount = 2;
			} else {
				mPageCount = 1;
			}
		}

		if (mPager != null) {
			int w = 0;

			mPager.setChildMode(false);
			// An offscreen limit equal to the page count keeps both pages attached, so the two
			// lists are never torn down while the user swipes.
			mPager.setOffscreenPageLimit(mPageCount);
			mPager.setAdapter(mPagerAdapter = new SourceFragment.ViewPagerAdapter());

			if (assignTabWidth) {
				if (mPagerTabStrip != null) {
					w = mPager.getWidth();

					if (assignTabWidth) {
						// Portrait uses the whole screen width and landscape uses two thirds.
						// Example: 1920 px in landscape gives 1280, and with 2 pages each tab is
						// at least 640 px wide.
						if (initialOrientation != Configuration.ORIENTATION_LANDSCAPE) {
							w = mScreenWidth;
						} else {
							w = ((mScreenWidth * 2) / 3);
						}
					} else {
						int sbWidth = (int) Utils.dipToPixels(410.0f);
						try {
							// use the width of the first parent that has been laid out
							View vp = mPager;
							while (vp != null && vp.getParent() instanceof View) {
								vp = (View) vp.getParent();
								if (vp != null) {
									w = vp.getWidth();
									if (w > 0) {
										sbWidth = w;
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						w = sbWidth;
					}

					Log.debug(TAG, "mScreenWidth : " + mScreenWidth);

					if (w > 0) {
						Log.debug(TAG, "w : " + w + " tabMinWidth : " + ((w * 1) / mPageCount));

						// Minimum tab width is the width split evenly across pages; a 1080 px
						// portrait width with 2 pages gives 540 px per tab.
						mPagerTabStrip.setTabMinWidth((w * 1) / mPageCount);
					}

					mPagerTabStrip.setOnPageChangeListener(mPagerOnPageChangeListener = new SourceFragment.ViewPagerOnPageChangeListener());
					mPagerTabStrip.setViewPager(mPager);
				}
			} else {
				if (mPagerTabStrip != null) {
					w = mPager.getWidth();

					if (assignTabWidth) {
						if (initialOrientation != Configuration.ORIENTATION_LANDSCAPE) {
							w = mScreenWidth;
						} else {
							w = ((mScreenWidth * 2) / 3);
						}
					} else {
						// Falls back to 410dp when no ancestor of the pager has been laid out with
						// a positive width.
						int sbWidth = (int) Utils.dipToPixels(410.0f);
						try {
							// use the width of the first parent that has been laid out
							View vp = mPager;
							// Walks up the view tree and takes the width of the first ancestor
							// that already has a positive width.
							while (vp != null && vp.getParent() instanceof View) {
								vp = (View) vp.getParent();
								if (vp != null) {
									w = vp.getWidth();
									if (w > 0) {
										sbWidth = w;
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						w = sbWidth;
					}

					if (w > 0) {
						// Compact and large layouts keep two fifths for the drawer. Example: 1000
						// px becomes 600, and with 2 pages each tab gets 300.
						if (isCompact || isLarge) {
							// Space for drawer
							w = (w * 3) / 5;
						}

						mPagerTabStrip.setTabMinWidth((w * 1) / mPageCount);
					}

					mPagerTabStrip.setOnPageChangeListener(mPagerOnPageChangeListener = new SourceFragment.ViewPagerOnPageChangeListener());
					mPagerTabStrip.setViewPager(mPager);
				}

			}

			// A single page needs no tabs, so the strip and its background are hidden and the
			// pager fills its parent from the top.
			if (mPageCount <= 1) {
				if (mPagerTabStrip != null) {
					mPagerTabStrip.setVisibility(View.GONE);
					// Clearing the field makes later page selection calls skip
					// notifyPageTabsChanged; only bindViews finds the strip again.
					mPagerTabStrip = null;
				}

				if (mTabStripBackground != null) {
					mTabStripBackground.setVisibility(View.GONE);
				}

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				if (params != null) {
					params.topMargin = 0;
					mPager.setLayoutParams(params);
				}
			} else {
				if (mPagerTabStrip != null) {
					mPagerTabStrip.setVisibility(View.VISIBLE);
				}

				if (mTabStripBackground != null) {
					mTabStripBackground.setVisibility(View.VISIBLE);
				}

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				if (params != null) {
					// Fills Utils.displayMetrics from this fragment's resources when it is still
					// unset, before the 48dp margin is converted to pixels.
					if (Utils.displayMetrics == null) {
						Utils.displayMetrics = getResources().getDisplayMetrics();
					}

					// The 48dp top margin leaves room for the visible tab strip above the pages.
					params.topMargin = (int ) Utils.dipToPixels(48.0f);

					mPager.setLayoutParams(params);
				}
			}

		}

	}

	/**
	 * Offers to open the headphone discovery screen. refreshHandler calls this once no paired
	 * headphones remain.
	 */
	private void showNewDeviceDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.connect_new_device_description));
			builder.setTitle(getString(R.string.connect_new_device_title));
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.connect),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							MainActivity.showFragment(getActivity(), -1, new BluetoothHeadphoneDiscoveryFragment(),
									BluetoothHeadphoneDiscoveryFragment.class.getName(), R.string.bluetooth_headphones);
						}
					});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Stored in connectDialog so that refreshHandler and the output-target broadcast can
			// close it.
			connectDialog = builder.create();
			connectDialog.show();

			// AlertDialog.getButton returns null until the dialog is shown, so the colours are set
			// only after show().
			Button positiveButton = connectDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
			}
			Button negativeButton = connectDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Requests the custom names that the device has not reported yet.
	private void requestMissingStates() {
		try {
			// Only Sonic Carrier devices are asked. A null name field means that name has not
			// arrived yet, so repeated calls from onResume and the connect broadcast request only
			// the names still missing.
			if (device != null && DeviceUtils.isSonicCarrier(device.deviceType)) {
				if (device.bluetoothName == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.BLUETOOTH.getValue(), 0);
				}
				if (device.sd1Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.SD_PLAYBACK.getValue(), 0);
				}
				if (device.sd2Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.SD_PLAYBACK.getValue(), 1);
				}
				if (device.sd3Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.SD_PLAYBACK.getValue(), 2);
				}
				if (device.sd4Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.SD_PLAYBACK.getValue(), 3);
				}
				if (device.usb1Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 0);
				}
				if (device.usb2Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue(), 1);
				}
				if (device.aux1Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.AUX_PLAYBACK.getValue(), 0);
				}
				if (device.hdmi1Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 0);
				}
				if (device.hdmi2Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 1);
				}
				if (device.hdmi3Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 2);
				}
				if (device.hdmi4Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.HDMI_PLAYBACK.getValue(), 3);
				}
				if (device.rcaName == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.RCA_PLAYBACK.getValue(), 0);
				}
				if (device.optical1Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.OPTICAL_PLAYBACK.getValue(), 0);
				}
				if (device.optical2Name == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.OPTICAL_PLAYBACK.getValue(), 1);
				}
				if (device.androidTvName == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.OTT_PLAYBACK.getValue(), 0);
				}
				if (device.hdmiArcName == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.HDMI_ARC_PLAYBACK.getValue(), 0);
				}
				if (device.wifiAudioName == null) {
					deviceManager.getRemoteManager().requestModeCustomName(DeviceMode.MODES.WIFI_PLAYBACK.getValue(), 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerRefreshReceiver() {
		// The flag keeps onActivityCreated and onResume from registering the same receiver twice,
		// and stops onPause from unregistering one that is not registered.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICEMODE_CUSTOM_NAME");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BLUETOOTH_HEADPHONE_LIST");
			getActivity().registerReceiver(refreshReceiver, filter);
		}
		receiverRegistered = true;
	}

	private void unregisterRefreshReceiver() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
		receiverRegistered = false;
	}

	/**
	 * Replaces the single listener held by BluetoothHeadphoneManager.Companion; onPause sets it
	 * back to null.
	 */
	private void registerBluetoothListener() {
		BluetoothHeadphoneManager.Companion.setHeadphoneListener(new BluetoothHeadphoneManager.BluetoothHeadphoneListener() {
			@Override
			public void onPairedCountChanged() {
				// with no paired headphone left, offer to connect a new one
				if (BluetoothHeadphoneManager.Companion.getNumberOfBluetoothHeadphonePaired() == 0 && refreshHandler != null) {
					// Removing any pending message first means a burst of count changes within 500
					// ms produces a single connect dialog.
					refreshHandler.removeMessages(1);
					refreshHandler.sendEmptyMessageDelayed(1, 500L);
				}
			}

			@Override
			public void onStateChanged(@NotNull BluetoothHeadphoneState state) {
			}

			@Override
			public void onConnected() {
				Log.debug(TAG, "device connected");
			}

			@Override
			public void onDisconnected() {
				Log.debug(TAG, "connection failed");
			}
		});
	}

	/**
	 * Clears the cached headphones, sends selectHeadphone(255) and asks for a fresh list.
	 * The REFRESH_BLUETOOTH_HEADPHONE_LIST broadcast later redraws the output list. It needs a
	 * device, and deviceManager is used unchecked.
	 */
	private void resetBluetoothList() {
		if (device != null) {
			// After this clear, the selected headphone row shows the current headphone's address
			// instead of its name until a new list arrives, because its lookup in the paired map
			// finds nothing.
			BluetoothHeadphoneManager.Companion.getPairedHeadphones().clear();
			deviceManager.getRemoteManager().selectHeadphone(255);
			deviceManager.getRemoteManager().requestHeadphoneList();
		}
	}

	/****************************** PagerSlidingTabStrip related **************************/
	// Pager aux class
	private class ViewPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.TextTabProvider {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.error(TAG, "[ViewPagerAdapter.destroyItem] " + position);

			View v = ((View) object);

			if (v != null) {
				v.setTranslationX(0.0f);
				v.setScaleX(1.0f);
				v.setScaleY(1.0f);
				v.setAlpha(1.0f);

				v.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public int getCount() {
			return mPageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			Log.error(TAG, "[ViewPagerAdapter.getPageTitle]");

			String pageTitle = "";

			if (position == 0) {
				pageTitle = getContext().getResources().getString(R.string.input_source);
			} else if (position == 1) {
				pageTitle = getContext().getResources().getString(R.string.output_source);
			}

			return pageTitle;
		}

		/** PagerSlidingTabStrip */
		@Override
		public int getPageTitleColor(int position, boolean selected) {

			Log.error(TAG, "[ViewPagerAdapter.getPageTitleColor]");

			int textColor = -1;

			if (selected == true) {
				textColor = getResources().getColor(R.color.colorAccent);
			}

			return textColor;
		}

		/** PagerSlidingTabStrip */
		@Override
		public float getPageWidth(int position) {
			Log.error(TAG, "[ViewPagerAdapter.getPageWidth]");

			return 1.0f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Log.error(TAG, "[ViewPagerAdapter.instantiateItem] " + position);

			View v = null;

			if (position == 1) {
				v = mOutputSourcePage;
			} else {
				v = mInputSourcePage;
			}

			if (v != null) {
				v.setTranslationX(0.0f);
				v.setScaleX(1.0f);
				v.setScaleY(1.0f);
				v.setAlpha(1.0f);

				v.setVisibility(View.VISIBLE);
			}

			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			Log.error(TAG, "[ViewPagerAdapter.isViewFromObject]");

			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			Log.error(TAG, "[ViewPagerAdapter.restoreState]");
		}

		@Override
		public Parcelable saveState() {
			Log.error(TAG, "[ViewPagerAdapter.saveState]");
			return null;
		}

		@Override
		public void setPrimaryItem (ViewGroup container,int position,Object object){
			Log.error(TAG, "[ViewPagerAdapter.setPrimaryItem] " + position);

			if (position == 0) {
				selectInputPage(false);
			} else if (position == 1) {
				selectOutputPage(false);
			}
		}

	}

	/**
	 * Empty callbacks; setupPager gives this to the tab strip.
	 */
	private class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.debug(TAG, "[onActivityCreated]");

		updateOrientation();

		Log.debug(TAG, "[onActivityCreated] Window screensize " + mScreenWidth + "x" + mScreenHeight);

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		sourceTitles = new String[] { getResources().getString(R.string.sd_music),
				getResources().getString(R.string.usb_playback), getResources().getString(R.string.aux_playback) };

		// Card data has to be loaded before the adapters are created, since their getCount and
		// getView read SbxCardsManager.
		SbxCardsManager.loadAllCardsInfo(getActivity());

		bindViews();

		setupPager(true);

		onReady();

		registerRefreshReceiver();

		if (sourceList != null) {
			sourceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			sourceList.setOnItemClickListener(this);
			sourceList.setAdapter(sourceAdapter = new MainListAdapter());
			sourceAdapter.notifyDataSetChanged();
		}

		if (outputSourceList != null) {
			outputSourceList.setOnItemClickListener(this);
			outputSourceList.setAdapter(outputAdapter = new OutputSourceListAdapter());
			outputAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Log.error(TAG, "[onConfigurationChanged]");

		super.onConfigurationChanged(newConfig);

		updateOrientation();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.debug(TAG, "[onCreate]");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		return inflater.inflate(R.layout.fragment_source, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.lvSource: {
				Log.debug(TAG, "lvSource " + "");
				try {
					if (deviceManager.isConnected() == false) {
						MainActivity.showDeviceNotConnected(getActivity());
						sourceList.setItemChecked(mCurrentSourceMode + 1, true);
						break;
					}

					// For Iroar Go devices in mode 13 or 21 the click is refused: the current row
					// is checked again and an ERROR_DEVICE_BUSY refresh error is broadcast.
					if (DeviceUtils.isIroarGo(device.deviceType)) {
						if (device.deviceMode == 13 || device.deviceMode == 21) {
							selectInputItem();
							deviceManager.notifyAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR",
									SbxRemoteManager.ERROR_DEVICE_BUSY, 1);
							break;
						}

						deviceManager.getRemoteManager().setDeviceMode(SbxCardsManager.SourcePage.sourceModes.get(position));
					} else if (DeviceUtils.isSonicCarrier(device.deviceType)) {
						// Sonic Carrier devices take a mode value converted from the card's
						// sourceModes entry, plus an index derived from the card's code name.
						deviceManager.getRemoteManager().setDeviceMode(
								SbxCardsManager.getDeviceModeValue(SbxCardsManager.SourcePage.sourceModes.get(position)),
								SbxCardsManager.getCardIndex(
										SbxCardsManager.SourcePage.codeNames.get(position)));
						Log.debug(TAG, "SbxCardsManager.SourcePage.ITEMS_MODE.get(position) "
								+ String.valueOf(SbxCardsManager.SourcePage.sourceModes.get(position)) + " index "
								+ SbxCardsManager.getCardIndex(SbxCardsManager.SourcePage.codeNames.get(position)));

						// save selected source to shared preferences
						if(SbxCardsManager.SourcePage.sourceModes.get(position) != 26){
							int count = PreferencesUtils.getSourceCount(getActivity());
							int tmpCount = count + 1;
							PreferencesUtils.setLastSource(getActivity(),
									SbxCardsManager.SourcePage.codeNames.get(position).toString(),tmpCount);
							PreferencesUtils.setSourceCount(getActivity(),tmpCount);// store current counter to preferences

							Log.debug(TAG,"setSelectedSource : " + SbxCardsManager.SourcePage.codeNames.get(position).toString() + " prefCount : " + tmpCount);
						}

						// The row is unchecked and the highlight cleared until selectInputItem
						// marks the mode the device reports back.
						if (sourceList != null) {
							sourceList.setItemChecked(position, false);
							mSelectedSourceIndex = -1;
						}

						trackAnalytics(SbxCardsManager.SourcePage.sourceModes.get(position), SbxCardsManager.getCardIndex(SbxCardsManager.SourcePage.codeNames.get(position)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}

			case R.id.lvSource_output: {
				try {
					if (deviceManager.isConnected() == false) {
						MainActivity.showDeviceNotConnected(getActivity());
						outputSourceList.setItemChecked(0, true);
						break;
					}

					Log.debug(TAG, "lvSource_output " + "");

					Log.debug(TAG,
							"setSelectedOutputSource : " + SbxCardsManager.OutputSourcePage.codeNames.get(position).toString());

					// Output bitmask sent with SET_OUTPUT: 2 for the speaker card, 16 for
					// Bluetooth headphones, 8 for RCA out, and 0 for any other card.
					long exclusive = 0L;
					if (SbxCardsManager.OutputSourcePage.codeNames.get(position).toString().equalsIgnoreCase(("card_SPEAKER"))) {
						exclusive = 2L;
					} else if (SbxCardsManager.OutputSourcePage.codeNames.get(position).toString().equalsIgnoreCase(("card_BT_HEADPHONE"))) {
						exclusive = 16L;

						// The switching flag is raised only when the headphone row was not already
						// selected, so reselecting it does not start another scan.
						if (mSelectedOutputIndex != SbxCardsManager.OutputSourcePage.getPosition(getActivity(),
								"card_BT_HEADPHONE", 0)) {
							mIsSwitchingBluetoothHeadphoneOutput = true;
						}
					} else if (SbxCardsManager.OutputSourcePage.codeNames.get(position).toString().equalsIgnoreCase(("card_RCA_OUT"))) {
						exclusive = 8L;
					}

					deviceManager.getRemoteManager().setOutputTarget(SpeakerOutputTarget.OPERATIONS.SET_OUTPUT.getValue(), exclusive);
					Log.debug(TAG, "exclusive : " + exclusive);

					if (outputSourceList != null) {
						outputSourceList.setItemChecked(position, false);
						mSelectedOutputIndex = -1;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.debug(TAG, "[onPause]");

		unregisterRefreshReceiver();

		// onResume sets the listener again.
		BluetoothHeadphoneManager.Companion.setHeadphoneListener(null);
		refreshHandler.removeMessages(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.debug(TAG, "[onResume]");

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		registerRefreshReceiver();

		refreshViews();

		try {
			if (deviceManager != null && deviceManager.isConnected()) {
				AnalyticsUtils.sendScreenUsage((SbxApplication) getActivity().getApplicationContext(), "Sources");
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		requestMissingStates();

		registerBluetoothListener();

		deviceManager.getRemoteManager().requestHeadphoneList();
	}

	public void refreshViews() {
		selectInputItem();
		selectOutputItem();
	}

	/**
	 * True when any bit of bitmask is set in device.activeOutputMask, and false with no device.
	 * Example: a mask of 18 ANDed with 16 gives 16, so true.
	 */
	public boolean isOutputTargetActive(long bitmask) {

		boolean isOutputTarget = false;

		if (device != null) {
			if ((device.activeOutputMask & bitmask) != 0) {
				isOutputTarget = true;
			}

			Log.debug(TAG,"[checkOutputTarget] ACTIVE_OUTPUT_SOURCE_MASK " + device.activeOutputMask + " bitmask : "
					+ bitmask + " isOutputTarget : " + isOutputTarget);
		}

		return isOutputTarget;
	}

	/**
	 * Outputs are checked in priority order. Active LINE_OUT checks nothing; otherwise
	 * POWER_AMP_OUT checks the speaker. If not, an active HEADPHONE checks nothing; otherwise
	 * RCA_OUT and then BT_OUT check their cards, and BT_OUT also starts a scan when a switch is
	 * pending.
	 */
	public void selectOutputItem() {
		try {
			if (device != null) {
				if (!isOutputTargetActive(SpeakerOutputTarget.OUTPUTMASK.LINE_OUT.getValue())) {
					if (isOutputTargetActive(SpeakerOutputTarget.OUTPUTMASK.POWER_AMP_OUT.getValue())) {
						outputSourceList.setItemChecked(SbxCardsManager.OutputSourcePage.codeNames.indexOf("card_SPEAKER"), true);
						mSelectedOutputIndex = SbxCardsManager.OutputSourcePage.getPosition(getActivity(),
								"card_SPEAKER", 0);
					} else if (!isOutputTargetActive(SpeakerOutputTarget.OUTPUTMASK.HEADPHONE.getValue())) {
						if (isOutputTargetActive(SpeakerOutputTarget.OUTPUTMASK.RCA_OUT.getValue())) {
							outputSourceList.setItemChecked(SbxCardsManager.OutputSourcePage.codeNames.indexOf("card_RCA_OUT"), true);
							mSelectedOutputIndex = SbxCardsManager.OutputSourcePage.getPosition(
									getActivity(), "card_RCA_OUT", 0);
						} else if (isOutputTargetActive(SpeakerOutputTarget.OUTPUTMASK.BT_OUT.getValue())) {
							outputSourceList.setItemChecked(SbxCardsManager.OutputSourcePage.codeNames.indexOf("card_BT_HEADPHONE"), true);
							mSelectedOutputIndex = SbxCardsManager.OutputSourcePage.getPosition(
									getActivity(), "card_BT_HEADPHONE", 0);
							if (mIsSwitchingBluetoothHeadphoneOutput == true) {
								if (deviceManager != null) {
									BluetoothHeadphoneManager.Companion.setScanning(true);
									deviceManager.getRemoteManager().startHeadphoneScan();
								}
							}
						}
					}
				}

				// Cleared whenever a device is present, whether or not a scan started, so a
				// pending switch lasts for one output check only.
				mIsSwitchingBluetoothHeadphoneOutput = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the row that matches the reported mode, then notifies the adapter so the highlight is
	 * drawn again. Iroar Go and the fallback branch share one mapping, where mode 13 uses
	 * MainActivity.mainIndex. Sonic Carrier also sets mSelectedSourceIndex and uses
	 * deviceModeIndex for HDMI and optical modes.
	 */
	public void selectInputItem() {
		if (deviceManager != null) {
			try {
				mCurrentSourceMode = device.deviceMode;

				sourceEnabledFlags = deviceManager.getRemoteManager().getFeatureFlags();

				if (DeviceUtils.isIroarGo(device.deviceType)) {
					switch (mCurrentSourceMode) {
						case 0:
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_Bluetooth"), true);
							break;
						case 3:
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_AUXPlayback"), true);
							break;
						case 5:
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_USBSpeaker"), true);
							break;
						case 13:
							switch (MainActivity.mainIndex) {
								case 0: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_Bluetooth"), true);
									break;
								}
								case 1: {
									sourceList.setItemChecked(0, true);
									break;
								}
								case 2: {
									sourceList.setItemChecked(0, true);
									break;
								}
								case 3: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_USBSpeaker"), true);
									break;
								}
								case 5: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_AUXPlayback"), true);
									break;
								}
							}
							break;
						default:
							sourceList.setItemChecked(0, true);
					}
				} else if (DeviceUtils.isSonicCarrier(device.deviceType)) {
					switch (mCurrentSourceMode) {
						case 0: {
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_Bluetooth"), true);
							mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
									"card_Bluetooth", 0);
							break;
						}
						case 3: {
							sourceList
									.setItemChecked(SbxCardsManager.SourcePage.codeNames.indexOf("card_AUX_1"), true);
							mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
									"card_AUX_1", 0);
							break;
						}
						case 23: {
							// For mode 23, deviceModeIndex picks the HDMI card; for example index
							// 2 checks card_HDMI_3. An index outside 0 to 3 leaves the previous
							// check in place.
							switch (device.deviceModeIndex) {
								case 0x0: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_HDMI_1"), true);
									mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
											"card_HDMI_1", 0);
									break;
								}
								case 0x1: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_HDMI_2"), true);
									mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
											"card_HDMI_2", 0);
									break;
								}
								case 0x2: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_HDMI_3"), true);
									mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
											"card_HDMI_3", 0);
									break;
								}
								case 0x3: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_HDMI_4"), true);
									mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
											"card_HDMI_4", 0);
									break;
								}
							}
							break;
						}
						case 24: {
							sourceList.setItemChecked(SbxCardsManager.SourcePage.codeNames.indexOf("card_RCA"), true);
							mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
									"card_RCA", 0);
							break;
						}
						case 25: {
							switch (device.deviceModeIndex) {
								case 0x0: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_OPTICAL_1"), true);
									mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
											"card_OPTICAL_1", 0);
									break;
								}
								case 0x1: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_OPTICAL_2"), true);
									mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
											"card_OPTICAL_2", 0);
									break;
								}
							}
							break;
						}
						case 26: {
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_ANDROID_TV"), true);
							mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
									"card_ANDROID_TV", 0);
							break;
						}
						case 27: {
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_HDMI_ARC"), true);
							mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
									"card_HDMI_ARC", 0);
							break;
						}
						case 28: {
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_WIFI_AUDIO"), true);
							mSelectedSourceIndex = SbxCardsManager.SourcePage.getPosition(getActivity(),
									"card_WIFI_AUDIO", 0);
							break;
						}
						default: {
							// An unmatched Sonic Carrier mode checks row 1 and leaves
							// mSelectedSourceIndex unchanged.
							sourceList.setItemChecked(1, true);
							break;
						}
					}
				} else {
					switch (mCurrentSourceMode) {
						case 0:
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_Bluetooth"), true);
							break;
						case 3:
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_AUXPlayback"), true);
							break;
						case 5:
							sourceList.setItemChecked(
									SbxCardsManager.SourcePage.codeNames.indexOf("card_USBSpeaker"), true);
							break;
						case 13:
							switch (MainActivity.mainIndex) {
								case 0: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_Bluetooth"), true);
									break;
								}
								case 1: {
									sourceList.setItemChecked(0, true);
									break;
								}
								case 2: {
									sourceList.setItemChecked(0, true);
									break;
								}
								case 3: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_USBSpeaker"), true);
									break;
								}
								case 5: {
									sourceList.setItemChecked(
											SbxCardsManager.SourcePage.codeNames.indexOf("card_AUXPlayback"), true);
									break;
								}
							}
							break;
						default:
							sourceList.setItemChecked(0, true);
					}
				}

				sourceAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false with no device manager, for an unknown key, and for device types other than
	 * Iroar Go and Sonic Carrier. Iroar Go reads feature flags 2 and 3 for AUX and USB; Sonic
	 * Carrier reads the device's per-card flags.
	 */
	public boolean isSourceEnabled(String key) {
		synchronized (this) {
			boolean enabled = false;

			if (deviceManager != null) {
				if (DeviceUtils.isIroarGo(device.deviceType)) {
					if (key.equalsIgnoreCase("card_AUXPlayback")) {
						enabled = sourceEnabledFlags[2];
					} else if (key.equalsIgnoreCase("card_USBSpeaker")) {
						enabled = sourceEnabledFlags[3];
					}
				} else if (DeviceUtils.isSonicCarrier(device.deviceType)) {
					if (key.equalsIgnoreCase("card_Bluetooth")) {
						enabled = device.bluetoothEnabled;
					} else if (key.equalsIgnoreCase("card_HDMI_1")) {
						enabled = device.hdmi1Enabled;
					} else if (key.equalsIgnoreCase("card_HDMI_2")) {
						enabled = device.hdmi2Enabled;
					} else if (key.equalsIgnoreCase("card_HDMI_3")) {
						enabled = device.hdmi3Enabled;
					} else if (key.equalsIgnoreCase("card_HDMI_4")) {
						enabled = device.hdmi4Enabled;
					} else if (key.equalsIgnoreCase("card_OPTICAL_1")) {
						enabled = device.optical1Enabled;
					} else if (key.equalsIgnoreCase("card_OPTICAL_2")) {
						enabled = device.optical2Enabled;
					} else if (key.equalsIgnoreCase("card_ANDROID_TV")) {
						enabled = device.androidTvEnabled;
					} else if (key.equalsIgnoreCase("card_WIFI_AUDIO")) {
						enabled = device.wifiAudioEnabled;
					} else if (key.equalsIgnoreCase("card_RCA")) {
						enabled = device.rcaEnabled;
					} else if (key.equalsIgnoreCase("card_HDMI_ARC")) {
						enabled = device.hdmiArcEnabled;
					} else if (key.equalsIgnoreCase("card_AUX_1")) {
						enabled = device.aux1Enabled;
					}
				}
			}

			return enabled;
		}
	}

	/**
	 * Only Sonic Carrier devices can report an output card as enabled; every other case returns
	 * false.
	 */
	public boolean isOutputEnabled(String key) {
		synchronized (this) {
			boolean enabled = false;

			if (deviceManager != null) {
				if (DeviceUtils.isSonicCarrier(device.deviceType)) {
					if (key.equalsIgnoreCase("card_SPEAKER")) {
						enabled = device.speakerOutputEnabled;
					} else if (key.equalsIgnoreCase("card_BT_HEADPHONE")) {
						enabled = device.bluetoothHeadphoneOutputEnabled;
					} else if (key.equalsIgnoreCase("card_RCA_OUT")) {
						enabled = device.rcaOutputEnabled;
					}
				}
			}

			return enabled;
		}
	}

	/**
	 * Empty hook; onActivityCreated calls it after setupPager and before registering the receiver.
	 */
	public void onReady() {

	}

	/**
	 * getView must already return the inflated layout, so this can run only after onCreateView;
	 * onActivityCreated meets that.
	 */
	public void bindViews() {
		// Bind the views.
		mTabStripBackground = (ImageView) getView().findViewById(R.id.pager_tab_strip_bg);
		mPagerTabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.pager_tab_strip);
		mPager = (ViewPagerChild) getView().findViewById(R.id.pager);

		mInputSourcePage = (FrameLayout) getView().findViewById(R.id.input_source_tabpage);
		mOutputSourcePage = (FrameLayout) getView().findViewById(R.id.output_source_tabpage);

		sourceList = (ListView) getView().findViewById(R.id.lvSource);
		outputSourceList = (ListView) getView().findViewById(R.id.lvSource_output);
	}

	/**
	 * Rows come from the parallel lists in SbxCardsManager.SourcePage, such as codeNames, titles,
	 * descriptions, thumbnails and sourceModes, each indexed by list position.
	 */
	private class MainListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		MainListAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			mSourceCardCount = SbxCardsManager.SourcePage.getCount();
			return mSourceCardCount;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean result = true;

			if (SbxCardsManager.SourcePage.isCardKey(position)) {
				if (DeviceUtils.isSonicCarrier(device.deviceType)) {
					if (deviceManager.isConnected()) {
						result = isSourceEnabled(SbxCardsManager.SourcePage.codeNames.get(position));
					}
				} else if (DeviceUtils.isIroarGo(device.deviceType)) {
					if (position != 0x1) {
						if (deviceManager.isConnected()) {
							result = isSourceEnabled(SbxCardsManager.SourcePage.codeNames.get(position));
						}
					}
				} else {
					if (position != 0x1) {
						if (deviceManager.isConnected()) {
							result = isSourceEnabled(SbxCardsManager.SourcePage.codeNames.get(position));
						}
					}
				}
			}

			return result;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * position and stampId decide whether a recycled row can be reused as it is.
		 */
		class ViewHolder {
			int position = -1;
			int stampId = -1;

			ImageView icon = null;
			TextView title = null;
			TextView description = null;
			TextView secondaryText = null;
			ImageView sourceButton = null;
			ImageView overflowButton = null;
			View line = null;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			Log.debug(TAG, "[getView] getCount " + SbxCardsManager.SourcePage.getCount());

			try {
				if ((position >= 0) && (position < SbxCardsManager.SourcePage.getCount())) {
					if (DeviceUtils.isSonicCarrier(device.deviceType)) {
						if (SbxCardsManager.SourcePage.isHeaderKey(position)) {
							if ((convertView != null) && (convertView.getTag() != null)
									&& (((ViewHolder) convertView.getTag()).position == position)
									&& (((ViewHolder) convertView.getTag()).stampId == mSourceStampId)) {
								holder = (ViewHolder) convertView.getTag();
							} else {
								convertView = inflater.inflate(R.layout.speaker_source_title_item, parent, false);
								holder = new ViewHolder();
								holder.position = position;
								holder.stampId = mSourceStampId;

								holder.title = (TextView) convertView.findViewById(R.id.tvtitle);

								holder.description = null;
								holder.secondaryText = null;
								holder.sourceButton = null;
								holder.overflowButton = null;

								convertView.setTag(holder);
							}

							if ((holder != null) && (holder.title != null)) {
								holder.title.setText(SbxCardsManager.SourcePage.titles.get(position));
							}
						} else if (SbxCardsManager.SourcePage.isLineKey(position)) {
							if ((convertView != null) && (convertView.getTag() != null)
									&& (((ViewHolder) convertView.getTag()).position == position)
									&& (((ViewHolder) convertView.getTag()).stampId == mSourceStampId)) {
								holder = (ViewHolder) convertView.getTag();
							} else {
								convertView = inflater.inflate(R.layout.speaker_source_partition, parent, false);
								holder = new ViewHolder();
								holder.position = position;
								holder.stampId = mSourceStampId;

								holder.line = convertView.findViewById(R.id.source_item_line);

								convertView.setTag(holder);
							}
						} else {
							if ((convertView != null) && (convertView.getTag() != null)
									&& (((ViewHolder) convertView.getTag()).position == position)
									&& (((ViewHolder) convertView.getTag()).stampId == mSourceStampId)) {
								holder = (ViewHolder) convertView.getTag();
							} else {
								convertView = inflater.inflate(R.layout.speaker_source_item, parent, false);
								holder = new ViewHolder();
								holder.position = position;
								holder.stampId = mSourceStampId;

								holder.title = (TextView) convertView.findViewById(R.id.tvsource);
								holder.description = (TextView) convertView.findViewById(R.id.tvDesc);
								holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
								holder.sourceButton = (ImageView) convertView.findViewById(R.id.imageButton_source);
								holder.overflowButton = (ImageView) convertView
										.findViewById(R.id.imageButton_overflow_menu);
								convertView.setTag(holder);
							}
						}

						// Line rows have no title, so the colour step skips them.
						if (holder.title != null) {
							if (position == mSelectedSourceIndex) {
								holder.title.setTypeface(null, Typeface.NORMAL);
								holder.title.setTextColor(
										getResources().getColor(R.color.source_color_title_selected));
							} else {
								holder.title.setTypeface(null, Typeface.NORMAL);
								holder.title.setTextColor(getResources().getColor(R.color.source_color_title_normal));
							}
						}

						if (convertView != null) {
							if (position == mSelectedSourceIndex) {
								convertView.setBackgroundResource(R.drawable.list_item_highlight_alpha);
								// A highlighted row is never reused, so the next draw gets the layout's own background.
								holder.stampId = -1;
							}
						}

						if (holder.description != null) {
							if (position == mSelectedSourceIndex) {
								holder.description.setTypeface(null, Typeface.NORMAL);
								holder.description.setTextColor(getResources().getColor(R.color.source_color_desc_selected));
							} else {
								holder.description.setTypeface(null, Typeface.NORMAL);
								holder.description.setTextColor(getResources().getColor(R.color.source_color_desc_normal));
							}
						}

						if (holder != null) {
							if ((holder.overflowButton != null) && (holder.sourceButton != null)) {
								holder.overflowButton.setVisibility(View.VISIBLE);
								holder.sourceButton.setVisibility(View.GONE);
								// The menu passes the card's default title and its code name,
								// which is also its preference key, to showRenameDialog.
								holder.overflowButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(final View v) {
										if (deviceManager.isConnected()) {
											Log.debug(TAG, "overFlow onclick ");
											// when the image from overflow button click then a popup menu appears
											PopupMenu popup = new PopupMenu(getActivity(), v);
											// get the layout from the xml for the popup menu
											MenuInflater inflater = popup.getMenuInflater();
											inflater.inflate(R.menu.source_overflow_menu, popup.getMenu());
											// show pop up menu
											popup.show();
											// set the listener for the popup menu items
											popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
												@Override
												public boolean onMenuItemClick(MenuItem item) {
													// action according to the button pressed
													switch (item.getItemId()) {

														case R.id.rename: {
															showRenameDialog(SbxCardsManager.SourcePage.titles.get(position), SbxCardsManager.SourcePage.codeNames.get(position), MODE_EDITABLE);
															break;
														}
													}
													return true;
												}
											});
										} else {
											MainActivity.showDeviceNotConnected(getActivity());
										}
									}
								});
							}
						}

						if (holder != null) {
							// Each known card shows its stored custom name, or its default string
							// resource when the preference holds "UNKNOWN".
							if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_Bluetooth"))) {

								String getCustomBTName = PreferencesUtils.getStringValue(getActivity(), "card_Bluetooth");
								if(getCustomBTName.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.bluetooth));
								}
								else{
									holder.title.setText(getCustomBTName);
								}
							} else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_HDMI_1"))) {
								String getCustomHDMI1Name = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_1");
								if(getCustomHDMI1Name.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.HDMI_1));
								}
								else{
									holder.title.setText(getCustomHDMI1Name);
								}
							} else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_HDMI_2"))) {
								String getCustomHDMI2Name = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_2");
								if(getCustomHDMI2Name.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.HDMI_2));
								}
								else{
									holder.title.setText(getCustomHDMI2Name);
								}
							}

							else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_HDMI_3"))) {
								String getCustomHDMI3Name = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_3");
								if(getCustomHDMI3Name.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.HDMI_3));
								}
								else{
									holder.title.setText(getCustomHDMI3Name);
								}
							}

							else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_HDMI_4"))) {
								String getCustomHDMI4Name = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_4");
								if(getCustomHDMI4Name.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.HDMI_4));
								}
								else{
									holder.title.setText(getCustomHDMI4Name);
								}
							}

							else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_AUX_1"))) {
								String getCustomAUX1Name = PreferencesUtils.getStringValue(getActivity(), "card_AUX_1");
								if(getCustomAUX1Name.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.aux_in_1));
								}
								else{
									holder.title.setText(getCustomAUX1Name);
								}
							}

							else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_OPTICAL_1"))) {
								String getCustomOptical1Name = PreferencesUtils.getStringValue(getActivity(), "card_OPTICAL_1");
								if(getCustomOptical1Name.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.optical_1));
								}
								else{
									holder.title.setText(getCustomOptical1Name);
								}
							}

							else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_OPTICAL_2"))) {
								String getCustomOptical2Name = PreferencesUtils.getStringValue(getActivity(), "card_OPTICAL_2");
								if(getCustomOptical2Name.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.optical_2));
								}
								else{
									holder.title.setText(getCustomOptical2Name);
								}
							}

							else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_RCA"))) {

								String getCustomRCAName = PreferencesUtils.getStringValue(getActivity(), "card_RCA");
								if(getCustomRCAName.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.rca));
								}
								else{
									holder.title.setText(getCustomRCAName);
								}
								}
							else if(SbxCardsManager.SourcePage.codeNames.get(position).equalsIgnoreCase(
									("card_ANDROID_TV"))) {
								String getCustomHOMEName = PreferencesUtils.getStringValue(getActivity(), "card_ANDROID_TV");
								if(getCustomHOMEName.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.home));
								}
								else{
									holder.title.setText(getCustomHOMEName);
								}
							}
							else if (SbxCardsManager.SourcePage.codeNames.get(position)
									.equalsIgnoreCase(("card_HDMI_ARC"))) {
								String getHDMIARCName = PreferencesUtils.getStringValue(getActivity(), "card_HDMI_ARC");
								if(getHDMIARCName.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.hdmi_arc));
								}
								else{
									holder.title.setText(getHDMIARCName);
								}

							}
							else if  (SbxCardsManager.SourcePage.codeNames.get(position).equalsIgnoreCase(
									("card_WIFI_AUDIO"))) {
								String getWifiAudioName = PreferencesUtils.getStringValue(getActivity(), "card_WIFI_AUDIO");
								if(getWifiAudioName.equalsIgnoreCase("UNKNOWN")){
									holder.title.setText(getResources().getString(R.string.wifi_audio));
								}
								else{
									holder.title.setText(getWifiAudioName);
								}
							}

							if (holder.icon != null) {
								holder.icon.setImageResource(SbxCardsManager.SourcePage.thumbnails.get(position));
							}
						}

						if ((holder != null) && (holder.description != null)) {
							// The Android TV card hides its description; every other card shows
							// its own description.
							if (SbxCardsManager.SourcePage.codeNames.get(position).equalsIgnoreCase("card_ANDROID_TV")) {
								holder.description.setVisibility(View.GONE);
							}else {
								holder.description.setVisibility(View.VISIBLE);
							}

							holder.description.setText(SbxCardsManager.SourcePage.descriptions.get(position));
						}
					} else {
						// On these devices the card rows show a source button and no overflow
						// menu, and descriptions are hidden.
						if (SbxCardsManager.SourcePage.isCardKey(position)) {
							if ((convertView != null) && (convertView.getTag() != null)
									&& (((ViewHolder) convertView.getTag()).position == position)
									&& (((ViewHolder) convertView.getTag()).stampId == mSourceStampId)) {
								holder = (ViewHolder) convertView.getTag();
							} else {
								convertView = inflater.inflate(R.layout.speaker_source_item, parent, false);
								holder = new ViewHolder();
								holder.position = position;
								holder.stampId = mSourceStampId;

								holder.title = (TextView) convertView.findViewById(R.id.tvsource);
								holder.description = (TextView) convertView.findViewById(R.id.tvDesc);
								holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
								holder.sourceButton = (ImageView) convertView.findViewById(R.id.imageButton_source);
								holder.overflowButton = (ImageView) convertView
										.findViewById(R.id.imageButton_overflow_menu);
								convertView.setTag(holder);
							}
						} else {
							if ((convertView != null) && (convertView.getTag() != null)
									&& (((ViewHolder) convertView.getTag()).position == position)
									&& (((ViewHolder) convertView.getTag()).stampId == mSourceStampId)) {
								holder = (ViewHolder) convertView.getTag();
							} else {
								convertView = inflater.inflate(R.layout.speaker_source_title_item, parent, false);
								holder = new ViewHolder();
								holder.position = position;
								holder.stampId = mSourceStampId;

								holder.title = (TextView) convertView.findViewById(R.id.tvtitle);

								holder.description = null;
								holder.secondaryText = null;
								holder.sourceButton = null;
								holder.overflowButton = null;

								convertView.setTag(holder);
							}

							if ((holder != null) && (holder.title != null)) {
								holder.title.setText(SbxCardsManager.SourcePage.titles.get(position));
							}
						}

						if (holder != null) {
							if (holder.description != null) {
								holder.description.setVisibility(View.GONE);
							}

							if (holder.title != null) {
								holder.title.setText(SbxCardsManager.SourcePage.titles.get(position));
							}

							if (holder.icon != null) {
								holder.icon.setImageResource(SbxCardsManager.SourcePage.thumbnails.get(position));
							}

							if (holder.overflowButton != null) {
								holder.overflowButton.setVisibility(View.GONE);
							}

							if (holder.sourceButton != null) {
								holder.sourceButton.setVisibility(View.VISIBLE);
							}
						}
					}

					// Rows that isEnabled reports as disabled are drawn at 20 percent opacity.
					if (holder != null) {
						if (isEnabled(position) == true) {
							convertView.setAlpha(1.0f);
						} else {
							convertView.setAlpha(0.2f);
						}
					}
				}
			} catch (Exception e) {
				Log.verbose(TAG, "[getView] Exception - " + e);
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Same row scheme as MainListAdapter for the output page. The Bluetooth headphone row also
	 * shows connection state, a manage button and a scan progress bar.
	 */
	private class OutputSourceListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		OutputSourceListAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			Log.debug(TAG, "mOutputCardCount " + mOutputCardCount);
			mOutputCardCount = SbxCardsManager.OutputSourcePage.getCount();
			return mOutputCardCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean result = true;

			if (SbxCardsManager.OutputSourcePage.isCardKey(position)) {
				if (DeviceUtils.isSonicCarrier(device.deviceType)) {
					if (deviceManager.isConnected()) {
						result = isOutputEnabled(SbxCardsManager.OutputSourcePage.codeNames.get(position));
					}
				} else {
					result = false;
				}
			}

			return result;
		}

		class ViewHolder {
			int position = -1;
			int stampId = -1;

			ImageView icon = null;
			TextView title = null;
			TextView description = null;
			TextView secondaryText = null;
			ImageView sourceButton = null;
			ImageView overflowButton = null;
			ProgressBar progressBar = null;
			View line = null;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Log.debug(TAG, "[getView] getCount " + SbxCardsManager.OutputSourcePage.getCount());

			try {
				if ((position >= 0) && (position < SbxCardsManager.OutputSourcePage.getCount())) {
					if (DeviceUtils.isSonicCarrier(device.deviceType)) {
						if (SbxCardsManager.OutputSourcePage.isHeaderKey(position)) {
							if ((convertView != null) && (convertView.getTag() != null)
									&& (((ViewHolder) convertView.getTag()).position == position)
									&& (((ViewHolder) convertView.getTag()).stampId == mOutputStampId)) {
								holder = (ViewHolder) convertView.getTag();
							} else {
								convertView = inflater.inflate(R.layout.speaker_source_title_item, parent, false);
								holder = new ViewHolder();
								holder.position = position;
								holder.stampId = mOutputStampId;

								holder.title = (TextView) convertView.findViewById(R.id.tvtitle);

								holder.description = null;
								holder.secondaryText = null;
								holder.sourceButton = null;
								holder.overflowButton = null;

								convertView.setTag(holder);
							}

							if ((holder != null) && (holder.title != null)) {
								holder.title.setText(SbxCardsManager.OutputSourcePage.titles.get(position));
							}
						} else {
							if ((convertView != null) && (convertView.getTag() != null)
									&& (((ViewHolder) convertView.getTag()).position == position)
									&& (((ViewHolder) convertView.getTag()).stampId == mOutputStampId)) {
								holder = (ViewHolder) convertView.getTag();
							} else {
								convertView = inflater.inflate(R.layout.speaker_source_item, parent, false);
								holder = new ViewHolder();
								holder.position = position;
								holder.stampId = mOutputStampId;

								holder.title = (TextView) convertView.findViewById(R.id.tvsource);
								holder.description = (TextView) convertView.findViewById(R.id.tvDesc);
								holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
								holder.sourceButton = (ImageView) convertView.findViewById(R.id.imageButton_source);
								holder.overflowButton = (ImageView) convertView
										.findViewById(R.id.imageButton_overflow_menu);
								holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
								convertView.setTag(holder);
							}

							if ((holder != null) && (holder.title != null)) {
								holder.title.setText(SbxCardsManager.OutputSourcePage.titles.get(position));
							}
						}

						if (holder.title != null) {
							if (position == mSelectedOutputIndex) {
								holder.title.setTypeface(null, Typeface.NORMAL);
								holder.title.setTextColor(
										getResources().getColor(R.color.source_color_title_selected));
							} else {
								holder.title.setTypeface(null, Typeface.NORMAL);
								holder.title.setTextColor(getResources().getColor(R.color.source_color_title_normal));
							}
						}

						// Hidden by default; only the selected headphone row shows it again, and
						// only while a scan is running.
						if (holder.progressBar != null) {
							holder.progressBar.setVisibility(View.GONE);
						}

						if (convertView != null) {
							if (position == mSelectedOutputIndex) {
								convertView.setBackgroundResource(R.drawable.list_item_highlight_alpha);
								// A highlighted row is never reused, so the next draw gets the layout's own background.
								holder.stampId = -1;
							}
						}

						if (holder.description != null) {
							if (position == mSelectedOutputIndex) {
								holder.description.setTypeface(null, Typeface.NORMAL);
								holder.description.setTextColor(getResources().getColor(R.color.source_color_desc_selected));
							} else {
								holder.description.setTypeface(null, Typeface.NORMAL);
								holder.description.setTextColor(getResources().getColor(R.color.source_color_desc_normal));
							}
						}

						if (holder != null) {
							if (holder.description != null) {
								holder.description.setText(SbxCardsManager.OutputSourcePage.descriptions.get(position));
								holder.description.setVisibility(View.VISIBLE);
							}

							if ((holder.overflowButton != null) && (holder.sourceButton != null)) {
								holder.overflowButton.setVisibility(View.GONE);
								holder.sourceButton.setVisibility(View.GONE);

								// The headphone row is found by comparing its title with the
								// Bluetooth headphone output string, not by its code name.
								if ((SbxCardsManager.OutputSourcePage.titles.get(position).equalsIgnoreCase(getString(R.string.output_bluetooth_headphone))) == true) {
									if (position == mSelectedOutputIndex) {
										holder.sourceButton.setVisibility(View.GONE);
										holder.sourceButton.setImageResource(R.drawable.ic_icn_manage);

										mBluetoothOutputManageButton = holder.sourceButton;
										mBluetoothOutputProgressbar = holder.progressBar;

										// The description shows the connection state: connecting,
										// the connected headphone's name (or its address when it
										// is not in the paired map), or disconnected.
										if (BluetoothHeadphoneManager.Companion.getState() == BluetoothHeadphoneState.connecting) {
											holder.description.setText(getString(R.string.connecting_to_device));
										} else if (BluetoothHeadphoneManager.Companion.getState() == BluetoothHeadphoneState.connected) {
											BluetoothHeadphone phone = (BluetoothHeadphone) BluetoothHeadphoneManager.Companion.getPairedHeadphones()
													.get(BluetoothHeadphoneManager.Companion.getCurrentHeadphoneAddress());

											if (phone == null) {
												holder.description.setText(BluetoothHeadphoneManager.Companion.getCurrentHeadphoneAddress());
											} else {
												holder.description.setText(phone.getDeviceName());
											}
										} else {
											holder.description.setText(getString(R.string.disconnected));
										}

										// While scanning, the progress bar takes the manage
										// button's place.
										if (BluetoothHeadphoneManager.Companion.isScanning() == true) {
											holder.progressBar.setVisibility(View.VISIBLE);
											holder.sourceButton.setVisibility(View.GONE);
										} else {
											holder.progressBar.setVisibility(View.GONE);
											holder.sourceButton.setVisibility(View.VISIBLE);
										}
									} else {
										mBluetoothOutputManageButton = null;
										mBluetoothOutputProgressbar = null;

										holder.sourceButton.setVisibility(View.GONE);
									}

									// The manage button opens the paired headphone screen when
									// connected, and the not-connected notice otherwise.
									holder.sourceButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											if (deviceManager.isConnected()) {
												MainActivity.showFragment(getActivity(), -1,
														new PairedBluetoothHeadphoneFragment(),
														PairedBluetoothHeadphoneFragment.class.getName(),
														R.string.bluetooth_headphones);
											} else {
												MainActivity.showDeviceNotConnected(getActivity());
											}
										}
									});
								}
							}
						}

						if ((holder != null) && (holder.icon != null)) {
							holder.icon.setImageResource(SbxCardsManager.OutputSourcePage.thumbnails.get(position));
						}
					}

					if (holder != null) {
						if (isEnabled(position) == true) {
							convertView.setAlpha(1.0f);
						} else {
							convertView.setAlpha(0.2f);
						}
					}
				}
			} catch (Exception e) {
				Log.verbose(TAG, "[getView] Exception - " + e);
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Records the current orientation and screen size. Both branches store the raw pixel size;
	 * only the recorded orientation differs.
	 */
	private void updateOrientation() {
		Configuration config = getContext().getResources().getConfiguration();

		if (this.initialOrientation == config.orientation) {
			Log.debug(TAG, "[updateOrientation] unchanged.");
		}

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		int tmpWidth = dm.widthPixels;
		int tmpHeight = dm.heightPixels;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.error(TAG, "[updateOrientation] LANDSCAPE.");

			this.initialOrientation = Configuration.ORIENTATION_LANDSCAPE;

			this.mScreenWidth = tmpWidth;
			this.mScreenHeight = tmpHeight;
		} else {
			Log.error(TAG, "[updateOrientation] PORTRAIT.");

			this.initialOrientation = Configuration.ORIENTATION_PORTRAIT;

			this.mScreenWidth = tmpWidth;
			this.mScreenHeight = tmpHeight;
		}

		// From API 13 the size is recomputed from the configuration's dp size, rounded to the
		// nearest pixel. Example: 411dp at density 2.625 is 1078.875, plus 0.5 is 1079.375, giving
		// 1079 px.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			if ((config.screenWidthDp > 0) && (config.screenHeightDp > 0)) {
				mScreenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
				mScreenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);

				Log.debug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
			}
		}
	}
}
