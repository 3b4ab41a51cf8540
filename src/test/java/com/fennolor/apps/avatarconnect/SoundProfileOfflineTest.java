/*
 * Checks that the sound screen works from the profile list saved from the last speaker when no
 * speaker is connected. The list is stored in preferences before the app starts, and the screen is
 * opened without connecting. Choosing a profile must then show the not-connected toast, leave the
 * row unselected and send the speaker nothing.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundProfileOfflineTest {

    private SpeakerStandIn speaker;

    /**
     * The speaker is null if the test failed before creating it, so it is only closed when
     * present.
     */
    @After
    public void stopSpeaker() throws Exception {
        if (speaker != null) {
            speaker.close();
        }
    }

    /** With no speaker the list comes from the last one seen; choosing shows the notice and sends nothing. */
    @Test
    public void choosingWithoutASpeakerShowsTheNoticeAndKeepsTheSelection() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        // The speaker's comma-separated profile names are saved as the remembered list; the screen
        // builds its rows from this alone.
        String[] words = speaker.state.get("malcolmProfileInfo").split(",");
        PreferencesUtils.saveMalcolmProfileInfoList(RuntimeEnvironment.getApplication(), new ArrayList<String>(Arrays.asList(words)));
        final MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_sbxeffects);
        Speakers.until(() -> SoundSteps.profileRow(activity, "Movie") != null);

        SoundSteps.profileRow(activity, "Movie").performClick();
        // An always-true condition runs the main looper for one 50 ms step, letting the click's
        // posted work and the toast run.
        Speakers.until(() -> true);

        assertEquals(activity.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(SoundSteps.profileRow(activity, "Movie").isSelected());
        assertTrue(speaker.received.isEmpty());
    }
}
