/*
 * Drives the speaker connection screen: a two-section list of remembered and discovered devices,
 * Wi-Fi and Bluetooth status bars, and a scan action in the toolbar. Device data comes from
 * SbxConnectionManager into foundDevices and availableDevices, and buildDeviceCursor turns it into
 * cursors. The inner ConnectionListAdapter renders those cursors and indexes back into the same
 * lists by row offset. Row taps and overflow-menu choices go through handleDeviceSelected, which
 * starts a connect or disconnect, records the pending device and arms a timeout. Broadcasts,
 * timeouts and lifecycle callbacks all post codes to messageHandler, whose MSG_REFRESH rebuilds
 * both lists. The receiver is registered in onResume and unregistered in onPause; onStop and
 * onDestroy clear queued messages.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview.PinnedHeaderListAdapter;
import com.fennolor.apps.avatarconnect.widget.pinnedheaderlistview.PinnedHeaderListView;
import com.fennolor.lib.protocolmgr.definitions.DeviceName;
import com.fennolor.lib.protocolmgr.definitions.Indication;
import com.fennolor.logic.sbxapplogic.BluetoothUtils;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.WifiUtils;

import java.util.ArrayList;

/**
 * Implements OnItemClickListener so the list view reports row taps to onItemClick, which converts
 * the flat list position into a partition and an offset before acting on the matching device.
 */
