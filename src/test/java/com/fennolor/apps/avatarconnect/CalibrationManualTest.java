package com.fennolor.apps.avatarconnect;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalibrationManualTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void settingADistanceAndALevelByHandAndPlayingTheToneReachTheSpeaker() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // One subwoofer makes the app compute a subwoofer delay from the main distance.
        speaker.state.put("subwooferCount", "1");
        // a speaker that calibrates by hand only
        speaker.state.put("calibrationCapability", "1");
        // Passing the connection entry leaves the app on the connection screen, where the
        // speaker's menu is opened next.
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_connection);
        CalibrationSteps.speakerMenu(activity, "X-Fi Sonic Carrier", R.id.calibrate);
        CalibrationSteps.untilScreen(activity, CalibrationManualFragment.class);
        TextView mainDistance = (TextView) activity.findViewById(R.id.textView_main_dist);
        // The starting distance of 3.0 m must be on screen before the taps, or they could land
        // before the value loads.
        Speakers.until(() -> "3.0".equals(mainDistance.getText().toString()));

        // Each tap adds 0.1 m: 3.0 + 5 × 0.1 = 3.5, which the speaker stores in centimetres as
        // 350.
        for (int i = 0; i < 5; i++) {
            CalibrationSteps.tap(activity, R.id.btn_increase_main_dist);
        }
        Speakers.until(() -> "350".equals(speaker.state.get("distanceMain")));
        assertEquals("3.5", mainDistance.getText().toString());
        // the subwoofer waits for the sound of the main speaker, 50 cm further: 1 ms
        assertEquals("1", speaker.state.get("delaySubwoofer"));

        // Two taps bring the front-right level to 1.0, which the speaker stores as the same text
        // the screen shows.
        CalibrationSteps.tap(activity, R.id.btn_fr_level_increase);
        CalibrationSteps.tap(activity, R.id.btn_fr_level_increase);
        Speakers.until(() -> "1.0".equals(speaker.state.get("levelFrontRight")));
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.textView_fr_level)).getText().toString());

        // a front channel's delay set by hand reaches the speaker too
        CalibrationSteps.tap(activity, R.id.btn_fr_delay_increase);
        // One tap on the delay gives 1 both on the speaker and on screen.
        Speakers.until(() -> "1".equals(speaker.state.get("delayFrontRight")));
        assertEquals("1", ((TextView) activity.findViewById(R.id.textView_fr_delay)).getText().toString());

        // the test tone plays on the front right channel until it stops by itself
        CalibrationSteps.tap(activity, R.id.fr_play_icon);
        // The tone state becomes "2" while the front-right tone plays.
        Speakers.until(() -> "2".equals(speaker.state.get("calibrationTone")));
        // The looper is advanced 200 ms per round for up to 30 seconds, so the tone's timed stop
        // has a chance to run.
        CalibrationSteps.until(() -> "0".equals(speaker.state.get("calibrationTone")), java.time.Duration.ofSeconds(30));
    }
}
