/*
 * Checks the firmware update flow from offer to install. The update list item is clicked twice:
 * the first click asks the speaker for an update and shows an offer dialog, and the second shows
 * the install dialog. The test waits for the device manager's firmware version to change and
 * checks the speaker's own stored version. It checks that the list item's text returns to its idle
 * label and that the About screen shows the new version.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private SpeakerStandIn speaker;

    @After
    public void stopSpeaker() throws Exception {
        speaker.close();
    }

    @Test
    public void anOfferedUpdateInstallsAndAboutShowsTheNewVersion() throws Exception {
        speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        final MainActivity activity = SettingsSteps.connectAndOpen("X-Fi Sonic Carrier", R.id.navdrawer_settings, SpeakerSettingsFragment.class);
        final TextView update = (TextView) activity.findViewById(R.id.speaker_firmware_update_text);

        // the user looks for an update: the speaker offers one
        activity.findViewById(R.id.speaker_firmware_update_listitem).performClick();
        // The item's text changes to the offered update's name once the speaker has answered, so
        // the dialog is read only after this.
        Speakers.until(() -> "new speaker firmware".equals(update.getText().toString()));
        // The latest dialog is the offer, since no other dialog has been shown yet.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available:", shadowOf(offer).getMessage().toString());
        // Accepting the offer only readies the install; the next click on the same item starts it.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // and installs it
        activity.findViewById(R.id.speaker_firmware_update_listitem).performClick();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Installing firmware", shadowOf(install).getTitle().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app's device record and the speaker's state must both report the new version.
        Speakers.until(() -> "1.1.0".equals(AppServices.getInstance().getDeviceManager().getDevice().firmwareVersion));
        assertEquals("1.1.0", speaker.state.get("firmwareVersion"));
        // After installing, the item returns to its idle label.
        Speakers.until(() -> "Speaker firmware update".equals(update.getText().toString()));

        activity.findViewById(R.id.navdrawer_about).performClick();
        // The About screen is built after the drawer click, so the wait also covers its view not
        // existing yet.
        Speakers.until(() -> activity.findViewById(R.id.firmware_version) != null
                && "1.1.0".equals(((TextView) activity.findViewById(R.id.firmware_version)).getText().toString()));
    }
}
