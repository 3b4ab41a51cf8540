/*
 * Builds and shows a cancelable alert on the fragment's activity, using the title resource, icon
 * and message held in its fields, with an OK button whose handler does nothing beyond the dialog
 * closing. The style helper is called after show(), so it works on a dialog that has already been
 * created and displayed.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

class AlertRunnable implements Runnable {
    int titleId;
    Drawable icon;
    String message;
    ConnectionFragment fragment;
    @Override
    public void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
        alert.setTitle(titleId)
            .setIcon(icon)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(fragment.getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichEq) {
                            // do nothing
                        }
                    });
        AlertDialog dialog = alert.create();
        dialog.show();
        MainActivity.applyDialogStyle(dialog);
    }
}
