package com.fennolor.apps.avatarconnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ProductRegistrationRulesTest {

    @Test
    public void aSerialOfAnotherModelIsRefusedAndARegisteredOneShowsItsFailure() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        server.addUser("al@example.com", "secret123", "Al", "Ng");
        // Registered to al, so bo's attempt with this serial collides.
        server.addRegistration("al@example.com", "SC-24581", "CCSONICW0003", "2024-01-02");
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = AccountSteps.signIn("bo@example.com", "secret123");
        AccountSteps.connect(activity, "X-Fi Sonic Carrier");
        AccountSteps.openAccount(activity);
        AccountSteps.tap(activity, R.id.btn_register_product);
        // The model number arrives from the connected speaker, so the test waits for it before
        // typing.
        Speakers.until(() -> "SONICW".equals(AccountSteps.text(activity, R.id.model_number)));

        AccountSteps.type(activity, R.id.serial_number, "AAMODELX0001");
        AccountSteps.tap(activity, R.id.btn_continue);
        assertEquals("Invalid serial number", AccountSteps.text(activity, R.id.error_msg_serial_number));
        // The refusal happens in the app: the server never got a register request.
        assertFalse(server.requests.contains("POST /products/register"));

        AccountSteps.type(activity, R.id.serial_number, "CCSONICW0003");
        AccountSteps.tap(activity, R.id.btn_continue);
        // Waits for the server's answer to fill the general error.
        Speakers.until(() -> AccountSteps.text(activity, R.id.tv_error_general).length() > 0);
        assertEquals("This product is already registered", AccountSteps.text(activity, R.id.tv_error_general));
        // The failed attempt leaves the registration with its first owner.
        assertEquals("al@example.com", server.registration("CCSONICW0003").email);
        // Closed inline, as this class has no @After.
        speaker.close();
        server.close();
    }
}
