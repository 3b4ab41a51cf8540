package com.fennolor.lib.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting of the shared utility library.
 */
public final class CtUtilityTime {

    private CtUtilityTime() {
    }

    /** Formats a time in milliseconds since 1970 with a SimpleDateFormat pattern, in this phone's time zone. */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }
}
