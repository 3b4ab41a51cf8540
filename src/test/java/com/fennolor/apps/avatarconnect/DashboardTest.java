/*
 * Checks the dashboard before and after a speaker is connected. It first checks the connect prompt
 * shown on a fresh start. It then shows a track played from the speaker's SD card among recent
 * music, and checks that a source card switches the speaker's input. The test sets the speaker's
 * mode and plays a file through the remote manager to build up history, then returns to the
 * dashboard. It checks that the speaker received the source card's mode and index. Last, it checks
 * that the sources header's "more" link opens the source screen.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theDashboardShowsRecentMusicAndSourcesAndATapSwitchesTheSource() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // Puts a file on the speaker so the later play request has a track to report.
        speaker.addFile(1, "Hello.mp3", 240);
        // a fresh start, no speaker remembered: the music section asks to connect to one
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_home);
        assertNotNull(HomeSteps.card(activity, activity.getString(R.string.connect_to_speaker)));
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_connection);
        Speakers.connect(activity, "X-Fi Sonic Carrier");
        // The remote commands below need the device to be ready first.
        Speakers.until(() -> HomeSteps.device().ready);
        // the user played a song from the speaker's SD card before
        HomeSteps.remote().setDeviceMode(1, 0);
        Speakers.until(() -> HomeSteps.device().deviceMode == 1);
        HomeSteps.remote().playFile("Hello.mp3", "", false);
        // The track name on the device confirms the play took effect before the dashboard is
        // opened again.
        Speakers.until(() -> "Hello.mp3".equals(HomeSteps.device().genericTrackName));

        // The dashboard is reopened so it rebuilds its cards with the track just played.
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_home);
        Speakers.until(() -> HomeSteps.card(activity, "Hello.mp3") != null);

        HomeSteps.card(activity, activity.getString(R.string.HDMI_1)).performClick();
        // The source card is checked by the mode code and mode index the speaker receives, 23 and
        // 0 here.
        Speakers.until(() -> "23".equals(speaker.state.get("deviceMode")));
        assertEquals("0", speaker.state.get("deviceModeIndex"));

        // "more" on the sources header opens the source screen
        HomeSteps.card(activity, activity.getString(R.string.recent_sources_header)).findViewById(R.id.tvMoreSource).performClick();
        Speakers.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SourceFragment);
    }
}
