package com.fennolor.apps.avatarconnect;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import standin.SpeakerStandIn;

/**
 * The sound tests' shared steps: the app connected to the speaker stand-in with the sound screen
 * (the drawer's sound entry) open, and the rows of its profile list.
 */
final class SoundSteps {

    static final String NAME = "X-Fi Sonic Carrier";

    private SoundSteps() {
    }

    /** Starts the app, connects it to the speaker and opens the sound screen from the drawer. */
    static MainActivity openSoundScreen(SpeakerStandIn speaker) throws Exception {
        final MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, NAME);
        Speakers.until(() -> AppServices.getInstance().getDeviceManager().getDevice().ready);
        activity.findViewById(R.id.navdrawer_sbxeffects).performClick();
        Speakers.until(() -> profileRow(activity, "Movie") != null);
        return activity;
    }

    /** The profile row of the list that shows this name; null when none does. */
    static View profileRow(MainActivity activity, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.selectiongrid);
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_text);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the profile row of this name, and waits until the list shows it selected. */
    static void choose(final MainActivity activity, final String name) throws Exception {
        profileRow(activity, name).performClick();
        Speakers.until(() -> profileRow(activity, name) != null && profileRow(activity, name).isSelected());
    }

    /**
     * Chooses the profile unless it is the chosen one, and taps it again, which opens ProStudio on
     * it; gives ProStudio once its equalizer graph is laid out.
     */
    static ProStudioFragmentV2 openProStudio(final MainActivity activity, String name) throws Exception {
        if (!profileRow(activity, name).isSelected()) {
            choose(activity, name);
        }
        profileRow(activity, name).performClick();
        Speakers.until(() -> proStudio(activity) != null && proStudio(activity).getView() != null
                && proStudio(activity).getView().findViewById(R.id.prostudio_eq_graph).getWidth() > 0);
        return proStudio(activity);
    }

    /**
     * Taps ProStudio's tab of this title and waits until the pager shows its page with the view of
     * this id laid out; gives that view.
     */
    static View openTab(View proStudio, String title, int viewId) throws Exception {
        final ViewPager pager = (ViewPager) proStudio.findViewById(R.id.pager);
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) proStudio.findViewById(R.id.pager_tab_strip)).getChildAt(0);
        int tab = -1;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tab = i;
                tabs.getChildAt(i).performClick();
            }
        }
        final int page = tab;
        final View view = proStudio.findViewById(viewId);
        Speakers.until(() -> page >= 0 && pager.getCurrentItem() == page && view.getWidth() > 0);
        return view;
    }

    static ProStudioFragmentV2 proStudio(MainActivity activity) {
        return (ProStudioFragmentV2) activity.getSupportFragmentManager()
                .findFragmentByTag(ProStudioFragmentV2.class.getName());
    }

    /** Drags a finger on the view from one point to another, in fractions of its size. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = android.os.SystemClock.uptimeMillis();
        float w = view.getWidth();
        float h = view.getHeight();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, toX * w, toY * h, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, toX * w, toY * h, 0));
    }
}
