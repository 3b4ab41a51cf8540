/*
 * Shows a toast with the stored message, duration and vertical offset, using the fragment's
 * context, at Gravity.TOP (48) with the toast_bg background when the toast has a view, and logs
 * any exception.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
    String message;
    int duration;
    int yOffset;
    MusicAllTracksFragment fragment;

    @Override
    public void run() {
        try {
            Toast toast = Toast.makeText(this.fragment.getContext(), this.message, this.duration);
            if (toast.getView() != null)
                toast.getView().setBackgroundResource(R.drawable.toast_bg);
            toast.setGravity(48, 0, this.yOffset);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
