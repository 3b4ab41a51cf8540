/*
 * Checks that a connect to a Bluetooth speaker that never answers fails by timeout instead of
 * hanging. The test enables the Robolectric Bluetooth adapter and blocks the connect of the
 * speaker's RFCOMM socket. It remembers that speaker and makes it active without connecting, then
 * taps its row. The main looper is driven by hand: idling once shows the connecting state, and
 * advancing six seconds shows the failed state and hides the row's progress bar.
 */
package com.fennolor.apps.avatarconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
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
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A Bluetooth speaker that never answers a connect: the connect ends with its timeout. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTimeoutTest {

    private static final String ADDRESS = "00:02:3C:00:00:02";

    @Test
    public void aConnectThatGetsNoAnswerIsClearedByItsTimeout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The socket is made for the same remote device and service record the app uses, so
        // blocking it here blocks the app's connect.
        BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // With the connect blocked, the app's connect call never returns, and only the timeout can
        // end the attempt.
        shadowOf(socket).blockConnect();
        // the speaker the user had active, not connected now
        Speakers.remembered(SbxDevice.TYPE_BLUETOOTH, ADDRESS, 0);
        SbxDevice speaker = new SbxDevice();
        speaker.type = SbxDevice.TYPE_BLUETOOTH;
        speaker.address = ADDRESS;
        // Passing false makes the device active without starting a connect, so the first connect
        // is the one the row tap starts.
        SbxDeviceManager.getInstance().setActiveDevice(speaker, false);
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        ListView list = (ListView) activity.findViewById(R.id.connection_list);
        // The remembered speaker is listed under the header at row 1 before it is tapped.
        Speakers.until(() -> Speakers.row(list, "X-Fi Sonic Carrier") == 1);

        list.performItemClick(null, 1, 0);
        // One idle runs the click's queued work but moves no clock, so the connect has started and
        // has not yet timed out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SbxDeviceManager.STATE_CONNECTING, SbxDeviceManager.getInstance().getConnectionState());
        assertEquals(View.VISIBLE, Speakers.rowView(list, 1).findViewById(R.id.connection_progressbar).getVisibility());

        // Six seconds of looper time is enough for the connect timeout to fire, moving the state
        // to failed and hiding the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(SbxDeviceManager.STATE_FAILED, SbxDeviceManager.getInstance().getConnectionState());
        assertEquals(View.INVISIBLE, Speakers.rowView(list, 1).findViewById(R.id.connection_progressbar).getVisibility());
        // Releases the blocked connect so no thread stays stuck after the test.
        shadowOf(socket).unblockConnect();
    }
}
