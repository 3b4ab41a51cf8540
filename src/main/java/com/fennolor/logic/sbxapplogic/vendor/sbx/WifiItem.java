package com.fennolor.logic.sbxapplogic.vendor.sbx;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved Wi-Fi speaker: where the app finds it on the network. PreferencesUtils.setWifiItem
 * writes it; load reads it back from the same preferences.
 */
public class WifiItem {

    public String address = null;
    public int port = 0;
    public String name = null;
    public String friendlyName = null;
    public boolean connected = false;
    public int type = -1;

    public WifiItem() {
    }

    /** The saved item; an empty one when none was saved. */
    public static WifiItem load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("CREATIVE_SHARED_PREF", Context.MODE_PRIVATE);
        WifiItem item = new WifiItem();
        item.address = preferences.getString("CREATIVE_SHARED_WIFI_ADDRESS", null);
        item.port = preferences.getInt("CREATIVE_SHARED_WIFI_PORT", 0);
        item.name = preferences.getString("CREATIVE_SHARED_WIFI_NAME", null);
        item.friendlyName = preferences.getString("CREATIVE_SHARED_WIFI_FRIENDLY_NAME", null);
        item.connected = preferences.getBoolean("CREATIVE_SHARED_WIFI_CONNECTED", false);
        item.type = preferences.getInt("CREATIVE_SHARED_WIFI_TYPE", -1);
        return item;
    }
}
