/*
 * Signs out from the account screen and checks that the sign-in screen comes back. The stored
 * token, the current user and the active user's email must all be cleared.
 */
package com.fennolor.apps.avatarconnect;

import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void aUserSignsOutFromTheAccountScreenAndIsAskedToSignIn() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = AccountSteps.signIn("bo@example.com", "secret123");
        AccountSteps.connect(activity, "X-Fi Sonic Carrier");
        AccountSteps.openAccount(activity);

        AccountSteps.tap(activity, R.id.view_sign_out);
        Speakers.until(() -> AccountSteps.screen(activity) instanceof UserLoginMainFragment);
        // The action bar title is checked as well as the screen, so both must have switched.
        assertEquals("Sign in", activity.getSupportActionBar().getTitle().toString());
        // After sign-out the token reads as an empty string, not null.
        assertEquals("", UsersPreferences.getToken(activity));
        assertNull(UsersManager.getInstance(activity).getCurrentUser());
        // Either no stored user information or information without an email passes.
        assertTrue(PreferencesUtils.getActiveUserInformation(activity) == null
                || PreferencesUtils.getActiveUserInformation(activity).email == null);
        speaker.close();
        server.close();
    }
}
