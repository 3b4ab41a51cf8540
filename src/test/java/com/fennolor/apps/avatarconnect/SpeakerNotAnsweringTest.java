/*
 * A free port is reserved and released at once, so nothing listens on it.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.ListView;

import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A speaker that doesn't answer leaves the app disconnected. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerNotAnsweringTest {

    @Test
    public void aSpeakerThatDoesNotAnswerLeavesItsRowAndTheAppDisconnected() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket leaves that port with no
        // listener.
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        Speakers.wifiJoined();
        // The remembered speaker points at the unused port, so a connection attempt cannot get an
        // answer.
        Speakers.remembered(SbxDevice.TYPE_WIFI, "127.0.0.1", closedPort);
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        ListView list = (ListView) activity.findViewById(R.id.connection_list);
        // The remembered speaker is expected at list position 1.
        Speakers.until(() -> Speakers.row(list, "X-Fi Sonic Carrier") == 1);

        list.performItemClick(null, 1, 0);
        // The failed state is read from SbxDeviceManager, the same manager the row's text is
        // expected to follow.
        Speakers.until(() -> SbxDeviceManager.getInstance().getConnectionState() == SbxDeviceManager.STATE_FAILED);

        assertEquals("Disconnected", Speakers.text(list, 1, R.id.connection_speakerdescription));
        // The progress bar shown while connecting must be hidden again after the failure.
        assertTrue(Speakers.rowView(list, 1).findViewById(R.id.connection_progressbar).getVisibility() != android.view.View.VISIBLE);
    }
}
