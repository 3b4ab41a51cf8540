package com.fennolor.apps.avatarconnect;

import android.support.v7.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DolbyOptionTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void switchingADolbyOptionCommitsTheProfileAndKeepsTheOption() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        final MainActivity activity = SoundSteps.openSoundScreen(speaker);
        SwitchCompat legacyDecode = (SwitchCompat) SoundSteps.openProStudio(activity, "Audiophile").getView()
                .findViewById(R.id.dolby_legacy_decode_switch);
        assertFalse(legacyDecode.isChecked());

        legacyDecode.performClick();
        Speakers.until(() -> "AudiophileBliss".equals(speaker.state.get("soundProfile")));

        // back on the profile list and into ProStudio again: the option is still on
        activity.onBackPressed();
        Speakers.until(() -> SoundSteps.proStudio(activity) == null && SoundSteps.profileRow(activity, "Audiophile") != null);
        SwitchCompat reopened = (SwitchCompat) SoundSteps.openProStudio(activity, "Audiophile").getView()
                .findViewById(R.id.dolby_legacy_decode_switch);
        assertTrue(reopened.isChecked());
    }
}
