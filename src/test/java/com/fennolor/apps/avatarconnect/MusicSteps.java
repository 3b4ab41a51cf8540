package com.fennolor.apps.avatarconnect;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import standin.SpeakerStandIn;

/**
 * Shared steps of the music tests: the app started and connected to the speaker stand-in, a
 * drawer entry opened, rows of the screen on top found and tapped by the text they show.
 */
final class MusicSteps {

    private MusicSteps() {
    }

    /** Starts the app, connects it to the speaker and taps the drawer entry. */
    static MainActivity connectAndOpen(SpeakerStandIn speaker, String name, int drawerEntry) throws Exception {
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, name);
        Speakers.until(() -> AppServices.getInstance().getDeviceManager().getDevice().ready);
        Speakers.until(() -> activity.findViewById(drawerEntry) != null);
        activity.findViewById(drawerEntry).performClick();
        Speakers.until(() -> true);
        return activity;
    }

    /** The folder browser on the SD card's root folder, which holds Rock and Empty. */
    static MainActivity openRockAndEmpty(SpeakerStandIn speaker) throws Exception {
        speaker.addFile(1, "Rock/Song A.mp3", 200);
        speaker.addFile(1, "Empty/", 0);
        speaker.state.put("deviceMode", "1");
        MainActivity activity = connectAndOpen(speaker, "X-Fi Sonic Carrier", R.id.navdrawer_music_folder);
        openRootFolder(activity, speaker, "SD card 1");
        Speakers.until(() -> shown(activity, "Empty") != null);
        return activity;
    }

    /**
     * From the music screen, opens My Music and, once the browser has loaded the top of the
     * storage source (which it does a while after the source is known), its root folder.
     */
    static void openRootFolder(MainActivity activity, SpeakerStandIn speaker, String sourceLabel) throws Exception {
        tap(activity, "My Music");
        untilScreen(activity, MusicFolderFragmentV2.class);
        Speakers.until(() -> speaker.received.contains("folder\troot\t0"));
        tap(activity, R.id.recycler_view_musicFolder_dev, sourceLabel);
        Speakers.until(() -> speaker.received.contains("folder\tselect\t3"));
    }

    /** The screen on top of the main container. */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Waits until a screen of this class is on top and shown. */
    static void untilScreen(MainActivity activity, Class<?> type) throws Exception {
        Speakers.until(() -> type.isInstance(screen(activity)) && screen(activity).getView() != null);
    }

    /** A text view the screen on top shows with exactly this text; null when there is none. */
    static TextView shown(MainActivity activity, String text) {
        Fragment top = screen(activity);
        return top == null || top.getView() == null ? null : find(top.getView(), text);
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen on top shows the text, and taps the row (or button) it is on. */
    static void tap(MainActivity activity, String text) throws Exception {
        tap(activity, View.NO_ID, text);
    }

    /** The same, in the view of the screen on top with this id. */
    static void tap(MainActivity activity, int viewId, String text) throws Exception {
        Speakers.until(() -> shown(activity, text) != null
                && (viewId == View.NO_ID || find(screen(activity).getView().findViewById(viewId), text) != null));
        View view = viewId == View.NO_ID ? shown(activity, text) : find(screen(activity).getView().findViewById(viewId), text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
