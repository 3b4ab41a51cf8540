/*
 * Protocol codes for the sources the speaker plays from.
 */
package com.fennolor.lib.protocolmgr.definitions;

public class DeviceMode {

    /** The speaker's sources, the mode it plays from. */
    public enum MODES {
        BLUETOOTH(0),
        SD_PLAYBACK(1),
        USB_FLASH_DRIVE_PLAYBACK(2),
        AUX_PLAYBACK(3),
        /**
         * The codes jump from 3 to 23, and getValue gives each mode's code rather than its
         * ordinal, so HDMI_PLAYBACK sends 23.
         */
        HDMI_PLAYBACK(23),
        RCA_PLAYBACK(24),
        OPTICAL_PLAYBACK(25),
        OTT_PLAYBACK(26),
        HDMI_ARC_PLAYBACK(27),
        WIFI_PLAYBACK(28);

        private final int value;

        private MODES(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
