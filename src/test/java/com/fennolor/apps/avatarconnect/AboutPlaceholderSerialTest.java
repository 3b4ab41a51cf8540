package com.fennolor.apps.avatarconnect;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutPlaceholderSerialTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        if (speaker != null) {
            speaker.close();
        }
    }

    @Test
    public void aPlaceholderSerialNumberIsNotShown() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        speaker.state.put("serialNumber", "DUMMYSERIALNUMBERS");
        MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_about, AboutFragment.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_firmware_info).getVisibility());
        // INVISIBLE hides the serial number but keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.firmware_serial_number).getVisibility());
    }
}
