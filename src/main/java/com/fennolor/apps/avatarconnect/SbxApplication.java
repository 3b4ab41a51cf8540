/*
 * Starts the shared app services at launch and sends analytics screen views and events through a
 * tracker that is created lazily and cached. Both send methods do nothing unless the production
 * build flag is set. Both go through getTracker, which is synchronized, so concurrent callers
 * share one tracker per name.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.fennolor.lib.utility.CtUtilityBuildConstants;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class SbxApplication extends MultiDexApplication {

    public final Handler mainHandler = new Handler();

    private static Context appContext = null;

    public static int activityCount = 0;
    public static int resumeCount = 0;

    //Analytics
    public enum TrackerName {
        APP_TRACKER
    }


    public enum TestTrackerName {
        APP_TRACKER
    }

    HashMap<TestTrackerName, Tracker> testTrackers = new HashMap<TestTrackerName, Tracker>();
    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Creates a tracker on the first request for a name and caches it, so later calls return the
     * same instance.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(R.xml.app_tracker);
            else {
                t = analytics.newTracker("UA-00000000-0"); //Create Tracker
            }
            trackers.put(trackerId, t);
            t.setAppName("X-Fi Sonic Carrier");
        }

        return trackers.get(trackerId);
    }
    /**
     * Clearing the screen name after sending stops later hits from this tracker from carrying it.
     */
    public void sendScreenView(String screeName) {
        if (CtUtilityBuildConstants.PRODUCTION) {
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName(screeName);
            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
            // Clear screen name.
            t.setScreenName(null);
        }
    }

    public void sendEvent(String category, String action, String label, long value) {
        if (CtUtilityBuildConstants.PRODUCTION) {
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken before app services are initialized, which receive it together with the config
        // singleton.
        appContext = getApplicationContext();

        // Initialize app services
        AppServices.getInstance().initialize(appContext, SbxApplicationConfig.getInstance());
    }
}
