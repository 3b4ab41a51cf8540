/*
 * Checks the full product list and one product's detail page for a user with three registrations
 * seeded on the server before sign-in. The list is reached through a "view more" entry that the
 * test first waits to become visible. The third row is then tapped, and its name, serial and
 * warranty status are read.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;
import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegisteredProductsTest {

    @Test
    public void aUserWithThreeProductsOpensTheFullListAndAProductsDetails() throws Exception {
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        // Arguments are user, model number, serial and date. One date lies in the past and two lie
        // far in the future, so both the expired and the valid wording get covered.
        server.addRegistration("bo@example.com", "SC-12515", "AASONICC0001", "2020-01-15");
        server.addRegistration("bo@example.com", "SC-12870", "AASONICS0002", "2099-02-01");
        server.addRegistration("bo@example.com", "SC-24581", "AASONICW0003", "2099-03-01");
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = AccountSteps.signIn("bo@example.com", "secret123");
        AccountSteps.connect(activity, "X-Fi Sonic Carrier");
        AccountSteps.openAccount(activity);

        // The entry is tapped only after it has turned visible.
        Speakers.until(() -> activity.findViewById(R.id.view_more_products).getVisibility() == View.VISIBLE);
        AccountSteps.tap(activity, R.id.view_more_products);
        Speakers.until(() -> AccountSteps.screen(activity) instanceof RegisteredProductsListFragment);
        // Each date shown is one year after the date seeded above, and rows come in the seeded
        // order. Each model number maps to its own product name.
        assertEquals("X-Fi Sonic Carrier | Expired on 2021-01-15\n"
                + "X-Fi Sonic Carrier Subwoofer | Valid till 2100-02-01\n"
                + "X-Fi Sonic Carrier Wireless | Valid till 2101-03-01\n", AccountSteps.rows(activity, 3));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.registered_product_recycler_view);
        // Child 2 is the third row, the one with the serial ending in 0003, whose details are
        // checked next.
        list.getChildAt(2).performClick();
        Speakers.until(() -> AccountSteps.screen(activity) instanceof RegisteredProductInfoFragment);
        assertEquals("X-Fi Sonic Carrier Wireless", AccountSteps.text(activity, R.id.tv_product_name));
        assertEquals("AASONICW0003", AccountSteps.text(activity, R.id.tv_serial_number));
        // A warranty still running reads "Valid till" with the same one-year-later date as the
        // list row.
        assertEquals("Valid till 2101-03-01", AccountSteps.text(activity, R.id.tv_warranty_status));
        speaker.close();
        server.close();
    }
}
