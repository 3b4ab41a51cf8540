/*
 * Checks that a speaker preset is sent only when it changes. The test opens the sound screen on a
 * connected speaker and taps the Audiophile row's sub_linear_2 control twice. It expects exactly
 * one speakerPreset command, activeSpeakerPresetCtrl "1" on the speaker and the control still
 * selected.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeakerPresetTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /** A speaker preset goes to the speaker once; tapping the preset it has sends no second one. */
    @Test
    public void aSpeakerPresetIsSentOnlyWhenItChanges() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        final MainActivity activity = SoundSteps.openSoundScreen(speaker);

        SoundSteps.profileRow(activity, "Audiophile").findViewById(R.id.sub_linear_2).performClick();
        // Waiting for the speaker state makes sure the first command arrived before the second
        // tap.
        Speakers.until(() -> "1".equals(speaker.state.get("activeSpeakerPresetCtrl")));
        SoundSteps.profileRow(activity, "Audiophile").findViewById(R.id.sub_linear_2).performClick();
        // One looper step gives a second command, if one were sent, the chance to go out before
        // counting.
        Speakers.until(() -> true);

        assertEquals(1L, presetCommands());
        assertTrue(SoundSteps.profileRow(activity, "Audiophile").findViewById(R.id.sub_linear_2).isSelected());
    }

    /**
     * Counts lines starting with "speakerPreset" and a tab, holding the received list's lock while
     * streaming over it.
     */
    private long presetCommands() {
        synchronized (speaker.received) {
            return speaker.received.stream().filter(line -> line.startsWith("speakerPreset\t")).count();
        }
    }
}
