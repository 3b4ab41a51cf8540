/*
 * Checks that with the Bluetooth adapter disabled, tapping a remembered Bluetooth speaker starts
 * no connection. The test checks the device manager's state, that no device address is set, and
 * that the row's progress bar stays hidden.
 */
package com.fennolor.apps.avatarconnect;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** With Bluetooth off, a tap on a Bluetooth speaker starts no connection. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {

    @Test
    public void withBluetoothOffATapStartsNoConnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter is disabled before the app starts, so the app sees Bluetooth off from the
        // beginning.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        // The speaker is known to the app only as a remembered Bluetooth device with this address,
        // and it shows in the list at position 1.
        Speakers.remembered(SbxDevice.TYPE_BLUETOOTH, "00:02:3C:00:00:01", 0);
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        ListView list = (ListView) activity.findViewById(R.id.connection_list);
        Speakers.until(() -> Speakers.row(list, "X-Fi Sonic Carrier") == 1);

        list.performItemClick(null, 1, 0);
        // Advancing the main looper one second runs any delayed tasks, so a connection attempt
        // would have time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(SbxDeviceManager.STATE_DISCONNECTED, SbxDeviceManager.getInstance().getConnectionState());
        // A null address shows that no device was ever chosen, not just that a connection failed.
        assertEquals(null, SbxDeviceManager.getInstance().getDevice().address);
        assertEquals(View.INVISIBLE, Speakers.rowView(list, 1).findViewById(R.id.connection_progressbar).getVisibility());
    }
}
