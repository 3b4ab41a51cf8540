/*
 * Lists the supported speaker types and opens the matching setup screen when one is tapped. The
 * sonicCarrierName row opens AddWifiSpeakerFragment only when Wi-Fi is both enabled and connected;
 * otherwise it blinks the Wi-Fi bar and plays the notification sound. Any other row opens
 * AddBluetoothSpeakerFragment named after that row. Two bottom bars report Wi-Fi and Bluetooth
 * state and open the system settings when tapped. updateAvailability sets them on resume and on
 * each Bluetooth, Wi-Fi or connectivity broadcast. Receivers live from onResume to onPause, and
 * the list's scroll values are captured on pause and in saved state.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.BluetoothUtils;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.WifiUtils;

public class AddNewSpeakerFragment extends Fragment
{
	public static String sonicCarrierName = "Sonic Carrier";
	public static String iroarGoName = "Creative iRoar Go";
	/**
	 * Row order comes from this array: the adapter and the click listener both index it by
	 * position, so row n shows and opens speakerNames[n].
	 */
	public static String[] speakerNames = { sonicCarrierName, iroarGoName };

	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;

	private boolean receiverRegistered = false;
	/**
	 * scrollPos is the first visible row index and scrollPosY that row's top in pixels. Both are
	 * captured in onPause and onSaveInstanceState and read back from saved state in
	 * onActivityCreated.
	 */
	private int scrollPos = 0;
	private int scrollPosY = 0;

	private View bottomBar1 = null;
	private ImageView bottomBar1Bg = null;
	private TextView bottomBar1Text = null;
	private View bottomBar2 = null;
	private ImageView bottomBar2Bg = null;
	private TextView bottomBar2Text = null;
	private AnimatorSet blinkAnimator = null;
	/**
	 * Package-private so PendingAnimatorListener can clear it when its animation ends.
	 */
	AnimatorSet pendingAnimator = null;
	/**
	 * Loaded on the first blink and kept, so later blinks replay the same Ringtone instead of
	 * looking it up again.
	 */
	private Ringtone ringtone = null;
	private ListView speakerList = null;
	private SpeakerListAdapter speakerAdapter = null;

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
	 * One receiver serves all four actions. Refresh-view calls refreshView, while the Bluetooth
	 * state, Wi-Fi state and connectivity actions each recompute the bars through
	 * updateAvailability.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW"))
			{
				Log.debug("AvatarConnect.AddNewSpeakerFragment", "[ACTION_REFRESH_VIEW]");

				refreshView();
			}
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				Log.debug("AvatarConnect.AddNewSpeakerFragment", "[BroadcastListener] BluetoothAdapter.ACTION_STATE_CHANGED");

				updateAvailability();
			}
			else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				Log.debug("AvatarConnect.AddNewSpeakerFragment", "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");

				updateAvailability();
			}
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				Log.debug("AvatarConnect.AddNewSpeakerFragment", "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");

				updateAvailability();
			}
		}
	};

	public AddNewSpeakerFragment()
	{
		super();
	}

	/**
	 * The Wi-Fi checks are nested. When Wi-Fi is disabled, bar one shows offline_no_wifi; when it
	 * is enabled but not connected, bar one shows offline_no_ssid; only when it is both enabled
	 * and connected is bar one hidden. For example, Wi-Fi switched on but joined to no network
	 * leaves bar one visible with the no-SSID text. Bar two is visible exactly when Bluetooth is
	 * off. The null checks cover a layout without these bars.
	 */
	private void updateAvailability()
	{
		if (WifiUtils.isWifiEnabled(getContext()) == false)
		{
			if (bottomBar1 != null)
			{
				bottomBar1.setVisibility(View.VISIBLE);
				bottomBar1Text.setText(R.string.offline_no_wifi);
			}
		}
		else
		{
			if (WifiUtils.isWifiConnected(getContext()) == false)
			{
				if (bottomBar1 != null)
				{
					bottomBar1.setVisibility(View.VISIBLE);
					bottomBar1Text.setText(R.string.offline_no_ssid);
				}
			}
			else
			{
				if (bottomBar1 != null)
				{
					bottomBar1.setVisibility(View.GONE);
				}
			}
		}

		if (BluetoothUtils.isBluetoothEnabled() == false)
		{
			if (bottomBar2 != null)
			{
				bottomBar2.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (bottomBar2 != null)
			{
				bottomBar2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless bar one's background view was found. A blink still in progress is ended
	 * first, so only one set drives the view. A fresh set is then inflated from bottombar_blink,
	 * aimed at the background and started; its end listener clears the field.
	 */
	private void startBlinking()
	{
		if (bottomBar1Bg != null)
		{
			// isStarted also covers a set still waiting out a start delay and is available from
			// ICE_CREAM_SANDWICH on; older levels check isRunning.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if (blinkAnimator != null && blinkAnimator.isStarted())
				{
					blinkAnimator.end();
				}
			}
			else
			{
				if (blinkAnimator != null && blinkAnimator.isRunning())
				{
					blinkAnimator.end();
				}
			}

			blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);

			blinkAnimator.setStartDelay(0);
			blinkAnimator.setTarget(bottomBar1Bg);
			blinkAnimator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					blinkAnimator = null;
				}
			});
			blinkAnimator.start();

			// A playing ringtone is stopped before play, so repeated taps restart the sound rather
			// than being ignored. A null from getRingtone skips the sound, and any failure is
			// printed after the blink has already started.
			try
			{
				if (ringtone == null)
				{
					Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

					ringtone = RingtoneManager.getRingtone(getContext(), uri);
				}

				if (ringtone != null)
				{
					if (ringtone.isPlaying())
					{
						ringtone.stop();
					}

					ringtone.play();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skipped while the flag is set, so resuming again adds no more registrations until
	 * unregisterReceivers clears it.
	 */
	private void registerReceivers()
	{
		if (!receiverRegistered)
		{
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
			getActivity().registerReceiver(stateReceiver, filter1);

			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			getActivity().registerReceiver(stateReceiver, filter2);

			IntentFilter filter3 = new IntentFilter();
			filter3.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter3.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(stateReceiver, filter3);

			receiverRegistered = true;
		}

		receiverRegistered = true;
	}

	/**
	 * Calls unregisterReceiver for stateReceiver only while the flag is set, since unregistering a
	 * receiver that is not registered throws IllegalArgumentException.
	 */
	private void unregisterReceivers()
	{
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(stateReceiver);
		}

		receiverRegistered = false;
	}

	public void refreshView()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onActivityCreated]");

		super.onActivityCreated(savedInstanceState);

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		// Reads the keys written by onSaveInstanceState, with 0 as the default. For example,
		// mScrollPosY is absent when the list had no laid-out row at save time.
		if (savedInstanceState != null)
		{
			scrollPos = savedInstanceState.getInt("mScrollPos", 0);
			scrollPosY = savedInstanceState.getInt("mScrollPosY", 0);
		}

		speakerList = (ListView) getView().findViewById(R.id.speakerlist_MainList);

		if (speakerList != null)
		{
			speakerAdapter = new SpeakerListAdapter();
			// The adapter's constructor calls getContext, which is available here because the
			// fragment is attached.
			speakerList.setAdapter(speakerAdapter);

			speakerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Log.debug("AvatarConnect.AddNewSpeakerFragment", "position " + position);

					// The outer catch means an unexpected failure, such as a position outside
					// speakerNames, is printed instead of ending the app.
					try
					{
						if (speakerNames[position].equalsIgnoreCase(sonicCarrierName))
						{
							// Both checks must pass. If either fails, no screen opens and
							// startBlinking draws attention to bar one, whose text
							// updateAvailability has already set.
							if (WifiUtils.isWifiEnabled(getContext()) && WifiUtils.isWifiConnected(getContext()))
							{
								try
								{
									MainActivity.showFragment(getActivity(), R.id.main_container,
											new AddWifiSpeakerFragment().setSpeakerName("SonicCarrierConfigure"),
											AddWifiSpeakerFragment.class.getName(), R.string.add_new_speaker_title);
								}
								catch (ActivityNotFoundException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								startBlinking();
							}
						}
						else
						{
							try
							{
								// With the two entries in speakerNames, this branch is the
								// iroarGoName row. Its name goes to the Bluetooth fragment, which
								// formats it into its second text row.
								MainActivity.showFragment(getActivity(), R.id.main_container,
										new AddBluetoothSpeakerFragment().setSpeakerName(speakerNames[position]),
										AddBluetoothSpeakerFragment.class.getName(), R.string.add_new_speaker_title);
							}
							catch (ActivityNotFoundException e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		bottomBar1 = getView().findViewById(R.id.bottombar1);

		if (bottomBar1 != null)
		{
			// Tapping bar one opens the system Wi-Fi settings. ActivityNotFoundException is caught
			// for a device without that settings screen.
			bottomBar1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		bottomBar1Bg = (ImageView) getView().findViewById(R.id.bottombar1_bg);
		bottomBar1Text = (TextView) getView().findViewById(R.id.bottombar1_text);

		bottomBar2 = getView().findViewById(R.id.bottombar2);

		if (bottomBar2 != null)
		{
			// Bar two does the same for the system Bluetooth settings.
			bottomBar2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		bottomBar2Bg = (ImageView) getView().findViewById(R.id.bottombar2_bg);
		bottomBar2Text = (TextView) getView().findViewById(R.id.bottombar2_text);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onConfigurationChanged]");

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onCreate]");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_add_new_speaker, container, false);
	}

	@Override
	public void onDestroy()
	{
		if (handler != null)
		{
			for (int i = 0; i < 3; i++)
			{
				handler.removeMessages(i);
			}
		}

		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onDestroy]");

		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onDestroyView]");

		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onDetach]");

		super.onDetach();
	}

	@Override
	public void onPause()
	{
		Log.debug("AvatarConnect.AddNewSpeakerFragment", "[onPause]");

		super.onPause();

		unregisterReceivers();

		// Keeps the first visible row and its top offset, which is negative when that row is
		// partly scrolled off. For example, a row with 40 pixels hidden above the list gives -40.
		// With no laid-out child, scrollPosY keeps its earlier value.
		if (speakerList != null)
		{
			scrollPos = speakerList.getFirstVisiblePosition();

			View child = speakerList.getChildAt(0);

			if (child != null)
			{
				scrollPosY = child.getTop();
			}
		}
	}

	@Override
	public void onResume()
	{
		Log.debug("AvatarConnect.AddNewSpeakerFragment", "[onResume]");

		super.onResume();

		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();

		// Receivers go in before the bars are set from the current state, so later state changes
		// arrive as broadcasts.
		registerReceivers();

		refreshView();
		updateAvailability();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (speakerList != null)
		{
			// Uses the same capture as onPause, written under the keys onActivityCreated reads;
			// mScrollPosY is left out when the list has no child.
			outState.putInt("mScrollPos", speakerList.getFirstVisiblePosition());

			View child = speakerList.getChildAt(0);

			if (child != null)
			{
				outState.putInt("mScrollPosY", child.getTop());
			}
		}

		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onSaveInstanceState]");

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onStart]");

		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.error("AvatarConnect.AddNewSpeakerFragment", "[onStop]");

		super.onStop();

		if (handler != null)
		{
			for (int i = 0; i < 3; i++)
			{
				handler.removeMessages(i);
			}
		}
	}

	/**
	 * Serves the fixed speakerNames array as list rows. Row ids equal positions and every row is
	 * clickable.
	 */
	private class SpeakerListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		SpeakerListAdapter()
		{
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public int getCount()
		{
			return speakerNames.length;
		}

		@Override
		public Object getItem(int position)
		{
			return speakerNames[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			try
			{
				// A recycled view is reused only if it carries a ViewHolder built for
				// speaker_list_item. Otherwise a new row is inflated and tagged with a new holder,
				// so the casts below stay valid.
				if (convertView == null || convertView.getTag() == null
						|| ((ViewHolder) convertView.getTag()).layoutId != R.layout.speaker_list_item)
				{
					holder = new ViewHolder();

					convertView = inflater.inflate(R.layout.speaker_list_item, parent, false);
					holder.layoutId = R.layout.speaker_list_item;
					holder.speakerNameText = (TextView) convertView.findViewById(R.id.speakerlist_SpeakerName);
					holder.iconView = (ImageView) convertView.findViewById(R.id.item_speaker_icon);

					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				if (holder.speakerNameText != null)
				{
					holder.speakerNameText.setText(speakerNames[position]);
				}

				if (holder.iconView != null)
				{
					// Names are matched case-insensitively. A name matching neither constant keeps
					// whatever icon its recycled view last showed.
					if (speakerNames[position].equalsIgnoreCase(sonicCarrierName))
					{
						holder.iconView.setImageResource(R.drawable.ic_xfi);
					}
					else if (speakerNames[position].equalsIgnoreCase(iroarGoName))
					{
						holder.iconView.setImageResource(R.drawable.ic_iroar);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * layoutId records which row layout the holder was built for; getView checks it before reusing
	 * a view.
	 */
	class ViewHolder
	{
		int layoutId = 0;
		TextView speakerNameText = null;
		ImageView iconView = null;
	}
}
