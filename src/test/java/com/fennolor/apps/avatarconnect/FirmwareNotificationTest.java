/*
 * Checks that the firmware-update notification leads to the speaker settings screen. A check for
 * updates from settings posts the notification. The test reads the intent saved in the
 * notification's pending intent and checks its update flag, then finishes the activity. It builds
 * a new activity from that intent and, after idling the main looper, expects the settings fragment
 * and an intent without the flag.
 */
package com.fennolor.apps.avatarconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareNotificationTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        // Skips the close when the test stopped before a speaker was made.
        if (speaker != null) {
            speaker.close();
        }
    }

    @Test
    public void theFirmwareNotificationOpensTheSettings() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_settings, SpeakerSettingsFragment.class);
        activity.findViewById(R.id.speaker_firmware_update_listitem).performClick();

        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the fixed id the app posts it under.
        Speakers.until(() -> shadowOf(notifications).getNotification(836868869) != null);
        Notification offer = shadowOf(notifications).getNotification(836868869);
        Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("has_firmware_update", false));

        // The first activity is finished so the new one starts from the notification's intent
        // alone.
        activity.finish();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Idling lets the fragment transaction started for the intent finish before the container
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SpeakerSettingsFragment);
        // The flag is removed once acted on, so the activity does not reopen settings from the
        // same intent again.
        assertFalse(opened.getIntent().hasExtra("has_firmware_update"));
    }
}
