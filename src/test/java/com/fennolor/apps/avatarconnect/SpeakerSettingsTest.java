/*
 * Checks that the speaker settings screen sends the voice-prompt mode and the auto-standby time.
 * Choosing "Tone prompts" must set voicePromptMode to "2", and "1 hour" must set autoStandbyTime
 * to "60". The idle description must then mention "1 hours", and bit 12 of enabledFeatures must be
 * set.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theVoicePromptModeAndTheStandbyTimeChangeOnTheSpeaker() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_settings, SpeakerSettingsFragment.class);

        // Spinner items are chosen by their shown text.
        SettingsSteps.select((Spinner) activity.findViewById(R.id.audio_prompts_spinner), "Tone prompts");
        Speakers.until(() -> "2".equals(speaker.state.get("voicePromptMode")));

        SettingsSteps.select((Spinner) activity.findViewById(R.id.auto_standby_spinner), "1 hour");
        Speakers.until(() -> "60".equals(speaker.state.get("autoStandbyTime")));
        final TextView idle = (TextView) activity.findViewById(R.id.speaker_idle_description);
        // The description is rechecked until it updates, since it changes only after the new time
        // is applied.
        Speakers.until(() -> idle.getText().toString().contains("1 hours"));
        // Masking with 1 << 12 checks only that bit, whatever the other enabledFeatures bits hold;
        // for example 4096 & 4096 gives 4096.
        assertEquals(1 << 12, Integer.parseInt(speaker.state.get("enabledFeatures")) & 1 << 12);
    }
}
