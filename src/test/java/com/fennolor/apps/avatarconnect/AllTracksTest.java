package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AllTracksTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theSdCardEntryListsAllItsTracksAndTappingOnePlaysIt() throws Exception {
        speaker = Speakers.wifiSpeaker("Creative Chrono");
        // Files in subfolders must still show in the flat list, as the later tap on "Song A"
        // shows.
        speaker.addFile(1, "Rock/Song A.mp3", 200);
        speaker.addFile(1, "Jazz/Blue.mp3", 300);
        speaker.addFile(1, "Top.mp3", 120);
        MainActivity activity = MusicSteps.connectAndOpen(speaker, "Creative Chrono", R.id.navdrawer_sdcard);
        MusicSteps.untilScreen(activity, MusicAllTracksFragment.class);

        // The test waits for the speaker to reach deviceMode "1" before tapping, so the tap does
        // not race the mode change.
        Speakers.until(() -> "1".equals(speaker.state.get("deviceMode")));
        MusicSteps.tap(activity, "Top");
        Speakers.until(() -> "Top".equals(speaker.state.get("genericTrackTitle")));
        // The play state is read only after the title has changed, so it belongs to the newly
        // chosen track.
        assertEquals("1", speaker.state.get("genericPlayState"));
        MusicSteps.tap(activity, "Song A");
        Speakers.until(() -> "Song A".equals(speaker.state.get("genericTrackTitle")));
    }
}
