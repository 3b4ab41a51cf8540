/*
 * Checks that the connection screen lists a speaker found on the network and that tapping it
 * connects. The test opens the connection drawer entry and uses the helper to tap the speaker's
 * row. It then waits for the row description to report the connection and checks that the speaker
 * was asked for its status. Finally it checks the list layout: a header first and the speaker in
 * the next row.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectSpeakerTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theConnectionScreenListsTheSpeakerAndATapConnectsIt() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        final ListView list = Speakers.connect(activity, "X-Fi Sonic Carrier");

        // No subwoofer count is seeded, so the connected description reports 0 subwoofers.
        Speakers.until(() -> "Connected, 0 subwoofer".equals(
                Speakers.text(list, Speakers.row(list, "X-Fi Sonic Carrier"), R.id.connection_speakerdescription)));
        // Connecting must send a status request; the speaker records every command it receives.
        assertTrue(speaker.received.contains("status"));
        assertEquals("My speakers", Speakers.text(list, 0, R.id.connection_title));
        // Row 0 is the header, so a remembered speaker sits at row 1.
        assertEquals(1, Speakers.row(list, "X-Fi Sonic Carrier"));
    }
}
