/*
 * Stand-in for Google Analytics' Tracker (not served by any registry): keeps the app and screen
 * names and logs each hit with them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String appName = null;
    private String screenName = null;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("app", appName);
        sent.put("screen", screenName);
        Log.i("Analytics", trackingId + " " + sent);
    }
}
