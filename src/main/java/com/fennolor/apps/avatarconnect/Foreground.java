/*
 * Counts the application's resumed activities through the lifecycle callbacks and tells listeners
 * when that count goes from 0 to 1 or from 1 to 0. init makes and registers the single instance,
 * and get returns null until init has run.
 */
package com.fennolor.apps.avatarconnect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the app is in the foreground: some activity of it is resumed. Listeners hear when that
 * changes.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance = null;

    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Resumes minus pauses; zero means background.
     */
    private int resumed = 0;

    /** Starts watching the application's activities; later calls give the same instance. */
    public static Foreground init(Application application) {
        // Only the first call registers, so each resume and pause is counted once.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isBackground() {
        return resumed == 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Post-increment tests the old count: 0 to 1 calls onBecameForeground, while 1 to 2 calls
        // nothing.
        if (resumed++ == 0) {
            // Loops over a copy, so a listener that adds a listener during the call doesn't
            // disturb the loop.
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pre-decrement: only the pause that brings the count to 0 notifies.
        if (--resumed == 0) {
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
