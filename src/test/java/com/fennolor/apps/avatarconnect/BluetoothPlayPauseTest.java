/*
 * Checks the play/pause button on the Bluetooth now-playing screen: the button the app sends the
 * speaker depends on whether the phone's own music player announced that it plays. It also checks
 * that a track-change broadcast from the phone's player updates the screen's first info line at
 * once.
 */
package com.fennolor.apps.avatarconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPlayPauseTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    /** The phone's music player announces whether it plays. */
    private static void phonePlays(boolean playing) {
        // Broadcasts carry the player's state as the boolean extra "playing"; idling the main
        // looper delivers them before the next step.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.music.playstatechanged").putExtra("playing", playing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseOnTheBluetoothScreenSendsTheButtonForWhatThePhoneDoes() throws Exception {
        speaker = PlaybackSteps.speakerOn(0);
        MainActivity activity = PlaybackSteps.openNowPlaying();

        phonePlays(true);
        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        // While the phone plays, the button command's middle field is 2; after the phone reports
        // it is paused, the same tap sends 1.
        Speakers.until(() -> speaker.received.contains("buttonPress\t10\t2\t7"));

        phonePlays(false);
        PlaybackSteps.tap(activity, R.id.imageButton_PlayPause);
        Speakers.until(() -> speaker.received.contains("buttonPress\t10\t1\t7"));

        // the phone's player moves on to its next track, and the screen shows it at once
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled and A2DP marked connected before the track broadcast is sent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.music.metachanged").putExtra("track", "Velvet Ferry").putExtra("artist", "Lantern Street"));
        // Idling delivers the metadata broadcast, so the new title is checked without waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Velvet Ferry", PlaybackSteps.text(activity, R.id.textView_InfoLine1));
    }
}
