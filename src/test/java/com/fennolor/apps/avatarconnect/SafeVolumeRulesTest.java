/*
 * Checks the safe volume warning. Dragging the volume well above its start level shows a dialog,
 * and cancelling it leaves both the slider and the speaker at the old level. A later drag must ask
 * again with a new dialog rather than remember the cancel.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class SafeVolumeRulesTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void cancellingTheSafeVolumeWarningKeepsTheVolumeAndAsksAgainNextTime() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        MainActivity activity = PlaybackSteps.openNowPlaying();
        SeekBar volume = (SeekBar) activity.findViewById(R.id.nowplaying_container).findViewById(R.id.seekBar_MasterVolume);
        // The slider must first reach 20, the speaker's level in this setup, before anything is
        // dragged.
        Speakers.until(() -> volume.getProgress() == 20);

        PlaybackSteps.drag(activity, R.id.seekBar_MasterVolume, 90);
        Speakers.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Speakers.until(() -> volume.getProgress() == 20);
        assertEquals("20", speaker.state.get("volume"));
        // received holds the commands the speaker got, written as name, tab and value. No command
        // setting the volume to 90 may be among them.
        assertFalse(speaker.received.toString().contains("volume\t90"));

        PlaybackSteps.drag(activity, R.id.seekBar_MasterVolume, 60);
        // A second drag, to 60, must raise a dialog that is a different object from the cancelled
        // one. The speaker stays at 20 while that dialog is open.
        Speakers.until(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("20", speaker.state.get("volume"));
    }
}
