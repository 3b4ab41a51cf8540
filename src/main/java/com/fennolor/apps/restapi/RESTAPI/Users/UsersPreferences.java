package com.fennolor.apps.restapi.RESTAPI.Users;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fennolor.apps.restapi.Log;

/**
 * Keeps the user token in the "User_share_preferences" file (mode 0 is MODE_PRIVATE) with a schema
 * version of 100.
 */
public class UsersPreferences {

    /**
     * Returns the stored user token.
     *
     * @param context The application context.
     * @return The stored token, or an empty string if none is stored or the stored version does not match.
     */
    public synchronized static String getToken(Context context) {

        String auth = "";
        SharedPreferences prefs = context.getSharedPreferences("User_share_preferences", 0);
        // A missing version reads as 100, so a file without one counts as current. Any other
        // stored value wipes the whole file, and this call returns "".
        int version = prefs.getInt("version", 100);
        // Clear the preferences on a version mismatch
        if (version != 100) {
            Log.verbose("CtRESTAPI.UsersPreferences", "version mismatch " + version + " " + 100);
            clearPreferences(prefs);
        } else {
            auth = prefs.getString("user_token", "");
        }

        return auth;
    }

    /**
     * Saves the user token together with the preferences version.
     *
     * @param context        The application context.
     * @param auth           The user token.
     */
    public synchronized static void saveToken(Context context, String auth) {

        // The version is written with every token so later reads pass the check in getToken.
        SharedPreferences.Editor settings = context.getSharedPreferences("User_share_preferences", 0).edit();
        int version = 100;
        settings.putInt("version", version);
        settings.putString("user_token", auth);

        // apply, added in API 9, writes to disk in the background but updates the in-memory values
        // at once; older releases use a blocking commit.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            settings.apply();
        else
            settings.commit();
    }

    /**
     * Removes every key in the file, not just the token.
     */
    private static void clearPreferences(SharedPreferences prefs) {
        Log.error("CtRESTAPI.UsersPreferences", "[clearPreferencesImpl]");
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            editor.apply();
        else
            editor.commit();
    }

}
