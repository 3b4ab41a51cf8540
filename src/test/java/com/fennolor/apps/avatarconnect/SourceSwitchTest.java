/*
 * Checks that switching the speaker to HDMI 2 from the source screen changes the now-playing area.
 * After connecting, the container holds a BluetoothFragment and the panel is hidden. After the
 * switch, the panel must be visible with a TransitionFragment and the speaker's deviceMode must be
 * "23".
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SourceSwitchTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void switchingTheSpeakerToAnInputShowsItsNowPlayingScreen() throws Exception {
        speaker = PlaybackSteps.speakerOn(0);
        final MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, PlaybackSteps.NAME);
        Speakers.until(() -> AppServices.getInstance().getDeviceManager().getDevice().ready);
        // This is the starting state that the switch must change, so it is confirmed before
        // tapping anything.
        Speakers.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.nowplaying_container) instanceof BluetoothFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.nowplaying_panel).getVisibility());

        // The drawer entry is tapped on the already-connected activity rather than restarting the
        // app, so the connection carries over.
        activity.findViewById(R.id.navdrawer_source).performClick();
        Speakers.until(() -> activity.findViewById(R.id.lvSource) != null);
        HomeSteps.tapRow((ListView) activity.findViewById(R.id.lvSource), activity.getString(R.string.HDMI_2));

        // Panel visibility and fragment type are tested together, since either can update first.
        Speakers.until(() -> activity.findViewById(R.id.nowplaying_panel).getVisibility() == View.VISIBLE
                && activity.getSupportFragmentManager().findFragmentById(R.id.nowplaying_container) instanceof TransitionFragment);
        assertEquals("23", speaker.state.get("deviceMode"));
    }
}
