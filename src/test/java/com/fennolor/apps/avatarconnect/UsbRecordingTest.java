/*
 * Records on the speaker through the now-playing screen. After each tap it checks the recording
 * state held by the app's SbxDevice, and at the end the recorded file must be present in the
 * speaker's files.
 */
package com.fennolor.apps.avatarconnect;

import com.fennolor.logic.sbxapplogic.SbxDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsbRecordingTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void aUsbRecordingStartedPausedAndStoppedIsSavedOnTheUsbDrive() throws Exception {
        speaker = PlaybackSteps.speakerOn(21);
        MainActivity activity = PlaybackSteps.openNowPlaying();
        // The device object is read once and then polled, so the app must update its recordState
        // in place.
        final SbxDevice device = AppServices.getInstance().getDeviceManager().getDevice();

        PlaybackSteps.tap(activity, R.id.imageButton_Recording);
        Speakers.until(() -> device.recordState == 0);
        // The record tap gives 0, play/pause gives 1, and the second record tap gives 2. Each
        // state is waited for before the next tap.
        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        Speakers.until(() -> device.recordState == 1);

        PlaybackSteps.tap(activity, R.id.imageButton_Recording);
        Speakers.until(() -> device.recordState == 2);
        // The recording must appear as RECORD/REC0001.MP3 in the speaker's files entry 2.
        assertTrue(speaker.files.get(2).containsKey("RECORD/REC0001.MP3"));
    }
}
