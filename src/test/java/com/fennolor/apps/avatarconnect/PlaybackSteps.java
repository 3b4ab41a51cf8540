package com.fennolor.apps.avatarconnect;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import standin.SpeakerStandIn;

/**
 * The playback tests' shared steps: a Wi-Fi speaker stand-in that plays from a source with music
 * on it, and the app connected to it with the now-playing panel opened from the mini player.
 */
final class PlaybackSteps {

    static final String NAME = "X-Fi Sonic Carrier";

    private PlaybackSteps() {
    }

    /** A speaker playing from the source (a DeviceMode.MODES value) with three tracks on its SD card. */
    static SpeakerStandIn speakerOn(int mode) throws Exception {
        SpeakerStandIn speaker = Speakers.wifiSpeaker(NAME);
        speaker.addFile(1, "Artist A/Song One.mp3", 200);
        speaker.addFile(1, "Artist A/Song Two.mp3", 180);
        speaker.addFile(1, "Artist B/Song Three.mp3", 240);
        speaker.state.put("deviceMode", String.valueOf(mode));
        return speaker;
    }

    /**
     * Starts the app, connects to the speaker on the connection screen and taps the mini player,
     * which opens the now-playing panel of the speaker's source.
     */
    static MainActivity openNowPlaying() throws Exception {
        final MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, NAME);
        Speakers.until(() -> activity.findViewById(R.id.miniplayer).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.miniplayer).performClick();
        Speakers.until(() -> activity.findViewById(R.id.nowplaying_panel).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Taps the view of the now-playing panel. */
    static void tap(MainActivity activity, int viewId) {
        activity.findViewById(R.id.nowplaying_container).findViewById(viewId).performClick();
    }

    /** Drags the seek bar of the now-playing panel to the value, as a user's finger does. */
    static void drag(MainActivity activity, int viewId, int value) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.nowplaying_container).findViewById(viewId);
        SeekBar.OnSeekBarChangeListener listener = org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // the finger moves the bar; the listener hears it as the user's change
        bar.setOnSeekBarChangeListener(null);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(listener);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
    }

    /** The text the now-playing panel shows in the view. */
    static String text(MainActivity activity, int viewId) {
        return ((TextView) activity.findViewById(R.id.nowplaying_container).findViewById(viewId)).getText().toString();
    }
}
