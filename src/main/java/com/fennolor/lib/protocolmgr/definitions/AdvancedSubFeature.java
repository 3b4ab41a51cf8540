/*
 * Defines advanced sub-feature flags, each pairing a bit position with the single-bit mask at that
 * position, so a feature bitfield can be tested against getMask().
 */
package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

public class AdvancedSubFeature {

    public enum FEATUREMASK {
        UNKNOWN(-1, 0x0),
        /**
         * value is the bit index and mask is 1 shifted by it: LED_CONTROL has value 4 and mask 1
         * << 4 = 16, so a field of 0x12 has LED_CONTROL (16) and ROOM_CALIBRATION (2) set.
         */
        BLUETOOTH_AUTO_CONNECT(0, 0x01),
        ROOM_CALIBRATION(1, 0x02),
        BLUETOOTH_MODULAR_SYSTEM_SETUP(2, 1 << 2),
        I2C_PASSTHROUGH(3, 1 << 3),
        LED_CONTROL(4, 1 << 4),
        JACK_SELECTOR_CONTROL(5, 1 << 5),
        DEVICE_DISPLAY_TIME_CONTROL(6, 1 << 6),
        WHITE_NOISE(7, 1 << 7),
        CUSTOM_EQ_CONTROL(8, 1 << 8),
        WIFI_SETUP(9, 1 << 9),
        DOLBY_SPEAKER_CALIBRATION(10, 1 << 10),
        DOLBY_CONTROL(11, 1 << 11),
        KARAOKER_CONTROL(12, 1 << 12),
        DELAY_CONTROL(13, 1 << 13),
        RESERVED(14, 1 << 14),
        SPOTIFY_CONTROL(15, 1 << 15),
        HDMI_CONTROL(16, 1 << 16),
        PLAYBACK_UI_CONTROL(17, 1 << 17),
        DTS_CONTROL(18, 1 << 18);

        /**
         * Keyed by value, with -1 for UNKNOWN; this enum has no lookup method of its own.
         */
        static final SparseArray<FEATUREMASK> BY_VALUE = new SparseArray<FEATUREMASK>();

        static {
            for (FEATUREMASK type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final long mask;
        private final int value;

         FEATUREMASK(int value, long mask) {
            this.value = value;
            this.mask = mask;
        }

        public long getMask() {
            return mask;
        }

    }
}
