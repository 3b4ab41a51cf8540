/*
 * Signs in by email against the account server and checks what the account screen shows. A second
 * test checks that sign-in also works for an address outside the .com domain.
 */
package com.fennolor.apps.avatarconnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void aUserSignsInWithEmailAndSeesTheAccountScreen() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");

        MainActivity activity = AccountSteps.signIn("bo@example.com", "secret123");
        // After sign-in, the first-time login prompt flag reads true.
        assertTrue(PreferencesUtils.getFirstTimePromptUserLogin(activity));
        AccountSteps.connect(activity, "X-Fi Sonic Carrier");
        AccountSteps.openAccount(activity);

        assertEquals("bo@example.com", AccountSteps.text(activity, R.id.tv_email_address));
        // The name shows the last name first.
        assertEquals("Kim Bo", AccountSteps.text(activity, R.id.tv_user_name));
        // No birth date is passed to addUser here, yet the screen must show this one.
        assertEquals("1990-03-05", AccountSteps.text(activity, R.id.tv_user_dob));
        speaker.close();
        server.close();
    }

    @Test
    public void aUserWhoseAddressIsNotOnComSignsIn() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("ann@example.org", "secret123", "Ann", "Lee");

        AccountSteps.signIn("ann@example.org", "secret123");
        // Only the first logged request is checked, and it must be the login POST.
        assertEquals("[POST /users/login]", server.requests.subList(0, 1).toString());
        server.close();
    }
}
