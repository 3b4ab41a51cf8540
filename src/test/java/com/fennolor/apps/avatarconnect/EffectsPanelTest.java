/*
 * Checks that the effects button on the now-playing screen opens the sound profile panel and that
 * a choice there reaches the speaker. The helpers start the speaker in a playback mode and open
 * now playing. A tap on the effects button brings up the profile fragment inside the now-playing
 * container, not the main container. Choosing a profile from it sets the speaker's active profile
 * index just as the sound screen does.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EffectsPanelTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theEffectsButtonOfThePlaybackScreenOpensTheSoundProfiles() throws Exception {
        // a speaker playing from Bluetooth (DeviceMode.MODES 0)
        speaker = PlaybackSteps.speakerOn(0);
        final MainActivity activity = PlaybackSteps.openNowPlaying();

        PlaybackSteps.tap(activity, R.id.imageButton_SBXeffect);
        // The wait for a profile row ensures the panel has been built before its fragment is
        // inspected.
        Speakers.until(() -> SoundSteps.profileRow(activity, "Movie") != null);
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.nowplaying_container);
        // The exact class is compared, so a subclass of the profile fragment would fail this
        // check.
        assertEquals(SbxProfileFragment.class, panel.getClass());

        SoundSteps.choose(activity, "Movie");
        // Index 2 is the same active profile the sound screen produces for this choice.
        Speakers.until(() -> "2".equals(speaker.state.get("activeProfile")));
    }
}
