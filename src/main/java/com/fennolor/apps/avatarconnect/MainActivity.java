package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

/**
 * The launcher and the host of every screen: the toolbar, the drawer that SbxDrawerManager fills,
 * the main container with its back stack, the now-playing panel and the mini player. The screens
 * reach it through its statics.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "AvatarConnect.MainActivity";

    /** How long the drawer takes to close before a screen is shown behind it. */
    private static final int DRAWER_CLOSE_DELAY_MS = 250;

    SbxDeviceManager controller = null;

    private final Handler handler = new Handler();

    private DrawerLayout drawerLayout = null;

    private ViewGroup navDrawer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        controller = AppServices.getInstance().getDeviceManager();
        startService(new Intent(this, MainService.class));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navDrawer = (ViewGroup) findViewById(R.id.navdrawer);

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        refreshTitle();
                    }
                });
        reloadDrawer();
        if (savedInstanceState == null) {
            openDrawerEntry(SbxDrawerManager.NavDrawer.getCurrentKey(this));
        }
        refreshTitle();
    }

    /** Rebuilds the drawer's rows for the active speaker. */
    private void reloadDrawer() {
        SbxDrawerManager.NavDrawer.reload(this, controller, controller.getDevice());
        navDrawer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < SbxDrawerManager.NavDrawer.size(); i++) {
            int titleRes = SbxDrawerManager.NavDrawer.titleIdList.get(i);
            boolean isTitle = SbxDrawerManager.NavDrawer.isTitle(i);
            TextView row = (TextView) inflater.inflate(
                    isTitle ? R.layout.navdrawer_title : R.layout.navdrawer_item, navDrawer, false);
            if (titleRes != 0) {
                row.setText(titleRes);
            }
            if (!isTitle) {
                row.setId(SbxDrawerManager.NavDrawer.viewIdList.get(i));
                int iconRes = SbxDrawerManager.NavDrawer.iconIdList.get(i);
                row.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        drawerLayout.closeDrawers();
                        openDrawerEntry(SbxDrawerManager.NavDrawer.keyForViewId(MainActivity.this, view.getId()));
                    }
                });
            }
            navDrawer.addView(row);
        }
    }

    /**
     * The screen that a drawer key opens; a key whose screen is not in the build opens nothing.
     */
    private Fragment screenForKey(String key) {
        if ("connection".equals(key)) {
            return new ConnectionFragment();
        }
        // --- drawer entries of the home group ---

        // --- drawer entries of the music group ---

        // --- drawer entries of the sound group ---

        // --- drawer entries of the calibration group ---

        // --- drawer entries of the settings group ---

        // --- drawer entries of the account group ---

        // --- drawer entries of the playback group ---

        return null;
    }

    /**
     * Makes the key the current drawer entry and shows its screen as the root of the main
     * container, with no back stack.
     */
    private void openDrawerEntry(String key) {
        Fragment screen = screenForKey(key);
        if (screen == null) {
            return;
        }
        SbxDrawerManager.NavDrawer.setCurrentKey(this, key);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.main_container, screen, screen.getClass().getName())
                .commitAllowingStateLoss();
        refreshTitle();
    }

    /** The title of the screen on top of the back stack, or of the current drawer entry. */
    private void refreshTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        int titleRes = count > 0 ? fragmentManager.getBackStackEntryAt(count - 1).getBreadCrumbTitleRes() : 0;
        if (titleRes == 0) {
            int index = SbxDrawerManager.NavDrawer.indexOfKey(this, 0);
            titleRes = SbxDrawerManager.NavDrawer.titleIdList.get(index);
        }
        getSupportActionBar().setTitle(titleRes != 0 ? titleRes : R.string.app_name);
    }

    /** Shows the fragment once the drawer has closed (MainActivity$13). */
    void showFragmentAfterDelay(int containerId, Fragment fragment, String tag, int titleRes) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
        drawerLayout.closeDrawers();
        MainActivity$13 replace = new MainActivity$13();
        replace.activity = this;
        replace.containerId = containerId;
        replace.fragment = fragment;
        replace.tag = tag;
        replace.titleRes = titleRes;
        handler.postDelayed(replace, drawerOpen ? DRAWER_CLOSE_DELAY_MS : 0);
    }

    /**
     * Puts the fragment into the container (View.NO_ID: the main container) on top of the back
     * stack, with titleRes as the toolbar's title while it is on top.
     */
    void replaceFragment(int containerId, Fragment fragment, String tag, int titleRes) {
        Log.debug(TAG, "[replaceFragment] " + tag);
        getSupportFragmentManager().beginTransaction()
                .replace(containerId == View.NO_ID ? R.id.main_container : containerId, fragment, tag)
                .setBreadCrumbTitle(titleRes)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /** Shows a screen on the back stack, with a title (MainActivity$14). */
    public static void showFragment(FragmentActivity activity, int containerId, Fragment fragment, String tag, int titleRes) {
        MainActivity main = (MainActivity) activity;
        MainActivity$14 show = new MainActivity$14();
        show.activity = main;
        show.containerId = containerId;
        show.fragment = fragment;
        show.tag = tag;
        show.titleRes = titleRes;
        main.handler.post(show);
    }

    /** Back one screen. */
    public static void goBack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
    }

    /** Leaves the flow for the home screen: the first drawer entry, with an empty back stack. */
    public static void returnToMain(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ((MainActivity) activity).openDrawerEntry(SbxDrawerManager.NavDrawer.keyList.get(0));
    }

    /** Redraws the toolbar: the title and the menu of the screen on top. */
    public static void refreshToolbar(FragmentActivity activity) {
        activity.supportInvalidateOptionsMenu();
        ((MainActivity) activity).refreshTitle();
    }

    /** Gives a shown dialog the app's look: its buttons in the app's button colour. */
    public static void applyDialogStyle(AlertDialog dialog) {
        int color = dialog.getContext().getResources().getColor(R.color.pop_up_dialog_button_color);
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    /** Shows the Wi-Fi setup of a speaker whose network the phone has joined. */
    public static void showWifiSetup(FragmentActivity activity) {
        showFragment(activity, View.NO_ID, new WifiSetupFragment(), WifiSetupFragment.class.getName(), R.string.avatar_setup_title);
    }

    /** Leaves the speaker setup flow for the screen it started from. */
    public static void skipSetup(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // --- statics of the home group ---

    // --- statics of the music group ---

    // --- statics of the sound group ---

    // --- statics of the settings group ---

    // --- statics of the account group ---

    // --- statics of the playback group ---

    // --- statics of the cards group ---

    // --- statics of the calibration group ---

    /** Set while the calibration wizard's last step is on screen. */
    public static boolean calibrationActive = false;

    /** Whether the manual calibration page is opened from the automatic one. */
    public static boolean isComingFromAutoCalibration = false;

    /** The "no speaker connected" notice on screen, if any. */
    private static Toast notConnectedNotice = null;

    /** The dialog a screen showed last. */
    private static AlertDialog registeredDialog = null;

    /** Tells the user that no speaker is connected. */
    public static void showDeviceNotConnected(FragmentActivity activity) {
        hideNotConnectedMessage(activity);
        notConnectedNotice = Toast.makeText(activity, R.string.device_not_connected,
                Toast.LENGTH_SHORT);
        notConnectedNotice.show();
    }

    /** Takes the "no speaker connected" notice away, once a speaker is connected. */
    public static void hideNotConnectedMessage(FragmentActivity activity) {
        if (notConnectedNotice != null) {
            notConnectedNotice.cancel();
            notConnectedNotice = null;
        }
    }

    /**
     * Keeps the dialog a screen has just shown; a dialog shown before it that is still open is
     * dismissed, so one dialog is up at a time.
     */
    public static void registerDialog(AlertDialog dialog) {
        if (registeredDialog != null && registeredDialog != dialog && registeredDialog.isShowing()) {
            registeredDialog.dismiss();
        }
        registeredDialog = dialog;
    }

    /** Leaves the calibration flow for the screen it was opened from: the back stack empties. */
    public static void exitCalibration(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Leaves the subwoofer setup for the subwoofer screen (BassFragment), with an empty back stack. */
    public static void returnToBassFragment(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ((MainActivity) activity).openDrawerEntry("bass");
    }

    /** Asks the active speaker for its whole state, which refreshes what the screens show of it. */
    public static void refreshDeviceStatus(FragmentActivity activity) {
        AppServices.getInstance().getDeviceManager().getRemoteManager().requestStatus();
    }
}
