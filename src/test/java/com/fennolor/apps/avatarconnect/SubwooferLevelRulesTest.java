package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SubwooferLevelRulesTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void withoutASubwooferTheBarWarnsAndABurstOfTurnsSendsOneWrite() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_bass);
        CalibrationSteps.untilScreen(activity, BassFragment.class);
        View bar = activity.findViewById(R.id.bottombar1);
        assertEquals(View.VISIBLE, bar.getVisibility());

        View dial = activity.findViewById(R.id.prostudio_bass);
        CalibrationSteps.turnDial(dial, 215, 360);
        CalibrationSteps.turnDial(dial, 265, 360);
        CalibrationSteps.turnDial(dial, 20, 360);
        Speakers.until(() -> "-9.0".equals(speaker.state.get("subwooferVolume")));
        Speakers.until(() -> true);
        assertEquals(1, speaker.received.stream().filter(line -> line.startsWith("set\tsubwooferVolume")).count());

        bar.performClick();
        CalibrationSteps.untilScreen(activity, PreSetupSubwooferFragment.class);
    }
}
