/*
 * Clears the fragment's contextDialog field when a dialog is cancelled, so onDestroy has nothing
 * left to dismiss.
 */
package com.fennolor.apps.avatarconnect;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnCancelListener {
    ConnectionFragment fragment;
    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.contextDialog = null;
    }
}
