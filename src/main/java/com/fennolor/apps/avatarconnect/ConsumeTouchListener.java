/*
 * Touch listener that logs each event under the about screen's tag and consumes it by returning
 * true.
 */
package com.fennolor.apps.avatarconnect;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.debug(AboutFragment.TAG, "touch me");

        return true;
    }
}
