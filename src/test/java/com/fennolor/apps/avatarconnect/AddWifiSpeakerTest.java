package com.fennolor.apps.avatarconnect;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddWifiSpeakerTest {

    private final SpeakerStandIn speaker = new SpeakerStandIn("X-Fi Sonic Carrier");

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theSetupScreensHandTheNetworkToTheSpeakerAndListIt() throws Exception {
        // the phone has joined the network of the speaker waiting for setup: its gateway
        speaker.listen(SbxDevice.WIFI_PORT);
        Speakers.wifiJoined();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores the address with the first octet in the lowest byte: 0x7F, 0x00, 0x00,
        // 0x01 read from low to high give 127.0.0.1.
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        // The DHCP info is set on the WifiManager shadow after the connection screen opens and
        // before setup starts.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        final ListView list = (ListView) activity.findViewById(R.id.connection_list);
        Speakers.until(() -> Speakers.row(list, "Add speaker") >= 0);

        // The row position is looked up by label; the view argument is null and the id is 0.
        list.performItemClick(null, Speakers.row(list, "Add speaker"), 0);
        // Each setup screen comes up asynchronously, so the test waits for the view it taps next.
        Speakers.until(() -> activity.findViewById(R.id.button1) != null);
        activity.findViewById(R.id.button1).performClick();
        Speakers.until(() -> activity.findViewById(R.id.wifi_setup_connect) != null);
        ((EditText) activity.findViewById(R.id.wifi_setup_ssid)).setText("Home");
        ((EditText) activity.findViewById(R.id.wifi_setup_password)).setText("secret");
        activity.findViewById(R.id.wifi_setup_connect).performClick();

        // back on the connection screen, with a list of its own
        Speakers.until(() -> activity.findViewById(R.id.connection_list) != null
                && Speakers.row((ListView) activity.findViewById(R.id.connection_list), "X-Fi Sonic Carrier") >= 0);
        assertTrue(speaker.received.contains("wifi\tHome\tsecret"));
        assertEquals("Home", speaker.state.get("wifiSsid"));
        // Exactly one remembered device shows that the new speaker is not stored twice.
        assertEquals(1, SbxConnectionManager.getInstance(activity).getRememberedDevices().size());
        // The speaker's row sits at position 1 of the new list.
        assertEquals(1, Speakers.row((ListView) activity.findViewById(R.id.connection_list), "X-Fi Sonic Carrier"));
    }
}
