/*
 * A setup screen that inflates its layout, hides the third row, and fills that row with a string
 * formatted with speakerName. It wires two buttons: one opens WifiSetupFragment and the other
 * skips setup. On each resume it re-fetches the device manager and device, registers
 * refreshReceiver and calls refreshView. onPause unregisters the receiver, and handler message
 * codes 0 to 2 are cleared in both onStop and onDestroy. Android calls onCreateView before
 * onActivityCreated, so the view lookups always find an inflated layout.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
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

public class AddWifiSpeakerFragment extends Fragment
{
	/**
	 * Set in both onActivityCreated and onResume from AppServices, which throws UninitializedError
	 * if AppServices.initialize has not run.
	 */
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	/**
	 * Keeps registration and unregistration paired, because Android throws
	 * IllegalArgumentException when a receiver that is not registered is unregistered.
	 */
	private boolean receiverRegistered = false;

	// For fragment_add_wifi_speaker.xml
	private ImageView icon = null;
	private View row1 = null;
	private TextView row1Text = null;
	private View row2 = null;
	private TextView row2Text = null;
	private View row3 = null;
	private TextView row3Text = null;
	/**
	 * Read in onActivityCreated to format row3Text, so setSpeakerName must be called before the
	 * fragment is shown for the name to appear.
	 */
	private String speakerName = AddNewSpeakerFragment.sonicCarrierName;
	private Button button1 = null;
	private Button button2 = null;

	/**
	 * handleMessage has only a default branch, so any message delivered here is ignored; onStop
	 * and onDestroy remove what codes 0, 1 and 2.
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
	 * Reacts only to the REFRESH_VIEW action string that registerRefreshReceiver adds to its
	 * filter.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW"))
			{
				Log.debug("AvatarConnect.AddWifiSpeakerFragment", "[ACTION_REFRESH_VIEW]");
				refreshView();
			}
		}
	};

	/**
	 * Registers against the host activity, so the fragment must be attached; the flag turns a
	 * second call into a no-op.
	 */
	private void registerRefreshReceiver()
	{
		if (!receiverRegistered)
		{
			IntentFilter actionFilter = new IntentFilter();
			actionFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			getActivity().registerReceiver(refreshReceiver, actionFilter);
		}
		receiverRegistered = true;
	}

	private void unregisterRefreshReceiver()
	{
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(refreshReceiver);
		}
		receiverRegistered = false;
	}

	/**
	 * Returns this as a Fragment so creation and naming chain into one expression, e.g. new
	 * AddWifiSpeakerFragment().setSpeakerName(name).
	 */
	public Fragment setSpeakerName(String speakerName)
	{
		this.speakerName = speakerName;
		return this;
	}

	/**
	 * Called from onResume and from refreshReceiver on each refresh broadcast.
	 */
	public void refreshView()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onActivityCreated]");
		super.onActivityCreated(savedInstanceState);

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		icon = (ImageView) getView().findViewById(R.id.icon);
		row1 = (View) getView().findViewById(R.id.row1);
		row1Text = (TextView) getView().findViewById(R.id.row1_text);
		row2 = (View) getView().findViewById(R.id.row2);
		row2Text = (TextView) getView().findViewById(R.id.row2_text);
		row3 = (View) getView().findViewById(R.id.row3);
		// Null checks let the same code run on layout variants that omit a row or button.
		if (row3 != null)
		{
			row3.setVisibility(View.GONE);
		}
		row3Text = (TextView) getView().findViewById(R.id.row3_text);
		if (row3Text != null)
		{
			// The string is formatted with speakerName even though row3 has just been hidden.
			row3Text.setText(getString(R.string.addwifi_text3, speakerName));
		}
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
						// Wi-Fi setup
						MainActivity.showFragment(getActivity(), R.id.main_container, new WifiSetupFragment(), WifiSetupFragment.class.getName(), R.string.avatar_setup_title);

					}
					catch (ActivityNotFoundException anf)
					{
						anf.printStackTrace();
					}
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
					MainActivity.skipSetup(getActivity());
				}
			});
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onCreate]");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the view to container itself.
		return inflater.inflate(R.layout.fragment_add_wifi_speaker, container, false);
	}

	@Override
	public void onDestroy()
	{
		// Loop bound 3 covers message codes 0, 1 and 2; a new code of 3 or more would not be
		// cleared here.
		if (handler != null)
		{
			for (int i = 0; i < 3; i++)
			{
				handler.removeMessages(i);
			}
		}
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onDestroy]");
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onDestroyView]");
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onDetach]");
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		Log.debug("AvatarConnect.AddWifiSpeakerFragment", "[onPause]");
		super.onPause();
		// Unregistering on pause balances the registration in onResume, so the receiver is live
		// only while the fragment is resumed.
		unregisterRefreshReceiver();
	}

	@Override
	public void onResume()
	{
		Log.debug("AvatarConnect.AddWifiSpeakerFragment", "[onResume]");
		super.onResume();
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		// Registration comes before refreshView, so a broadcast sent after this point also
		// triggers a refresh.
		registerRefreshReceiver();
		refreshView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onStart]");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.error("AvatarConnect.AddWifiSpeakerFragment", "[onStop]");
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
