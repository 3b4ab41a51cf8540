/*
 * Drives playback of the speaker's storage from the now-playing screen. The play, next, previous
 * and pause taps each have to reach the speaker's state and come back as the track texts the
 * screen shows. The mini player must keep showing the current title.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StoragePlaybackTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void playNextPreviousAndPauseOnTheSdCardShowTheTrackTheSpeakerPlays() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        final MainActivity activity = PlaybackSteps.openNowPlaying();
        // The first title arrives from the speaker on the app's threads, so the test waits for it
        // before it checks the artist line.
        Speakers.until(() -> "Song One".equals(PlaybackSteps.text(activity, R.id.textView_InfoLine1)));
        assertEquals("Artist A", PlaybackSteps.text(activity, R.id.textView_InfoLine2));

        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        Speakers.until(() -> "1".equals(speaker.state.get("genericPlayState")));
        // An elapsed time from 0:01 to 0:09 shows that position updates reach the screen while the
        // track plays.
        Speakers.until(() -> PlaybackSteps.text(activity, R.id.textView_InfoLine3).matches("0:0[1-9]"));

        PlaybackSteps.tap(activity, R.id.imageButton_NextFile);
        Speakers.until(() -> "Song Two".equals(PlaybackSteps.text(activity, R.id.textView_InfoLine1)));
        // The speaker's trackIndex must have moved to "1" along with the title.
        assertEquals("1", speaker.state.get("trackIndex"));

        PlaybackSteps.tap(activity, R.id.imageButton_PreviousFile);
        Speakers.until(() -> "Song One".equals(PlaybackSteps.text(activity, R.id.textView_InfoLine1)));

        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        // The second play/pause tap must move genericPlayState from "1" to "2". The mini player
        // must still show the same title as the main screen.
        Speakers.until(() -> "2".equals(speaker.state.get("genericPlayState")));
        assertEquals("Song One", ((android.widget.TextView) activity.findViewById(R.id.miniplayer_info1)).getText().toString());
    }
}
