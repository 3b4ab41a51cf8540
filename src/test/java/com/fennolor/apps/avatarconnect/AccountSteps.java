package com.fennolor.apps.avatarconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The account side of a test: the account server on this machine with the app's setting pointing
 * at it, the app started from its launcher, and what the user types and taps on its screens.
 */
final class AccountSteps {

    private AccountSteps() {
    }

    /** The account server on 127.0.0.1, with CreativeRestAPIConstant.apiUrl and the managers pointing at it. */
    static AccountServer accountServer() throws Exception {
        AccountServer server = new AccountServer();
        server.listen(0);
        CreativeRestAPIConstant.apiUrl = server.url();
        UsersManager.resetBaseUrl();
        ProductsManager.resetBaseUrl();
        AuthenticationManager.updateBaseUrl();
        return server;
    }

    /** Starts the app from its launcher icon, with the service it asks for; on the first start it asks to sign in. */
    static MainActivity launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fennolor.apps.avatarconnect", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Speakers.service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in with email on the sign-in screen of the first start; waits until the flow ends. */
    static MainActivity signIn(String email, String password) throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.btn_login_email);
        type(activity, R.id.et_login_email, email);
        type(activity, R.id.et_login_password, password);
        tap(activity, R.id.btn_login);
        Speakers.until(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        return activity;
    }

    /** Opens the connection screen from the drawer and connects the speaker of this name. */
    static void connect(MainActivity activity, String name) throws Exception {
        tap(activity, R.id.navdrawer_connection);
        Speakers.connect(activity, name);
    }

    /** Opens the account screen: the settings screen's account row; waits until it shows the user. */
    static void openAccount(MainActivity activity) throws Exception {
        tap(activity, R.id.navdrawer_settings);
        Speakers.until(() -> activity.findViewById(R.id.view_account_item) != null);
        tap(activity, R.id.view_account_item);
        Speakers.until(() -> screen(activity) instanceof UserInformationFragment
                && text(activity, R.id.tv_email_address).length() > 0);
    }

    /** The dialog shown last, once it is up. */
    static AlertDialog dialog() throws Exception {
        Speakers.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        Speakers.until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The texts of a registered-products list's rows, once it shows this many. */
    static String rows(MainActivity activity, int count) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.registered_product_recycler_view);
        Speakers.until(() -> list.getChildCount() == count);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_product_name)).getText()).append(" | ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.tv_product_warranty)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** The screen on top of the main container. */
    static Fragment screen(MainActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Taps the view, and lets the screen it opens come up. */
    static void tap(MainActivity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        Speakers.until(() -> true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(MainActivity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    static String text(MainActivity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