public class ConnectionFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Window size in pixels, written by updateScreenMetrics on creation and on every configuration
     * change. Raw display metrics are used first and are replaced by the configuration's dp sizes
     * converted to pixels when those are reported.
     */
    public int windowWidth;
    public int windowHeight;

    /**
     * Header titles indexed by partition: index 0 heads the remembered list and index 1 the
     * available list. The array length is also what getPinnedHeaderCount returns, so it must stay
     * in step with the number of partitions added in onActivityCreated.
     */
    private static final int[] sectionTitleIds = new int[] {
        R.string.my_speakers,
        R.string.available_speakers,
    };    
    /**
     * Screen class flags, set once in onActivityCreated from smallestScreenWidthDp. Before
     * HONEYCOMB_MR2 the check is skipped, so they keep these initial values and the screen counts
     * as small.
     */
    private boolean isLandscapeTablet = false;
    private boolean isPortraitTablet = false;
    private boolean isSmallScreen = true;    

    /**
     * Both are fetched again in onResume as well as onActivityCreated, so activeDevice reflects
     * the manager's device at the latest resume. Most connected and pending checks in this class
     * compare list entries against this device.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice activeDevice = null;
    private boolean receiverRegistered = false;
    /**
     * Type of the device whose overflow menu was last opened; it decides which branch of
     * showDeviceMenu sets item visibility.
     */
    private int selectedDeviceType;
    private AlertDialog details_dialog;
    private AlertDialog renameDialog;
    // connection list
    SbxConnectionManager connectionManager = null;    
    /**
     * Remembered devices, replaced wholesale by refreshConnectedDevices. Offsets into this list
     * equal row offsets in partition 0, which bindView, onItemClick and showDeviceMenu all rely
     * on.
     */
    private ArrayList<SbxConnectionManager.Device> foundDevices = new ArrayList<SbxConnectionManager.Device>();
    /**
     * Discovered devices, minus those that match a remembered device, with the add-speaker
     * placeholder at index 0. Offsets into this list equal row offsets in partition 1.
     */
    private ArrayList<SbxConnectionManager.Device> availableDevices = new ArrayList<SbxConnectionManager.Device>();
    private boolean discovering = false;
    private boolean isReady = false;
    private int pendingCount = 0;
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    private boolean scrollPending = true;
    private boolean scrollRestored = false;
    private boolean unusedFlag = false;
    private int lastOrientation = -1;
    private Menu optionsMenu = null;
    // bottom bars
    private View wifiBar = null;
    private ImageView wifiBarBg = null;
    private TextView wifiBarText = null;
    private View bluetoothBar = null;
    private ImageView bluetoothBarBg = null;
    private TextView bluetoothBarText = null;
    private AnimatorSet wifiBlinkAnimator = null;
    private AnimatorSet bluetoothBlinkAnimator = null;
    private Ringtone alertRingtone = null;
    // device list
    private PinnedHeaderListView listView = null;
    private ConnectionListAdapter listAdapter = null;
    /**
     * Devices awaiting a connect or disconnect. handleDeviceSelected sets them, bindView reads the
     * disconnect one to show a spinner, and they are cleared by the matching broadcast, their
     * timeout message, a Bluetooth state change, connection state 14, onStop or onDestroy.
     */
    private SbxConnectionManager.Device pendingConnectDevice = null;
    private SbxConnectionManager.Device pendingDisconnectDevice = null;
    /**
     * Package-private so the dialog listener classes in this package can clear it; onDestroy
     * dismisses it if it is still set.
     */
    AlertDialog contextDialog = null;
    private boolean unusedBool = false;
    /**
     * Device whose overflow menu is open; set in showDeviceMenu and read by that menu's click
     * listener, so a later menu replaces it.
     */
    private SbxConnectionManager.Device selectedDevice = null;
    /**
     * OK button of the rename dialog. beforeTextChanged looks it up and afterTextChanged sets it
     * back to null, so onTextChanged can use it only during a single edit.
     */
    private Button renameOkButton = null;

    /**
     * Gates the name-length toasts in the rename dialog's TextWatcher; while false those toasts
     * never show.
     */
    private boolean isCalibrating = false;

    // action bar scan icon
    private MenuItem scanMenuItem = null;
    /**
     * Scan spinner inside the partition 1 header, found again on each header bind; startScan shows
     * it and MSG_SCAN_TIMEOUT hides it.
     */
    private View scanProgressView = null;
    /**
     * True from startScan until MSG_SCAN_TIMEOUT. While set, a rebind of the partition 1 header
     * calls startScan again, and onPause also stops the rescan session.
     */
    private boolean scanning = false;
    /**
     * Object passed as the key for the manual rescan in start/stopLibreDiscovery. The fragment
     * itself is passed as the key for the continuous discovery, and each session is stopped with
     * the same object it was started with.
     */
    private Object scanMode = "RESCAN";

    /**
     * Package-private so ForgetDeviceListener can post it. Every code here lies between 1 and 10,
     * so the loops in onStop and onDestroy that remove codes 0 to 10 clear all of them.
     */
    static final int MSG_REFRESH = 1;
    private static final int MSG_CONNECT_TIMEOUT = 2;
    private static final int MSG_DISCONNECT_TIMEOUT = 3;
    private static final int MSG_REFRESH_BTSTATE = 4;
    private static final int MSG_REFRESH_WIFISTATE = 5;
    private static final int MSG_REFRESH_NETWORKSTATE = 6;
    private static final int MSG_SCAN_TIMEOUT = 9;
    private static final int MSG_START_SCAN = 10;

    /**
     * Delays in milliseconds: 30000 for a connect, 8000 for a disconnect, 5000 for the scan
     * spinner.
     */
    private static final long CONNECT_TIMEOUT_DELAYTIME = 30 * 1000;
    private static final long DISCONNECT_TIMEOUT_DELAYTIME = 8 * 1000;
    private static final long SCAN_TIMEOUT_DELAYTIME = 5 * 1000;

    /**
     * Builds a three-column cursor with one row per device in list order, with _id counting up
     * from 0. Cursor row i and list index i therefore name the same device. If the list is null,
     * the loop throws, the catch prints it, and an empty cursor is returned.
     */
    private Cursor buildDeviceCursor(ArrayList<SbxConnectionManager.Device> devices) {
        MatrixCursor c = new MatrixCursor(new String[] { "_id", "DeviceName", "DeviceAddress" });
        int id = 0;
        try {
            for (SbxConnectionManager.Device device : devices) {
                c.addRow(new Object[] { id++, device.friendlyName, device.address });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Opens the overflow menu for foundDevices at pos. Item visibility depends on three checks:
     * whether the row is the connected active device, whether it is the active device while the
     * connection state is 12, and whether the system reports its Bluetooth link as connected. Any
     * exception, including an out-of-range pos, is printed and no menu appears.
     */
    private void showDeviceMenu(final int pos, final View view) {
        try {
            selectedDevice = foundDevices.get(pos);
            boolean connected = false;
            // Uses Device.equals against the SbxDevice in activeDevice. The result is also
            // captured for the forget case below, which resets the active device only when this is
            // true.
            boolean isActiveDevice = selectedDevice.equals(activeDevice);
            boolean deviceConnected;
            if (isActiveDevice && deviceManager.isConnected()) {
                deviceConnected = true;
            } else {
                deviceConnected = false;
            }
            // 12: connection in progress
            if (isActiveDevice &&
                    deviceManager.getConnectionState() == 12) {
                connected = true;
            } else {
                connected = false;
            }
            // Reads the system Bluetooth state for the row's device, so it can be true for a
            // device this app has not made active. That case shows only the details entry.
            boolean isConnected = BluetoothUtils.isDeviceConnected(selectedDevice.bluetoothDevice);
            selectedDeviceType = selectedDevice.type;
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.getMenuInflater().inflate((R.menu.connection_overflow_menu), popupMenu.getMenu());
            MenuItem disconnect = popupMenu.getMenu().findItem(R.id.disconnect);
            MenuItem forget = popupMenu.getMenu().findItem(R.id.forget);
            MenuItem calibrate = popupMenu.getMenu().findItem(R.id.calibrate);
            MenuItem addSubwoofer = popupMenu.getMenu().findItem(R.id.add_subwoofer);
            MenuItem details_sub = popupMenu.getMenu().findItem(R.id.details);
            MenuItem rename = popupMenu.getMenu().findItem(R.id.rename);           
            MenuItem auto_calibrate = popupMenu.getMenu().findItem(R.id.auto_calibrate);            
            //showing options depending on connected or not 
            if(selectedDeviceType == 2) {
                // For type 2: when connected, the first item reads Disconnect, rename is shown,
                // and the calibrate, add-subwoofer and auto-calibrate items are hidden. While
                // connecting or system-connected, disconnect, forget and rename are hidden and
                // details is shown. Otherwise the first item reads Connect. Types other than 2 and
                // 3 keep the menu as inflated.
                if(deviceConnected) {
                    disconnect.setTitle(getString(R.string.disconnect));
                    calibrate.setVisible(false);
                    addSubwoofer.setVisible(false);
                    rename.setVisible(true);	
                    auto_calibrate.setVisible(false);
                } else {
                    if(connected || isConnected) {
                        disconnect.setVisible(false);
                        forget.setVisible(false);
                        calibrate.setVisible(false);
                        addSubwoofer.setVisible(false);
                        details_sub.setVisible(true);
                        rename.setVisible(false);	
                        auto_calibrate.setVisible(false);
                    } else {                                        
                        disconnect.setTitle(getString(R.string.connect));
                        calibrate.setVisible(false);
                        addSubwoofer.setVisible(false);
                        rename.setVisible(false);	
                        auto_calibrate.setVisible(false);
                    }
                }
            } else if(selectedDeviceType == 3) {
                // For type 3 the three cases are the same, but only a connected device shows
                // calibrate and add-subwoofer; rename keeps its inflated visibility in that case.
                if(deviceConnected) {
                    disconnect.setTitle(getString(R.string.disconnect));
                    calibrate.setVisible(true);
                    addSubwoofer.setVisible(true);
                    auto_calibrate.setVisible(false);	
                } else {
                    if(connected || isConnected) {
                        disconnect.setVisible(false);
                        forget.setVisible(false);
                        calibrate.setVisible(false);
                        addSubwoofer.setVisible(false);
                        details_sub.setVisible(true);
                        rename.setVisible(false);	
                        auto_calibrate.setVisible(false);
                    } else {                                        
                        disconnect.setTitle(getString(R.string.connect));
                        calibrate.setVisible(false);
                        addSubwoofer.setVisible(false);
                        rename.setVisible(false);	
                        auto_calibrate.setVisible(false);
                    }
                }                    
            }
            // The click listener is attached right after show(). Item clicks are delivered later
            // through the UI event loop, so none arrive before it is set.
            popupMenu.show();
            // Captured for the listener: the details dialog shows it as Connected or Disconnected,
            // and forget uses it to decide whether to disconnect before forgetting.
            boolean isConnected_rename = deviceConnected;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                    case R.id.disconnect:
                        // The same item serves as connect or disconnect, matching the title set
                        // above. handleDeviceSelected disconnects an active connected device and
                        // connects any other.
                        handleDeviceSelected(selectedDevice);
                        break;

                    case R.id.calibrate:
                        // Works only with an active device and a manager. With auto-calibration
                        // support and the calibrate-before preference set, it opens the manual
                        // fragment; with support but without that preference, step 1; without
                        // support, the manual fragment.
                        if (activeDevice != null && deviceManager != null) {
                            if (deviceManager.getRemoteManager().supportsAutoCalibration()) {                                
                                if(PreferencesUtils.getCalibrateBefore(getActivity())) {
                                    MainActivity.showFragment(getActivity(), -1, new CalibrationManualFragment().setWizardMode(false), CalibrationManualFragment.class.getName(), R.string.nav_calibration);
                                } else {                                
                                    MainActivity.showFragment(getActivity(), -1, new CalibrationStep1Fragment().setWizardMode(false), CalibrationStep1Fragment.class.getName(), R.string.nav_calibration);
                                }
                            } else {
                                MainActivity.showFragment(getActivity(), -1, new CalibrationManualFragment().setWizardMode(false), CalibrationManualFragment.class.getName(), R.string.nav_calibration);
                            }
                        }
                        break;

                    case R.id.add_subwoofer:
                        try {
                            MainActivity.showFragment(getActivity(), -1, new PreSetupSubwooferFragment(), SetUpSubwooferFragment.class.getName(), R.string.nav_setup_subwoofer);                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case R.id.details:
                        if (selectedDevice != null) {
                            String address = selectedDevice.address;
                            String name = selectedDevice.friendlyName;
                            // A saved name replaces the friendly name in the details title only
                            // when it is non-null and non-empty.
                            String saveName = PreferencesUtils.getStringByKey(getContext(), "DEVICE_NAME", selectedDevice.address);
                            if (saveName != null && saveName.length() > 0) {
                                name = saveName;
                            }
                            showDeviceDetails(name, isConnected_rename, address);
                        }
                        break;

                    case R.id.rename:
                        if (selectedDevice != null) {
                            showRenameDialog(selectedDevice);
                        }
                        break;

                    // Clears the saved name, disconnects first if the device was connected, resets
                    // the active device if it was active, then forgets it and posts a refresh.
                    // This is the same order ForgetDeviceListener uses.
                    case R.id.forget: {
                        PreferencesUtils.removeStringByKey(getActivity(), "DEVICE_NAME", selectedDevice.address);
                        if (isConnected_rename) {
                            handleDeviceSelected(selectedDevice);
                        }
                        if (isActiveDevice) {
                            connectionManager.resetActiveDevice();
                        }
                        connectionManager.forgetDevice(selectedDevice);
                        // Removing before sending collapses any queued refresh into the one sent
                        // now, so the lists are rebuilt once. The same pattern is used throughout
                        // this class.
                        if (messageHandler != null) {
                            messageHandler.removeMessages(MSG_REFRESH);
                            messageHandler.sendEmptyMessage(MSG_REFRESH);
                        }
                        contextDialog = null;
                        break;
                    }

                    case R.id.auto_calibrate:
                        MainActivity.showFragment(getActivity(), -1, new CalibrationFragmentV2(), CalibrationFragmentV2.class.getName(), R.string.nav_calibration);
                        break;

                    default:
                        break;
                    }

                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new name bytes to the remote with the given name type and shows a success toast,
     * but only when deviceManager exists. The dialog is dismissed in either case.
     */
    private void applyDeviceName(DialogInterface dialog, byte[] deviceName, int nameType) {
        if (deviceManager != null) {
            deviceManager.getRemoteManager().setDeviceName(nameType, 0, deviceName);
            Toast.makeText(getActivity(),
                    getString(R.string.rename_sucess), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }

    /**
     * Acts on a chosen row. Type 2 goes through Bluetooth calls and type 3 through the device
     * manager; for either, a disabled radio only blinks the matching status bar. The active device
     * toggles between disconnect and reconnect, and any other device becomes the pending connect
     * with a 30 s timeout. Placeholder rows, which have a dot-prefixed name and no Bluetooth
     * device, open a setup screen or system settings. Exceptions are printed and swallowed.
     */
    private void handleDeviceSelected(SbxConnectionManager.Device device) {
        try {
            if (device != null) {
                boolean deviceIsActive = device.equals(activeDevice);
                // Connected is judged only for the active device, through the manager's
                // isConnected. Any other device counts as not connected here even if the system
                // has its link up.
                boolean deviceConnected = (deviceIsActive && deviceManager.isConnected());
                if (device.type == 2) {
                    if (!BluetoothUtils.isBluetoothEnabled()) {
                        blinkBluetoothBar();
                    } else if (deviceIsActive) {
                        if (deviceConnected) {
                            // The 8 s disconnect timeout clears pendingDisconnectDevice and
                            // refreshes if no OnDeviceDisconnected broadcast arrives first. This
                            // bounds how long the row shows its spinner.
                            pendingDisconnectDevice = device;
                            if (messageHandler != null) {
                                // wait for disconnect timeout
                                messageHandler.removeMessages(MSG_DISCONNECT_TIMEOUT);
                                messageHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_TIMEOUT,
                                        DISCONNECT_TIMEOUT_DELAYTIME);
                            }
                            connectionManager.disconnectBluetoothDevice(device.bluetoothDevice);
                            deviceManager.setActiveDevice((SbxDevice) null, false);
                        } else {
                            // When the device is active but not connected, it reconnects by
                            // address. The address is copied into activeDevice first, so the
                            // address comparisons in bindView and MSG_REFRESH match this row.
                            activeDevice.address = device.address;
                            deviceManager.connectToAddress(device.address);
                        }
                        // Refreshes at once, so bindView redraws the row with its new pending or
                        // connected state.
                        if (messageHandler != null) {
                            messageHandler.removeMessages(MSG_REFRESH);
                            messageHandler.sendEmptyMessage(MSG_REFRESH);
                        }
                    } else {
                        // For a device that is not active, it records the device and arms the 30 s
                        // connect timeout. That timeout is cancelled by OnDeviceConnected, by a
                        // MSG_REFRESH that finds the device active and no longer in state 12, by a
                        // Bluetooth state change, or by connection state 14.
                        pendingConnectDevice = device;
                        if (messageHandler != null) {
                            // wait for connect timeout
                            messageHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                            messageHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT,
                                    CONNECT_TIMEOUT_DELAYTIME);
                        }
                        // If the system already has the Bluetooth link, only the manager's active
                        // device is set. Otherwise the Bluetooth connect is started first and the
                        // active device is set with the other flag value.
                        if (connectionManager.isBluetoothDeviceConnected(device.bluetoothDevice)) {
                            deviceManager.setActiveDevice((SbxDevice) null, true);
                        } else {
                            connectionManager.connectBluetoothDevice(device.bluetoothDevice);
                            deviceManager.setActiveDevice((SbxDevice) null, false);
                        }
                        if (messageHandler != null) {
                            messageHandler.removeMessages(MSG_REFRESH);
                            messageHandler.sendEmptyMessage(MSG_REFRESH);
                        }
                    }
                } else if (device.type == 3) {
                    Log.debug("AvatarConnect.ConnectionFragment", "DEVICE_WIFI_SBX");
                    // Type 3 follows the same three-way flow, but checks and blinks the Wi-Fi bar.
                    // Its disconnect goes through closeChannel(0) instead of a Bluetooth link.
                    if (!WifiUtils.isWifiEnabled(getContext())) {
                        blinkWifiBar();
                    } else {
                        if (deviceIsActive) {
                            Log.debug("AvatarConnect.ConnectionFragment", "DEVICE_WIFI_SBX isActiveDevice");
                            if (deviceConnected) {
                                pendingDisconnectDevice = device;
                                if (messageHandler != null) {
                                    messageHandler.removeMessages(MSG_DISCONNECT_TIMEOUT);
                                    messageHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_TIMEOUT, DISCONNECT_TIMEOUT_DELAYTIME);
                                }
                                deviceManager.closeChannel(0);
                                deviceManager.setActiveDevice((SbxDevice) null, true);
                            } else {
                                Log.debug("AvatarConnect.ConnectionFragment", "DEVICE_WIFI_SBX connect");
                                activeDevice.address = device.address;
                                deviceManager.connectToAddress(device.address);
                                Log.debug("AvatarConnect.ConnectionFragment", "newdevice.TYPE " + device.type);
                                Log.debug("AvatarConnect.ConnectionFragment", "newdevice.NAME " + device.name);
                                Log.debug("AvatarConnect.ConnectionFragment", "newdevice.FRIENDLY_NAME " + device.friendlyName);
                                Log.debug("AvatarConnect.ConnectionFragment", "newdevice.NETWORK_MODE " + device.networkMode);
                                Log.debug("AvatarConnect.ConnectionFragment", "newdevice.ADDRESS " + device.address);
                                Log.debug("AvatarConnect.ConnectionFragment", "newdevice.BLUETOOTHDEVICE " + device.bluetoothDevice);
                                Log.debug("AvatarConnect.ConnectionFragment", "newdevice.mDeviceState " + device.deviceState);
                            }
                            if (messageHandler!=null) {
                                messageHandler.removeMessages(MSG_REFRESH);
                                messageHandler.sendEmptyMessage(MSG_REFRESH);
                            }
                        } else {
                            Log.debug("AvatarConnect.ConnectionFragment", "DEVICE_WIFI_SBX new device");
                            pendingConnectDevice = device;
                            if (messageHandler != null) {
                                messageHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                                messageHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT_DELAYTIME);
                            }
                            // A new type-3 device becomes active by wrapping the list entry in a
                            // new SbxDevice, whereas the type-2 path passes null and relies on the
                            // Bluetooth link.
                            deviceManager.setActiveDevice(new SbxDevice(device), true);
                            if (messageHandler != null) {
                                messageHandler.removeMessages(MSG_REFRESH);
                                messageHandler.sendEmptyMessage(MSG_REFRESH);
                            }
                        }

                    }
                } else if (".AddSpeaker".equals(device.name)
                        && device.bluetoothDevice == null) {
                    // Action rows are matched by name together with a null Bluetooth device. The
                    // .AddSpeaker row is created by refreshAvailableDevices, and each action row
                    // opens a fragment or a system settings screen instead of connecting.
                    try {
                        MainActivity.showFragment(getActivity(), R.id.main_container,
                                new AddWifiSpeakerFragment(), AddWifiSpeakerFragment.class.getName(),
                                R.string.add_new_speaker_title);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (".BluetoothSettings"
                        .equals(device.name) && device.bluetoothDevice == null) {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (".WifiSettings".equals(device.name)
                        && device.bluetoothDevice == null) {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (".AvatarWifiSetup".equals(device.name)
                        && device.bluetoothDevice == null) {
                    try {
                        MainActivity.showFragment(getActivity(), R.id.main_container,
                                new WifiSetupFragment(), WifiSetupFragment.class.getName(),
                                R.string.avatar_setup_title);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog titled with the given name that contains the address and a status line, which
     * reads Connected when isTicked is true. It is kept in details_dialog and styled after show().
     * Failures are printed.
     */
    private void showDeviceDetails(String title, boolean isTicked, String address) {
        try {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View view = factory.inflate(R.layout.details_dialog, null);

            TextView value_status = (TextView) view.findViewById(R.id.details_status_value);
            TextView value_address = (TextView) view.findViewById(R.id.details_address_value);

            if (isTicked) {
                value_status.setText(getString(R.string.connected));
            } else {
                value_status.setText(getString(R.string.disconnected));
            }

            value_address.setText(address);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setView(view);

            builder.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int unusedTargetId) {
                    dialog.dismiss();
                }
            });
            details_dialog = builder.create();
            details_dialog.show();
            MainActivity.applyDialogStyle(details_dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the Wi-Fi bar from the radio and network state. With Wi-Fi off it shows the no-Wi-Fi
     * text; with Wi-Fi on but not connected it shows the no-network text; with a connection it
     * hides the bar. It is called on resume and on Bluetooth, Wi-Fi and connectivity broadcasts.
     */
    private void updateStatusBars() {
        if (!WifiUtils.isWifiEnabled(getContext())) {
            if (wifiBar != null) {
                wifiBar.setVisibility(View.VISIBLE);
                wifiBarText.setText(R.string.offline_no_wifi);
            }
        } else if (!WifiUtils.isWifiConnected(getContext())) {
            if (wifiBar != null) {
                wifiBar.setVisibility(View.VISIBLE);
                wifiBarText.setText(R.string.offline_no_ssid);
            }
        } else {
            if (wifiBar != null) {
                wifiBar.setVisibility(View.GONE);
            }
        }

        if (!BluetoothUtils.isBluetoothEnabled()) {
            if (bluetoothBar != null) {
                bluetoothBar.setVisibility(View.GONE);
            }
        } else {
            if (bluetoothBar != null) {
                bluetoothBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens a rename dialog for the device, prefilled with its saved or friendly name. A
     * TextWatcher keeps OK enabled only for text that is non-blank after trimming. OK sends the
     * trimmed name to the remote and saves it locally; Cancel only dismisses.
     */
    private void showRenameDialog(final SbxConnectionManager.Device device) {
        try {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View view = factory.inflate(R.layout.rename_connection_edittext, null);
            final EditText editText = (EditText) view.findViewById(R.id.edittext_rename);
            ImageButton clearText = (ImageButton) view.findViewById(R.id.btn_clear_text);
            String saveName = PreferencesUtils.getStringByKey(getContext(), "DEVICE_NAME", device.address);

            // Any non-null saved name, even an empty one, is shown instead of the friendly name.
            if (saveName != null) {
                editText.setText(saveName);
            } else {
                editText.setText(device.friendlyName);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.rename_source_title));
            builder.setCancelable(true);
            builder.setView(view);

            editText.requestFocus();

            if (clearText != null) {
                clearText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (editText != null) {
                            editText.setText("");
                            editText.setError(null);
                        }
                    }
                });
            }

            if (editText != null) {
                // For each edit, Android calls beforeTextChanged, then onTextChanged, then
                // afterTextChanged. The OK button is looked up in the first, enabled or disabled
                // in the second, and dropped in the third.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {

                        if (renameOkButton != null) {
                            renameOkButton = null;
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                        try {
                            Log.debug("AvatarConnect.ConnectionFragment", "[beforeTextChanged] s.length() : " + s.length() + " count : " + count + " s : " + s);
                            if (activeDevice != null) {
                                // The length limit depends on the active device's name type: 16
                                // for the Bluetooth name and 33 for the display name. Here s is
                                // the text before the edit, so any edit made while it already
                                // holds 16 characters, including a deletion, shows the toast. This
                                // happens only while isCalibrating is true.
                                if (activeDevice.nameType == DeviceName.TYPE.BLUETOOTH_NAME.getValue()) {
                                    if (s.length() >= 16 && isCalibrating) {
                                        Toast.makeText(getActivity(), getString(R.string.max_custom_name_length), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (activeDevice.nameType == DeviceName.TYPE.PRODUCT_DISPLAY_NAME.getValue()) {
                                    if (s.length() >= 33 && isCalibrating) {
                                        Toast.makeText(getActivity(), getString(R.string.max_custom_name_length), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            if (renameDialog != null) {
                                // getButton is null until the dialog has been shown, so the button
                                // is looked up on each edit rather than when the dialog is built.
                                renameOkButton = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (renameOkButton != null) {
                                // Enabled only when the text is non-empty and non-blank after
                                // trimming. For example, three spaces disable OK and grey its
                                // label, while " a " enables it with the button colour.
                                renameOkButton.setEnabled(!TextUtils.isEmpty(s) && !(s.toString().trim().isEmpty()));
                                Log.debug("AvatarConnect.ConnectionFragment", "!TextUtils.isEmpty(s) " + !TextUtils.isEmpty(s) + " !s.toString().trim().isEmpty() " + !(s.toString().trim().isEmpty()));

                                if (TextUtils.isEmpty(s) || s.toString().trim().length() == 0) {
                                    renameOkButton.setTextColor(getResources().getColor(R.color.grey));
                                } else {
                                    renameOkButton.setTextColor(getResources().getColor(R.color.pop_up_dialog_button_color));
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
                public void onClick(DialogInterface dialog, int unusedTargetId) {
                    try {
                        // getBytes() uses the platform default charset, so a non-ASCII name can
                        // produce more bytes than it has characters.
                        String deviceName = editText.getText().toString().trim();
                    byte[] deviceValue = deviceName.getBytes();

                    // Nothing is sent or saved without an active device. The row's type picks the
                    // name type: the display name for 3 and the Bluetooth name for 2. The saved
                    // name is keyed by activeDevice.address.
                    if (activeDevice != null) {
                        if (device.type == 3) {
                            applyDeviceName(dialog, deviceValue, DeviceName.TYPE.PRODUCT_DISPLAY_NAME.getValue());
                            PreferencesUtils.setStringByKey(getContext(), deviceName, "DEVICE_NAME", activeDevice.address);
                        } else if (device.type == 2) {
                            applyDeviceName(dialog, deviceValue, DeviceName.TYPE.BLUETOOTH_NAME.getValue());
                            PreferencesUtils.setStringByKey(getContext(), deviceName, "DEVICE_NAME", activeDevice.address);
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int unusedTargetId) {
                    dialog.dismiss();
                }
            });

            // Kept in renameDialog so beforeTextChanged can find its OK button once the dialog is
            // shown.
            renameDialog = builder.create();
            renameDialog.show();
            MainActivity.applyDialogStyle(renameDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays the blink animation on the Wi-Fi bar background and plays the default notification
     * sound. A previous animation still in progress is ended first, using isStarted on
     * ICE_CREAM_SANDWICH and later and isRunning before; its end listener nulls the field before
     * the new set is inflated. Nothing happens if the bar background view was not found.
     */
    private void blinkWifiBar() {
        if (wifiBarBg != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (wifiBlinkAnimator != null && wifiBlinkAnimator.isStarted()) {
                    wifiBlinkAnimator.end();
                }
            } else {
                if (wifiBlinkAnimator != null && wifiBlinkAnimator.isRunning()) {
                    wifiBlinkAnimator.end();
                }
            }

            wifiBlinkAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
            wifiBlinkAnimator.setStartDelay(0);
            wifiBlinkAnimator.setTarget(wifiBarBg);
            wifiBlinkAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator arg0) {
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    wifiBlinkAnimator = null;
                }
            });
            wifiBlinkAnimator.start();
            try {
                // The ringtone is created once and shared with blinkBluetoothBar. A sound already
                // playing is stopped so each blink starts it again from the beginning.
                if (alertRingtone == null) {
                    Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    alertRingtone = RingtoneManager.getRingtone(getContext(), alertSound);
                }

                if (alertRingtone != null) {
                    if (alertRingtone.isPlaying()) {
                        alertRingtone.stop();
                    }

                    alertRingtone.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // lets the dialog listeners outside this class select a device
    static void selectDevice(ConnectionFragment fragment, SbxConnectionManager.Device device) {
        fragment.handleDeviceSelected(device);
    }

    /**
     * Runs the same blink-and-sound sequence as blinkWifiBar, but on the Bluetooth bar background
     * with its own animator field, while sharing the ringtone.
     */
    private void blinkBluetoothBar() {
        if (bluetoothBarBg != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (bluetoothBlinkAnimator != null && bluetoothBlinkAnimator.isStarted()) {
                    bluetoothBlinkAnimator.end();
                }
            } else {
                if (bluetoothBlinkAnimator != null && bluetoothBlinkAnimator.isRunning()) {
                    bluetoothBlinkAnimator.end();
                }
            }

            bluetoothBlinkAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
            bluetoothBlinkAnimator.setStartDelay(0);
            bluetoothBlinkAnimator.setTarget(bluetoothBarBg);
            bluetoothBlinkAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator arg0) {
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    bluetoothBlinkAnimator = null;
                }
            });
            bluetoothBlinkAnimator.start();
            try {
                if (alertRingtone == null) {
                    Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    alertRingtone = RingtoneManager.getRingtone(getContext(), alertSound);
                }

                if (alertRingtone != null) {
                    if (alertRingtone.isPlaying()) {
                        alertRingtone.stop();
                    }

                    alertRingtone.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the remembered devices into foundDevices, turning null into an empty list, and swaps
     * partition 0's cursor. It must run before refreshAvailableDevices, which removes duplicates
     * by comparing against foundDevices.
     */
    private void refreshConnectedDevices() {
        Cursor savedDevices = null;

        try {
            foundDevices = connectionManager.getRememberedDevices();
            if (foundDevices == null) {
                foundDevices = new ArrayList<SbxConnectionManager.Device>();
            }

            savedDevices = buildDeviceCursor(foundDevices);
            if (listAdapter != null) {
                listAdapter.changeCursor(0, savedDevices);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the discovered devices and folds each one that matches a remembered device into that
     * entry, removing it from the available list. If a match differs in name, friendly name or
     * address, ignoring case, the remembered list is saved. It then prepends the add-speaker row
     * and swaps partition 1's cursor.
     */
    private void refreshAvailableDevices() {
        Cursor availDevices = null;

        try {
            boolean discoveryChanged = false;
            availableDevices = connectionManager.getAvailableDevices();
            if (availableDevices == null) {
                availableDevices = new ArrayList<SbxConnectionManager.Device>();
            }
            //duplicate deleting(connectedDevice vs. discoveredDevice)
            try {
                //check duplication and remove them if necessary.
                for (int i = availableDevices.size() - 1; i >= 0; i--) {
                    // The loop walks from the end, so remove(i) only shifts entries already
                    // visited. For example, with available [A, B, C] and only B remembered: i=2
                    // keeps C, i=1 updates the remembered B and removes it, and i=0 still finds A
                    // at its unchanged index.
                    SbxConnectionManager.Device availableDevice = availableDevices.get(i);
                    for (SbxConnectionManager.Device foundDevice : foundDevices) {
                        boolean availableIsFound = foundDevice.equals(availableDevice);
                        if (availableIsFound) {
                            try {
                                // A null field makes this throw. The catch then skips the change
                                // test, but the copy below still runs. A change only in type,
                                // state or online status does not trigger a save.
                                if (!foundDevice.name.equalsIgnoreCase(availableDevice.name)
                                        || !foundDevice.friendlyName.equalsIgnoreCase(availableDevice.friendlyName)
                                        || !foundDevice.address.equalsIgnoreCase(availableDevice.address)) {
                                    discoveryChanged = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // overwrite the remembered device with the discovered values.
                            foundDevice.type = availableDevice.type;
                            foundDevice.name = availableDevice.name;
                            foundDevice.friendlyName = availableDevice.friendlyName;
                            foundDevice.address = availableDevice.address;
                            foundDevice.bluetoothDevice = availableDevice.bluetoothDevice;
                            foundDevice.deviceState = availableDevice.deviceState;
                            foundDevice.online = availableDevice.online;
                            // The break stops at the first matching remembered device, so one
                            // discovered entry updates at most one remembered entry.
                            availableDevices.remove(i);
                            break;
                        }
                    }
                }
                if (discoveryChanged) {
                    connectionManager.saveRememberedDevices(foundDevices);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The placeholder has type 0 and a null address. bindView gives it the add icon and
            // hides its status line, and handleDeviceSelected matches its name to open
            // AddWifiSpeakerFragment.
            SbxConnectionManager.Device addSpeakerPlaceHolder = new SbxConnectionManager.Device();
            addSpeakerPlaceHolder.type = 0;
            addSpeakerPlaceHolder.name = ".AddSpeaker";
            addSpeakerPlaceHolder.friendlyName = getString(R.string.add_speaker);
            addSpeakerPlaceHolder.address = null;
            // Inserting at index 0 makes the placeholder the first row of partition 1, so the
            // discovered devices start at offset 1.
            synchronized (availableDevices) {
                availableDevices.add(0, addSpeakerPlaceHolder);
            }
            availDevices = buildDeviceCursor(availableDevices);
            if (listAdapter != null) {
                listAdapter.changeCursor(1, availDevices);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a scan as running, disables the scan menu item, shows the header spinner, and re-arms
     * the 5 s MSG_SCAN_TIMEOUT, which reverses all three and stops the rescan session. It starts
     * no discovery itself; onOptionsItemSelected posts MSG_START_SCAN for that.
     */
    private void startScan() {
        try {
            scanning = true;
            if (scanMenuItem != null) {
                scanMenuItem.setEnabled(false);
            }

            if (scanProgressView != null) {
                scanProgressView.setVisibility(View.VISIBLE);
            }

            if (messageHandler != null) {
                messageHandler.removeMessages(MSG_SCAN_TIMEOUT);
                messageHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, SCAN_TIMEOUT_DELAYTIME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the orientation and sets windowWidth and windowHeight from the display pixels. From
     * HONEYCOMB_MR2 on, when the configuration reports dp sizes, it replaces them with those sizes
     * converted to pixels. Example: 411 dp at density 1.5 is 616.5 px; adding 0.5 and truncating
     * gives 617.
     */
    private void updateScreenMetrics() {        
        Configuration configuration = getResources().getConfiguration();
        // An unchanged orientation is only logged; the metrics are recomputed either way.
        if (lastOrientation == configuration.orientation) {
            Log.debug("AvatarConnect.ConnectionFragment", "[updateOrientation] unchanged.");
        }
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenX = displaymetrics.widthPixels;
        int screenY = displaymetrics.heightPixels;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            Log.error("AvatarConnect.ConnectionFragment", "[updateOrientation] LANDSCAPE.");
            lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
            windowWidth = screenX;
            windowHeight = screenY;
        } else {
            // portrait
            Log.error("AvatarConnect.ConnectionFragment", "[updateOrientation] PORTRAIT.");
            lastOrientation = Configuration.ORIENTATION_PORTRAIT;
            windowWidth = screenX;
            windowHeight = screenY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
                && configuration.screenWidthDp > 0 && configuration.screenHeightDp > 0) {
            windowWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    configuration.screenWidthDp, displaymetrics) + 0.5f);
            windowHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    configuration.screenHeightDp, displaymetrics) + 0.5f);
            Log.debug("AvatarConnect.ConnectionFragment", "[updateOrientation] sw"
                    + configuration.smallestScreenWidthDp
                    + " " + configuration.screenWidthDp
                    + "x" + configuration.screenHeightDp);
        }
    }

    /**
     * Saves the active device's reported name under its address, then redraws the rows; bindView
     * reads that saved name for each row's label.
     */
    private void refreshDeviceName() {
        if (activeDevice != null) {
            PreferencesUtils.setStringByKey(getContext(), activeDevice.deviceName, "DEVICE_NAME", activeDevice.address);
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Asks the remote for the name kind that matches the active device: the display name for type
     * 3 and the Bluetooth name for type 2. It is called on resume and after OnDeviceConnected.
     */
    void updateDeviceNameType() {
        if (activeDevice != null && deviceManager != null) {
            if (activeDevice.type == 3) {
                deviceManager.getRemoteManager().requestDeviceName(DeviceName.TYPE.PRODUCT_DISPLAY_NAME.getValue());
            } else if (activeDevice.type == 2) {
                deviceManager.getRemoteManager().requestDeviceName(DeviceName.TYPE.BLUETOOTH_NAME.getValue());
            }
        }
    }

    /**
     * Runs once the view exists, so views can be found through getView(). It fetches the managers,
     * classifies the screen, restores the scroll values, builds the two-partition adapter, and
     * makes both bottom bars open the matching system settings.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.error("AvatarConnect.ConnectionFragment", "[onActivityCreated]");
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        deviceManager = AppServices.getInstance().getDeviceManager();
        activeDevice = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
        // Shared static display metrics, filled here only while they are still null.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getResources().getDisplayMetrics();
        }

        // check tablet
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            isLandscapeTablet = false;
            isPortraitTablet = false;
            isSmallScreen = false;
            Configuration configuration = getResources().getConfiguration();
            // A smallest width of 600 dp or more counts as a tablet, split by the current
            // orientation; a 360 dp phone sets isSmallScreen instead.
            if (configuration.smallestScreenWidthDp >= 600) {
                if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isPortraitTablet = true;
                } else {
                    isLandscapeTablet = true;
                }
            } else {
                isSmallScreen = true;
            }
        }
        // restore previous state
        if(savedInstanceState!=null) {
            // These keys match the ones written in onSaveInstanceState; missing keys default to 0.
            scrollPosition = savedInstanceState.getInt("mScrollPos", 0);
            scrollOffset = savedInstanceState.getInt("mScrollPosY", 0);
        }
        listView = (PinnedHeaderListView)getView().findViewById(R.id.connection_list);
        if(listView!=null) {
            listView.enablePinnedHeader(false);
            listAdapter = new ConnectionListAdapter(getContext());
            // Partition 0 (remembered) is added first and partition 1 (available) second. The
            // refresh methods, bindView and onItemClick all depend on these indexes.
            listAdapter.setSectionTitles(sectionTitleIds);
            listAdapter.addPartition(false, true);
            listAdapter.addPartition(true, true);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(this);
        }
        wifiBar = getView().findViewById(R.id.bottombar1);
        if (wifiBar != null) {
            wifiBar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        wifiBarBg = (ImageView)getView().findViewById(R.id.bottombar1_bg);
        wifiBarText = (TextView)getView().findViewById(R.id.bottombar1_text);
        bluetoothBar = getView().findViewById(R.id.bottombar2);
        if (bluetoothBar != null) {
            bluetoothBar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        bluetoothBarBg = (ImageView)getView().findViewById(R.id.bottombar2_bg);
        bluetoothBarText = (TextView)getView().findViewById(R.id.bottombar2_text);

        // Marks the views as wired; onCreate resets this to false.
        isReady = true;
        scrollPending = false;
        scrollRestored = false;
        MainActivity.refreshToolbar(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        Log.error("AvatarConnect.ConnectionFragment", "[onAttach]");
        super.onAttach(activity);
    }

    /**
     * Recomputes the window metrics after a rotation or resize. The tablet flags set in
     * onActivityCreated are not recalculated here.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.error("AvatarConnect.ConnectionFragment", "[onConfigurationChanged]");
        super.onConfigurationChanged(config);

        // update screensize
        updateScreenMetrics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.error("AvatarConnect.ConnectionFragment", "[onCreate]");
        super.onCreate(savedInstanceState);
        isReady = false;
        // Computes the window size before any view is created, so the fields hold values from the
        // start.
        updateScreenMetrics();
        Log.debug("AvatarConnect.ConnectionFragment", "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.scan_menu, menu);
        try {
            // Takes the first item of scan_menu as the scan item. An empty menu throws, the
            // exception is printed, and scanMenuItem stays as it was.
            scanMenuItem = menu.getItem(0); // scan item
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.error("AvatarConnect.ConnectionFragment", "[onCreateView]");
        View v = inflater.inflate(R.layout.fragment_connection, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        // Removes codes 0 through 10, which covers every MSG_ constant (1 to 6, 9 and 10), so no
        // queued refresh, timeout or scan message is delivered after this.
        if (messageHandler != null) {
            for (int i = 0; i < 11; i++) {
                messageHandler.removeMessages(i);
            }
        }
        pendingConnectDevice = null;
        pendingDisconnectDevice = null;
        if (contextDialog != null) {
            contextDialog.dismiss();
            contextDialog = null;
        }
        if(listView!=null) {
            // Detaches the adapter before listAdapter is dropped, so the list stops binding rows
            // through it.
            listView.setAdapter(null);
        }
        listAdapter = null;
        try {
            // Stops a notification sound from a blink that may still be playing, and releases the
            // reference.
            if (alertRingtone != null) {
                alertRingtone.stop();
                alertRingtone = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.error("AvatarConnect.ConnectionFragment", "[onDestroy]");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.error("AvatarConnect.ConnectionFragment", "[onDestroyView]");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.error("AvatarConnect.ConnectionFragment", "[onDetach]");
        super.onDetach();
    }

    /**
     * Adapter over two cursor partitions. Each row binds by offset into foundDevices (partition 0)
     * or availableDevices (partition 1), so the cursors and lists must be rebuilt together, as the
     * refresh methods do. Headers show the partition's title, and partition 1's header holds the
     * scan spinner.
     */
    private class ConnectionListAdapter extends PinnedHeaderListAdapter {
        private LayoutInflater inflater;
        private int[] sectionTitles;

        public ConnectionListAdapter(Context context) {
            super(context);
            setPinnedPartitionHeadersEnabled(true);
            inflater = LayoutInflater.from(context);
        }

        public void setSectionTitles(int[] titleIds)   {
            sectionTitles = titleIds;
        }
        @Override
        protected void bindHeaderView(View view, int partition, Cursor cursor) {
            try {
                TextView titleView = (TextView)view.findViewById(R.id.connection_title);
                if(titleView!=null) {  
                    // sectionTitles needs an entry for every partition index; two titles cover the
                    // two partitions added in onActivityCreated.
                    titleView.setText(sectionTitles[partition]);
                }
                if(partition==1) {
                    // The spinner view is looked up on each bind because headers can be recreated.
                    // If a scan is running, startScan shows it again, which also restarts the 5 s
                    // timeout.
                    scanProgressView = view.findViewById(R.id.progressBar_scan_layout);
                    if(scanProgressView!=null) {
                        if(scanning) {
                            startScan();
                        } else {
                            scanProgressView.setVisibility(View.INVISIBLE);
                        }
                    }
                }                
            } catch (Exception e) { e.printStackTrace(); }
        }        
        @Override
        protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.connection_title_item, null);
        }
        @Override
        public int getPinnedHeaderCount() {
            return sectionTitles.length;
        }
        /**
         * Inflates a new header each call, makes it non-focusable and disabled so it does not act
         * as a row, and binds it with a null cursor, which bindHeaderView never reads.
         */
        @Override
        public View getPinnedHeaderView(int partition, View convertView, ViewGroup parent) {
            View view = null;
            view = inflater.inflate(R.layout.connection_title_item, parent, false);
            if (view != null) {
                view.setFocusable(false);
                view.setEnabled(false);
                bindHeaderView(view, partition, null);
            }            
            return view;
        }
        @Override
        protected View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent) {
            return inflater.inflate(R.layout.connection_item, null);
        }
        @Override
        protected void bindView(View itemView, int partition, Cursor cursor, final int pos) {
            try {
                ProgressBar progressbar = (ProgressBar)itemView.findViewById(R.id.connection_progressbar);
                ImageView icon = (ImageView)itemView.findViewById(R.id.connection_icon);
                TextView name = (TextView)itemView.findViewById(R.id.connection_speakername);
                TextView status = (TextView)itemView.findViewById(R.id.connection_speakerdescription);
                ImageView overflowMenu = (ImageView)itemView.findViewById(R.id.imageButton_connection_overflow_menu);
                Log.debug("AvatarConnect.ConnectionFragment", "[bindView] partition "    +   partition);
                Log.debug("AvatarConnect.ConnectionFragment", "[bindView] pos "    +   pos);
                if(partition==0 || partition==1) {
                    SbxConnectionManager.Device device = null;
                    if(partition==0) {
                        device = foundDevices.get(pos);
                        if(overflowMenu!=null) {
                            overflowMenu.setVisibility(View.VISIBLE);
                        }
                    } else if(partition==1) {
                        device = availableDevices.get(pos);
                        if(overflowMenu!=null) {
                            overflowMenu.setVisibility(View.INVISIBLE);
                        }
                    }
                    if(device!=null) {
                        // The active match uses the address, ignoring case, plus the type, rather
                        // than Device.equals. The first flag also requires the manager to be
                        // connected; the second requires connection state 12.
                        final boolean isActiveRemember =
                                (    device.address!=null && activeDevice!=null &&
                                        device.address.equalsIgnoreCase(activeDevice.address)    &&
                                        device.type == activeDevice.type                                   &&
                                        deviceManager.isConnected());
                        // 12: connection in progress
                        final boolean isActiveRemember_rename =
                                (    device.address!=null && activeDevice!=null &&
                                        device.address.equalsIgnoreCase(activeDevice.address)    &&
                                        device.type == activeDevice.type                                  &&
                                        deviceManager.getConnectionState() == 12);
                        final boolean isBTConnected = (BluetoothUtils.isDeviceConnected(device.bluetoothDevice));
                        boolean isDisoncting = false;
                        // A row counts as disconnecting when its address and type match the
                        // pending-disconnect device. For type 2 this shows the spinner until the
                        // broadcast or the 8 s timeout clears it.
                        if(pendingDisconnectDevice!=null &&
                                (    device.address!=null &&
                                        device.address.equalsIgnoreCase(pendingDisconnectDevice.address)    &&
                                        device.type == pendingDisconnectDevice.type)) {
                            isDisoncting = true;
                        }
                        if(device.type==2) {
                            if(icon!=null) {
                                if(isActiveRemember) {
                                    icon.setImageResource(R.drawable.svg_ic_speaker_connected);

                                    if (progressbar != null) {
                                        progressbar.setVisibility(View.INVISIBLE);                                    
                                        icon.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // For type 2, any of the three cases (state-12 active device,
                                    // system-connected, or disconnecting) shows the spinner in
                                    // place of the icon. Otherwise the icon reflects
                                    // device.online.
                                    if(!isActiveRemember_rename && !isBTConnected && !isDisoncting) {                                        
                                        if(device.online) {
                                            icon.setImageResource(R.drawable.ic_bt_device);
                                        } else {
                                            icon.setImageResource(R.drawable.ic_bt_device_off);
                                        }
                                        if (progressbar != null) {
                                            progressbar.setVisibility(View.INVISIBLE);                                    
                                            icon.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        icon.setImageResource(R.drawable.ic_bt_device);
                                        if (progressbar != null) {
                                            progressbar.setVisibility(View.VISIBLE);
                                            icon.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }
                            if (name != null) {
                                String saveName = PreferencesUtils.getStringByKey(getContext(), "DEVICE_NAME", device.address);
                                // A saved name is used unless it equals DEVICE_NAME_EMPTY,
                                // ignoring case; in that case, or with no saved name, the friendly
                                // name is used.
                                if (saveName != null && !saveName.equalsIgnoreCase("DEVICE_NAME_EMPTY")) {
                                    name.setText(saveName);
                                } else {
                                    name.setText(device.friendlyName);
                                }
                            }
                            if (status != null) {
                                String description = device.address;
                                String type = null;
                                if (isActiveRemember) {
                                    type = getString(R.string.connected);
                                } else {
                                    type = getString(R.string.disconnected);
                                }

                                if (type != null) {
                                    status.setText(type);
                                    status.setVisibility(View.VISIBLE);
                                } else {
                                    status.setText(type);
                                    status.setVisibility(View.GONE);
                                }
                            }
                        } else if(device.type==3) {
                            if(icon!=null) {
                                // For type 3, a connected row shows medium white text at full
                                // opacity, and a row in state 12 shows the spinner with light
                                // white text. An idle online row uses grey text, and an offline
                                // row is drawn at 30% opacity.
                                if(isActiveRemember) {
                                    icon.setImageResource(R.drawable.svg_ic_wifispk_white);
                                    if (progressbar != null) {
                                        progressbar.setVisibility(View.INVISIBLE);
                                        icon.setVisibility(View.VISIBLE);
                                    }
                                    if(name!=null) {
                                        name.setText(device.friendlyName);
                                        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                                        name.setTextColor(getResources().getColor(R.color.white));
                                    }
                                    if(itemView!=null) {
                                        itemView.setAlpha(1.0f);
                                    }
                                } else if(isActiveRemember_rename){
                                    icon.setImageResource(R.drawable.svg_ic_wifispk_grey);
                                    if (progressbar != null) {
                                        progressbar.setVisibility(View.VISIBLE);
                                        icon.setVisibility(View.INVISIBLE);
                                    }
                                    if(name!=null) {
                                        name.setText(device.friendlyName);
                                        name.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                        name.setTextColor(getResources().getColor(R.color.white));
                                    }
                                    if(itemView!=null) {
                                        itemView.setAlpha(1.0f);
                                    }
                                } else {
                                    if(device.online) {
                                        icon.setImageResource(R.drawable.svg_ic_wifispk_grey);
                                    } else {
                                        icon.setImageResource(R.drawable.svg_ic_wifispk_off);
                                    }
                                    if (progressbar != null) {
                                        progressbar.setVisibility(View.INVISIBLE);
                                        icon.setVisibility(View.VISIBLE);
                                    }
                                    if(device.online) {
                                        if(name!=null) {
                                            name.setText(device.friendlyName);
                                            name.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                            name.setTextColor(getResources().getColor(R.color.grey));
                                        }
                                        if(itemView!=null) {
                                            itemView.setAlpha(1.0f);
                                        }
                                    } else {
                                        if(name!=null) {
                                            name.setText(device.friendlyName);
                                            name.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                            name.setTextColor(getResources().getColor(R.color.grey));
                                        }
                                        if(itemView!=null) {
                                            itemView.setAlpha(0.3f);
                                        }
                                    }
                                }
                            }
                            // This replaces the name text set above with the saved name when there
                            // is one, while keeping the typeface and colour chosen in that branch.
                            if (name != null) {
                                String saveName = PreferencesUtils.getStringByKey(getContext(), "DEVICE_NAME", device.address);
                                if (saveName != null && !saveName.equalsIgnoreCase("DEVICE_NAME_EMPTY")) {
                                    name.setText(saveName);
                                } else {
                                    name.setText(device.friendlyName);
                                }
                            }
                            if (status != null) {
                                String description = device.address;
                                String type = null;
                                if (isActiveRemember) {
                                    if (activeDevice != null) {
                                        // The subwoofer count is appended to the connected text.
                                        // For example, a count of 2 gives the connected string, ",
                                        // 2 " and the plural string; a count of 0 or 1 uses the
                                        // singular string.
                                        if (activeDevice.subwooferCount > 1) {
                                            type = getString(R.string.connected) + ", " + String.valueOf(activeDevice.subwooferCount) + " " + getString(R.string.subwoofers);
                                        } else {
                                            type = getString(R.string.connected) + ", " + String.valueOf(activeDevice.subwooferCount) + " " + getString(R.string.subwoofer);
                                        }
                                    } else {
                                        type = getString(R.string.connected);
                                    }
                                } else {
                                    type = getString(R.string.disconnected);
                                }

                                if (type != null) {
                                    status.setText(type);
                                    status.setVisibility(View.VISIBLE);
                                } else {
                                    status.setText(type);
                                    status.setVisibility(View.GONE);
                                }
                            }


                        } else {
                            // The setup action row is given the setup title as its address, so the
                            // status line below shows it; this changes the list entry itself.
                            if (".AvatarWifiSetup".equals(device.name) && device.bluetoothDevice == null)
                            {
                                device.address = getString(R.string.avatar_setup_title);
                            }
                            if(icon!=null) {
                                icon.setImageResource(R.drawable.ic_add);
                                if (progressbar != null) {
                                    progressbar.setVisibility(View.INVISIBLE);
                                    icon.setVisibility(View.VISIBLE);
                                }
                            }
                            if(name!=null) {
                                name.setText(device.friendlyName);
                                name.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                name.setTextColor(getResources().getColor(R.color.white));
                            }
                            if (status != null) {
                                String description = device.address;
                                // A null address, as on the add-speaker row, hides the status
                                // line.
                                if (description != null) {
                                    status.setText(description);
                                    status.setVisibility(View.VISIBLE);
                                } else {
                                    status.setText(description);
                                    status.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                // The listener is set on every row, but showDeviceMenu looks up pos in
                // foundDevices, which matches the partition 0 rows where the button is visible.
                if (overflowMenu != null) {
                    overflowMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.debug("AvatarConnect.ConnectionFragment", "overflow item : " +    pos);
                            {
                                showDeviceMenu(pos, v);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected int getItemViewType(int partition, int position) {            
            int itemType = 1;
            return itemType;
        }
    }

    /**
     * The scan item posts MSG_START_SCAN after 200 ms to start the rescan session. startScan runs
     * immediately to disable the item and show the spinner until the 5 s timeout.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.scan_item:
            Log.debug("AvatarConnect.ConnectionFragment", "scan_item clicked ");
            try {
                scanMenuItem = item;
                if(messageHandler!=null) {
                    messageHandler.removeMessages(MSG_START_SCAN);
                    messageHandler.sendEmptyMessageDelayed(MSG_START_SCAN, 200L);
                }
                startScan();
            } catch (Exception e) { e.printStackTrace(); }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts the flat list position into a partition and an offset, which then index
     * foundDevices or availableDevices. Without an adapter the tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (listAdapter == null) return;
        int partition = listAdapter.getPartitionForPosition(position);
        int pos = listAdapter.getOffsetInPartition(position);
        Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick] partition " + partition);
        Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick] pos " + pos);
        if(partition==0) {
            try {
                SbxConnectionManager.Device device = foundDevices.get(pos);
                boolean isActiveItem =
                        (device.equals(activeDevice) && deviceManager.isConnected());
                // Tapping the first remembered row while it is the connected active device plays a
                // voice-prompt indication instead of disconnecting. Any other row, including a
                // connected active device at a later offset, goes to handleDeviceSelected.
                if(pos==0 && isActiveItem) {
                    if(deviceManager != null && deviceManager.isConnected()) 
                    {
                        deviceManager.getRemoteManager().playIndication(Indication.INDICATIONTYPE.VOICE_PROMPT.getValue());
                    }
                    Log.debug("AvatarConnect.ConnectionFragment", "Set tone");
                } else {
                    Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick REMEMBER] FRIENDLY_NAME " + device.friendlyName);
                    Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick REMEMBER] ADDRESS " + device.address);
                    Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick REMEMBER] NETWORK_MODE " + device.networkMode);
                    Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick REMEMBER] NAME " + device.name);
                    if(device!=null) {
                        handleDeviceSelected(device);
                    }
                }                
            } catch (Exception e) { e.printStackTrace(); }
        } else if(partition==1) {
            try {
                SbxConnectionManager.Device device = availableDevices.get(pos);
                Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick AVAILABLE] FRIENDLY_NAME " + device.friendlyName);
                Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick AVAILABLE] ADDRESS " + device.address);
                Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick AVAILABLE] NETWORK_MODE " +     device.networkMode);
                Log.debug("AvatarConnect.ConnectionFragment", "[onItemClick AVAILABLE] NAME " + device.name);
                if(device!=null) {
                    handleDeviceSelected(device);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Reverses onResume: it unregisters the receiver, records the scroll position, drops the
     * pending state-check and scan-start messages, and stops Bluetooth, Wi-Fi and Libre discovery.
     * The scan timeout and the connect and disconnect timeouts stay queued until onStop.
     */
    @Override
    public void onPause() {
        Log.error("AvatarConnect.ConnectionFragment", "[onPause]");
        super.onPause();
        if(receiverRegistered) {
            // One unregisterReceiver call removes the receiver from all three filters registered
            // in onResume.
            getActivity().unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
        if(listView!=null) {
            scrollPosition = listView.getFirstVisiblePosition();
            // Records the first visible row's pixel offset, which is negative when that row is
            // partly scrolled off the top.
            View itemView = listView.getChildAt(0);
            if(itemView!=null) {
                scrollOffset = itemView.getTop();
            }
        }
        if(messageHandler!=null) {
            messageHandler.removeMessages(MSG_REFRESH_BTSTATE);
            messageHandler.removeMessages(MSG_REFRESH_WIFISTATE);
            messageHandler.removeMessages(MSG_REFRESH_NETWORKSTATE);
            //stop Start Scan timer
            messageHandler.removeMessages(MSG_START_SCAN);
        }
        try {
            connectionManager.stopBluetoothDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            connectionManager.stopWifiDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The rescan session is stopped only while a scan is marked as running; the continuous
        // session keyed by this fragment is always stopped.
        if (scanning) {
            Log.debug("AvatarConnect.ConnectionFragment", "[onPause] stopLibreDiscovery mRESCAN");
            try {
                connectionManager.stopLibreDiscovery(scanMode);
                discovering = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            connectionManager.stopLibreDiscovery(this);
            discovering = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fetches the manager references again and registers the receiver if needed. It schedules
     * Bluetooth discovery and the network check at 200 ms and Wi-Fi discovery at 8 s, starts the
     * scan spinner when no speaker is connected, and posts an immediate list refresh. It then
     * updates the bars and asks a connected speaker for its status and name.
     */
    @Override
    public void onResume() {
        Log.error("AvatarConnect.ConnectionFragment", "[onResume]");
        super.onResume();
        deviceManager = AppServices.getInstance().getDeviceManager();
        activeDevice = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());        
        if(!receiverRegistered) {
            final IntentFilter lIntentFilter = new IntentFilter();
            lIntentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICELIST");
            lIntentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            lIntentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            lIntentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            lIntentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_NAME");
            lIntentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP");
            lIntentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged");
            // The same receiver is registered under three filters. receiverRegistered stops
            // onResume from adding them again until onPause has removed them.
            getActivity().registerReceiver(broadcastReceiver, lIntentFilter);
            final IntentFilter lIntentFilter2 = new IntentFilter();
            lIntentFilter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            getActivity().registerReceiver(broadcastReceiver, lIntentFilter2);

            final IntentFilter lIntentFilter3 = new IntentFilter();
            lIntentFilter3.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            lIntentFilter3.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(broadcastReceiver, lIntentFilter3);

            receiverRegistered = true;
        }
        // perform the initial BT state check first
        if(messageHandler!=null) {
            messageHandler.removeMessages(MSG_REFRESH_BTSTATE);
            messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_BTSTATE, 200L);
        }
        // perform the initial wifi state check second
        if(messageHandler!=null) {
            messageHandler.removeMessages(MSG_REFRESH_WIFISTATE);
            messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_WIFISTATE, 8000L);
        }
        // perform the initial network state check last
        if(messageHandler!=null) {
            messageHandler.removeMessages(MSG_REFRESH_NETWORKSTATE);
            messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_NETWORKSTATE, 200L);
        }
        // start the initial scan
        if (deviceManager != null && !deviceManager.isConnected()) {
            // This only shows progress and arms the 5 s timeout; discovery itself is started by
            // MSG_REFRESH_NETWORKSTATE.
            startScan();
        }

        // load device list first
        if (messageHandler != null) {
            messageHandler.removeMessages(MSG_REFRESH);
            messageHandler.sendEmptyMessage(MSG_REFRESH);
        }
        
        // update the bottom bars
        updateStatusBars();
        // A status request is sent only when there is an active device and the manager reports a
        // connection.
        if (activeDevice != null) {
            if (activeDevice != null && deviceManager.isConnected()) {
                deviceManager.getRemoteManager().requestStatus();
            }
        }
        updateDeviceNameType();
        try {
            //notify Analytic engine
            if(deviceManager!=null && deviceManager.isConnected()) {
                // The screen is reported only while a speaker is connected. Catching Throwable
                // keeps an analytics error from ending onResume.
                AnalyticsUtils.sendScreenUsage((SbxApplication)getActivity().getApplicationContext(), "Connect Speaker");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes the first visible position and its top offset under the keys onActivityCreated reads.
     * With no child views the offset is not written, and the reader then falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(listView!=null) {
            outState.putInt("mScrollPos", listView.getFirstVisiblePosition());
            View itemView = listView.getChildAt(0);
            if(itemView!=null) {
                outState.putInt("mScrollPosY", itemView.getTop());
            }
        }
        Log.error("AvatarConnect.ConnectionFragment", "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);		
    }

    @Override
    public void onStart() {
        Log.error("AvatarConnect.ConnectionFragment", "[onStart]");
        super.onStart();
    }

    /**
     * Clears every queued code from 0 to 10, including the connect and disconnect timeouts, and
     * drops both pending devices, so no row shows a pending spinner on its next bind.
     */
    @Override
    public void onStop() {
        Log.error("AvatarConnect.ConnectionFragment", "[onStop]");
        super.onStop();
        if(messageHandler!=null) {
            for(int i=0;i<11;i++) {
                messageHandler.removeMessages(i);
            }
        }		
        pendingConnectDevice = null;
        pendingDisconnectDevice = null;
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment. Every change of list state
     * reaches the screen through MSG_REFRESH handled here.
     */
    @SuppressLint("HandlerLeak") public final Handler messageHandler = new Handler() {
        @Override
            public void handleMessage(Message msg) {            
                switch (msg.what) {
                case MSG_REFRESH: {
                        Log.debug("AvatarConnect.ConnectionFragment", "[MSG_REFRESH]");
                        // A pending connect is dropped once it matches the active device by
                        // address and type and the state is no longer 12. If activeDevice is null
                        // the comparison throws, the catch prints it, and the refresh below still
                        // runs.
                        try {
                            // reset pendingConnection if existed
                            if (pendingConnectDevice != null && pendingConnectDevice.address != null
                                    && pendingConnectDevice.address.equalsIgnoreCase(activeDevice.address)
                                    && pendingConnectDevice.type == activeDevice.type
                                    && deviceManager.getConnectionState() != 12) {
                                pendingConnectDevice = null;
                                if (messageHandler != null) {
                                    messageHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }						
                        // Remembered devices are loaded first, because the available list removes
                        // duplicates by comparing against foundDevices.
                        refreshConnectedDevices();
                        refreshAvailableDevices();
                    }
                    break;

                // A connect that has not completed within 30 s loses its pending state, and the
                // refresh that follows redraws the row.
                case MSG_CONNECT_TIMEOUT: {
                        pendingConnectDevice = null;						
                        if (messageHandler != null) {
                            messageHandler.removeMessages(MSG_REFRESH);
                            messageHandler.sendEmptyMessage(MSG_REFRESH);
                        }
                    }
                    break;

                case MSG_DISCONNECT_TIMEOUT: {
                        pendingDisconnectDevice = null;
                        if (messageHandler != null) {
                            messageHandler.removeMessages(MSG_REFRESH);
                            messageHandler.sendEmptyMessage(MSG_REFRESH);
                        }
                    }
                    break;

                // Discovery starts only if the radio is on. The Bluetooth state broadcast starts
                // it later when the adapter reports STATE_ON.
                case MSG_REFRESH_BTSTATE:
                    try {
                        if(BluetoothUtils.isBluetoothEnabled()) {
                            connectionManager.startBluetoothDiscovery();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_REFRESH_WIFISTATE:                
                    try {
                        if(WifiUtils.isWifiEnabled(getContext())) {                    
                            connectionManager.startWifiDiscovery();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Continuous discovery keyed by this fragment starts only on a connected Wi-Fi
                // network; CONNECTIVITY_ACTION starts or stops it on later changes.
                case MSG_REFRESH_NETWORKSTATE:                
                    try {
                        if(WifiUtils.isWifiConnected(getContext())) {
                            try {
                                connectionManager.startLibreDiscovery(ConnectionFragment.this, true);
                                discovering = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Ends the manual scan: it re-enables the menu item, hides the spinner, stops the
                // rescan session and clears scanning, so a header rebind no longer restarts it.
                case MSG_SCAN_TIMEOUT:
                    Log.debug("AvatarConnect.ConnectionFragment", "MSG_SCAN_TIMEOUT");
                    if (scanMenuItem != null) {
                        scanMenuItem.setEnabled(true);
                    }
                    if (scanProgressView != null) {
                        scanProgressView.setVisibility(View.INVISIBLE);
                    }
                    try {
                        Log.debug("AvatarConnect.ConnectionFragment", "stopLibreDiscovery mRESCAN");
                        connectionManager.stopLibreDiscovery(scanMode);
                        discovering = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    scanning = false;
                    break;
                // Posted 200 ms after the scan item is tapped. Without a connected Wi-Fi network
                // no session starts, but the spinner still runs until MSG_SCAN_TIMEOUT.
                case MSG_START_SCAN:
                    try {
                        if(WifiUtils.isWifiConnected(getContext())) {
                        
                            try {
                                Log.debug("AvatarConnect.ConnectionFragment", "startLibreDiscovery mRESCAN");
                                connectionManager.startLibreDiscovery(scanMode, false);
                                discovering = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                    
                    break;
                }
            }
    };

    // BroadcastReceiver
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        // Turns broadcasts into list refreshes and changes to the pending state. Device-list and
        // device refreshes only post MSG_REFRESH, while connect and disconnect events first clear
        // the matching pending device and its timeout. Connection state 14 clears both pending
        // devices. Radio and connectivity changes update the status bars and start or stop the
        // matching discovery.
        public void onReceive(final Context context, final Intent intent) {               
            final String action = intent.getAction();
            try{
                // A null action makes equals throw, and the outer catch swallows it, so such an
                // intent has no effect.
                if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICELIST")) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[mBroadcastListener] recv ACTION_REFRESH_DEVICELIST.");
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_REFRESH);
                        messageHandler.sendEmptyMessage(MSG_REFRESH);
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[mBroadcastListener] recv ACTION_REFRESH_DEVICE.");
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_REFRESH);
                        messageHandler.sendEmptyMessage(MSG_REFRESH);
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[mBroadcastListener] recv ACTION_ON_DEVICE_CONNECTED.");
                    pendingConnectDevice = null;
                    // Once connected, the name matching the new active device's type is requested.
                    updateDeviceNameType();
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_REFRESH);
                        messageHandler.sendEmptyMessage(MSG_REFRESH);
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[mBroadcastListener] recv ACTION_ON_DEVICE_DISCONNECTED.");
                    pendingDisconnectDevice = null;
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_DISCONNECT_TIMEOUT);
                    }
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_REFRESH);
                        messageHandler.sendEmptyMessage(MSG_REFRESH);
                    }
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnConnectionStateChanged")) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[mBroadcastListener] recv ACTION_ON_CONNECTION_STATE_CHANGED.");
                    // The state is read from the manager, not from the intent extras.
                    int state = deviceManager.getConnectionState();
                    if (state == 14) {
                        pendingConnectDevice = null;
                        pendingDisconnectDevice = null;
                        if (messageHandler != null) {
                            messageHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                            messageHandler.removeMessages(MSG_DISCONNECT_TIMEOUT);
                            }
                    }
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_REFRESH);
                        messageHandler.sendEmptyMessage(MSG_REFRESH);
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[BroadcastListener] BluetoothAdapter.ACTION_STATE_CHANGED");
                    // Missing extras give -1, so such an intent takes the stop branch below.
                    int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);						
                    // remove the connection timeout handlers
                    pendingConnectDevice = null;
                    pendingDisconnectDevice = null;
                    if (messageHandler != null) {
                        messageHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                        messageHandler.removeMessages(MSG_DISCONNECT_TIMEOUT);
                    }
                    // update BottomBars
                    updateStatusBars();
                    // Only STATE_ON starts discovery; every other new state, including
                    // STATE_TURNING_ON, stops it.
                    if(newState==BluetoothAdapter.STATE_ON) {
                        try {
                            connectionManager.startBluetoothDiscovery();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {                                
                        try {
                            connectionManager.stopBluetoothDiscovery();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
                    updateStatusBars();
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
                    updateStatusBars();
                    // A connected Wi-Fi network starts continuous discovery keyed by this
                    // fragment, and losing it stops that session.
                    if(WifiUtils.isWifiConnected(getContext())) {
                        try {
                            connectionManager.startLibreDiscovery(ConnectionFragment.this, true);
                            discovering = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {                    
                        try {
                            connectionManager.stopLibreDiscovery(ConnectionFragment.this);
                            discovering = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SUBWOOFER_SETUP")) {                    
                    Log.debug("AvatarConnect.ConnectionFragment", "[BroadcastListener] ACTION_REFRESH_SUBWOOFER_SETUP");
                    // Only the available list is rebuilt, with duplicates removed by comparing
                    // against the current foundDevices.
                    refreshAvailableDevices();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_NAME")) {
                    Log.debug("AvatarConnect.ConnectionFragment", "[mBroadcastListener] recv ACTION_REFRESH_DEVICE_NAME.");
                    refreshDeviceName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
