package com.fennolor.apps.avatarconnect;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaybackNotConnectedTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void withTheSpeakerGoneTheControlsShowTheNoticeAndSendNothing() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        MainActivity activity = PlaybackSteps.openNowPlaying();
        // Closes the channel from the app's side only.
        SbxDeviceManager.getInstance().closeChannel(0);
        Speakers.until(() -> !SbxDeviceManager.getInstance().isConnected());
        // Lines received so far; any control that still sent would raise this count.
        int sent = speaker.received.size();

        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        PlaybackSteps.tap(activity, R.id.imageButton_NextFile);
        Speakers.until(() -> true);
        assertEquals(activity.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, speaker.received.size());
        // The track index stays 0, so the next tap never moved the track.
        assertEquals("0", speaker.state.get("trackIndex"));
    }
}
