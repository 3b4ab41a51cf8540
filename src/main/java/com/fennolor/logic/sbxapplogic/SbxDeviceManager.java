package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration.CalibrationManager;
import com.fennolor.logic.sbxapplogic.config.ApplicationConfig;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The one owner of the active speaker and of the connection state. It opens the channel to the
 * active speaker (TCP to a Wi-Fi speaker, RFCOMM to a Bluetooth one), keeps its clients, sends the
 * com.fennolor.logic.sbxapplogic.action.* broadcasts and hands out the SbxRemoteManager.
 */
public class SbxDeviceManager {

    private static final String TAG = "SbxAppLogic.SbxDeviceManager";

    /** Connection states, as getConnectionState gives them. */
    public static final int STATE_DISCONNECTED = 10;
    public static final int STATE_CONNECTING = 12;
    public static final int STATE_CONNECTED = 13;
    public static final int STATE_FAILED = 14;

    /** The serial port profile the speaker's RFCOMM channel offers. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static SbxDeviceManager instance = null;

    private Context context = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the phone's link to a Bluetooth or a Wi-Fi speaker changed; the next client that
     * registers with autoConnect takes the linked speaker up.
     */
    public static boolean refreshBluetoothDevice = false;
    public static boolean refreshWifiDevice = false;

    /**
     * The active speaker. The object stays the same for the app's life, so whoever holds it sees
     * the speaker that is active now; with none chosen, nothing in it is known.
     */
    private final SbxDevice device = new SbxDevice();

    private final SbxRemoteManager remoteManager = new SbxRemoteManager(this);

    private int connectionState = STATE_DISCONNECTED;

    /** The open channel: its socket and the stream the remote manager reads. */
    private Closeable channel = null;
    /** The socket of the connect under way. */
    private volatile Closeable pendingSocket = null;
    /** Counts the connects begun, so an opener that a newer connect replaced is told apart. */
    private int connectGeneration = 0;
    private InputStream channelInput = null;

    private final Set<String> clients = new HashSet<String>();

    private SbxDeviceManager() {
    }

