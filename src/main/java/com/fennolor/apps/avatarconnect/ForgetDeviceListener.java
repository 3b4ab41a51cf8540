/*
 * Dialog button handler that forgets a remembered device. It disconnects first when wasConnected,
 * resets the active device when wasActive, asks the connection manager to forget the device, then
 * posts one MSG_REFRESH and clears contextDialog. The fragment, device and both flags must be set
 * before a click arrives.
 */
package com.fennolor.apps.avatarconnect;

import android.content.DialogInterface;

import com.fennolor.logic.sbxapplogic.SbxConnectionManager;

class ForgetDeviceListener implements DialogInterface.OnClickListener {
    ConnectionFragment fragment;
    boolean wasConnected;
    SbxConnectionManager.Device device;
    boolean wasActive;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(wasConnected) {
            ConnectionFragment.selectDevice(fragment, device);
        }
        if (wasActive) {
            fragment.connectionManager.resetActiveDevice();
        }
        fragment.connectionManager.forgetDevice(device);
        if (fragment.messageHandler != null) {
            fragment.messageHandler.removeMessages(ConnectionFragment.MSG_REFRESH);
            fragment.messageHandler.sendEmptyMessage(ConnectionFragment.MSG_REFRESH);
        }
        fragment.contextDialog = null;
    }
}
