/*
 * Checks that choosing Off in the automatic standby spinner of the speaker settings reaches the
 * speaker as a change of its feature flags, with its standby time left as it was.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StandbyOffTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        // The speaker is null when wifiSpeaker threw before the field was set, and closing is
        // skipped then.
        if (speaker != null) {
            speaker.close();
        }
    }

    @Test
    public void standbyOffTurnsTheAutomaticStandbyOffAndKeepsItsTime() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_settings, SpeakerSettingsFragment.class);

        SettingsSteps.select((Spinner) activity.findViewById(R.id.auto_standby_spinner), "Off");
        // The app writes on its own threads, so the main looper is run until enabledFeatures reads
        // "0". After that, autoStandbyTime must still read "30".
        Speakers.until(() -> "0".equals(speaker.state.get("enabledFeatures")));
        assertEquals("30", speaker.state.get("autoStandbyTime"));
    }
}
