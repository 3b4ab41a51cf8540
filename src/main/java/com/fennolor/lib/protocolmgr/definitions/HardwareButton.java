/*
 * Lists hardware button identifiers with their bitmasks, the operation codes for querying and
 * setting buttons, and button option codes. Each enum fills a SparseArray from its own constants
 * when the enum is first loaded. Where fromValue exists, it turns a received integer back into a
 * constant and falls back to UNKNOWN for codes that are not listed.
 */
package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

public class HardwareButton {

    public enum BUTTONS {
        UNKNOWN(-1, 0x0),
        /**
         * From SBX to NIGHT the mask is 1 shifted by value minus one: VIP has value 17 and mask
         * 65536 = 1 << 16, and XFI has value 25 and mask 1 << 24.
         */
        SBX(1, 1),
        SCOUT(2, 2),
        DIALOG_PLUS(3, 4),
        VOICE_FOCUS(4, 8),
        MIC_MUTE(5, 16),
        BT_CONNECT(6, 32),
        BT_CALL_PICKUP(7, 64),
        MASTER_MUTE(8, 128),
        NOISE_REDUCTION(9, 256),
        MP3_PLAY_PAUSE(10, 512),
        MP3_PREVIOUS_TRACK(11, 1024),
        MP3_NEXT_TRACK(12, 2048),
        MP3_PREVIOUS_FOLDER(13, 4096),
        MP3_NEXT_FOLDER(14, 8192),
        MP3_VOICE_PLAYBACK_START_STOP(15, 16384),
        MP3_VOICE_RECORD_START_STOP(16, 32768),
        VIP(17, 65536),
        MEGAPHONE(18, 131072),
        ROAR(19, 262144),
        VXX(20, 524288),
        MEGAPHONE_VOICEFX_SHORTCUT(21, 1048576),
        SCREAM(22, 2097152),
        TERRABASS(23, 4194304),
        SUPERWIDE(24, 8388608),
        XFI(25, 1 << 24),
        XFI_SUPERWIDE(26, 1 << 25),
        NIGHT(27, 1 << 26),
        /**
         * These two carry their own shifts, 30 and 41, with values 34 and 41.
         */
        MULTI_FUNC_BTN(34, 1 << 30),
        /**
         * 1L is needed because an int shift uses only the low five bits of its count, so 1 << 41
         * would give 1 << 9 = 512, the mask of MP3_PLAY_PAUSE.
         */
        SOURCE(41, 1L << 41);


        static final SparseArray<BUTTONS> BY_VALUE = new SparseArray<BUTTONS>();

        static {
            for (BUTTONS type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final long mask;
        private final int value;

        private BUTTONS(int value, long mask) {
            this.value = value;
            this.mask = mask;
        }

        /**
         * Looks the code up in BY_VALUE: fromValue(3) gives DIALOG_PLUS, and fromValue(28), which
         * no constant uses, gives UNKNOWN.
         */
        public static BUTTONS fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

        public int getValue() {
            return value;
        }

    }

    public enum OPERATIONS {
        UNKNOWN(-1),
        /**
         * Operation codes run without gaps from 0x05 to 0x0C, so fromValue of anything outside
         * that range, such as 0x04, returns UNKNOWN.
         */
        HW_SUPPORT(0x05),
        HW_BTN_SUPPORTED_STATE(0x06),
        HW_BTN_SET(0x07),
        HW_BTN_GET(0x08),
        HW_BTN_GET_ENABLE_STATE(0x09),
        HW_BTN_SUPPORTED_OPTION(0x0A),
        HW_BTN_SET_ENABLE_STATE_OPTION(0x0B),
        HW_BTN_GET_ENABLE_STATE_OPTION(0x0C);


        static final SparseArray<OPERATIONS> BY_VALUE = new SparseArray<OPERATIONS>();

        static {
            for (OPERATIONS type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private OPERATIONS(int value) {
            this.value = value;
        }

        public static OPERATIONS fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

        public int getValue() {
            return value;
        }
    }

    public enum BUTTON_OPTION {
        UNKNOWN(-1),
        /**
         * Option codes start at 0 and this enum offers no fromValue; an incoming code can only be
         * resolved through BY_VALUE, which returns null for unlisted codes.
         */
        X_FI_SUPERWIDE_MODE_1(0),
        X_FI_SUPERWIDE_MODE_2(0x01),
        X_FI_NIGHT(0x02),
        DOLBY_NIGHT(0x03);

        static final SparseArray<BUTTON_OPTION> BY_VALUE = new SparseArray<BUTTON_OPTION>();

        static {
            for (BUTTON_OPTION type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private BUTTON_OPTION(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
}
