package com.fennolor.apps.avatarconnect;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows a top-aligned toast with the toast_bg background when the toast has a view; any failure
 * is caught.
 */
class ToastRunnable implements Runnable {
    ConnectionFragment fragment;
    String message;
    int duration;
    int yOffset;
    @Override
    public void run() {
        Toast toast= null;
        try {
            toast= Toast.makeText(fragment.getActivity(), message, duration);
            if (toast.getView() != null)
                toast.getView().setBackgroundResource(R.drawable.toast_bg);
            toast.setGravity(Gravity.TOP, 0, yOffset);
            toast.show();
        } catch (Exception e) { e.printStackTrace(); }
    }
}
