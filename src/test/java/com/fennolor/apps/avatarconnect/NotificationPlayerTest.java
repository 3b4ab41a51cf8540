/*
 * Checks the mini player in the service's foreground notification. It must show the current track
 * title and send its play/pause tap to the speaker. It must also follow a track change made in the
 * app. Robolectric records started services instead of running them, so the test takes the started
 * intent and feeds it to the service itself.
 */
package com.fennolor.apps.avatarconnect;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationPlayerTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /** The notification's mini player, as the phone shows it. */
    private static View miniPlayer() {
        // Rebuilt from the last foreground notification on every call, so each read sees the
        // newest one; apply inflates the remote views into a throwaway FrameLayout parent.
        Notification notification = shadowOf(Speakers.service).getLastForegroundNotification();
        return notification.contentView.apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theNotificationsPlayPauseReachesTheSpeakerAndFollowsTheTrack() throws Exception {
        speaker = PlaybackSteps.speakerOn(1);
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, PlaybackSteps.NAME);
        Speakers.until(() -> "Song One".equals(((TextView) miniPlayer().findViewById(R.id.miniplayer_info2)).getText().toString()));

        miniPlayer().findViewById(R.id.miniplayer_playpause).performClick();
        // The tap only starts the service; the intent is checked for the play/pause action, then
        // delivered by calling onStartCommand with flags 0 and start id 2.
        Intent playPause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.fennolor.apps.avatarconnect.action.PLAY_PAUSE", playPause.getAction());
        Speakers.service.onStartCommand(playPause, 0, 2);
        Speakers.until(() -> "1".equals(speaker.state.get("genericPlayState")));

        // The app's own mini player opens the now-playing panel, where the next-file button lives.
        activity.findViewById(R.id.miniplayer).performClick();
        PlaybackSteps.tap(activity, R.id.imageButton_NextFile);
        // The notification must catch up to the track the app skipped to.
        Speakers.until(() -> "Song Two".equals(((TextView) miniPlayer().findViewById(R.id.miniplayer_info2)).getText().toString()));
    }
}
