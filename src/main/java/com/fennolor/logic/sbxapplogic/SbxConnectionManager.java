package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.logic.sbxapplogic.config.ApplicationConfig;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.WifiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The speakers the phone knows: the ones the user connected before (remembered, kept in the
 * app's preferences), and the ones found now: bonded and discovered Bluetooth speakers, Wi-Fi
 * speakers that answer at a known address, and speakers waiting for Wi-Fi setup. Connects and
 * disconnects a Bluetooth speaker's audio link (A2DP) through BluetoothUtils, and forgets.
 */
public class SbxConnectionManager {

    private static final String TAG = "SbxAppLogic.SbxConnectionManager";

    private static final String PREFERENCES = "SbxConnectionManager";
    private static final String REMEMBERED_KEY = "remembered";

    /** How long a Wi-Fi speaker may take to answer a probe, and how often the probes repeat. */
    private static final int PROBE_TIMEOUT_MS = 1500;
    private static final long PROBE_INTERVAL_MS = 5000;

    /** One speaker row of the connection list, or a placeholder row whose name starts with ".". */
    public static class Device {
        public String address = null;
        /** TCP port of a Wi-Fi speaker. */
        public int port = SbxDevice.WIFI_PORT;
        public BluetoothDevice bluetoothDevice = null;
        public String deviceState = null;
        public String friendlyName = null;
        /** The model name; a placeholder row's kind. */
        public String name = null;
        public String networkMode = null;
        public boolean online = false;
        /** SbxDevice.TYPE_BLUETOOTH, SbxDevice.TYPE_WIFI, or 0 for a placeholder. */
        public int type = 0;

        public Device() {
        }

        /** The same speaker: a row or an SbxDevice of the same type at the same address. */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (address == null) {
                return false;
            }
            if (other instanceof Device) {
                return type == ((Device) other).type && address.equalsIgnoreCase(((Device) other).address);
            }
            if (other instanceof SbxDevice) {
                return type == ((SbxDevice) other).type && address.equalsIgnoreCase(((SbxDevice) other).address);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return address == null ? 0 : type * 31 + address.toLowerCase(Locale.ENGLISH).hashCode();
        }
    }

    private static SbxConnectionManager instance = null;

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Found now, by the key kind:address. */
    private final Map<String, Device> bluetoothFound = new LinkedHashMap<String, Device>();
    private final Map<String, Device> wifiFound = new LinkedHashMap<String, Device>();
    private final Map<String, Device> setupFound = new LinkedHashMap<String, Device>();

    /** The discoveries of Wi-Fi speakers running, by the token that started each: repeat or not. */
    private final Map<Object, Boolean> libreDiscoveries = new HashMap<Object, Boolean>();
    private boolean probing = false;

    private boolean bluetoothDiscovering = false;
    private boolean wifiDiscovering = false;

    private SbxConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SbxConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SbxConnectionManager(context);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The speakers the user connected before, the one connected last at the end. */
    public ArrayList<Device> getRememberedDevices() {
        ArrayList<Device> devices = new ArrayList<Device>();
        try {
            JSONArray rows = new JSONArray(preferences().getString(REMEMBERED_KEY, "[]"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Device device = new Device();
                device.type = row.getInt("type");
                device.address = row.getString("address");
                device.port = row.optInt("port", SbxDevice.WIFI_PORT);
                device.name = row.optString("name", null);
                device.friendlyName = row.optString("friendlyName", null);
                if (device.type == SbxDevice.TYPE_BLUETOOTH) {
                    device.bluetoothDevice = BluetoothUtils.getDeviceByAddress(device.address);
                }
                devices.add(device);
            }
        } catch (JSONException e) {
            Log.error(TAG, "[getRememberedDevices] " + e);
        }
        return devices;
    }

    public void saveRememberedDevices(ArrayList<Device> devices) {
        JSONArray rows = new JSONArray();
        try {
            for (Device device : devices) {
                rows.put(new JSONObject()
                        .put("type", device.type)
                        .put("address", device.address)
                        .put("port", device.port)
                        .put("name", device.name)
                        .put("friendlyName", device.friendlyName));
            }
        } catch (JSONException e) {
            Log.error(TAG, "[saveRememberedDevices] " + e);
        }
        preferences().edit().putString(REMEMBERED_KEY, rows.toString()).apply();
    }

    /**
     * Remembers a speaker the app connected to, as the last of the list: the speaker connected
     * last. A speaker already remembered gets its new names.
     */
    public void rememberDevice(SbxDevice speaker) {
        Device device = new Device();
        device.type = speaker.type;
        device.address = speaker.address;
        device.port = speaker.port;
        device.name = speaker.deviceType;
        device.friendlyName = speaker.friendlyName;
        ArrayList<Device> devices = getRememberedDevices();
        devices.remove(device);
        devices.add(device);
        saveRememberedDevices(devices);
    }

    public void forgetDevice(Device device) {
        ArrayList<Device> devices = getRememberedDevices();
        devices.remove(device);
        saveRememberedDevices(devices);
        broadcastDeviceList();
    }

    /** The active speaker is forgotten: its channel closes and no speaker stays active. */
    public void resetActiveDevice() {
        SbxDeviceManager deviceManager = SbxDeviceManager.getInstance();
        deviceManager.closeChannel(0);
        deviceManager.setActiveDevice(new SbxDevice(), false);
    }

    /**
     * The speakers found now: the bonded Bluetooth speakers and those discovery found, the Wi-Fi
     * speakers that answered, the speakers waiting for Wi-Fi setup, and a row that opens the
     * settings of a radio that is off.
     */
    public ArrayList<Device> getAvailableDevices() {
        ArrayList<Device> devices = new ArrayList<Device>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                if (isSpeaker(bonded)) {
                    devices.add(bluetoothRow(bonded));
                }
            }
            synchronized (bluetoothFound) {
                for (Device found : bluetoothFound.values()) {
                    if (!devices.contains(found)) {
                        devices.add(found);
                    }
                }
            }
        } else {
            devices.add(placeholder(".BluetoothSettings", "Bluetooth"));
        }
        if (WifiUtils.isWifiEnabled(context)) {
            synchronized (wifiFound) {
                devices.addAll(wifiFound.values());
            }
            synchronized (setupFound) {
                devices.addAll(setupFound.values());
            }
        } else {
            devices.add(placeholder(".WifiSettings", "Wi-Fi"));
        }
        return devices;
    }

    private static Device placeholder(String name, String friendlyName) {
        Device device = new Device();
        device.name = name;
        device.friendlyName = friendlyName;
        return device;
    }

    private static boolean isSpeaker(BluetoothDevice bluetoothDevice) {
        String name = bluetoothDevice.getName();
        return ApplicationConfig.current.isKnownDeviceName(name) && !ApplicationConfig.current.isBlockedDeviceName(name);
    }

    private static Device bluetoothRow(BluetoothDevice bluetoothDevice) {
        Device device = new Device();
        device.type = SbxDevice.TYPE_BLUETOOTH;
        device.address = bluetoothDevice.getAddress();
        device.bluetoothDevice = bluetoothDevice;
        device.name = bluetoothDevice.getName();
        String alias = BluetoothUtils.getFriendlyName(bluetoothDevice);
        device.friendlyName = alias != null ? alias : device.name;
        device.online = true;
        return device;
    }

    public boolean isBluetoothDeviceConnected(BluetoothDevice bluetoothDevice) {
        return BluetoothUtils.isDeviceConnected(bluetoothDevice);
    }

    /** Bonds with the speaker if need be and links its audio; the device manager then connects. */
    public void connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            BluetoothUtils.createBond(bluetoothDevice);
        }
        BluetoothUtils.connectA2dp(bluetoothDevice);
    }

    public void disconnectBluetoothDevice(BluetoothDevice bluetoothDevice) {
        SbxDeviceManager.getInstance().closeChannel(0);
        BluetoothUtils.disconnectA2dp(bluetoothDevice);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (found != null && isSpeaker(found)) {
                synchronized (bluetoothFound) {
                    bluetoothFound.put(found.getAddress(), bluetoothRow(found));
                }
                broadcastDeviceList();
            }
        }
    };

    public void startBluetoothDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || bluetoothDiscovering) {
            return;
        }
        bluetoothDiscovering = true;
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter.startDiscovery();
    }

    public void stopBluetoothDiscovery() {
        if (!bluetoothDiscovering) {
            return;
        }
        bluetoothDiscovering = false;
        context.unregisterReceiver(bluetoothReceiver);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            synchronized (setupFound) {
                setupFound.clear();
                for (ScanResult result : wifiManager.getScanResults()) {
                    if (SbxWifiSetupManager.isSpeakerSsid(result.SSID)) {
                        setupFound.put(result.SSID, placeholder(".AvatarWifiSetup", result.SSID));
                    }
                }
            }
            broadcastDeviceList();
        }
    };

    /** Scans the air for speakers that wait for Wi-Fi setup on a network of their own. */
    public void startWifiDiscovery() {
        if (wifiDiscovering) {
            return;
        }
        wifiDiscovering = true;
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startScan();
    }

    public void stopWifiDiscovery() {
        if (!wifiDiscovering) {
            return;
        }
        wifiDiscovering = false;
        context.unregisterReceiver(scanReceiver);
    }

    /**
     * Looks for the Wi-Fi speakers on the network at the addresses the app knows (the saved
     * WifiItem and the remembered Wi-Fi speakers): the ones that answer are found. Each token
     * (the caller) runs its own discovery; with repeat the probes go on until it is stopped.
     */
    public void startLibreDiscovery(Object token, boolean repeat) {
        libreDiscoveries.put(token, repeat);
        if (!probing) {
            probing = true;
            probeWifiSpeakers();
        }
    }

    public void stopLibreDiscovery(Object token) {
        libreDiscoveries.remove(token);
    }

    private void probeWifiSpeakers() {
        final ArrayList<Device> candidates = new ArrayList<Device>();
        WifiItem saved = WifiItem.load(context);
        if (saved.address != null && !saved.address.isEmpty() && saved.port > 0) {
            Device device = new Device();
            device.type = SbxDevice.TYPE_WIFI;
            device.address = saved.address;
            device.port = saved.port;
            candidates.add(device);
        }
        for (Device remembered : getRememberedDevices()) {
            if (remembered.type == SbxDevice.TYPE_WIFI && !candidates.contains(remembered)) {
                candidates.add(remembered);
            }
        }
        Thread prober = new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, Device> answered = new LinkedHashMap<String, Device>();
                for (Device candidate : candidates) {
                    Device found = probe(candidate.address, candidate.port);
                    if (found != null) {
                        answered.put(found.address + ":" + found.port, found);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProbed(answered);
                    }
                });
            }
        }, "SbxConnectionManager.probe");
        prober.setDaemon(true);
        prober.start();
    }

    private void onProbed(Map<String, Device> answered) {
        synchronized (wifiFound) {
            wifiFound.clear();
            wifiFound.putAll(answered);
        }
        broadcastDeviceList();
        // discoveries that were asked for once are done
        libreDiscoveries.values().removeAll(Collections.singleton(Boolean.FALSE));
        if (libreDiscoveries.isEmpty()) {
            probing = false;
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    probeWifiSpeakers();
                }
            }, PROBE_INTERVAL_MS);
        }
    }

    /** Asks the speaker at this address for its names; null when nothing answers. */
    static Device probe(String address, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), PROBE_TIMEOUT_MS);
            socket.setSoTimeout(PROBE_TIMEOUT_MS);
            OutputStream output = socket.getOutputStream();
            output.write("get\tdeviceType\nget\tfriendlyName\n".getBytes(StandardCharsets.UTF_8));
            output.flush();
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Device device = new Device();
            device.type = SbxDevice.TYPE_WIFI;
            device.address = address;
            device.port = port;
            device.online = true;
            for (int i = 0; i < 2; i++) {
                String[] answer = input.readLine().split("\t", -1);
                if ("deviceType".equals(answer[0])) {
                    device.name = answer[1];
                } else if ("friendlyName".equals(answer[0])) {
                    device.friendlyName = answer[1];
                }
            }
            return device;
        } catch (Exception e) {
            Log.debug(TAG, "[probe] " + address + ":" + port + " " + e);
            return null;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // closed
            }
        }
    }

    private void broadcastDeviceList() {
        context.sendBroadcast(new Intent(SbxRemoteManager.ACTION_PREFIX + "REFRESH_DEVICELIST"));
    }
}
