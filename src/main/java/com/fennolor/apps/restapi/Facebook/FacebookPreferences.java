/*
 * Keeps the Facebook token, email and birthday in one private SharedPreferences file, together
 * with a version marker of 100. Every writer stamps that marker; every reader checks it and, on
 * any other value, wipes the whole file and returns an empty result instead of the stored value. A
 * file that was never written reads as matching, because the marker defaults to 100. All public
 * methods are static synchronized, so calls through this class from different threads run one at a
 * time.
 */
package com.fennolor.apps.restapi.Facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fennolor.apps.restapi.Log;

public class FacebookPreferences {
    /**
     * Returns the token, or an empty string when it is absent or the file was just wiped.
     */
    public static synchronized String getFacebookToken(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        String accessToken = "";
        final int curVersion = sharedPrefs.getInt(
                "version", 100);
        if (curVersion != 100) {
            // preferences model version does not match, wipe preferences
            Log.verbose("CtRESTAPI.FacebookPreferences", "version mismatch " + curVersion
                            + " " + 100
            );
            clearPreferences(sharedPrefs);
        }
        else {
            accessToken = sharedPrefs.getString(
                    "Facebook_token", "");
        }
        return accessToken;
    }

    public static synchronized void saveToken(Context context, String token) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("version", 100);
        editor.putString(
                "Facebook_token", token);
        // apply writes to disk in the background and exists only from Gingerbread on; older
        // devices fall back to a blocking commit. The same choice repeats in every writer below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Removes every key, including the marker and all three values, not only the one the caller
     * asked for.
     */
    private static void clearPreferences(SharedPreferences sharedPrefs) {
        Log.error("CtRESTAPI.FacebookPreferences", "[clearPreferencesImpl]");
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Removes only the token; email and birthday remain stored.
     */
    public static synchronized void clearToken(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("version", 100);
        editor.remove("Facebook_token");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static synchronized void saveEmail(Context context, String email) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("version", 100);
        editor.putString("facebook_email",
               email);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Returns the stored email, or an empty string when it is absent or after a wipe.
     */
    public static synchronized String getEmail(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        String email = "";
        final int curVersion = sharedPrefs.getInt(
                "version", 100);
        if (curVersion != 100) {
            // preferences model version does not match, wipe preferences
            Log.verbose("CtRESTAPI.FacebookPreferences", "version mismatch " + curVersion
                            + " " + 100
            );
            clearPreferences(sharedPrefs);
        }
        else {
            email = sharedPrefs.getString(
                    "facebook_email", "");

        }
        return email;
    }

    /**
     * Stored as given, e.g. the empty string that the login callback's optString yields when the
     * Graph reply has no birthday.
     */
    public static synchronized void saveDob(Context context, String dob) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("version", 100);
        editor.putString("facebook_dob",
                dob);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Removes only the email; the token and birthday are left as they are.
     */
    public static synchronized void clearEmail(Context context) {

        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("version", 100);
        editor.remove("facebook_email");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

    }

    /**
     * Unlike the other getters, this returns null when no birthday was ever stored, but an empty
     * string after a version wipe.
     */
    public static synchronized String getDob(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "Facebook_share_preferences", Context.MODE_PRIVATE);
        String dob = null;
        final int curVersion = sharedPrefs.getInt(
                "version", 100);
        if (curVersion != 100) {
            // preferences model version does not match, wipe preferences
            Log.verbose("CtRESTAPI.FacebookPreferences", "version mismatch " + curVersion
                            + " " + 100
            );
            clearPreferences(sharedPrefs);
            dob = "";
        }
        else {
            dob = sharedPrefs.getString(
                    "facebook_dob", null);
        }
        return dob;
    }

}
