/*
 * Dialog button handler that passes device to the fragment's selection logic, which toggles its
 * connection or opens a placeholder's screen, and then clears contextDialog.
 */
package com.fennolor.apps.avatarconnect;

import android.content.DialogInterface;

import com.fennolor.logic.sbxapplogic.SbxConnectionManager;

class RemoveDeviceListener implements DialogInterface.OnClickListener {
    ConnectionFragment fragment;
    SbxConnectionManager.Device device;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConnectionFragment.selectDevice(fragment, device);
        fragment.contextDialog = null;
    }
}
