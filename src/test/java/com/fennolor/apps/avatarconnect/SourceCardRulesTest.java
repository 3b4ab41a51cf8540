/*
 * Checks that the home screen refuses an input-source card while the speaker is busy and while it
 * is disconnected. The test connects, puts the speaker into device mode 13, refreshes the app's
 * status and expects the busy dialog. It then drops the connection and expects the not-connected
 * toast, with no mode command sent at any point.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SourceCardRulesTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /**
     * Looks for any line starting with "mode" and a tab among everything the speaker received,
     * holding the list's lock so the scan sees a stable list.
     */
    private boolean modeSent() {
        synchronized (speaker.received) {
            for (String line : speaker.received) {
                if (line.startsWith("mode\t")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aSourceCardIsRefusedWhileRecordingAndWhileDisconnected() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = HomeSteps.connected(speaker, "X-Fi Sonic Carrier");
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_home);
        String hdmi = activity.getString(R.string.HDMI_1);
        Speakers.until(() -> HomeSteps.card(activity, hdmi) != null);

        // the speaker records to its SD card (device mode 13): the switch is refused as busy
        speaker.state.put("deviceMode", "13");
        // Changing the speaker's state alone does not reach the app; a status request makes it
        // read the new mode.
        HomeSteps.remote().requestStatus();
        // The tap must wait until the app's own device copy reports 13, or it would not yet be
        // treated as busy.
        Speakers.until(() -> HomeSteps.device().deviceMode == 13);
        HomeSteps.card(activity, hdmi).performClick();
        Speakers.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.device_busy), shadowOf(busy).getMessage().toString());
        busy.dismiss();

        // disconnected: the not-connected notice, and nothing goes out
        AppServices.getInstance().getDeviceManager().closeChannel(0);
        Speakers.until(() -> !AppServices.getInstance().getDeviceManager().isConnected());
        HomeSteps.card(activity, hdmi).performClick();
        Speakers.until(() -> true);
        assertEquals(activity.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        // The received log covers the whole test, so this also proves the busy attempt sent no
        // mode command.
        assertFalse(modeSent());
    }
}
