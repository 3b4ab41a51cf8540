/*
 * Runs the calibration wizard from its first screen to its end against a speaker whose room makes
 * one channel quieter at the listening spot. The test seeds the speaker's state and per-channel
 * losses and makes the microphone hear the speaker. It then steps through the wizard screens with
 * the continue button, waiting for each fragment before the next tap. Once the measurement has
 * landed on the manual screen, it compares the channel levels left on the speaker. It finishes on
 * the connection screen and checks that the test tone is off.
 */
package com.fennolor.apps.avatarconnect;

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
        // Must come before the wizard starts measuring, or the microphone would hear nothing from
        // the speaker.
        CalibrationSteps.microphoneHears(speaker);
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_connection);

        CalibrationSteps.speakerMenu(activity, "X-Fi Sonic Carrier", R.id.calibrate);
        CalibrationSteps.untilScreen(activity, CalibrationStep1Fragment.class);
        // the speaker reports its mode while delay calibration stays available: the wizard goes on
        Speakers.until(() -> HomeSteps.device().delayCalibrationEnabled);
        // Clearing the mode to -1 and asking for status again makes the next wait succeed only
        // once a fresh status reply has arrived.
        HomeSteps.device().deviceMode = -1;
        AppServices.getInstance().getDeviceManager().getRemoteManager().requestStatus();
        Speakers.until(() -> HomeSteps.device().deviceMode != -1);
        Speakers.until(() -> true);
        // The status reply must not move the wizard off its first screen while delay calibration
        // remains enabled.
        assertTrue(CalibrationSteps.screen(activity) instanceof CalibrationStep1Fragment);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep2Fragment.class);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep3Fragment.class);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep4Fragment.class);

        // Measuring every channel takes simulated time, so this wait allows up to three minutes
        // and also needs the manual screen's view to exist before levels are read.
        CalibrationSteps.until(() -> CalibrationSteps.screen(activity) instanceof CalibrationManualFragment
                && CalibrationSteps.screen(activity).getView() != null, Duration.ofMinutes(3));
        // each channel is raised by what it lacks against the front left one, so the front
        // right one, the quietest, ends highest
        float frontLeft = Float.parseFloat(speaker.state.get("levelFrontLeft"));
        float frontRight = Float.parseFloat(speaker.state.get("levelFrontRight"));
        float center = Float.parseFloat(speaker.state.get("levelFrontCenter"));
        // At least 1 dB above the front left; the message prints both levels when the check fails.
        assertTrue(frontLeft + " " + frontRight, frontRight > frontLeft + 1);
        // The centre channel gets no extra loss here, so it should match the front left within
        // 0.01.
        assertEquals(frontLeft, center, 0.01);

        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, CalibrationStep5Fragment.class);
        CalibrationSteps.tap(activity, R.id.btn_continue);
        CalibrationSteps.untilScreen(activity, ConnectionFragment.class);
        // Finishing the wizard must leave the test tone switched off, which the speaker stores as
        // 0.
        assertEquals("0", speaker.state.get("calibrationTone"));
    }
}
