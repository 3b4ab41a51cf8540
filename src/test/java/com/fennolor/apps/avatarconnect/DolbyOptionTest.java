/*
 * Checks that switching a legacy-decode option in ProStudio changes both the stored custom profile
 * and the speaker. The test enables smart EQ on the speaker so the tab exists, then opens the
 * chosen profile in ProStudio and finds the switch on the tab. It clicks the switch, then checks
 * the profile field on the speaker, the custom profile kept in the app's preferences for this
 * device, and the switch's own state.
 */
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
    public void switchingADolbyOptionStoresItInTheProfileAndCommitsIt() throws Exception {
        speaker = Speakers.wifiSpeaker(SoundSteps.NAME);
        // a speaker with smart EQ, which ProStudio gives a Dolby tab
        speaker.state.put("smartEqSupported", "true");
        final MainActivity activity = SoundSteps.openSoundScreen(speaker);
        SwitchCompat legacyDecode = (SwitchCompat) SoundSteps.openTab(SoundSteps.openProStudio(activity, "Audiophile").getView(),
                "Dolby", R.id.dolby_legacy_decode_switch);
        // The option starts off, so a single click must turn it on.
        assertFalse(legacyDecode.isChecked());

        legacyDecode.performClick();

        // the edited profile is stored with the option on and committed to the speaker
        Speakers.until(() -> "true".equals(speaker.state.get("soundProfile.mDolbyLegacyDecode")));
        // Slot 0 of the custom profiles for the connected device's id holds the edited profile;
        // the option must be saved there as well as sent.
        assertTrue(PreferencesUtils.getCustomSoundProfile(activity, 0,
                AppServices.getInstance().getDeviceManager().getDevice().deviceId).mDolbyLegacyDecode);
        assertTrue(legacyDecode.isChecked());
    }
}
