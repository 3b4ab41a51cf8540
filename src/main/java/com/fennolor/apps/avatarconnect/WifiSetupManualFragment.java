/*
 * Shows the manual Wi-Fi step of adding a speaker: a line naming the speaker, a button that opens
 * the system Wi-Fi settings and a button that continues to the Wi-Fi setup screen. Views are
 * looked up and wired in onActivityCreated, and the broadcast receiver is registered only between
 * onResume and onPause. When a connectivity broadcast reports that the phone is on Wi-Fi with an
 * SSID that SbxWifiSetupManager recognises as a speaker's, the fragment moves to the setup screen
 * by itself, as the second button does.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.SbxWifiSetupManager;
import com.fennolor.logic.sbxapplogic.WifiUtils;

public class WifiSetupManualFragment extends Fragment{

	private static final String TAG = "AvatarConnect.WifiSetupManualFragment";
	private static final String ACTION_REFRESH_VIEW = "com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW";

	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	private boolean receiverRegistered = false;
	private ImageView icon = null;
	private View row1 = null;
	private TextView row1Text = null;
	private View row2 = null;
	private TextView row2Text = null;
	private View row3 = null;
	private TextView row3Text = null;
	/**
	 * Defaults to AddNewSpeakerFragment.sonicCarrierName. Call setSpeakerName before
	 * onActivityCreated for it to reach the row3 text, because that text is set only there.
	 */
	private String speakerName = AddNewSpeakerFragment.sonicCarrierName; 
	private Button button1 = null;
	private Button button2 = null;

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Messages 0, 1 and 2 are accepted and dropped; onStop and onDestroy clear exactly
			// these three codes.
			switch (msg.what) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			}
		}
	};

	private void registerReceivers() {

		// The flag keeps repeated calls from registering the receiver again before
		// unregisterReceivers has run.
		if (receiverRegistered == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_REFRESH_VIEW);

			// The same receiver object handles both the refresh action and connectivity changes;
			// onReceive tells them apart by action.
			getActivity().registerReceiver(receiver, intentFilter);

			IntentFilter intentFilter1 = new IntentFilter();
			intentFilter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(receiver, intentFilter1);

			receiverRegistered = true;
		}

		receiverRegistered = true;
	}

	private void unregisterReceivers() {

		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// flag guards this call.
		if (receiverRegistered) {
			getActivity().unregisterReceiver(receiver);
		}

		receiverRegistered = false;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ACTION_REFRESH_VIEW)) 
			{
				Log.debug(TAG, "[ACTION_REFRESH_VIEW]");
				refreshView();
			}
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
			{
				Log.debug(TAG, "[mBroadcastListener] recv ConnectivityManager.CONNECTIVITY_ACTION.");

				// Runs on every connectivity change while the fragment is resumed, so joining a
				// speaker network from the settings screen is enough to move on without pressing a
				// button.
				if(WifiUtils.isWifiConnected(getContext()))
				{
					String tempConnectedSsid = WifiUtils.getSsid(WifiUtils.getConnectionInfo(getContext()));
					Log.debug(TAG, "wifi connected ssid " + tempConnectedSsid);
					// connected to the speaker's own network: continue the setup
					if (tempConnectedSsid != null && SbxWifiSetupManager.isSpeakerSsid(tempConnectedSsid))
					{
						MainActivity.showWifiSetup(getActivity());
					}
				}
			}
		}
	};
	
	public Fragment setSpeakerName(String name) {
		this.speakerName = name;
		return this;
	}
	public void refreshView() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.error(TAG, "[onActivityCreated]");
		super.onActivityCreated(savedInstanceState);

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		icon = (ImageView)getView().findViewById(R.id.icon);
		row1 = getView().findViewById(R.id.row1);
		row1Text = (TextView)getView().findViewById(R.id.row1_text);

		row2 = getView().findViewById(R.id.row2);
		row2Text = (TextView)getView().findViewById(R.id.row2_text);

		row3 = getView().findViewById(R.id.row3);
		// row3 and its text are null-checked, so a layout without them still loads. The text
		// places speakerName into the addwifi_text3 format string.
		if (row3 != null) row3.setVisibility(View.VISIBLE);
		row3Text = (TextView)getView().findViewById(R.id.row3_text);
		if (row3Text != null) row3Text.setText(getString(R.string.addwifi_text3, speakerName));

		button1 = (Button)getView().findViewById(R.id.button1);
		if (button1 != null) {
			button1.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// If no activity handles the Wi-Fi settings intent, startActivity throws
					// ActivityNotFoundException; it is caught and printed, so the tap does
					// nothing.
					try {
						Intent intent =new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);			
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		button2 = (Button)getView().findViewById(R.id.button2);
		if (button2 != null)  {
			button2.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
					MainActivity.showWifiSetup(getActivity());
				}
			});
		}
	
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.error(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.error(TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_add_wifi_speaker, container,
				false);
	}

	@Override
	public void onDestroy() {

		if (handler != null) {
			// Clears pending messages 0 to 2 so none reach the handler after the fragment is
			// destroyed.
			for (int i = 0; i < 3; i++)
				handler.removeMessages(i);
		}

		Log.error(TAG, "[onDestroy]");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.error(TAG, "[onDestroyView]");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.error(TAG, "[onDetach]");
		super.onDetach();
	}

	@Override
	public void onPause() {
		Log.debug(TAG, "[onPause]");
		super.onPause();
		unregisterReceivers();
	}

	@Override
	public void onResume() {
		Log.debug(TAG, "[onResume]");
		super.onResume();

		// Looked up again on every resume, so the fragment uses whatever device the shared manager
		// holds at that moment.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		registerReceivers();
		refreshView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.error(TAG, "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		Log.error(TAG, "[onStart]");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.error(TAG, "[onStop]");
		super.onStop();

		if (handler != null) {
			for (int i = 0; i < 3; i++)
				handler.removeMessages(i);
		}
	}
}
