/*
 * Mutes the speaker with a long press on volume down. It then checks that a volume-up tap unmutes
 * both the speaker and the app's device model.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnmuteTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void volumeUpAfterAMuteUnmutesTheSpeaker() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        MainActivity activity = PlaybackSteps.openNowPlaying();
        // The button is looked up within nowplaying_container, so the selected state checked is
        // that of this screen's button.
        final View volumeDown = activity.findViewById(R.id.nowplaying_container).findViewById(R.id.imageButton_MasterVolumeDown);
        volumeDown.performLongClick();
        Speakers.until(() -> "true".equals(speaker.state.get("muted")) && volumeDown.isSelected());

        PlaybackSteps.tap(activity, R.id.imageButton_MasterVolumeUp);
        // Both the speaker's muted flag and the app's SbxDevice.muted must clear. The tap
        // therefore has to reach the speaker, and the change has to show in the app's device.
        Speakers.until(() -> "false".equals(speaker.state.get("muted"))
                && !AppServices.getInstance().getDeviceManager().getDevice().muted);
    }
}
