package com.fennolor.apps.avatarconnect;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the subwoofer and calibration tests: the app started and connected to the
 * speaker stand-in, a drawer entry or a connection-menu item opened, the dial turned.
 */
final class CalibrationSteps {

    private CalibrationSteps() {
    }

    /** Starts the app, connects it to the speaker and taps the drawer entry. */
    static MainActivity connectAndOpen(SpeakerStandIn speaker, String name, int drawerEntry) throws Exception {
        MainActivity activity = Speakers.openDrawerEntry(R.id.navdrawer_connection);
        Speakers.connect(activity, name);
        Speakers.until(() -> AppServices.getInstance().getDeviceManager().getDevice().ready);
        if (drawerEntry != R.id.navdrawer_connection) {
            activity.findViewById(drawerEntry).performClick();
            Speakers.until(() -> true);
        }
        return activity;
    }

    /** The screen on top of the main container. */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Waits until a screen of this class is on top. */
    static void untilScreen(MainActivity activity, Class<?> type) throws Exception {
        try {
            Speakers.until(() -> type.isInstance(screen(activity)) && screen(activity).getView() != null);
        } catch (AssertionError e) {
            throw new AssertionError("on " + screen(activity) + " waiting for " + type.getSimpleName());
        }
    }

    /** Puts a finger on the dial where the progress is (0 to max at the arc's two ends) and lifts it. */
    static void turnDial(View dial, int progress, int max) {
        double angle = Math.toRadians(135 + 270.0 * progress / max);
        float radius = Math.min(dial.getWidth(), dial.getHeight()) / 3f;
        float x = dial.getWidth() / 2f + (float) (radius * Math.cos(angle));
        float y = dial.getHeight() / 2f + (float) (radius * Math.sin(angle));
        long now = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** On the connection screen, picks an item of the connected speaker's menu. */
    static void speakerMenu(MainActivity activity, String name, int itemId) {
        ListView list = (ListView) activity.findViewById(R.id.connection_list);
        Speakers.rowView(list, Speakers.row(list, name))
                .findViewById(R.id.imageButton_connection_overflow_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    /** Taps a view of the screen on top. */
    static void tap(MainActivity activity, int viewId) {
        screen(activity).getView().findViewById(viewId).performClick();
    }

    /**
     * The phone's microphone hears what the speaker plays at the listening position; each read
     * takes a tenth of a second, as a microphone's takes the time it records, ten times faster.
     */
    static void microphoneHears(SpeakerStandIn speaker) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int count, boolean isBlocking) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return 0;
                }
                speaker.listen(samples, offset, count);
                return count;
            }
        });
    }

    /** Runs the main looper, time going on, until the condition holds; fails after the given time. */
    static void until(Callable<Boolean> condition, Duration limit) throws Exception {
        for (long waited = 0; waited < limit.toMillis(); waited += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }
}
