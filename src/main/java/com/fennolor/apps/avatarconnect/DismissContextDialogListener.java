/*
 * Clears the fragment's contextDialog field when a dialog button is pressed, and does nothing
 * else.
 */
package com.fennolor.apps.avatarconnect;

import android.content.DialogInterface;

class DismissContextDialogListener implements DialogInterface.OnClickListener {
    ConnectionFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.contextDialog = null;
    }
}
