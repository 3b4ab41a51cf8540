/*
 * Records on the speaker from the now playing screen. Play starts a recording, and the on-screen
 * timer must show the elapsed time held by the app's device object. The record button then stops
 * it, and the speaker is left with a new file.
 */
package com.fennolor.apps.avatarconnect;

import com.fennolor.logic.sbxapplogic.SbxDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdRecordingTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void recordingToTheSdCardRunsTheTimerAndStopsIntoAFile() throws Exception {
        speaker = PlaybackSteps.speakerOn(13);
        final MainActivity activity = PlaybackSteps.openNowPlaying();
        // The app's device object holds what the speaker last reported; it is read directly to
        // compare with the screen.
        final SbxDevice device = AppServices.getInstance().getDeviceManager().getDevice();

        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        Speakers.until(() -> "0".equals(speaker.state.get("recordState")));
        // the elapsed time the speaker reports shows on the screen's timer
        Speakers.until(() -> device.recordingTime >= 1000
                && Utils.formatTime(device.recordingTime).equals(PlaybackSteps.text(activity, R.id.textView_InfoLine3)));

        PlaybackSteps.tap(activity, R.id.imageButton_Recording);
        // Stopping must bring recordState 2 and a fourth entry in the speaker's file list 1, the
        // recording saved as a file.
        Speakers.until(() -> "2".equals(speaker.state.get("recordState")) && speaker.files.get(1).size() == 4);
        assertTrue(speaker.received.contains("record\tfinish"));
        assertEquals(2, device.recordState);
        // The duration the speaker stored must be at least the 1000 the timer already reached.
        assertTrue(Long.parseLong(speaker.state.get("recordingDuration")) >= 1000);
    }
}
