/*
 * Runs the subwoofer setup from the speaker menu on the connection screen, with a speaker that
 * reports no subwoofer in range. Linking must start and then give up, leaving a Retry button. The
 * speaker's linking flag must be cleared and no subwoofer counted.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

/**
 * The setup gives up on linking two minutes after it started, as the phone's clock tells; the
 * setup screen's clock here is the run's, so that the two minutes can pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fennolor.apps.avatarconnect.SetUpSubwooferFragment")
public class SubwooferSetupRetryTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void aLinkThatNoSubwooferAnswersEndsOnRetry() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        // With subwooferInRange at "false" the link must not succeed, so subwooferCount must still
        // read "0" at the end.
        speaker.state.put("subwooferInRange", "false");
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_connection);
        CalibrationSteps.speakerMenu(activity, "X-Fi Sonic Carrier", R.id.add_subwoofer);
        CalibrationSteps.untilScreen(activity, PreSetupSubwooferFragment.class);
        activity.findViewById(R.id.btn_continue).performClick();
        CalibrationSteps.untilScreen(activity, SetUpSubwooferFragment.class);
        // The button is looked up through the setup fragment's own view, since the pre-setup
        // screen used the same btn_continue id.
        Button button = (Button) CalibrationSteps.screen(activity).getView().findViewById(R.id.btn_continue);

        // Linking must first have begun on the speaker, so the later "0" shows it was stopped
        // rather than never started.
        Speakers.until(() -> "1".equals(speaker.state.get("subwooferLinking")));
        // A ten-minute budget, well past the setup's two-minute limit, lets the give-up happen
        // within this wait.
        CalibrationSteps.until(() -> activity.getString(R.string.retry).equals(button.getText().toString()),
                Duration.ofMinutes(10));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("0", speaker.state.get("subwooferLinking"));
        assertEquals("0", speaker.state.get("subwooferCount"));
    }
}
