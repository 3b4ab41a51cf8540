package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProStudioTabsTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /** A speaker with smart EQ and DTS: ProStudio's Dolby and DTS tabs show their controls. */
    @Test
    public void dolbyAndDtsControlsReachedThroughTheirTabsReachTheSpeaker() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        speaker.state.put("smartEqSupported", "true");
        // Spotify (bit 15) and DTS control (AdvancedSubFeature.FEATUREMASK.DTS_CONTROL, bit 18)
        speaker.state.put("advancedSubFeatures", String.valueOf(1 << 15 | 1 << 18));
        final MainActivity activity = SoundSteps.openSoundScreen(speaker);
        View proStudio = SoundSteps.openProStudio(activity, "Audiophile").getView();

        // openTab opens the tab by its label and returns the switch with this id; the click turns
        // it on.
        SoundSteps.openTab(proStudio, "Dolby", R.id.dolby_surround_virtualizer_switch).performClick();
        Speakers.until(() -> "true".equals(speaker.state.get("soundProfile.mDolbySurroundVirtualizer")));
        SoundSteps.openTab(proStudio, "DTS", R.id.dtsNeuralXSwitch).performClick();
        Speakers.until(() -> "true".equals(speaker.state.get("soundProfile.mNeuralX")));
    }
}
