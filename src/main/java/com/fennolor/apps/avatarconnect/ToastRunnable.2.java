/*
 * Shows a toast with the stored message and duration at a fixed gravity shifted by yOffset, using
 * the fragment's activity as context; any failure is printed and no toast is shown.
 */
package com.fennolor.apps.avatarconnect;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    String message;
    int duration;
    int yOffset;
    SbxProfileMainFragment fragment;

    @Override
    public void run() {
        try {
            Toast toast = Toast.makeText(fragment.getActivity(), message, duration);
            // The custom background is applied only when the toast exposes a view.
            if (toast.getView() != null)
                toast.getView()
                        .setBackgroundResource(R.drawable.toast_bg);
            toast.setGravity(48, 0, yOffset);
            toast.show();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
