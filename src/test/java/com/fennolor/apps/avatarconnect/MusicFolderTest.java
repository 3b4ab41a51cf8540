package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MusicFolderTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void browsingIntoAFolderAndBackUpThenTappingAFilePlaysIt() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        speaker.addFile(1, "Rock/Song A.mp3", 200);
        speaker.addFile(1, "Rock/Song B.mp3", 180);
        speaker.addFile(1, "Jazz/Blue.mp3", 300);
        speaker.state.put("deviceMode", "1");
        MainActivity activity = MusicSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_music_folder);
        MusicSteps.untilScreen(activity, MusicMainFragment.class);

        MusicSteps.openRootFolder(activity, speaker, "SD card 1");
        MusicSteps.tap(activity, "Rock");
        Speakers.until(() -> MusicSteps.shown(activity, "Song B") != null);
        // Jazz is absent, so the list was replaced by Rock's contents, not added to.
        assertNull(MusicSteps.shown(activity, "Jazz"));

        activity.onBackPressed();
        Speakers.until(() -> MusicSteps.shown(activity, "Jazz") != null);
        // The reverse after Back: the root list returns and Rock's songs are gone.
        assertNull(MusicSteps.shown(activity, "Song B"));

        MusicSteps.tap(activity, "Rock");
        // tap first waits for the text to show, so this waits for Rock's contents before tapping.
        MusicSteps.tap(activity, "Song B");
        Speakers.until(() -> "Song B".equals(speaker.state.get("genericTrackTitle")));
        // The play state is read only after the title is seen, since both come from the same tap.
        assertEquals("1", speaker.state.get("genericPlayState"));
    }
}
