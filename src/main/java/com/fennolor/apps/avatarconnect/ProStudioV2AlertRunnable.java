/*
 * Shows a cancellable alert dialog for ProStudioFragmentV2 with the icon, title resource and
 * message fields, then registers it with MainActivity. All fields must be set before run.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

class ProStudioV2AlertRunnable implements Runnable {
    Drawable icon;
    int titleRes;
    String message;
    ProStudioFragmentV2 fragment;

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getContext());
        builder.setTitle(this.titleRes).setIcon(this.icon).setMessage(this.message).setCancelable(true).setPositiveButton(this.fragment.getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        // builder.show() creates and displays the dialog in one call, so it is already on screen
        // when it is registered.
        AlertDialog dialog = builder.show();
        MainActivity.registerDialog(dialog);
    }
}
