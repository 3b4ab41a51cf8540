/*
 * Makes the speaker report no supported features and an empty voice-prompt mode list before
 * connecting. It then checks that the settings screen hides the automatic standby row and the
 * audio prompts row.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UnsupportedSettingsTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        // Closing is skipped when wifiSpeaker failed before the field was set.
        if (speaker != null) {
            speaker.close();
        }
    }

    @Test
    public void settingsTheSpeakerDoesNotOfferHaveNoRow() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // These values are put before connecting, so they are already in place when the app
        // connects and opens settings.
        speaker.state.put("supportedFeatures", "0");
        speaker.state.put("voicePromptModeList", "");
        speaker.state.put("voicePromptModeCount", "0");
        MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_settings, SpeakerSettingsFragment.class);

        assertEquals(View.GONE, activity.findViewById(R.id.auto_standby_listitem).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.audio_prompts_listitem).getVisibility());
    }
}
