/*
 * Shows the offline headphone screen and keeps a receiver for the output-target refresh broadcast
 * registered only between onResume and onPause.
 */
package com.fennolor.apps.avatarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BluetoothHeadphoneOfflineFragment extends Fragment
{
	private static final String TAG = "AvatarConnect.BluetoothHeadphoneOfflineFragment";

	/**
	 * Tracks registration so that repeated resume or pause calls never register the receiver twice
	 * or unregister it when it is absent.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Its filter lists only the output-target refresh action, so that is the only broadcast it
	 * gets.
	 */
	private BroadcastReceiver offlineReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET"))
			{

			}
		}
	};

	private void registerOfflineReceiver()
	{
		if (receiverRegistered == false)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET");
			getActivity().registerReceiver(offlineReceiver, intentFilter);
		}

		receiverRegistered = true;
	}

	private void unregisterOfflineReceiver()
	{
		if (receiverRegistered == true)
		{
			getActivity().unregisterReceiver(offlineReceiver);
		}

		receiverRegistered = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.info(TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.info(TAG, "[onCreateView]");
		return inflater.inflate(R.layout.fragment_bluetooth_headphone_offline, container, false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with registerOfflineReceiver in onResume, so the receiver is active only while the
		// fragment is resumed.
		unregisterOfflineReceiver();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerOfflineReceiver();
	}

}
