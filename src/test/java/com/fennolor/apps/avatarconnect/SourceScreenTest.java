/*
 * Checks that choosing an input and an output on the source screen sets both on the speaker. The
 * test picks HDMI 2 and expects the speaker's deviceMode "23" and deviceModeIndex "1". It then
 * picks line out and expects activeOutputMask 8 on the speaker and in the app.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;


@RunWith(RobolectricTestRunner.class)
public class SourceScreenTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /**
     * Connects to a new speaker and opens the source screen from the drawer; also sets the field
     * closed after the test.
     */
    private MainActivity openSourceScreen() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = HomeSteps.connected(speaker, "X-Fi Sonic Carrier");
        HomeSteps.openDrawerEntry(activity, R.id.navdrawer_source);
        return activity;
    }

    @Test
    public void choosingAnInputAndAnOutputSetsThemOnTheSpeaker() throws Exception {
        MainActivity activity = openSourceScreen();

        HomeSteps.tapRow((ListView) activity.findViewById(R.id.lvSource), activity.getString(R.string.HDMI_2));
        // Both speaker values are checked in one condition so the wait ends only when the whole
        // input change has landed.
        Speakers.until(() -> "23".equals(speaker.state.get("deviceMode")) && "1".equals(speaker.state.get("deviceModeIndex")));

        HomeSteps.tapRow((ListView) activity.findViewById(R.id.lvSource_output), activity.getString(R.string.output_lineout));
        Speakers.until(() -> "8".equals(speaker.state.get("activeOutputMask")));
        // The mask is checked on the app's device too, showing that the speaker's answer came
        // back.
        Speakers.until(() -> HomeSteps.device().activeOutputMask == 8);
    }
}
