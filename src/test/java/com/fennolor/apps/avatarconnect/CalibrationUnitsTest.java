/*
 * Checks that the manual calibration screen converts distances between units without losing what
 * the speaker stores. The test connects the speaker and opens calibration from its menu. It then
 * switches the unit spinner and taps the distance buttons. Throughout, it reads the speaker's
 * state map to confirm that distances stay in centimetres and that the time unit writes the
 * subwoofer delay directly.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalibrationUnitsTest {

    /**
     * Created inside the test and closed after it, so each test gets a fresh speaker whose state
     * map it can seed and inspect.
     */
    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void feetAreKeptOnTheSpeakerInCentimetresAndTimeSetsTheDelayItself() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // A subwoofer and the calibration capability are set before connecting, so the manual
        // screen offers subwoofer distance and delay controls.
        speaker.state.put("subwooferCount", "1");
        speaker.state.put("calibrationCapability", "1");
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_connection);
        CalibrationSteps.speakerMenu(activity, "X-Fi Sonic Carrier", R.id.calibrate);
        CalibrationSteps.untilScreen(activity, CalibrationManualFragment.class);
        TextView mainDistance = (TextView) activity.findViewById(R.id.textView_main_dist);
        // The main distance first shows in metres, so this wait also proves the screen has loaded
        // the speaker's starting values.
        Speakers.until(() -> "3.0".equals(mainDistance.getText().toString()));
        Spinner unit = (Spinner) activity.findViewById(R.id.calibration_type_spinner);

        // 300 cm are 9.9 ft; 1.3 ft more to the main speaker than to the subwoofer is 1 ms
        unit.setSelection(1);
        // The spinner position and the unit code sent to the speaker differ by one: position 1
        // gives unit 2 here, and position 2 gives unit 3 below.
        Speakers.until(() -> "2".equals(speaker.state.get("distanceUnit")));
        Speakers.until(() -> "9.9".equals(mainDistance.getText().toString()));
        // Three taps take the main distance from 300 to 309 cm, one 0.1 ft step of about 3 cm
        // each.
        for (int i = 0; i < 3; i++) {
            CalibrationSteps.tap(activity, R.id.btn_increase_main_dist);
        }
        // Ten taps down leave the subwoofer at 270 cm, so the main speaker is 309 − 270 = 39 cm
        // further away, the 1.3 ft that gives 1 ms.
        for (int i = 0; i < 10; i++) {
            CalibrationSteps.tap(activity, R.id.btn_decrease_sub_dist);
        }
        Speakers.until(() -> "270".equals(speaker.state.get("distanceSub")));
        // Checked after the subwoofer wait, since the main taps were sent before the subwoofer
        // ones.
        assertEquals("309", speaker.state.get("distanceMain"));
        assertEquals("1", speaker.state.get("delaySubwoofer"));

        // in time the subwoofer's delay is set directly, in steps of the speaker's delay step
        unit.setSelection(2);
        Speakers.until(() -> "3".equals(speaker.state.get("distanceUnit")));
        CalibrationSteps.tap(activity, R.id.btn_sub_delay_increase);
        // One tap of the delay button adds one step to the 1 ms left by the distance setting, so
        // the delay reaches 2.
        Speakers.until(() -> "2".equals(speaker.state.get("delaySubwoofer")));
    }
}
