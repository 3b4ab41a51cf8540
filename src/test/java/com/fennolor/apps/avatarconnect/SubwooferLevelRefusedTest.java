/*
 * Checks that opening the bass screen while connected to a speaker the app does not accept ends in
 * the device-not-supported toast.
 */
package com.fennolor.apps.avatarconnect;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SubwooferLevelRefusedTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void aSpeakerThatIsNoSonicCarrierIsRefused() throws Exception {
        speaker = Speakers.wifiSpeaker("Sound BlasterX Katana");
        // The speaker reports "Sound BlasterX Katana". The connection list must show this name for
        // connectAndOpen to tap it.
        MainActivity activity = CalibrationSteps.connectAndOpen(speaker, "Sound BlasterX Katana", R.id.navdrawer_bass);
        CalibrationSteps.untilScreen(activity, BassFragment.class);

        // Only the latest toast is read, so a later toast would make this check fail.
        assertEquals(activity.getString(R.string.device_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
