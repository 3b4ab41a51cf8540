/*
 * Drives registration of two products end to end through the screens. A signed-in user with a
 * connected speaker opens registration and types one serial. A second serial is filled in from a
 * scanner result the test answers itself. The account screen must then list both products with the
 * same warranty end.
 */
package com.fennolor.apps.avatarconnect;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import standin.AccountServer;
import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductRegistrationTest {

    @Test
    public void aUserRegistersProductsByTypedAndScannedSerialAndSeesThemWithTheirWarranty() throws Exception {
        // The server is started and given a user before sign-in, so the sign-in step finds that
        // account.
        AccountServer server = AccountSteps.accountServer();
        server.addUser("bo@example.com", "secret123", "Bo", "Kim");
        SpeakerStandIn speaker = Speakers.wifiSpeaker("X-Fi Sonic Carrier");
        MainActivity activity = AccountSteps.signIn("bo@example.com", "secret123");
        AccountSteps.connect(activity, "X-Fi Sonic Carrier");
        AccountSteps.openAccount(activity);
        // The expected warranty end is today plus 24 months in ISO form, so the assertions hold on
        // whatever day the test runs.
        String until = LocalDate.now().plusMonths(24).toString();

        AccountSteps.tap(activity, R.id.btn_register_product);
        // The condition also requires the model field to read the expected model code, so the
        // serial is typed only once the screen has filled that field in.
        Speakers.until(() -> AccountSteps.screen(activity) instanceof ProductRegistrationFragmentV2
                && "SONICW".equals(AccountSteps.text(activity, R.id.model_number)));
        AccountSteps.type(activity, R.id.serial_number, "AASONICW0001");
        AccountSteps.tap(activity, R.id.btn_continue);
        Speakers.until(() -> AccountSteps.screen(activity) instanceof ProductRegistrationStep3Fragment);
        assertEquals(until, AccountSteps.text(activity, R.id.tv_warranty_expiry));
        // Checks the server side: the registration stored under the typed serial carries the full
        // product name.
        assertEquals("X-Fi Sonic Carrier Wireless", server.registration("AASONICW0001").productName);

        AccountSteps.tap(activity, R.id.btn_done);
        Speakers.until(() -> AccountSteps.screen(activity) instanceof ProductRegistrationFragmentV2);
        // Tapping the scanner button must start an activity for a result; Robolectric records that
        // start instead of launching anything.
        AccountSteps.tap(activity, R.id.imageButton_scanner);
        // The test takes the recorded intent so it can check the target and answer it in place of
        // a real scanner.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());
        // Sends back the scanned serial under the SCAN_RESULT extra with RESULT_OK; the serial
        // field must show it right away, without any wait.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BBSONICW0002"));
        assertEquals("BBSONICW0002", AccountSteps.text(activity, R.id.serial_number));
        AccountSteps.tap(activity, R.id.btn_continue);
        Speakers.until(() -> AccountSteps.screen(activity) instanceof ProductRegistrationStep3Fragment);

        AccountSteps.tap(activity, R.id.btn_done);
        // Going back from the registration screen must land on the account screen, where
        // rows(activity, 2) reads the two product rows.
        MainActivity.goBack(activity);
        Speakers.until(() -> AccountSteps.screen(activity) instanceof UserInformationFragment);
        // Both registrations share one product name and one warranty end, and each row ends with a
        // newline.
        assertEquals("X-Fi Sonic Carrier Wireless | Valid till " + until + "\n"
                + "X-Fi Sonic Carrier Wireless | Valid till " + until + "\n", AccountSteps.rows(activity, 2));
        speaker.close();
        server.close();
    }
}
