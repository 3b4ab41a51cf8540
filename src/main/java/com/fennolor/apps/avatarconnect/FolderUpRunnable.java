package com.fennolor.apps.avatarconnect;

/**
 * Delayed step that sends selectItem(-1), up one folder, to the device, then drops the last entry
 * from MusicFolderFragmentV2's folder list.
 */
class FolderUpRunnable implements Runnable {


    FolderUpRunnable(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;

    @Override
    public void run() {
        Log.debug("AvatarConnect.MainActivity", "postDelayed  openMusicFolder - 1");
        activity.controller.getRemoteManager().selectItem(-1);
        MusicFolderFragmentV2.removeLastFolderEntry();
    }
}
