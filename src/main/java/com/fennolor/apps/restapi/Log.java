/*
 * Forwards each log level, with its tag and message unchanged, to CtUtilityLogger, giving the
 * package one place that routes its logging.
 */
package com.fennolor.apps.restapi;

import com.fennolor.lib.utility.CtUtilityLogger;

public final class Log {

    public static void error(final String tag, final String msg) {

        CtUtilityLogger.error(tag, msg);
    }

    public static void debug(final String tag, final String msg) {

        CtUtilityLogger.debug(tag, msg);
    }

    public static void info(final String tag, final String msg) {

        CtUtilityLogger.info(tag, msg);
    }

    public static void verbose(final String tag, final String msg) {

        CtUtilityLogger.verbose(tag, msg);
    }
}
