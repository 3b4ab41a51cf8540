/*
 * Turns system broadcasts into start requests for MainService, with boolean extras that tell the
 * service what to refresh. Adapter state, bonding and A2DP or headset connect and disconnect
 * events send notify, refresh_device and bluetooth. Connectivity changes send wifi in place of
 * bluetooth. Boot, screen on and user present send notify only, and locale change sends notify and
 * refresh. Any unmatched action starts the service with no extras. Name, alias and ACL events are
 * only logged. No state is kept between broadcasts.
 */
package com.fennolor.apps.avatarconnect;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class MainReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Log.debug("AvatarConnect.MainReceiver", "[onReceive] received intent with action " + action);
		// This branch calls equals on action itself, so an intent with no action throws a
		// NullPointerException here rather than reaching the final else.
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothAdapter.ACTION_STATE_CHANGED");

			int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

			// Send refresh to service to update devices list when the Bluetooth State changes
			Intent newIntent = new Intent(context, MainService.class);
			// These three extras, all true, are the same set used by the bond and profile branches
			// below.
			newIntent.putExtra("notify", true);
			newIntent.putExtra("refresh_device", true);
			newIntent.putExtra("bluetooth", true);
			context.startService(newIntent);	
		} 
		else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice bDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Defaulting to BOND_NONE means a missing extra never triggers a refresh. Only
			// BOND_BONDED with a device present does, so BOND_BONDING is just logged.
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothDevice.ACTION_BOND_STATE_CHANGED " + state);
			if (bDev != null && state == BluetoothDevice.BOND_BONDED) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothDevice.ACTION_BOND_STATE_CHANGED " + bDev.getName() + "[" + bDev.getAddress() + "]");
				
				// Send refresh to service to update devices list only when the Bluetooth Pair has done
				Intent newIntent = new Intent(context, MainService.class);
				newIntent.putExtra("notify", true);
				newIntent.putExtra("refresh_device", true);
				newIntent.putExtra("bluetooth", true);
				context.startService(newIntent);
				
			}
		}
		else if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action) || "android.bluetooth.device.action.ALIAS_CHANGED".equals(action)) {
			// The alias action is matched by its literal string, and this branch only logs.
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothDevice.ACTION_NAME/ALIAS_CHANGED " + intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
			
			if(btDevice != null) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothDevice.ACTION_NAME/ALIAS_CHANGED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
			}
		}
		else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			// The three ACL branches only log and start nothing.
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(btDevice != null) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothDevice.ACTION_ACL_CONNECTED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
			}
		}
		else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(btDevice != null) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
			}
		}	
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(btDevice != null) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothDevice.ACTION_ACL_DISCONNECTED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
			}
		}
		else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
			int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// Only CONNECTED or DISCONNECTED with a device present start a refresh. For example,
			// STATE_CONNECTING, STATE_DISCONNECTING, or CONNECTED with a null device all do
			// nothing.
			if(newState == BluetoothA2dp.STATE_CONNECTING) {
				
			}
			else if(btDevice != null && newState == BluetoothA2dp.STATE_CONNECTED) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED CONNECTED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
				
				Intent newIntent = new Intent(context, MainService.class);
				newIntent.putExtra("notify", true);
				newIntent.putExtra("refresh_device", true);
				newIntent.putExtra("bluetooth", true);
				context.startService(newIntent);
			}
			else if(btDevice != null && newState == BluetoothA2dp.STATE_DISCONNECTED) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED DISCONNECTED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
				Intent newIntent = new Intent(context, MainService.class);
				newIntent.putExtra("notify", true);
				newIntent.putExtra("refresh_device", true);
				newIntent.putExtra("bluetooth", true);
				context.startService(newIntent);
			}
			else {
				
			}
		}
		else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			// Same rules as the A2DP branch, but read through the headset class's extra names.
			int oldState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
			int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			if(newState == BluetoothHeadset.STATE_CONNECTING) {
				
			}
			else if(btDevice != null && newState == BluetoothHeadset.STATE_CONNECTED) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED CONNECTED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
				
				Intent newIntent = new Intent(context, MainService.class);
				newIntent.putExtra("notify", true);
				newIntent.putExtra("refresh_device", true);
				newIntent.putExtra("bluetooth", true);
				context.startService(newIntent);
			}
			else if(btDevice != null && newState == BluetoothHeadset.STATE_DISCONNECTED) {
				Log.debug("AvatarConnect.MainReceiver", "[onReceive] BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED DISCONNECTED " + btDevice.getName() + "[" + btDevice.getAddress() + "]");
				Intent newIntent = new Intent(context, MainService.class);
				newIntent.putExtra("notify", true);
				newIntent.putExtra("refresh_device", true);
				newIntent.putExtra("bluetooth", true);
				context.startService(newIntent);
			}
			else {
				
			}
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			Log.debug("AvatarConnect.MainReceiver", "[onReceive] recv ConnectivityManager.CONNECTIVITY_ACTION.");
			// Sends wifi where the Bluetooth branches send bluetooth, alongside notify and
			// refresh_device.
			Intent newIntent = new Intent(context, MainService.class);
			newIntent.putExtra("notify", true);
			newIntent.putExtra("refresh_device", true);
			newIntent.putExtra("wifi", true);
			context.startService(newIntent);
		}
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) { 
			// Boot sends notify without any refresh flag.
			Intent newIntent = new Intent(context, MainService.class);
			newIntent.putExtra("notify", true);
			context.startService(newIntent);  
		}
		else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_USER_PRESENT)) { 
			Intent newIntent = new Intent(context, MainService.class);
			newIntent.putExtra("notify", true);
			context.startService(newIntent);  
		}
		else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) { 
			Intent newIntent = new Intent(context, MainService.class);
			newIntent.putExtra("notify", true);
			// Uses refresh rather than refresh_device, with no transport extra.
			newIntent.putExtra("refresh", true);
			context.startService(newIntent);  
		}
		else {
			// Any action not matched above still starts the service, but with no extras at all.
			Intent newIntent = new Intent(context, MainService.class);
			context.startService(newIntent);
		}
	}
}
