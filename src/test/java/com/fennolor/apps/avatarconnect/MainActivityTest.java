/*
 * Robolectric tests of the main activity's navigation drawer, its title and its screen stack. Each
 * test builds a fresh activity with setup(), which runs it to the resumed state, and reads drawer
 * entries by view id. The device type held on the SbxDeviceManager singleton decides which storage
 * entries the drawer gets, so it is set before the activity is built and reset after every test.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void forgetSpeaker() {
        // The device manager is a singleton that outlives each test instance, so the type set by
        // aLegacySpeakerGetsTheStorageEntries would otherwise carry into later tests.
        SbxDeviceManager.getInstance().getDevice().deviceType = null;
    }

    /**
     * Gives null when the layout has no view with this id, which is how an absent drawer entry is
     * asserted; a present view is cast to TextView.
     */
    private static String text(MainActivity activity, int viewId) {
        View row = activity.findViewById(viewId);
        return row == null ? null : ((TextView) row).getText().toString();
    }

    @Test
    public void startsFromTheLauncherAndShowsTheDrawerEntries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Favorites", text(activity, R.id.navdrawer_home));
        assertEquals("Source", text(activity, R.id.navdrawer_source));
        assertEquals("Music Folder", text(activity, R.id.navdrawer_music_folder));
        assertEquals("Sound Experience", text(activity, R.id.navdrawer_sbxeffects));
        assertEquals("Connection", text(activity, R.id.navdrawer_connection));
        assertEquals("Bass", text(activity, R.id.navdrawer_bass));
        assertEquals("Settings", text(activity, R.id.navdrawer_settings));
        assertEquals("About", text(activity, R.id.navdrawer_about));
        // With no device type, the drawer has Music Folder and no SD Card entry.
        assertNull(text(activity, R.id.navdrawer_sdcard));
        assertEquals("Favorites", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aLegacySpeakerGetsTheStorageEntries() {
        // Set before buildActivity because the drawer is filled during setup; with this type the
        // drawer swaps Music Folder for SD Card and USB Drive.
        SbxDeviceManager.getInstance().getDevice().deviceType = "Creative iRoar Go";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("SD Card", text(activity, R.id.navdrawer_sdcard));
        assertEquals("USB Drive", text(activity, R.id.navdrawer_usbdrive));
        assertNull(text(activity, R.id.navdrawer_music_folder));
    }

    @Test
    public void aScreenGoesOnTheBackStackWithItsTitleAndBackReturns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment screen = new Fragment();

        MainActivity.showFragment(activity, View.NO_ID, screen, "screen", R.string.nav_about);
        // Idling the main looper runs work showFragment posted; executePendingTransactions then
        // commits the fragment transaction at once, so the checks below see the result.
        shadowOf(activity.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen.isAdded());
        assertEquals(screen, activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
        assertEquals("About", activity.getSupportActionBar().getTitle().toString());

        // After the pop is executed, the screen must be removed and the title must go back to the
        // earlier Favorites.
        MainActivity.goBack(activity);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(screen.isAdded());
        assertEquals("Favorites", activity.getSupportActionBar().getTitle().toString());
    }
}
