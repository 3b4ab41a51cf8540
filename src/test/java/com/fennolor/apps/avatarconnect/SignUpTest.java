/*
 * Checks first-run sign-up from end to end against a local AccountServer. The test walks both
 * sign-up pages, then checks the confirmation dialog, the account as the server stored it, and the
 * saved token. Dismissing the dialog must then land on Favorites.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.widget.CheckBox;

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
public class SignUpTest {

    @Test
    public void aNewUserSignsUpOnTheFirstStartAndTheServerHoldsTheAccount() throws Exception {
        // The server is obtained before launch so that it exists when the app makes its sign-up
        // request.
        AccountServer server = AccountSteps.accountServer();
        MainActivity activity = AccountSteps.launch();
        // A fresh start must open on the login fragment under the "Sign in" title.
        assertTrue(AccountSteps.screen(activity) instanceof UserLoginMainFragment);
        assertEquals("Sign in", activity.getSupportActionBar().getTitle().toString());

        AccountSteps.tap(activity, R.id.btn_signup);
        AccountSteps.type(activity, R.id.et_signup_email, "ann@example.com");
        AccountSteps.type(activity, R.id.et_signup_password, "secret123");
        AccountSteps.type(activity, R.id.et_signup_password_confirm, "secret123");
        // Continue moves from the credentials page to the personal-details page; the fields that
        // follow are only found after this tap.
        AccountSteps.tap(activity, R.id.btn_continue);
        AccountSteps.type(activity, R.id.et_signup_fname, "Ann");
        AccountSteps.type(activity, R.id.et_signup_lname, "Lee");
        AccountSteps.type(activity, R.id.et_signup_birthday, "1990-03-05");
        AccountSteps.type(activity, R.id.et_signup_country, "Singapore");
        ((CheckBox) activity.findViewById(R.id.cb_policy_agreement)).setChecked(true);
        // The same button id is tapped again, now submitting the finished form.
        AccountSteps.tap(activity, R.id.btn_signup);

        assertEquals("Account created", shadowOf(AccountSteps.dialog()).getTitle().toString());
        // The server keys accounts by email, so every field typed earlier can be checked against
        // what arrived.
        AccountServer.User user = server.user("ann@example.com");
        assertEquals("Ann", user.firstName);
        assertEquals("Lee", user.lastName);
        assertEquals("1990-03-05", user.dateOfBirth);
        assertEquals("secret123", user.password);
        assertFalse(UsersPreferences.getToken(activity).isEmpty());

        AccountSteps.press(AlertDialog.BUTTON_POSITIVE);
        // The dialog's positive button pops the sign-up fragments; an empty back stack means the
        // app has returned to its root screen.
        Speakers.until(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Favorites", activity.getSupportActionBar().getTitle().toString());
        server.close();
    }
}
