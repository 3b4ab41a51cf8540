/*
 * Signs in, connects a speaker, opens the account screen and taps register, then waits on the
 * registration screen's serial field.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import standin.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegistrationSerialTest {

    /** The registration screen opened while a speaker is connected fills in that speaker's serial. */
    @Test
    public void theRegistrationScreenShowsTheConnectedSpeakersSerial() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = AccountSteps.signIn("bo@example.com", "secret123");
        AccountSteps.connect(activity, "X-Fi Sonic Carrier");
        AccountSteps.openAccount(activity);

        AccountSteps.tap(activity, R.id.btn_register_product);
        // Nothing in this test sets a serial, so the expected value must match what the speaker
        // object reports on its own.
        Speakers.until(() -> AccountSteps.screen(activity) instanceof ProductRegistrationFragmentV2
                && "SB0123456789".equals(AccountSteps.text(activity, R.id.serial_number)));
        speaker.close();
        server.close();
    }
}
