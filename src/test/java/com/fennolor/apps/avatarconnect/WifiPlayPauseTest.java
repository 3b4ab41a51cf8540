/*
 * Plays the files in one of the speaker's modes from the now-playing screen. It checks that next
 * starts playback and the elapsed time, and that each play/pause tap reaches the speaker's
 * genericPlayState. The button's selected state must follow each change.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiPlayPauseTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void wifiPauseThenPlayReachTheSpeakerAndTheButtonFollows() throws Exception {
        speaker = PlaybackSteps.speakerOn(0);
        // Two files are added under the same number that deviceMode is set to, so next has tracks
        // to move to.
        speaker.addFile(28, "Radio/Song Four.mp3", 200);
        speaker.addFile(28, "Radio/Song Five.mp3", 200);
        speaker.state.put("deviceMode", "28");
        MainActivity activity = PlaybackSteps.openNowPlaying();
        final View playPause = activity.findViewById(R.id.nowplaying_container).findViewById(R.id.imageButton_PlayPause);

        // after next the speaker plays, and the screen shows it
        PlaybackSteps.tap(activity, R.id.imageButton_NextFile);
        Speakers.until(playPause::isSelected);
        // the speaker tells its position as it plays, and the elapsed time follows
        Speakers.until(() -> PlaybackSteps.text(activity, R.id.textView_InfoLine3).matches("0:0[1-9]"));

        // The first tap must give "2" and a deselected button, and the second tap "1" and a
        // selected one. Each wait needs both, so the speaker and the screen agree.
        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        Speakers.until(() -> "2".equals(speaker.state.get("genericPlayState")) && !playPause.isSelected());

        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        Speakers.until(() -> "1".equals(speaker.state.get("genericPlayState")) && playPause.isSelected());
    }
}
