package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void holdingVolumeDownMutesTheSpeakerAndTheButtonShowsIt() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        MainActivity activity = PlaybackSteps.openNowPlaying();
        // Scoped to nowplaying_container, as the PlaybackSteps helpers do.
        final View volumeDown = activity.findViewById(R.id.nowplaying_container).findViewById(R.id.imageButton_MasterVolumeDown);
        assertFalse(volumeDown.isSelected());

        volumeDown.performLongClick();
        Speakers.until(() -> "true".equals(speaker.state.get("muted")));
        // Polled after the mute is seen on the speaker side.
        Speakers.until(volumeDown::isSelected);
    }
}
