/*
 * Carries the container, fragment, tag and title resource for a later showFragmentAfterDelay call
 * on activity; run reads the fields when it executes.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v4.app.Fragment;

class ShowFragmentRunnable implements Runnable {


    Fragment fragment;
    String tag;
    int containerId, titleRes;
    MainActivity activity;

    @Override
    public void run() {
        activity.showFragmentAfterDelay(containerId, fragment, tag, titleRes);
    }
}
