package com.fennolor.apps.avatarconnect;

import android.support.v4.app.Fragment;
import android.widget.Spinner;

/**
 * Steps the settings group's tests share: the app started with the speaker stand-in connected and a
 * drawer entry opened, and a spinner choice made as a user makes it.
 */
final class SettingsSteps {

    private SettingsSteps() {
    }

    /**
     * Starts the app, connects the speaker of this name on the connection screen, waits until it
     * has told its state, then taps the drawer entry and waits for its screen.
     */
    static MainActivity connectAndOpen(String name, int drawerViewId, final Class<? extends Fragment> screen) throws Exception {
        final MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, name);
        Speakers.until(() -> AppServices.getInstance().getDeviceManager().getDevice().ready);
        activity.findViewById(drawerViewId).performClick();
        Speakers.until(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.main_container)));
        return activity;
    }

    /** Picks the spinner's entry that reads this text. */
    static void select(final Spinner spinner, String text) throws Exception {
        Speakers.until(() -> spinner.isEnabled() && spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }
}
