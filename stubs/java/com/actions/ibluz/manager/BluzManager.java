/*
 * Stand-in for com.actions.ibluz.manager.BluzManager, the speaker chip maker's library, which no
 * registry serves. It holds just what the app calls: the mode the page of a source sets.
 */
package com.actions.ibluz.manager;

public class BluzManager {

    private int mode = 0;

    /** Sets the chip's mode: 0 Bluetooth, 1 SD card, 2 USB drive, 3 AUX. */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
