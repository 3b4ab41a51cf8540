package com.fennolor.apps.avatarconnect;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalibrationWizardTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void theWizardMeasuresTheChannelsAndLeavesTheirLevelsOnTheSpeaker() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        speaker.state.put("subwooferCount", "1");
        // the front right speaker stands further away: 6 dB quieter where the listener sits
        speaker.roomLossDb[1] = 6;
        CalibrationSteps.microphoneHears(speaker);
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_connection);

        CalibrationSteps.speakerMenu(activity, "X-Fi Sonic Carrier", R.id.calibrate);
        CalibrationSteps.untilScreen(activity, CalibrationStep1Fragment.class);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep2Fragment.class);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep3Fragment.class);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep4Fragment.class);

        try {
        CalibrationSteps.until(() -> CalibrationSteps.screen(activity) instanceof CalibrationManualFragment
                && CalibrationSteps.screen(activity).getView() != null, Duration.ofMinutes(3));
        } catch (AssertionError e) { synchronized (speaker.received) { for (String l : speaker.received) System.out.println("DBG " + l); } throw e; }
        float frontLeft = Float.parseFloat(speaker.state.get("levelFrontLeft"));
        float frontRight = Float.parseFloat(speaker.state.get("levelFrontRight"));
        assertTrue(frontLeft + " " + frontRight, frontRight > frontLeft + 1);
        TextView shown = (TextView) activity.findViewById(R.id.textView_fr_level);
        Speakers.until(() -> String.format(java.util.Locale.US, "%.1f", frontRight).equals(shown.getText().toString()));

        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep5Fragment.class);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, ConnectionFragment.class);
        assertEquals("0", speaker.state.get("calibrationTone"));
    }
}
