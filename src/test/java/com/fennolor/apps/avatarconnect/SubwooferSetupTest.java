/*
 * Sets up a subwoofer from the options menu of the bass screen and checks the whole path. The
 * pre-setup screen leads to the linking screen, which must reach its Done button while the speaker
 * counts one subwoofer. Tapping Done must return to the bass screen with its bottom bar hidden.
 */
package com.fennolor.apps.avatarconnect;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubwooferSetupTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void settingUpASubwooferFromTheSubwooferScreenLinksItAndReturnsThere() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_bass);
        CalibrationSteps.untilScreen(activity, BassFragment.class);
        // Before the setup the speaker reports no subwoofer, so the bottom bar is showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottombar1).getVisibility());

        // Here the setup is reached through the activity's options menu item, not through the
        // speaker menu on the connection screen.
        shadowOf(activity).clickMenuItem(R.id.setup_subwoofer);
        CalibrationSteps.untilScreen(activity, PreSetupSubwooferFragment.class);
        activity.findViewById(R.id.btn_continue).performClick();
        CalibrationSteps.untilScreen(activity, SetUpSubwooferFragment.class);
        Button button = (Button) CalibrationSteps.screen(activity).getView().findViewById(R.id.btn_continue);
        // Both the Done text and visibility are required, so the wait ends only once the button
        // can be tapped.
        Speakers.until(() -> activity.getString(R.string.done_btn).equals(button.getText().toString())
                && button.getVisibility() == View.VISIBLE);
        assertEquals("1", speaker.state.get("subwooferCount"));

        button.performClick();
        CalibrationSteps.untilScreen(activity, BassFragment.class);
        // The hidden bar is waited for, not asserted at once, because it follows the subwoofer
        // count the bass screen gets after it returns.
        Speakers.until(() -> activity.findViewById(R.id.bottombar1).getVisibility() == View.GONE);
    }
}
