/*
 * Turns the dial on the bass screen with one subwoofer linked and checks the level written to the
 * speaker and shown on screen. The screen starts from the speaker's -3.0, and a single turn writes
 * one new level. A burst of turns is sent as a single write of its last value.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SubwooferLevelTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void turningTheDialSetsTheSubwooferLevelInThreeDecibelSteps() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // With subwooferCount at 1 the bottom bar must be hidden, which is asserted once the
        // screen shows the speaker's level.
        speaker.state.put("subwooferCount", "1");
        speaker.state.put("subwooferVolume", "-3.0");
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_bass);
        CalibrationSteps.untilScreen(activity, BassFragment.class);
        TextView value = (TextView) activity.findViewById(R.id.prostudio_bass_value);
        // The speaker holds "-3.0" but the screen shows "-3", so the shown text drops the decimal
        // part.
        Speakers.until(() -> "-3".equals(value.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.bottombar1).getVisibility());
        View dial = activity.findViewById(R.id.prostudio_bass);

        // Turning to 265 of 360 must write 6.0, which is three three-decibel steps above the
        // starting -3.0.
        CalibrationSteps.turnDial(dial, 265, 360);

        Speakers.until(() -> "6.0".equals(speaker.state.get("subwooferVolume")));
        assertEquals("6", value.getText().toString());

        // a burst of turns sends one write, of the last step
        CalibrationSteps.turnDial(dial, 215, 360);
        CalibrationSteps.turnDial(dial, 265, 360);
        CalibrationSteps.turnDial(dial, 20, 360);
        Speakers.until(() -> "-9.0".equals(speaker.state.get("subwooferVolume")));
        // A condition that is already true still runs one 50 ms looper step. A late extra write
        // would therefore be counted too.
        Speakers.until(() -> true);
        // There are two writes in all: one for the single turn and one for the whole burst.
        assertEquals(2, speaker.received.stream().filter(line -> line.startsWith("set\tsubwooferVolume")).count());
    }
}
