package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShuffleAllTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void shuffleAllReachesTheSpeakerAndASourceCardTappedAfterItStillWorks() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        speaker.addFile(1, "Song One.mp3", 200);
        MainActivity activity = HomeSteps.connected(speaker, "X-Fi Sonic Carrier");
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_home);
        String shuffleAll = activity.getString(R.string.recent_shuffle_all);
        Speakers.until(() -> HomeSteps.device().sdCard1Enabled && HomeSteps.card(activity, shuffleAll) != null);

        // on an input, Shuffle All takes the speaker to the SD card that holds music and shuffles it
        HomeSteps.card(activity, shuffleAll).performClick();
        Speakers.until(() -> "1".equals(speaker.state.get("shuffleMode")));
        assertEquals("1", speaker.state.get("deviceMode"));

        HomeSteps.card(activity, activity.getString(R.string.HDMI_1)).performClick();
        Speakers.until(() -> "23".equals(speaker.state.get("deviceMode")));

        // the SD card's screen has shown its music: from the input, Shuffle All goes back to the SD card
        Speakers.until(() -> HomeSteps.card(activity, shuffleAll) != null);
        HomeSteps.card(activity, shuffleAll).performClick();
        Speakers.until(() -> "1".equals(speaker.state.get("deviceMode")) && "1".equals(speaker.state.get("genericPlayState")));
    }
}
