/*
 * Carries the container, fragment, tag and title resource for a later replaceFragment call on
 * activity; run reads the fields as they are when it executes.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v4.app.Fragment;

class ReplaceFragmentRunnable implements Runnable {


    Fragment fragment;
    String tag;
    int containerId, titleRes;
    MainActivity activity;

    @Override
    public void run() {
        activity.replaceFragment(containerId, fragment, tag, titleRes);
    }
}
