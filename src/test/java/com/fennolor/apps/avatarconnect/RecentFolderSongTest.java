/*
 * Checks that a recent card on the home screen replays a song played from a folder. Two files are
 * played through the app's remote so that the folder song ends up among the recent items. Its card
 * is then tapped, and the speaker's track title must change back to that song.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecentFolderSongTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        // Runs after each test, a failed one included, so the speaker started inside the test is
        // always closed.
        speaker.close();
    }

    @Test
    public void aRecentCardOfASongInAFolderPlaysThatSong() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        speaker.addFile(1, "Top.mp3", 240);
        speaker.addFile(1, "Rock/Copper Sky.mp3", 200);
        MainActivity activity = HomeSteps.connected(speaker, "X-Fi Sonic Carrier");
        // the user played a song of a folder on the speaker's SD card, then another one
        HomeSteps.remote().setDeviceMode(1, 0);
        Speakers.until(() -> HomeSteps.device().deviceMode == 1);
        // A file is played by a path under /media/usb plus the name given to addFile; the reported
        // track name keeps the extension.
        HomeSteps.remote().playFile("/media/usb/Rock/Copper Sky.mp3", "", false);
        Speakers.until(() -> "Copper Sky.mp3".equals(HomeSteps.device().genericTrackName));
        HomeSteps.remote().playFile("/media/usb/Top.mp3", "", false);
        Speakers.until(() -> "Top.mp3".equals(HomeSteps.device().genericTrackName));

        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_home);
        // The card for the earlier song may appear only after the home screen has loaded, hence
        // the wait before tapping it.
        Speakers.until(() -> HomeSteps.card(activity, "Copper Sky.mp3") != null);
        HomeSteps.card(activity, "Copper Sky.mp3").performClick();
        // The speaker's title drops the extension, unlike the genericTrackName values awaited
        // above.
        Speakers.until(() -> "Copper Sky".equals(speaker.state.get("genericTrackTitle")));
    }
}
