package com.fennolor.apps.avatarconnect;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void aboutShowsTheAppVersionAndTheSpeakersNameFirmwareSerialAndMac() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_about, AboutFragment.class);

        assertEquals("1.0", text(activity, R.id.mobile_app_version));
        assertEquals("X-Fi Sonic Carrier", text(activity, R.id.about_speaker_title));
        assertEquals("1.0.0", text(activity, R.id.firmware_version));
        assertEquals("SB0123456789", text(activity, R.id.firmware_serial_number));
        // the speaker reports "wlan0:00:02:3c:12:34:56"
        assertEquals("00:02:3C:12:34:56", text(activity, R.id.firmware_mac_address));
    }

    /**
     * Casting to TextView fails if the id names another kind of view, and a missing view throws
     * before getText.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
