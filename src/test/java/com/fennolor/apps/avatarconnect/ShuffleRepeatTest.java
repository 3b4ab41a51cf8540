/*
 * Taps the shuffle and loop buttons on the now playing screen and checks that each change reaches
 * the speaker. The shuffle button's selected state must follow what the speaker reports.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void shuffleAndRepeatReachTheSpeakerAndTheButtonsFollowIt() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        final MainActivity activity = PlaybackSteps.openNowPlaying();
        final View shuffle = activity.findViewById(R.id.nowplaying_container).findViewById(R.id.imageButton_shuffle);

        PlaybackSteps.tap(activity, R.id.imageButton_shuffle);
        Speakers.until(() -> "1".equals(speaker.state.get("shuffleMode")));
        // Button selection is checked only after the speaker reports shuffle on.
        Speakers.until(shuffle::isSelected);

        // the loop button goes from off to repeat one, then to repeat all
        PlaybackSteps.tap(activity, R.id.imageButton_loop);
        // Both the speaker and the app's device object must read repeat mode 1 before the second
        // tap, so that tap starts from the new mode.
        Speakers.until(() -> "1".equals(speaker.state.get("repeatMode"))
                && "1".equals(String.valueOf(AppServices.getInstance().getDeviceManager().getDevice().repeatMode)));
        PlaybackSteps.tap(activity, R.id.imageButton_loop);
        // The second tap moves the speaker on to 2.
        Speakers.until(() -> "2".equals(speaker.state.get("repeatMode")));
    }
}
