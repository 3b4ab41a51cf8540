/*
 * Checks the password reset flow against the account server. A user is added on the server, and
 * the app goes through sign-in, forgot password and the mail-address form until the server holds a
 * reset code. The test first enters a code known to be wrong and checks that the password is
 * unchanged. It then enters the real code, which changes the password, signs the user in and
 * stores a token. Closing the success dialog pops the whole back stack.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;

import com.fennolor.apps.restapi.RESTAPI.Users.UsersPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void aUserResetsThePasswordWithTheMailedCodeAndIsSignedInWithTheNewOne() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        MainActivity activity = AccountSteps.launch();
        AccountSteps.tap(activity, R.id.btn_login_email);
        AccountSteps.tap(activity, R.id.tv_forgot_password);
        AccountSteps.type(activity, R.id.et_forgot_password_email, "bo@example.com");
        AccountSteps.tap(activity, R.id.btn_continue);
        Speakers.until(() -> server.resetCode("bo@example.com") != null);
        assertEquals("A recovery code was sent to bo@example.com. Enter it with your new password.",
                AccountSteps.text(activity, R.id.tv_recovery_desc));

        // Picks whichever of two six-digit codes differs from the server's, so this entry is
        // always wrong.
        AccountSteps.type(activity, R.id.et_recovery_code, "000000".equals(server.resetCode("bo@example.com")) ? "111111" : "000000");
        AccountSteps.type(activity, R.id.et_recovery_password, "newsecret1");
        AccountSteps.type(activity, R.id.et_recovery_password_confirm, "newsecret1");
        AccountSteps.tap(activity, R.id.btn_reset);
        assertEquals("Invalid code", shadowOf(AccountSteps.dialog()).getTitle().toString());
        // A rejected code must leave the stored password unchanged.
        assertEquals("secret123", server.user("bo@example.com").password);
        // The error dialog is dismissed so the next dialog found is the result of the second try.
        AccountSteps.dialog().dismiss();

        AccountSteps.type(activity, R.id.et_recovery_code, server.resetCode("bo@example.com"));
        AccountSteps.tap(activity, R.id.btn_reset);
        Speakers.until(() -> "Password changed".equals(String.valueOf(shadowOf(AccountSteps.dialog()).getTitle())));
        assertEquals("newsecret1", server.user("bo@example.com").password);
        // After the reset the app signs in with the new password by itself, which the server
        // records as a login request.
        assertTrue(server.requests.contains("POST /users/login"));
        // Signing in leaves a non-empty token in the user preferences.
        assertFalse(UsersPreferences.getToken(activity).isEmpty());

        AccountSteps.press(AlertDialog.BUTTON_POSITIVE);
        // An empty back stack shows the reset screens were all closed.
        Speakers.until(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // The server is closed here, at the end of the test, since no tear-down method does it.
        server.close();
    }
}
