/*
 * Drags the now-playing master volume and checks the safe-volume rule. The first drag above 50
 * opens a confirmation dialog, and confirming sets 50. A later drag to 80 goes through with no new
 * dialog, and volume steps at 0 follow the speaker.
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
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VolumeTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void aVolumeAbove50AsksOnceThenTheSpeakerTakesIt() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        MainActivity activity = PlaybackSteps.openNowPlaying();

        PlaybackSteps.drag(activity, R.id.seekBar_MasterVolume, 70);
        // Dragging to 70 only opens the dialog, so the speaker's volume is checked after
        // confirming.
        Speakers.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.safe_volume_message_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button the speaker takes 50, not the 70 that was dragged.
        Speakers.until(() -> "50".equals(speaker.state.get("volume")));

        PlaybackSteps.drag(activity, R.id.seekBar_MasterVolume, 80);
        Speakers.until(() -> "80".equals(speaker.state.get("volume")));
        // The latest dialog is still the same object, so no second confirmation appeared for 80.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The seek bar's progress follows to 80 once the speaker's value comes back to the app.
        Speakers.until(() -> ((SeekBar) activity.findViewById(R.id.nowplaying_container)
                .findViewById(R.id.seekBar_MasterVolume)).getProgress() == 80);

        // at 0 a step down stays at 0, so a step up after it gives 2
        PlaybackSteps.drag(activity, R.id.seekBar_MasterVolume, 0);
        Speakers.until(() -> "0".equals(speaker.state.get("volume")));
        PlaybackSteps.tap(activity, R.id.imageButton_MasterVolumeDown);
        PlaybackSteps.tap(activity, R.id.imageButton_MasterVolumeUp);
        Speakers.until(() -> "2".equals(speaker.state.get("volume")));
    }
}
