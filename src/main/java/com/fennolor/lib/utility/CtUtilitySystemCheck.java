package com.fennolor.lib.utility;

import android.content.Context;

import java.io.File;

/**
 * Facts about the app as installed on this phone.
 */
public final class CtUtilitySystemCheck {

    private CtUtilitySystemCheck() {
    }

    /**
     * When the app's package was built: the time its package file was written, in milliseconds
     * since 1970; 0 when it cannot be read.
     */
    public static long getBuildTime(Context context) {
        try {
            return new File(context.getApplicationInfo().sourceDir).lastModified();
        } catch (Exception e) {
            return 0;
        }
    }
}
