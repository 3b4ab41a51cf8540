package com.fennolor.apps.avatarconnect;

import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.WifiItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of a test: Wi-Fi on and joined, the speaker stand-in on this machine with the
 * app's setting pointing at it, and waiting for what the app does on its own threads.
 */
final class Speakers {

    private Speakers() {
    }

    static void wifiJoined() {
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** A Wi-Fi speaker on 127.0.0.1, saved as the app's Wi-Fi speaker. */
    static SpeakerStandIn wifiSpeaker(String name) throws Exception {
        wifiJoined();
        SpeakerStandIn speaker = new SpeakerStandIn(name);
        WifiItem item = new WifiItem();
        item.address = "127.0.0.1";
        item.port = speaker.listen(0);
        item.type = 3;
        PreferencesUtils.setWifiItem(RuntimeEnvironment.getApplication(), item);
        return speaker;
    }

    /** A speaker the user connected before. */
    static SbxConnectionManager.Device remembered(int type, String address, int port) {
        SbxConnectionManager.Device device = new SbxConnectionManager.Device();
        device.type = type;
        device.address = address;
        device.port = port;
        device.name = "X-Fi Sonic Carrier";
        device.friendlyName = "X-Fi Sonic Carrier";
        ArrayList<SbxConnectionManager.Device> devices = new ArrayList<SbxConnectionManager.Device>();
        devices.add(device);
        SbxConnectionManager.getInstance(RuntimeEnvironment.getApplication()).saveRememberedDevices(devices);
        return device;
    }

    /** The service MainActivity started, as the host created it. */
    static MainService service = null;

    /**
     * Starts the app from its launcher, with the host's part: the service that MainActivity asks
     * for is created and started. Then taps a drawer entry.
     */
    static MainActivity openDrawerEntry(int viewId) {
        // install-time permissions of the manifest
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * On the connection screen, waits until the speaker of this name is listed, taps it and waits
     * until the app is connected to it; gives the screen's list.
     */
    static ListView connect(MainActivity activity, String name) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.connection_list);
        until(() -> row(list, name) >= 0);
        list.performItemClick(null, row(list, name), 0);
        until(() -> AppServices.getInstance().getDeviceManager().isConnected());
        return list;
    }

    /** The list position of the row that shows this name; -1 when none does. */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(text(list, i, R.id.connection_speakername))) {
                return i;
            }
        }
        return -1;
    }

    /** The row's view, as the list shows it. */
    static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(ListView list, int position, int viewId) {
        TextView text = (TextView) rowView(list, position).findViewById(viewId);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper, time going on, until the condition holds; fails after ten seconds. */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
