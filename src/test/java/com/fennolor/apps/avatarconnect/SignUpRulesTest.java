/*
 * Goes through the email sign-up form. A short password, then mismatched passwords, are refused on
 * the device with field errors and no request. A full form whose email is already on the server
 * then reaches the second step and shows the server's error. The existing account is checked to be
 * unchanged at the end.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignUpRulesTest {

    @Test
    public void badPasswordsAreRefusedBeforeAnyRequestAndATakenEmailShowsTheServersError() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("taken@example.com", "secret123", "Bo", "Kim");
        MainActivity activity = AccountSteps.launch();
        AccountSteps.tap(activity, R.id.btn_signup);

        AccountSteps.type(activity, R.id.et_signup_email, "new@example.com");
        AccountSteps.type(activity, R.id.et_signup_password, "short");
        AccountSteps.type(activity, R.id.et_signup_password_confirm, "short");
        AccountSteps.tap(activity, R.id.btn_continue);
        // Five characters fall below the minimum of 8 named in the message.
        assertEquals("Minimum password length: 8", AccountSteps.text(activity, R.id.tv_error_msg_password));

        AccountSteps.type(activity, R.id.et_signup_password, "secret123");
        AccountSteps.type(activity, R.id.et_signup_password_confirm, "secret124");
        AccountSteps.tap(activity, R.id.btn_continue);
        assertEquals("Passwords do not match", AccountSteps.text(activity, R.id.tv_error_msg_password_confirm));
        assertTrue(AccountSteps.screen(activity) instanceof UserSignUpEmailFragment);
        // Neither refusal left the email screen or sent anything to the server.
        assertTrue(server.requests.isEmpty());

        // Only the email and the confirmation are retyped; the password field keeps the value
        // typed before, so both now match.
        AccountSteps.type(activity, R.id.et_signup_email, "taken@example.com");
        AccountSteps.type(activity, R.id.et_signup_password_confirm, "secret123");
        // This continue passes the local checks and leads to the step with the name, birthday and
        // country fields.
        AccountSteps.tap(activity, R.id.btn_continue);
        AccountSteps.type(activity, R.id.et_signup_fname, "Ann");
        AccountSteps.type(activity, R.id.et_signup_lname, "Lee");
        AccountSteps.type(activity, R.id.et_signup_birthday, "1990-03-05");
        AccountSteps.type(activity, R.id.et_signup_country, "Singapore");
        ((CheckBox) activity.findViewById(R.id.cb_policy_agreement)).setChecked(true);
        AccountSteps.tap(activity, R.id.btn_signup);
        // The sign-up error arrives only after the server answers, hence the wait.
        Speakers.until(() -> AccountSteps.text(activity, R.id.tv_error_signup).length() > 0);
        assertEquals("An account with this email already exists", AccountSteps.text(activity, R.id.tv_error_signup));
        // The existing user keeps its first name, so the refused sign-up did not overwrite it.
        assertEquals("Bo", server.user("taken@example.com").firstName);
        server.close();
    }
}
