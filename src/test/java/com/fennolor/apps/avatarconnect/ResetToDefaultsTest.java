/*
 * Checks the reset-to-defaults item in speaker settings. The speaker starts with two settings
 * changed, and nothing may be reset before the confirmation dialog is accepted. After confirming,
 * the speaker's state and the screen's spinners and checkbox must all show the default values
 * again.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ResetToDefaultsTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void resetAfterTheConfirmationPutsTheSpeakersDefaultsBack() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // Both values differ from what the reset must restore, so the later waits can only pass
        // because of the reset.
        speaker.state.put("voicePromptMode", "0");
        speaker.state.put("autoStandbyTime", "15");
        MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_settings, SpeakerSettingsFragment.class);

        activity.findViewById(R.id.speaker_reset_default_listitem).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // No reset command may reach the speaker while the confirmation is still open.
        assertFalse(speaker.received.contains("reset\t1"));
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Speaker state is awaited first. The spinners are then compared by their selected item's
        // text, and those entries must read the restored values.
        Speakers.until(() -> "1".equals(speaker.state.get("voicePromptMode")) && "30".equals(speaker.state.get("autoStandbyTime")));
        final Spinner prompts = (Spinner) activity.findViewById(R.id.audio_prompts_spinner);
        final Spinner standby = (Spinner) activity.findViewById(R.id.auto_standby_spinner);
        Speakers.until(() -> "Tone and voice prompts".equals(String.valueOf(prompts.getSelectedItem()))
                && "30 minutes".equals(String.valueOf(standby.getSelectedItem())));
        // The auto shutdown checkbox must end up ticked after the reset.
        Speakers.until(() -> ((CheckBox) activity.findViewById(R.id.cb_enable_autoshut)).isChecked());
    }
}
