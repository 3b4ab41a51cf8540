package com.fennolor.logic.sbxapplogic;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Logging of the device logic: forwards tag and message to CtUtilityLogger.
 */
public final class Log {

    public static void error(String TAG, String message) {
        CtUtilityLogger.error(TAG, message);
    }

    public static void debug(String TAG, String message) {
        CtUtilityLogger.debug(TAG, message);
    }

    public static void info(String TAG, String message) {
        CtUtilityLogger.info(TAG, message);
    }
}
