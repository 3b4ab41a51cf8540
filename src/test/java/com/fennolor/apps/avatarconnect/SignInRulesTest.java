/*
 * Walks through three sign-in failures. A password that is too short is refused on the device. A
 * wrong password goes to the server, which returns an error. With no network, the social sign-in
 * button shows the offline bar and stays on the same screen. After each step the server's request
 * log is checked to see which attempts reached it.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

    @Test
    public void aShortPasswordIsRefusedAWrongOneShowsTheErrorAndFacebookOfflineEndsOnTheOfflineBar() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        MainActivity activity = AccountSteps.launch();
        AccountSteps.tap(activity, R.id.btn_login_email);

        AccountSteps.type(activity, R.id.et_login_email, "bo@example.com");
        // Three characters fail the local check, so the error appears at once and no request is
        // made.
        AccountSteps.type(activity, R.id.et_login_password, "abc");
        AccountSteps.tap(activity, R.id.btn_login);
        assertEquals("Invalid password", AccountSteps.text(activity, R.id.tv_error_msg_password));
        assertTrue(server.requests.isEmpty());

        AccountSteps.type(activity, R.id.et_login_password, "secret999");
        AccountSteps.tap(activity, R.id.btn_login);
        // The login error appears only after the server answers, hence the wait here, unlike the
        // local error above.
        Speakers.until(() -> AccountSteps.text(activity, R.id.tv_error_login).length() > 0);
        assertEquals("Wrong email or password", AccountSteps.text(activity, R.id.tv_error_login));
        // Exactly one request is logged, the login POST.
        assertEquals("[POST /users/login]", server.requests.toString());
        assertTrue(AccountSteps.screen(activity) instanceof UserLoginWithEmailFragment);

        MainActivity.goBack(activity);
        Speakers.until(() -> AccountSteps.screen(activity) instanceof UserLoginMainFragment);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then broadcasting the connectivity change lets the app
        // learn it is offline before the button is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AccountSteps.tap(activity, R.id.btn_continue_fb);
        // The offline bar must be visible right after the tap, with no wait.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottombar1).getVisibility());
        assertEquals("No internet connection", AccountSteps.text(activity, R.id.bottombar1_text));
        assertTrue(AccountSteps.screen(activity) instanceof UserLoginMainFragment);
        // There is still only one request, so the offline attempt never reached the server.
        assertEquals(1, server.requests.size());
        server.close();
    }
}
