/*
 * Dialog button listener that dismisses the dialog whichever button was pressed.
 */
package com.fennolor.apps.avatarconnect;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
