package com.fennolor.apps.avatarconnect;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.ListView;

import com.fennolor.logic.sbxapplogic.SbxDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;
import java.util.UUID;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Bluetooth speaker the phone has linked: the app opens its RFCOMM channel and talks to it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSpeakerTest {

    /**
     * The address is used to get the remote device whose name, bond state and profile connection
     * are set up below.
     */
    private static final String ADDRESS = "00:02:3C:00:00:03";

    @Test
    public void theLinkedSpeakerIsConnectedOverRfcomm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter is taken from BluetoothManager, and the app must find the same bonded device
        // there.
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice speakerDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(speakerDevice).setName("X-Fi Sonic Carrier");
        shadowOf(speakerDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(speakerDevice));
        // Shadow.newInstanceOf creates the A2DP proxy without a real constructor, and
        // setProfileProxy hands it to the app when it asks for the A2DP profile.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(speakerDevice, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // the speaker answers on the RFCOMM socket the app will open
        SpeakerStandIn speaker = new SpeakerStandIn("X-Fi Sonic Carrier");
        // The UUID is the standard Serial Port Profile UUID for RFCOMM.
        BluetoothSocket socket = speakerDevice.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        speaker.serveInBackground(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        // No row is tapped: the app connects to the linked speaker by itself once the connection
        // screen opens.
        Speakers.until(() -> AppServices.getInstance().getDeviceManager().getDevice().ready);

        assertEquals(SbxDevice.TYPE_BLUETOOTH, AppServices.getInstance().getDeviceManager().getDevice().type);
        assertTrue(speaker.received.contains("status"));
        ListView list = (ListView) activity.findViewById(R.id.connection_list);
        // The row's description is checked by the speaker's name rather than a fixed position.
        Speakers.until(() -> "Connected".equals(
                Speakers.text(list, Speakers.row(list, "X-Fi Sonic Carrier"), R.id.connection_speakerdescription)));
    }
}
