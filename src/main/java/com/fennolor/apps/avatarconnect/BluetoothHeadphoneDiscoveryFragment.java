/*
 * Shows the Bluetooth headphones found by a scan and lets the user tap one to connect to it.
 * onResume registers a broadcast receiver and a headphone listener, turns discoverability off and
 * starts a scan, and onPause undoes all three. Listener callbacks and broadcasts do no view work
 * themselves; they post messages to uiHandler, and its handleMessage updates the scan indicator,
 * refreshes the output target or shows the retry dialog. List rows come from the headphone
 * manager's discovered list twice, once as a cursor and once by index in bindView, so both must
 * see the list in the same order.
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
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview.PinnedHeaderListAdapter;
import com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview.PinnedHeaderListView;
import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphone;
import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphoneState;
import com.fennolor.logic.sbxapplogic.Managers.BluetoothHeadphoneManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class BluetoothHeadphoneDiscoveryFragment extends Fragment
{
	private static final String TAG = "AvatarConnect.BluetoothHeadphoneDiscoveryFragment";

	/**
	 * Message codes for uiHandler; each listener callback or broadcast maps to one of these so
	 * that view changes happen in handleMessage.
	 */
	private static final int MSG_SCAN_TIMEOUT = 1;
	private static final int MSG_REFRESHL_OUTPUT_TARGET = 2;
	private static final int MSG_SHOW_RETRY_DIALOG = 3;
	private static final int MSG_REFRESH_UI = 4;
	private static final int MSG_CONNECTION_SUCCEEDED = 5;

	/**
	 * Static, so all instances share it; onActivityCreated sets it from the device manager, and
	 * the refresh receiver reads it, so it must be set before any broadcast arrives.
	 */
	private static SbxDevice sbxDevice = null;

	/**
	 * Holds one entry, so the list has a single partition, index 0, and getPinnedHeaderCount
	 * returns 1.
	 */
	private static final int[] headerTitles =
	{
		R.string.discovered_device,
	};

	private AlertDialog retryDialog;

	private View placeholderView = null;
	private ImageView statusIcon = null;
	private TextView statusText = null;

	private View emptyView = null;
	private ImageView emptyIcon = null;
	private TextView emptyText = null;

	private AnimatorSet showAnimator = null;
	private AnimatorSet hideAnimator = null;

	private Ringtone ringtone = null;

	private PinnedHeaderListView connectionList = null;
	private ConnectionListAdapter connectionAdapter = null;
	private MenuItem scanMenuItem = null;
	/**
	 * Taken from the partition-0 header view in bindHeaderView, not from the fragment layout, so
	 * it stays null until that header is bound.
	 */
	private View scanProgressLayout = null;

	/**
	 * Mirrors whether the manager is inquiring; bindHeaderView reads it to decide whether to run
	 * updateScanState again on a newly bound header.
	 */
	private boolean scanning = false;
	/**
	 * Set when the user taps a row and cleared on a successful connection or on Cancel; while it
	 * is false, a disconnect shows no retry dialog.
	 */
	private boolean pairingInProgress = false;

	private SbxDeviceManager deviceManager = null;

	/**
	 * The row tapped last; the Retry button reconnects to this same headphone.
	 */
	private BluetoothHeadphone selectedHeadphone = null;

	@SuppressLint("HandlerLeak")
	public final Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_SCAN_TIMEOUT:
					Log.debug(TAG, "MSG_SCAN_TIMEOUT");
					// Either may still be null if the menu or the list header has not been created
					// yet.
					if (scanMenuItem != null)
					{
						scanMenuItem.setEnabled(true);
					}
					if (scanProgressLayout != null)
					{
						scanProgressLayout.setVisibility(View.INVISIBLE);
					}
					scanning = false;
					break;
				case MSG_REFRESHL_OUTPUT_TARGET:
					MainActivity.refreshOutputTarget(getActivity());
					break;
				case MSG_SHOW_RETRY_DIALOG:
					if (pairingInProgress)
					{
						showPairingFailedDialog();
					}
					break;
				case MSG_REFRESH_UI:
					updateScanState();
					break;
				case MSG_CONNECTION_SUCCEEDED:
					// Clearing the flag first means a later disconnect will not raise the retry
					// dialog.
					pairingInProgress = false;
					MainActivity.refreshOutputTarget(getActivity());
					break;
				default:
					break;
			}
		}
	};

	private boolean receiverRegistered = false;
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET"))
			{
				// The output target is refreshed for every value of the active output mask except
				// 16.
				if (sbxDevice.activeOutputMask != 16L)
				{
					if (uiHandler != null)
					{
						// Dropping any pending refresh before queueing a new one turns a burst of
						// broadcasts into a single refresh.
						uiHandler.removeMessages(MSG_REFRESHL_OUTPUT_TARGET);
						uiHandler.sendEmptyMessageDelayed(MSG_REFRESHL_OUTPUT_TARGET, 0L);
					}
				}
			}
			else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_BLUETOOTH_HEADPHONE_LIST"))
			{
				refreshHeadphoneList();
			}

		}
	};

	private Cursor buildHeadphoneCursor(ArrayList<BluetoothHeadphone> discoveredHeadphones)
	{
		// The "_id" column holds a running index 0, 1, 2 and so on, which matches the position
		// that bindView later uses to fetch the headphone from the manager.
		MatrixCursor headphoneCursor = new MatrixCursor(new String[]
		{
			"_id", "DeviceName", "DeviceAddress", "DeviceState"
		});
		// Passing null makes the loop throw before it adds any row; the catch absorbs this and an
		// empty cursor is returned, which onActivityCreated uses as the first list content.
		try
		{
			int count = 0;
			for (BluetoothHeadphone headphone : discoveredHeadphones)
			{
				headphoneCursor.addRow(new Object[]
				{
					count++, headphone.getDeviceName(), headphone.getBluetoothAddress(), headphone.getState()
				});
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return headphoneCursor;
	}

	/**
	 * Does nothing until onActivityCreated has set deviceManager.
	 */
	private void setDiscoverable(Boolean enabled)
	{
		if (deviceManager != null)
		{
			deviceManager.getRemoteManager().setDiscoverable(enabled);
		}
	}

	private void showPairingFailedDialog()
	{
		try
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setMessage(getString(R.string.please_try_again));
			alertDialogBuilder.setTitle(getString(R.string.pairing_failed));
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (selectedHeadphone != null)
					{
						// Retry sends the same connection request as a row tap and leaves
						// pairingInProgress true, so another failure shows this dialog again.
						deviceManager.getRemoteManager().setHeadphoneConnection(selectedHeadphone.getAddressBytes(), 0);
					}
					dialog.dismiss();
				}
			});
			alertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Cancel ends the pairing attempt, so later disconnects are ignored.
					pairingInProgress = false;
					dialog.dismiss();
				}
			});
			// Kept in a field so that onDestroy can dismiss it.
			retryDialog = alertDialogBuilder.create();
			retryDialog.show();
			retryDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void refreshHeadphoneList()
	{
		// Rebuilds the whole cursor from the manager's current list instead of appending rows.
		Cursor headphoneCursor = buildHeadphoneCursor(BluetoothHeadphoneManager.Companion.getDiscoveredHeadphoneList());

		if (connectionAdapter != null)
		{
			connectionAdapter.changeCursor(0, headphoneCursor);
		}
		connectionAdapter.notifyDataSetChanged();
	}

	private void resetHeadphones()
	{
		if (deviceManager != null)
		{
			// The list is cleared and the view refreshed before the scan starts, so old results
			// vanish before new ones arrive.
			BluetoothHeadphoneManager.Companion.clearDiscoveredHeadphones();
			refreshHeadphoneList();
			deviceManager.getRemoteManager().startHeadphoneScan();
		}
	}

	private void updateScanState()
	{
		try
		{
			// Both must exist: the menu item comes from onCreateOptionsMenu and the layout from
			// bindHeaderView. Until then the call changes nothing.
			if (scanMenuItem != null && scanProgressLayout != null)
			{
				if (BluetoothHeadphoneManager.Companion.getState() == BluetoothHeadphoneState.inquiring)
				{
					scanProgressLayout.setVisibility(View.VISIBLE);
					scanMenuItem.setEnabled(false);
					scanning = true;
				}
				else
				{
					scanProgressLayout.setVisibility(View.GONE);
					scanMenuItem.setEnabled(true);
					scanning = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startScan()
	{
		// Shows the manager's current state first; the state change caused by the new scan arrives
		// later through onStateChanged and MSG_REFRESH_UI.
		updateScanState();
		resetHeadphones();
	}

	private void registerHeadphoneListener()
	{
		// Each callback only posts a message to uiHandler with no delay, so the view changes run
		// in handleMessage and not in the callback.
		BluetoothHeadphoneManager.Companion.setHeadphoneListener(new BluetoothHeadphoneManager.BluetoothHeadphoneListener()
		{
			@Override
			public void onPairedCountChanged()
			{
			}

			@Override
			public void onStateChanged(@NotNull BluetoothHeadphoneState state)
			{
				uiHandler.sendEmptyMessageDelayed(MSG_REFRESH_UI, 0L);
			}

			@Override
			public void onConnected()
			{
				Log.debug(TAG, "device connected");
				uiHandler.sendEmptyMessageDelayed(MSG_CONNECTION_SUCCEEDED, 0L);
			}

			@Override
			public void onDisconnected()
			{
				// Every disconnect posts the retry message; handleMessage drops it unless
				// pairingInProgress is set.
				uiHandler.sendEmptyMessageDelayed(MSG_SHOW_RETRY_DIALOG, 0L);
				Log.debug(TAG, "connection failed");
			}
		});
	}

	private void registerRefreshReceiver()
	{
		// The flag stops the receiver from being registered twice; unregisterRefreshReceiver uses
		// it the same way so it never unregisters a receiver that was not added, which Android
		// rejects with an exception.
		if (receiverRegistered == false)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_OUTPUT_TARGET");
			intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BLUETOOTH_HEADPHONE_LIST");
			getActivity().registerReceiver(refreshReceiver, intentFilter);
		}
		receiverRegistered = true;
	}

	private void unregisterRefreshReceiver()
	{
		if (receiverRegistered == true)
		{
			getActivity().unregisterReceiver(refreshReceiver);
		}
		receiverRegistered = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// This must run before onResume, whose setDiscoverable and startScan calls need
		// deviceManager.
		deviceManager = AppServices.getInstance().getDeviceManager();
		sbxDevice = deviceManager.getDevice();

		setHasOptionsMenu(true);

		// Setup list view
		connectionList = (PinnedHeaderListView) getView().findViewById(R.id.connection_list);
		if (connectionList != null)
		{
			connectionList.enablePinnedHeader(false);
			connectionAdapter = new ConnectionListAdapter(getContext());
			connectionAdapter.setHeaderTitles(headerTitles);
			// Creates the one partition, index 0, that gets the headphone cursor below.
			connectionAdapter.addPartition(true, true);
			connectionList.setAdapter(connectionAdapter);
		}

		Cursor headphoneCursor = buildHeadphoneCursor(null);
		if (connectionAdapter != null)
		{
			connectionAdapter.changeCursor(0, headphoneCursor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.info(TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		// Removes queued messages so that none reaches the views or the activity after
		// destruction.
		uiHandler.removeCallbacksAndMessages(null);
		if (retryDialog != null)
		{
			retryDialog.dismiss();
			retryDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.scan_menu, menu);

		try
		{
			// Takes the scan entry to be the first item of scan_menu; updateScanState disables it
			// while a scan runs.
			scanMenuItem = menu.getItem(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.info(TAG, "[onCreateView]");
		return inflater.inflate(R.layout.fragment_discovery_bluetooth_headphone, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.scan_item:
				startScan();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterRefreshReceiver();
		// Detaching the listener stops callbacks from posting to uiHandler while the fragment is
		// paused.
		BluetoothHeadphoneManager.Companion.setHeadphoneListener(null);

		// Turns discoverability back on after onResume turned it off.
		setDiscoverable(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerRefreshReceiver();
		registerHeadphoneListener();

		// The listener and receiver are set up before the scan starts, so its first state change
		// is not missed.
		setDiscoverable(false);
		startScan();

	}

	/**
	 * Binds the rows and the single header. Rows read headphone data from the manager by position
	 * and do not use the cursor passed in.
	 */
	private class ConnectionListAdapter extends PinnedHeaderListAdapter
	{
		private LayoutInflater inflater;
		private int[] headerTitles;

		public ConnectionListAdapter(Context context)
		{
			super(context);
			setPinnedPartitionHeadersEnabled(true);

			inflater = LayoutInflater.from(context);
		}

		public void setHeaderTitles(int[] headerTitles)
		{
			this.headerTitles = headerTitles;
		}

		@Override
		protected void bindHeaderView(View view, int partition, Cursor cursor)
		{
			try
			{
				TextView viewTitle = (TextView) view.findViewById(R.id.connection_title);
				if (viewTitle != null)
				{
					viewTitle.setText(headerTitles[partition]);
				}

				// Only partition 0 has the scan progress layout; fetching it again here keeps the
				// field pointing at the header view that is bound now.
				if (partition == 0)
				{
					scanProgressLayout = view.findViewById(R.id.progressBar_scan_layout);
					if (scanProgressLayout != null)
					{
						// While a scan is known to run, updateScanState shows the bar according to
						// the manager's state; otherwise the bar is hidden.
						if (scanning)
						{
							updateScanState();
						}
						else
						{
							scanProgressLayout.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void bindView(View view, int partition, Cursor cursor, int position)
		{
			try
			{
				ProgressBar connectionProgressBar = (ProgressBar) view.findViewById(R.id.connection_progressbar);
				ImageView deviceIcon = (ImageView) view.findViewById(R.id.connection_icon);
				TextView deviceName = (TextView) view.findViewById(R.id.connection_speakername);
				TextView deviceDescription = (TextView) view.findViewById(R.id.connection_speakerdescription);

				// position has to match the cursor row that buildHeadphoneCursor built from the
				// same list.
				final BluetoothHeadphone headphone = BluetoothHeadphoneManager.Companion.getDiscoveredHeadphoneAt(position);

				if (deviceIcon != null)
				{
					deviceIcon.setImageResource(R.drawable.svg_ic_bluetooth_normal);
					deviceIcon.setVisibility(View.VISIBLE);
				}
				if (deviceName != null)
				{
					// A headphone that reports an empty name shows its Bluetooth address instead.
					if (headphone.getDeviceName().equalsIgnoreCase(""))
					{
						deviceName.setText(headphone.getBluetoothAddress());
					}
					else
					{
						deviceName.setText(headphone.getDeviceName());
					}
					deviceName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
					deviceName.setTextColor(getResources().getColor(R.color.white));
				}
				if (deviceDescription != null)
				{
					deviceDescription.setText("");
					deviceDescription.setVisibility(View.GONE);
				}

				// Reset on every bind, then shown only for the headphone whose address matches the
				// current one, and only while the manager is connecting.
				connectionProgressBar.setVisibility(View.GONE);
				if (headphone.getBluetoothAddress().equalsIgnoreCase(BluetoothHeadphoneManager.Companion.getCurrentHeadphoneAddress()))
				{
					if (BluetoothHeadphoneManager.Companion.getState() == BluetoothHeadphoneState.connecting)
					{
						connectionProgressBar.setVisibility(View.VISIBLE);
					}
				}

				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The flags are set before the request, so a disconnect reported for it
						// finds pairingInProgress true and shows the retry dialog.
						pairingInProgress = true;
						selectedHeadphone = headphone;
						deviceManager.getRemoteManager().setHeadphoneConnection(headphone.getAddressBytes(), 0);
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public int getPinnedHeaderCount()
		{
			// Equals the number of header titles, which is one here.
			return headerTitles.length;
		}

		@Override
		protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent)
		{
			return inflater.inflate(R.layout.connection_title_item, null);
		}

		@Override
		protected View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent)
		{
			return inflater.inflate(R.layout.bluetooth_headphone_item, null);
		}
	}

}
