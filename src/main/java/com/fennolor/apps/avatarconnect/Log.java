/*
 * Each static method passes its tag and message unchanged to the CtUtilityLogger method of the
 * same level, so the app's code logs through this one class. errorWithCause also forwards the
 * throwable to the library.
 */
package com.fennolor.apps.avatarconnect;

import com.fennolor.lib.utility.CtUtilityLogger;

public final class Log {

    public static void error(String TAG, String message) {
        CtUtilityLogger.error(TAG, message);
    }

    public static void errorWithCause(String TAG, String message, Throwable mThrowable) {
        CtUtilityLogger.errorWithCause(TAG, message, mThrowable);
    }

    public static void debug (String TAG, String message) {
        CtUtilityLogger.debug(TAG, message);
    }

    public static void warn(String TAG, String message) {
        CtUtilityLogger.warn(TAG, message);
    }

    public static void info (String TAG, String message) {
        CtUtilityLogger.info(TAG, message);
    }

    public static void verbose(String TAG, String message) {
        CtUtilityLogger.verbose(TAG, message);
    }

}
