/*
 * The speaker has no subwooferCount put, and the bass screen then shows its bottom bar. A turned
 * dial shows 0 and writes no subwooferVolume, and tapping the bar opens the subwoofer pre-setup
 * screen.
 */
package com.fennolor.apps.avatarconnect;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubwooferLevelRulesTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void withoutASubwooferTheBarWarnsAndTheDialGoesBackUnwritten() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_bass);
        CalibrationSteps.untilScreen(activity, BassFragment.class);
        View bar = activity.findViewById(R.id.bottombar1);
        assertEquals(View.VISIBLE, bar.getVisibility());

        CalibrationSteps.turnDial(activity.findViewById(R.id.prostudio_bass), 265, 360);
        // In SubwooferLevelTest the same turn to 265 of 360 gives 6 when a subwoofer is linked.
        // Here the shown value stays "0".
        assertEquals("0", ((TextView) activity.findViewById(R.id.prostudio_bass_value)).getText().toString());
        // One second of looper time plus a real 300 ms pause gives any write still queued on the
        // app's threads time to reach the speaker before its received lines are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(0, speaker.received.stream().filter(line -> line.startsWith("set\tsubwooferVolume")).count());

        // The bar leads from the bass screen into the subwoofer setup.
        bar.performClick();
        CalibrationSteps.untilScreen(activity, PreSetupSubwooferFragment.class);
    }
}
