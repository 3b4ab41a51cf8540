/*
 * Checks that choosing a sound profile on the sound screen makes the speaker switch to it. The
 * helper opens the sound screen for a connected speaker, and a tap on the profile's row sends the
 * choice. The test then reads the speaker's active profile index and type, and checks that the
 * previously selected row is no longer selected.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ChooseSoundProfileTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void choosingAProfileMakesItTheSpeakersActiveProfile() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        final MainActivity activity = SoundSteps.openSoundScreen(speaker);

        SoundSteps.choose(activity, "Movie");

        // the Movie card is the third of the profile cards (SbxCardsManager.SbxProfileMainCards)
        Speakers.until(() -> "2".equals(speaker.state.get("activeProfile")));
        // The profile type is checked only after the index wait, so both come from the same
        // update.
        assertEquals("2", speaker.state.get("activeProfileType"));
        // Only one profile row may be selected, so the row that was active before loses its
        // selection.
        assertFalse(SoundSteps.profileRow(activity, "X-Fi Music").isSelected());
    }
}
