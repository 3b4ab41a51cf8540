/*
 * Shows a screen for adding a Bluetooth speaker. Once the activity exists, it looks up the shared
 * device manager and device and fills the second text row with the name passed to setSpeakerName.
 * It also wires two buttons that both return to the previous screen through MainActivity.goBack;
 * the first also switches Bluetooth on when an adapter exists and is off. While the fragment is
 * resumed, a receiver listens for the refresh-view broadcast and calls refreshView. onResume adds
 * the receiver and onPause removes it.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class AddBluetoothSpeakerFragment extends Fragment
{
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
	 * Defaults to AddNewSpeakerFragment.iroarGoName so the row text has a value when
	 * setSpeakerName is not called. It is read once in onActivityCreated, so it must be set before
	 * then.
	 */
	private String speakerName = AddNewSpeakerFragment.iroarGoName;

	private Button button1 = null;
	private Button button2 = null;

	/**
	 * The HandlerLeak warning is suppressed for this anonymous Handler, which keeps an implicit
	 * reference to the fragment. onStop and onDestroy remove its queued messages with codes 0
	 * through 2.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			default:
				break;
			}
		}
	};

	/**
	 * Reacts only to the refresh-view action, which must match the action added in
	 * registerReceiver's filter; any other action is ignored.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW"))
			{
				Log.debug("AvatarConnect.AddBluetoothSpeakerFragment", "[ACTION_REFRESH_VIEW]");

				refreshView();
			}
		}
	};

	public AddBluetoothSpeakerFragment()
	{
		super();
	}

	/**
	 * The flag makes this idempotent: a second call while registered leaves the receiver as it is
	 * and the flag true.
	 */
	private void registerReceiver()
	{
		if (!receiverRegistered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");

			getActivity().registerReceiver(refreshReceiver, filter);
		}

		receiverRegistered = true;
	}

	/**
	 * Unregisters only while the flag is set, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException. Clearing the flag lets the next onResume
	 * register again.
	 */
	private void unregisterReceiver()
	{
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(refreshReceiver);
		}

		receiverRegistered = false;
	}

	/**
	 * Returns the fragment itself so a caller can create it, name it and hand it to showFragment
	 * in one expression, as AddNewSpeakerFragment does.
	 */
	public Fragment setSpeakerName(String speakerName)
	{
		this.speakerName = speakerName;

		return this;
	}

	public void refreshView()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onActivityCreated]");

		super.onActivityCreated(savedInstanceState);

		// The manager and device are fetched here and again on each resume, so they follow
		// whatever device the manager holds at that point.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		icon = (ImageView) getView().findViewById(R.id.icon);

		row1 = getView().findViewById(R.id.row1);
		row1Text = (TextView) getView().findViewById(R.id.row1_text);

		row2 = getView().findViewById(R.id.row2);
		row2Text = (TextView) getView().findViewById(R.id.row2_text);

		// Formats addbluetooth_text2 with speakerName as its argument. The null check lets a
		// layout without this view still load.
		if (row2Text != null)
		{
			row2Text.setText(getString(R.string.addbluetooth_text2, speakerName));
		}

		row3 = getView().findViewById(R.id.row3);
		row3Text = (TextView) getView().findViewById(R.id.row3_text);

		button1 = (Button) getView().findViewById(R.id.button1);

		if (button1 != null)
		{
			button1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// getDefaultAdapter returns null when the hardware has no Bluetooth, so
						// enable is only tried for an adapter that exists and is off. Any
						// exception, such as a SecurityException, is printed and the screen still
						// goes back.
						BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

						if (adapter != null && !adapter.isEnabled())
						{
							adapter.enable();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					MainActivity.goBack(getActivity());
				}
			});
		}

		button2 = (Button) getView().findViewById(R.id.button2);

		if (button2 != null)
		{
			button2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MainActivity.goBack(getActivity());
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onConfigurationChanged]");

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onCreate]");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_add_bluetooth_speaker, container, false);
	}

	@Override
	public void onDestroy()
	{
		// Removes queued messages with codes 0, 1 and 2 so none is handled after the fragment is
		// destroyed.
		if (handler != null)
		{
			for (int i = 0; i < 3; i++)
			{
				handler.removeMessages(i);
			}
		}

		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onDestroy]");

		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onDestroyView]");

		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onDetach]");

		super.onDetach();
	}

	@Override
	public void onPause()
	{
		Log.debug("AvatarConnect.AddBluetoothSpeakerFragment", "[onPause]");

		super.onPause();

		// Pairs with registerReceiver in onResume; it relies on getActivity still being non-null
		// at pause time.
		unregisterReceiver();
	}

	@Override
	public void onResume()
	{
		Log.debug("AvatarConnect.AddBluetoothSpeakerFragment", "[onResume]");

		super.onResume();

		// The receiver is registered before refreshView runs, so any refresh broadcast from then
		// on also reaches refreshView.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		registerReceiver();

		refreshView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onSaveInstanceState]");

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onStart]");

		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.error("AvatarConnect.AddBluetoothSpeakerFragment", "[onStop]");

		super.onStop();

		if (handler != null)
		{
			for (int i = 0; i < 3; i++)
			{
				handler.removeMessages(i);
			}
		}
	}
}
