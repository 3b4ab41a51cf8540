/*
 * Static wrappers over android.util.Log, one for each level, that pass the tag through unchanged.
 */
package com.fennolor.lib.utility;

/**
 * The library's logger: writes each message to android.util.Log under its tag.
 */
public final class CtUtilityLogger {

    public static void error(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log always gets a string.
        android.util.Log.e(tag, String.valueOf(message));
    }

    /**
     * Log writes the cause's stack trace after the message.
     */
    public static void errorWithCause(String tag, String message, Throwable cause) {
        android.util.Log.e(tag, String.valueOf(message), cause);
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void verbose(String tag, String message) {
        android.util.Log.v(tag, String.valueOf(message));
    }
}
