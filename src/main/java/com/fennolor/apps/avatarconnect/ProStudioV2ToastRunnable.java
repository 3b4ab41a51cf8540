/*
 * Shows text as a toast near the top of the screen for ProStudioFragmentV2; every field must be
 * set before the runnable runs.
 */
package com.fennolor.apps.avatarconnect;

import android.view.Gravity;
import android.widget.Toast;

class ProStudioV2ToastRunnable implements Runnable {
    String text;
    int duration;
    int yOffset;
    ProStudioFragmentV2 fragment;

    @Override
    public void run() {
        try {
            Toast toast = Toast.makeText(this.fragment.getContext(), this.text, this.duration);
            // getView can return null on newer Android releases, so the background is set only
            // when a view exists.
            if (toast.getView() != null) {
                toast.getView().setBackgroundResource(R.drawable.toast_bg);
            }
            // The toast appears yOffset pixels below the top edge. Failures are only printed.
            toast.setGravity(Gravity.TOP, 0, this.yOffset);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