    public static synchronized SbxDeviceManager getInstance() {
        if (instance == null) {
            instance = new SbxDeviceManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        boolean first = this.context == null;
        this.context = context;
        if (first) {
            registerHomeAnswerReceiver();
        }
    }

    public SbxDevice getDevice() {
        return device;
    }

    public SbxRemoteManager getRemoteManager() {
        return remoteManager;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** True while the channel to the active speaker is open. */
    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    /**
     * Makes the speaker active: a null speaker is the Bluetooth speaker the phone has linked, if
     * one is, or else none. With connect set, the channel to it is opened.
     */
    public void setActiveDevice(SbxDevice newDevice, boolean connect) {
        if (newDevice == null) {
            newDevice = new SbxDevice();
            BluetoothDevice linked = BluetoothUtils.getConnectedA2dpDevice(context);
            if (linked != null) {
                newDevice.address = linked.getAddress();
                newDevice.type = SbxDevice.TYPE_BLUETOOTH;
                newDevice.deviceType = linked.getName();
                newDevice.friendlyName = BluetoothUtils.getFriendlyName(linked);
            }
        }
        boolean sameSpeaker = newDevice.address != null && newDevice.address.equalsIgnoreCase(device.address);
        if (!sameSpeaker) {
            closeChannel(0);
            for (Field field : SbxDevice.class.getFields()) {
                try {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.set(device, field.get(newDevice));
                    }
                } catch (IllegalAccessException e) {
                    Log.error(TAG, "[setActiveDevice] " + e);
                }
            }
        }
        broadcast(new Intent(SbxRemoteManager.ACTION_PREFIX + "REFRESH_DEVICE"));
        if (connect && device.address != null && !(sameSpeaker && isConnected())) {
            connectToAddress(device.address);
        }
    }

    /**
     * Opens the channel to the active speaker at this address, on a thread of its own. A speaker
     * that doesn't answer within CONNECT_TIMEOUT_MS fails the connect.
     */
    public void connectToAddress(final String address) {
        if (address == null) {
            return;
        }
        closeChannel(0);
        device.address = address;
        final int type = device.type;
        final int port = device.port;
        setConnectionState(STATE_CONNECTING);
        final int generation;
        synchronized (this) {
            generation = ++connectGeneration;
        }
        mainHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                Closeable socket = null;
                try {
                    if (type == SbxDevice.TYPE_WIFI) {
                        Socket tcp = new Socket();
                        socket = tcp;
                        setPendingSocket(generation, tcp);
                        tcp.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                        input = tcp.getInputStream();
                        output = tcp.getOutputStream();
                    } else {
                        BluetoothSocket rfcomm = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                                .createRfcommSocketToServiceRecord(SPP_UUID);
                        socket = rfcomm;
                        setPendingSocket(generation, rfcomm);
                        rfcomm.connect();
                        input = rfcomm.getInputStream();
                        output = rfcomm.getOutputStream();
                    }
                } catch (Exception e) {
                    Log.error(TAG, "[connectToAddress] " + address + ": " + e);
                    closeQuietly(socket);
                    input = null;
                }
                final Closeable opened = input == null ? null : socket;
                final InputStream openedInput = input;
                final OutputStream openedOutput = output;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != connectGeneration) {
                            // a newer connect replaced this one
                            closeQuietly(opened);
                            return;
                        }
                        onChannelOpened(address, opened, openedInput, openedOutput);
                    }
                });
            }
        }, "SbxDeviceManager.connect");
        opener.setDaemon(true);
        opener.start();
    }

    /** Makes the socket the pending one while its connect is still the newest. */
    private synchronized void setPendingSocket(int generation, Closeable socket) {
        if (generation == connectGeneration) {
            pendingSocket = socket;
        }
    }

    /** The connect got no answer in time: its socket closes and the connect fails. */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectionState == STATE_CONNECTING) {
                closeQuietly(pendingSocket);
                setConnectionState(STATE_FAILED);
            }
        }
    };

    private void onChannelOpened(String address, Closeable socket, InputStream input, OutputStream output) {
        if (!address.equals(device.address) || connectionState != STATE_CONNECTING) {
            // the user chose another speaker or closed the channel meanwhile
            closeQuietly(socket);
            return;
        }
        mainHandler.removeCallbacks(connectTimeout);
        if (socket == null) {
            setConnectionState(STATE_FAILED);
            return;
        }
        channel = socket;
        channelInput = input;
        remoteManager.open(input, output);
        setConnectionState(STATE_CONNECTED);
        SbxConnectionManager.getInstance(context).rememberDevice(device);
        broadcast(new Intent(SbxRemoteManager.ACTION_PREFIX + "OnDeviceConnected"));
        remoteManager.requestStatus();
    }

    /** Closes the channel to the active speaker. */
    public void closeChannel(int channelIndex) {
        if (channel == null && connectionState != STATE_CONNECTING) {
            return;
        }
        if (connectionState == STATE_CONNECTING) {
            mainHandler.removeCallbacks(connectTimeout);
            closeQuietly(pendingSocket);
        }
        remoteManager.close();
        closeQuietly(channel);
        channel = null;
        channelInput = null;
        device.ready = false;
        setConnectionState(STATE_DISCONNECTED);
        broadcast(new Intent(SbxRemoteManager.ACTION_PREFIX + "OnDeviceDisconnected"));
    }

    /** The remote manager's reader reached the end of a channel's stream. */
    public void onChannelClosed(InputStream input) {
        if (input == channelInput) {
            closeChannel(0);
        }
    }

    /** The speaker answered: the first full status makes the speaker ready. */
    public void onAnswer(String[] fields) {
        if (!device.ready && isConnected()) {
            device.ready = true;
            broadcast(new Intent(SbxRemoteManager.ACTION_PREFIX + "OnDeviceReady"));
        }
    }

    private void setConnectionState(int state) {
        connectionState = state;
        broadcast(new Intent(SbxRemoteManager.ACTION_PREFIX + "OnConnectionStateChanged"));
    }

    public void broadcast(Intent intent) {
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * A client (such as MainService) that needs the speaker. With autoConnect, a speaker the phone
     * has newly linked over Bluetooth becomes active and is connected.
     */
    public void registerClient(String client, boolean autoConnect) {
        clients.add(client);
        if (autoConnect && refreshBluetoothDevice) {
            takeUpLinkedSpeaker();
        }
    }

    /** Makes the speaker the phone has linked over Bluetooth, if it is one of ours, active and connects. */
    private void takeUpLinkedSpeaker() {
        refreshBluetoothDevice = false;
        BluetoothDevice linked = BluetoothUtils.getConnectedA2dpDevice(context);
        if (linked != null && ApplicationConfig.current.isSupportedDeviceName(linked.getName())) {
            setActiveDevice(null, true);
        }
    }

    public void unregisterClient(String client) {
        clients.remove(client);
    }

    /** True while a speaker with this id is the active one. */
    public boolean isDeviceAvailable(String deviceId) {
        return device.address != null && (deviceId == null || deviceId.equals(device.deviceId));
    }

    /** BluetoothUtils bound a Bluetooth profile: the linked speaker can now be found. */
    public void onProfileConnected(int profile) {
        refreshBluetoothDevice = true;
        if (!clients.isEmpty()) {
            takeUpLinkedSpeaker();
        }
    }

    // --- members of the home group ---

    /**
     * Broadcasts an action that carries a message (extra "LUCI_MSG_CALLBACK", e.g.
     * SbxRemoteManager.ERROR_DEVICE_BUSY on REFRESH_ERROR) and a code (extra "UPDATE").
     */
    public void notifyAction(String action, String message, int code) {
        Intent intent = new Intent(action);
        intent.putExtra("LUCI_MSG_CALLBACK", message);
        intent.putExtra("UPDATE", code);
        broadcast(intent);
    }

    /**
     * Takes up the answers that carry more than a field: the Bluetooth headphones the speaker
     * knows and finds go into BluetoothHeadphoneManager, and each new track the speaker reports
     * goes into the music history.
     */
    private final android.content.BroadcastReceiver homeAnswerReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ((SbxRemoteManager.ACTION_PREFIX + "REFRESH_BLUETOOTH_HEADPHONE_LIST").equals(intent.getAction())) {
                takeUpHeadphones();
            } else if (isConnected() && device.genericTrackName != null && !device.genericTrackName.isEmpty()
                    && !device.genericTrackName.equals(lastPlayedTrack)) {
                recordPlayedTrack();
            }
        }
    };

    /** The file of the track recorded last, so a track goes into the history once a play. */
    private String lastPlayedTrack = null;

    /**
     * Registers homeAnswerReceiver when the device manager gets its context, before any screen
     * registers its receivers, so the screens read the headphones already taken up.
     */
    private void registerHomeAnswerReceiver() {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction(SbxRemoteManager.ACTION_PREFIX + "REFRESH_BLUETOOTH_HEADPHONE_LIST");
        filter.addAction(SbxRemoteManager.ACTION_PREFIX + "REFRESH_MUSIC_INFO");
        context.registerReceiver(homeAnswerReceiver, filter);
    }

    /**
     * Puts the speaker's known and found headphones (SbxDevice.bluetoothHeadphones and
     * discoveredHeadphones) and the connection of the current one into BluetoothHeadphoneManager.
     */
    private void takeUpHeadphones() {
        com.fennolor.logic.sbxapplogic.Managers.BluetoothHeadphoneManager.Companion headphones =
                com.fennolor.logic.sbxapplogic.Managers.BluetoothHeadphoneManager.Companion;
        java.util.ArrayList<String> known = new java.util.ArrayList<String>();
        for (String entry : device.bluetoothHeadphones.split(";")) {
            String[] parts = entry.split(",", 3);
            if (parts.length == 3) {
                known.add(parts[0]);
                headphones.updatePairedHeadphone(parts[0], new com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphone(parts[0], parts[2]));
                headphones.getPairedHeadphones().get(parts[0]).setState(
                        com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphoneState.valueOf(parts[1]));
            }
        }
        for (String address : new java.util.ArrayList<String>(headphones.getPairedHeadphones().keySet())) {
            if (!known.contains(address)) {
                headphones.removePairedHeadphone(address);
            }
        }
        headphones.clearDiscoveredHeadphones();
        for (String entry : device.discoveredHeadphones.split(";")) {
            String[] parts = entry.split(",", 3);
            if (parts.length == 3 && !known.contains(parts[0])) {
                headphones.updateDiscoveredHeadphone(parts[0], new com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphone(parts[0], parts[2]));
            }
        }
        com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphoneState state =
                com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphoneState.valueOf(device.headphoneState);
        if (state != headphones.getState() || !device.headphoneAddress.equals(headphones.getCurrentHeadphoneAddress())) {
            headphones.updateConnectionState(state, device.headphoneAddress);
        }
        headphones.setNumberOfBluetoothHeadphonePaired(known.size());
    }

    /**
     * Records the track the speaker reported it plays (SbxDevice.genericTrackName, its file,
     * genericTrackTitle and artist) in the music history of the speaker's model, under the source and slot
     * it plays from; the address the speaker plays it from (SbxDevice.urlPath) is the one it plays again
     * from (the history's extra_1, which recordPlay takes as mImageUri and the recent cards read as their
     * play path).
     */
    private void recordPlayedTrack() {
        lastPlayedTrack = device.genericTrackName;
        String title = device.genericTrackTitle != null ? device.genericTrackTitle : device.genericTrackName;
        com.fennolor.logic.sbxapplogic.MusicHistory.MusicHistoryManager.recordPlay(context, title,
                device.artist != null ? device.artist : "", 0,
                device.deviceMode, device.genericTrackName, device.deviceType, "audio", "", device.deviceModeIndex,
                device.urlPath);
    }

    // --- members of the music group ---

    // --- members of the sound group ---

    // --- members of the settings group ---

    /** True while the speaker with this id is the active one and of a model the app supports. */
    public boolean isSupportedDevice(String deviceId) {
        return isDeviceAvailable(deviceId) && ApplicationConfig.current.isSupportedDeviceName(device.deviceType);
    }

    // --- members of the account group ---

    // --- members of the playback group ---

    // --- members of the cards group ---

    // --- members of the calibration group ---

    /** The calibration engines of the active speaker. */
    public CalibrationManager getCalibrationManager() {
        return CalibrationManager.getInstance();
    }
}
