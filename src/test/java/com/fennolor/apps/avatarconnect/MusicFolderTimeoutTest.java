/*
 * Checks that the folder browser's spinner hides on its own when a folder listing gets no answer.
 * The SD card's file list is emptied after the root is shown, then Rock is tapped. The test polls
 * both Robolectric's clock and the wall clock until the spinner hides or 40 s of real time pass.
 */
package com.fennolor.apps.avatarconnect;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicFolderTimeoutTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    private MainActivity openRoot() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        return MusicSteps.openRockAndEmpty(speaker);
    }

    @Test
    public void theSpinnerStopsAfterTwentyFiveSecondsWhenTheSpeakerDoesNotAnswer() throws Exception {
        MainActivity activity = openRoot();
        View spinner = activity.findViewById(R.id.musicFolder_ProgressBar);
        speaker.files.get(1).clear();

        MusicSteps.tap(activity, "Rock");
        Speakers.until(() -> spinner.getVisibility() == View.VISIBLE);
        long shownAt = System.currentTimeMillis();
        // Each round moves the main looper's scheduled clock forward 100 ms and also sleeps 100 ms
        // of real time, so a timeout scheduled on either clock can fire.
        while (spinner.getVisibility() == View.VISIBLE && System.currentTimeMillis() - shownAt < 40000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Fails if the 40 s cap ended the loop with the spinner still shown.
        assertFalse(spinner.getVisibility() == View.VISIBLE);
        // The spinner must have stayed at least 20 s of wall time: hiding at 25 s passes, hiding
        // at 15 s fails.
        assertFalse(System.currentTimeMillis() - shownAt < 20000);
    }
}
