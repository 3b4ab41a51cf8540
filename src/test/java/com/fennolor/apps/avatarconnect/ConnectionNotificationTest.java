/*
 * Checks that the app's service shows a foreground notification while a speaker is connected and
 * leaves the foreground once the speaker disconnects. The test connects through the connection
 * screen and waits for the service's last foreground notification. It checks that notification has
 * a custom content view, then closes channel 0 directly on the device manager and waits for the
 * service to stop being in the foreground.
 */
package com.fennolor.apps.avatarconnect;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionNotificationTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theServiceNotifiesWhileASpeakerIsConnectedAndADisconnectClearsIt() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        // The service is captured before connecting so the same instance can be inspected before
        // and after the disconnect.
        final MainService service = Speakers.service;
        Speakers.connect(activity, "X-Fi Sonic Carrier");
        Speakers.until(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertNotNull(shadowOf(service).getLastForegroundNotification().contentView);

        // Closing the channel is the disconnect; no screen action is involved.
        SbxDeviceManager.getInstance().closeChannel(0);
        Speakers.until(() -> shadowOf(service).isForegroundStopped());
    }
}
