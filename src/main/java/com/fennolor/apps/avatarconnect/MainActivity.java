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
        if ("home".equals(key)) {
            return new RecentFragment();
        }
        if ("source".equals(key)) {
            return new SourceFragment();
        }

        // --- drawer entries of the music group ---
        if ("music_folder".equals(key)) {
            return new MusicMainFragment();
        }
        if ("sdcard".equals(key)) {
            return new MusicAllTracksFragment().setSourceMode(com.fennolor.lib.protocolmgr.definitions.DeviceMode.MODES.SD_PLAYBACK.getValue());
        }
        if ("usbdrive".equals(key)) {
            return new MusicAllTracksFragment().setSourceMode(com.fennolor.lib.protocolmgr.definitions.DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue());
        }

        // --- drawer entries of the sound group ---
        if ("sbxeffects".equals(key)) {
            return new SbxProfileFragment();
        }

        // --- drawer entries of the calibration group ---
        if ("bass".equals(key)) {
            return new BassFragment();
        }

        // --- drawer entries of the settings group ---
        if ("settings".equals(key)) {
            return new SpeakerSettingsFragment();
        }
        if ("about".equals(key)) {
            return new AboutFragment();
        }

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

    /** Shows the fragment once the drawer has closed (ReplaceFragmentRunnable). */
    void showFragmentAfterDelay(int containerId, Fragment fragment, String tag, int titleRes) {
        boolean drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
        drawerLayout.closeDrawers();
        ReplaceFragmentRunnable replace = new ReplaceFragmentRunnable();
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

    /** Shows a screen on the back stack, with a title (ShowFragmentRunnable). */
    public static void showFragment(FragmentActivity activity, int containerId, Fragment fragment, String tag, int titleRes) {
        MainActivity main = (MainActivity) activity;
        ShowFragmentRunnable show = new ShowFragmentRunnable();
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

    /** The source row the source screen checks while the speaker is in device mode 13. */
    public static int mainIndex = 0;

    /** The screen's smallest width in dp, which the card grids size themselves by. */
    public static int smallestScreenWidthDp = 0;

    /** False while a screen switches the speaker's source: the phone's volume and play/pause keys are ignored then. */
    private static boolean hardwareButtonsEnabled = true;

    /** Gives each screen, as it attaches, the display's metrics that it sizes itself by (smallestScreenWidthDp, Utils.displayMetrics). */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getResources().getDisplayMetrics();
        }
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int code = event.getKeyCode();
        if (!hardwareButtonsEnabled && (code == android.view.KeyEvent.KEYCODE_VOLUME_UP
                || code == android.view.KeyEvent.KEYCODE_VOLUME_DOWN || code == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Ignores the phone's volume and play/pause keys while a source switch is under way. */
    public static void disableHardwareButtons(FragmentActivity activity) {
        hardwareButtonsEnabled = false;
    }

    /** Takes the phone's volume and play/pause keys up again after a source switch. */
    public static void enableHardwareButtons(FragmentActivity activity) {
        hardwareButtonsEnabled = true;
    }

    /** Asks the speaker for the outputs it plays to, after a headphone was connected. */
    public static void refreshOutputTarget(FragmentActivity activity) {
        AppServices.getInstance().getDeviceManager().getRemoteManager().setOutputTarget(
                com.fennolor.lib.protocolmgr.definitions.SpeakerOutputTarget.OPERATIONS.GET_OUTPUT.getValue(), 0);
    }

    /** Dismisses the progress dialog a screen showed and registered, if it is still up. */
    public static void hideProgressDialog(FragmentActivity activity) {
        if (registeredDialog instanceof android.app.ProgressDialog && registeredDialog.isShowing()) {
            registeredDialog.dismiss();
        }
    }

    // --- statics of the music group ---

    /** The tracks the last search found (the speaker fills the list as it answers), and the text searched for. */
    public static java.util.ArrayList<com.fennolor.logic.sbxapplogic.MusicPlaylistItem> searchResults =
            new java.util.ArrayList<com.fennolor.logic.sbxapplogic.MusicPlaylistItem>();
    public static String searchString = "";

    /** Shows the speaker's music folders (the folder browser) above the screen on top. */
    public static void showPlaylist(FragmentActivity activity) {
        showFragment(activity, View.NO_ID, new MusicFolderFragmentV2(), MusicFolderFragmentV2.class.getName(), R.string.my_music);
    }

    /** Shows the app's guide pages: the Spotify instructions. */
    public static void showTutorials(FragmentActivity activity) {
        showFragment(activity, View.NO_ID, new SpotifyInstructionFragment(), SpotifyInstructionFragment.class.getName(), R.string.spotify);
    }

    /**
     * Searches the tracks of the speaker's storage sources for the text: the results screen
     * shows them as the speaker answers.
     */
    public static void search(FragmentActivity activity, String text) {
        searchString = text;
        searchResults = AppServices.getInstance().getDeviceManager().getDevice().searchResults;
        synchronized (searchResults) {
            searchResults.clear();
        }
        AppServices.getInstance().getDeviceManager().getRemoteManager().search(text);
        showFragment(activity, View.NO_ID, new SearchResultFragment(), SearchResultFragment.class.getName(), R.string.search);
    }

    /** The toolbar's search of the speaker's music. */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.music_search, menu);
        final android.view.MenuItem item = menu.findItem(R.id.music_search);
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) item.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    item.collapseActionView();
                    search(MainActivity.this, query.trim());
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Inside the folder browser, back goes up one of the speaker's folders (FolderUpRunnable) until the source's top. */
    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (musicFolderActive && top instanceof MusicFolderFragmentV2 && controller.isConnected()
                && !controller.getDevice().folderPath.isEmpty()) {
            handler.post(new FolderUpRunnable(this));
            return;
        }
        super.onBackPressed();
    }

    /**
     * When a speaker is ready, the drawer takes up its model's entries (the storage entries of an
     * older speaker) and the speaker is asked which storage sources hold music.
     */
    private final android.content.BroadcastReceiver speakerReadyReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            reloadDrawer();
            controller.getRemoteManager().requestDeviceModeAvailability();
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerReceiver(speakerReadyReceiver, new android.content.IntentFilter(
                com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager.ACTION_PREFIX + "OnDeviceReady"));
    }

    @Override
    public void onDetachedFromWindow() {
        unregisterReceiver(speakerReadyReceiver);
        super.onDetachedFromWindow();
    }

    /** Set while the folder browser shows a storage source of the speaker: back then goes up one of its folders. */
    static boolean musicFolderActive = false;

    /** The folder browser opened: back walks up the speaker's folders, and the storage sources are asked for. */
    public static void onMusicFolderOpened(FragmentActivity activity) {
        musicFolderActive = true;
        AppServices.getInstance().getDeviceManager().getRemoteManager().requestDeviceModeAvailability();
    }

    /** The speaker left its storage sources while the folder browser was open: back leaves the browser. */
    public static void onNonStorageModeSelected(FragmentActivity activity) {
        musicFolderActive = false;
    }

    /** Whether bit number position of the mask is set (a Spotify preset slot that holds a preset). */
    public static boolean isBitSet(int position, int mask) {
        return position >= 0 && position < 32 && ((mask >> position) & 1) != 0;
    }

    /**
     * Empties the back stack of the main container, so the next screen shown is the only one to
     * go back from; the calling screen stays attached until the call returns.
     */
    public static void clearFragmentStack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Tells the user that the speaker could not play the track. */
    public static void showPlaybackError(FragmentActivity activity) {
        Toast.makeText(activity, R.string.play_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the track list of the storage source the speaker plays from (the drawer entry
     * "sdcard" or "usbdrive"), when another one is on screen.
     */
    public static void refreshSourceView(FragmentActivity activity) {
        int mode = AppServices.getInstance().getDeviceManager().getDevice().deviceMode;
        String key = mode == com.fennolor.lib.protocolmgr.definitions.DeviceMode.MODES.SD_PLAYBACK.getValue() ? "sdcard"
                : mode == com.fennolor.lib.protocolmgr.definitions.DeviceMode.MODES.USB_FLASH_DRIVE_PLAYBACK.getValue() ? "usbdrive" : null;
        if (key != null && !key.equals(SbxDrawerManager.NavDrawer.getCurrentKey(activity))) {
            ((MainActivity) activity).openDrawerEntry(key);
        }
    }

    // --- statics of the sound group ---

    /**
     * The value of the REFRESH_VIEW broadcast's "UPDATE" extra that tells the screens the speaker's
     * active sound profile changed (1 is the answer to a GET, which the screens ignore).
     */
    public static final int MALCOLM_ACTIVE_PROFILE = 2;

    /** Leaves ProStudio for the sound profile list it was opened from. */
    public static void returnToProfileMain(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(ProStudioFragmentV2.class.getName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The active profile changed while a profile's info page is open: back to the profile list,
     * which shows the new selection.
     */
    public static void reloadProfileView(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(SbxProfileInfoFragment.class.getName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // --- statics of the settings group ---

    /** The firmware update notification starts the app with this extra (MainService). */
    private static final String EXTRA_HAS_FIRMWARE_UPDATE = "has_firmware_update";

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        openFirmwareUpdate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFirmwareUpdate(intent);
    }

    /**
     * Shows the speaker settings, where the update is, when the intent comes from the firmware
     * update notification; the extra is taken off, so the settings open once for it.
     */
    private void openFirmwareUpdate(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_HAS_FIRMWARE_UPDATE, false)) {
            intent.removeExtra(EXTRA_HAS_FIRMWARE_UPDATE);
            openDrawerEntry("settings");
        }
    }

    // --- statics of the account group ---

    /** Whether the app offers the account: sign-in, the account screens, product registration. */
    public static boolean accountEnable = true;

    /**
     * On the first start from the launcher, puts the sign-in screen over the first screen (once:
     * PreferencesUtils keeps that the user was asked).
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (accountEnable && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && !PreferencesUtils.getFirstTimePromptUserLogin(this)
                && getSupportFragmentManager().findFragmentByTag(UserLoginMainFragment.class.getName()) == null) {
            showFragment(this, R.id.main_container, new UserLoginMainFragment(),
                    UserLoginMainFragment.class.getName(), R.string.sign_in);
            PreferencesUtils.setFirstTimePromptUserLogin(this, true);
        }
    }

    /**
     * Hands activity results to the Facebook SDK's callback manager (once the sign-in screen has
     * started the SDK): the Facebook login button starts the login from this activity, so its
     * result arrives here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!com.facebook.FacebookSdk.isInitialized()) {
            return;
        }
        com.facebook.CallbackManager callbackManager =
                com.fennolor.apps.restapi.Facebook.FacebookManager.getInstance(this).getCallbackManager();
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ends the sign-in flow (signed in, or skipped): the user was asked, and the screen the flow
     * started from shows again with an empty back stack.
     */
    public static void finishLoginFlow(FragmentActivity activity) {
        PreferencesUtils.setFirstTimePromptUserLogin(activity, true);
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        refreshToolbar(activity);
    }

    /** Ends the sign-up flow once the account is made and signed in, as a sign-in does. */
    public static void finishSignUp(FragmentActivity activity) {
        finishLoginFlow(activity);
    }

    /** After signing out: the account screens close and the sign-in screen shows. */
    public static void handleLogout(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(activity, R.id.main_container, new UserLoginMainFragment(),
                UserLoginMainFragment.class.getName(), R.string.sign_in);
    }

    /** Leaves a finished product registration for the screen it was opened from. */
    public static void finishProductRegistration(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(ProductRegistrationFragment.class.getName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Leaves a product registration unfinished, for the screen it was opened from. */
    public static void cancelProductRegistration(FragmentActivity activity) {
        finishProductRegistration(activity);
    }

    // --- statics of the playback group ---

    /**
     * Set once the user accepted the safe-volume warning; from then on a move of the volume above
     * 50 asks no more, on every playback screen, for as long as the app runs.
     */
    public static boolean safeVolumeAccepted = false;

    /** The speaker's source whose now-playing screen the now-playing container holds; -1 while none. */
    private int nowPlayingMode = -1;

    /** Set once the connected speaker answered its status; a source switch after that opens the panel. */
    private boolean nowPlayingReady = false;

    /** Puts the now-playing screen of the speaker's source into the panel as the speaker reports it. */
    private final android.content.BroadcastReceiver nowPlayingReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            int mode = AppServices.getInstance().getDeviceManager().getDevice().deviceMode;
            if (action.endsWith(".REFRESH_DEVICE_MODE")) {
                showNowPlaying(mode, nowPlayingReady);
            } else if (action.endsWith(".OnDeviceReady")) {
                nowPlayingReady = true;
                showNowPlaying(mode, false);
            } else if (action.endsWith(".OnDeviceDisconnected")) {
                nowPlayingReady = false;
            }
        }
    };

    /**
     * Once the layout is set: the speaker's source switches are followed, the mini player opens
     * the now-playing panel, and the panel's up button, or a screen opened in the main container
     * (such as the playlist), closes it.
     */
    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction(com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager.ACTION_PREFIX + "REFRESH_DEVICE_MODE");
        filter.addAction(com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager.ACTION_PREFIX + "OnDeviceReady");
        filter.addAction(com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager.ACTION_PREFIX + "OnDeviceDisconnected");
        registerReceiver(nowPlayingReceiver, filter);
        findViewById(R.id.miniplayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNowPlayingPanelShown(true);
            }
        });
        Toolbar nowPlayingToolbar = (Toolbar) findViewById(R.id.nowplaying_toolbar);
        nowPlayingToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        nowPlayingToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNowPlayingPanelShown(false);
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment main = getSupportFragmentManager().findFragmentById(R.id.main_container);
                FragmentManager fragmentManager = getSupportFragmentManager();
                int count = fragmentManager.getBackStackEntryCount();
                if (count > 0 && main != null && main.getTag() != null
                        && main.getTag().equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                    setNowPlayingPanelShown(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(nowPlayingReceiver);
        super.onDestroy();
    }

    /**
     * Opens the sound effects (the drawer entry "sbxeffects") in the container, on the back stack:
     * the playback screens' effects button opens them inside the now-playing panel.
     */
    public static void showEffectsPanel(FragmentActivity activity, int containerId) {
        Fragment screen = ((MainActivity) activity).screenForKey("sbxeffects");
        if (screen != null) {
            showFragment(activity, containerId, screen, screen.getClass().getName(), 0);
        }
    }

    /**
     * The now-playing screen of a source (a DeviceMode.MODES value): 13 and 21 are the recording
     * to the SD card and to the USB drive, 22 the recordings' own source; the sources without
     * tracks of their own (HDMI, optical, ...) get the generic screen.
     */
    static Fragment nowPlayingScreen(int mode) {
        switch (mode) {
            case 0:
                return new BluetoothFragment();
            case 1:
                return new SDPlaybackFragment();
            case 2:
                return new USBPlaybackFragment();
            case 3:
                return new AUXPlaybackFragment();
            case 13:
                return new SDRecordingFragment();
            case 21:
                return new USBRecordingFragment();
            case 22:
                return new RecPlaybackFragment();
            case 28:
                return new WifiPlaybackFragment();
            default:
                return new TransitionFragment();
        }
    }

    /**
     * Puts the now-playing screen of the source into the now-playing container, when another
     * source's screen is there, and asks the speaker what it plays; the mini player shows, and with
     * open the panel opens.
     */
    private void showNowPlaying(int mode, boolean open) {
        if (mode != nowPlayingMode) {
            Log.debug(TAG, "[showNowPlaying] " + mode);
            nowPlayingMode = mode;
            Fragment screen = nowPlayingScreen(mode);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nowplaying_container, screen, screen.getClass().getName())
                    .commitAllowingStateLoss();
            AppServices.getInstance().getDeviceManager().getRemoteManager().requestNowPlaying();
            if (open) {
                setNowPlayingPanelShown(true);
            }
        }
        findViewById(R.id.miniplayer).setVisibility(View.VISIBLE);
    }

    /** Opens or closes the now-playing panel over the main container. */
    void setNowPlayingPanelShown(boolean shown) {
        findViewById(R.id.nowplaying_panel).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Tells the user that the source has nothing the speaker can play. */
    public static void showPlaybackUnavailable(FragmentActivity activity) {
        Toast.makeText(activity, R.string.playback_unavailable, Toast.LENGTH_SHORT).show();
    }

    /** Shows the USB playback hint, once for the connected speaker. */
    public static void showPlaybackHint(FragmentActivity activity) {
        AppServices.getInstance().getDeviceManager().getDevice().playbackHintShown = true;
        Toast.makeText(activity, R.string.playback_hint, Toast.LENGTH_LONG).show();
    }

    /** The mini player's second line shows the track the speaker reported. */
    public static void refreshMusicInfo(FragmentActivity activity) {
        com.fennolor.logic.sbxapplogic.SbxDevice device = AppServices.getInstance().getDeviceManager().getDevice();
        String track = device.genericTrackTitle;
        if (track == null || track.isEmpty()) {
            track = device.genericTrackName;
        }
        TextView info = activity == null ? null : (TextView) activity.findViewById(R.id.miniplayer_info2);
        if (info != null) {
            info.setText(track == null ? "" : track);
        }
    }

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

    /** Tells the user that the connected speaker does not support the screen; the screen stays. */
    public static void handleUnsupportedDevice(FragmentActivity activity) {
        Toast.makeText(activity, R.string.device_not_supported, Toast.LENGTH_SHORT).show();
    }

    /**
     * Brings the activity's own views (the toolbar's title and menu) up to date with the active
     * speaker; the screen asks the speaker for what it shows itself.
     */
    public static void refreshDeviceStatus(FragmentActivity activity) {
        refreshToolbar(activity);
    }
}
