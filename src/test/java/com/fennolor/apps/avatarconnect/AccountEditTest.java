/*
 * Runs an account edit end to end: a user on the local account server signs in, connects a
 * speaker, opens the account screen, changes first and last name and then country. The test then
 * checks both the server's stored record and what the screen shows. AccountSteps drives the
 * screens, and Speakers.until waits for each asynchronous result.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {

    @Test
    public void aUserChangesNameAndCountryAndTheServerHoldsThem() throws Exception {
        // Starts the local account server and points the app's API URL at it, so sign-in and
        // profile updates reach this server.
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = AccountSteps.signIn("bo@example.com", "secret123");
        AccountSteps.connect(activity, "X-Fi Sonic Carrier");
        AccountSteps.openAccount(activity);

        AccountSteps.tap(activity, R.id.view_profile_name_change);
        AccountSteps.type(activity, R.id.et_first_name, "Bora");
        AccountSteps.type(activity, R.id.et_last_name, "Park");
        AccountSteps.tap(activity, R.id.btn_update_profile);
        // The profile update waits behind a confirmation dialog, so the positive button must be
        // pressed before anything reaches the server.
        AccountSteps.press(AlertDialog.BUTTON_POSITIVE);
        // The screen shows the last name first, so "Bora" and "Park" appear as "Park Bora".
        Speakers.until(() -> AccountSteps.screen(activity) instanceof UserInformationFragment
                && "Park Bora".equals(AccountSteps.text(activity, R.id.tv_user_name)));
        assertEquals("Bora", server.user("bo@example.com").firstName);
        assertEquals("Park", server.user("bo@example.com").lastName);

        AccountSteps.tap(activity, R.id.view_profile_country_change);
        RecyclerView countries = (RecyclerView) activity.findViewById(R.id.selectiongrid);
        Speakers.until(() -> countries.getChildCount() > 0);
        // A sorted copy gives the position the test expects Japan at in the grid; the assertion
        // below confirms that the row there really reads "Japan".
        java.util.List<String> names = new java.util.ArrayList<String>(Utils.getCountryList(0));
        java.util.Collections.sort(names);
        int japan = names.indexOf("Japan");
        // RecyclerView only binds rows near the visible area, so the test scrolls first and then
        // waits until a view holder exists for that position.
        countries.scrollToPosition(japan);
        Speakers.until(() -> countries.findViewHolderForAdapterPosition(japan) != null);
        RecyclerView.ViewHolder row = countries.findViewHolderForAdapterPosition(japan);
        assertEquals("Japan", ((TextView) row.itemView.findViewById(R.id.item_text)).getText().toString());
        row.itemView.performClick();
        // The server stores the country code "JP" while the screen shows the name "Japan".
        Speakers.until(() -> "JP".equals(server.user("bo@example.com").country));
        Speakers.until(() -> AccountSteps.screen(activity) instanceof UserInformationFragment
                && "Japan".equals(AccountSteps.text(activity, R.id.tv_user_country)));
        speaker.close();
        server.close();
    }
}
