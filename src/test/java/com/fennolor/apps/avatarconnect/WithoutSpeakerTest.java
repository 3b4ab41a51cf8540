/*
 * Opens drawer entries without creating or connecting any speaker. It checks that the settings
 * reset shows the not-connected toast and that About hides the firmware info.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The settings and About screens while no speaker is connected. */
@RunWith(RobolectricTestRunner.class)
public class WithoutSpeakerTest {

    @Test
    public void resetOnlyTellsTheUserThatNoSpeakerIsConnected() throws Exception {
        // openDrawerEntry starts the app and its service but sets up no Wi-Fi speaker, so nothing
        // is connected.
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_settings);

        activity.findViewById(R.id.speaker_reset_default_listitem).performClick();
        assertEquals(activity.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutHidesTheSpeakerInfo() throws Exception {
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_about);

        assertEquals(View.GONE, activity.findViewById(R.id.about_firmware_info).getVisibility());
    }
}
