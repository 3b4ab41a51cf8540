/*
 * Holds the LED control codes: operations, target, state, slot support, lighting modes and
 * customization values. Every enum indexes its constants by integer value in a SparseArray built
 * in its static block. OPERATIONS, SLOT_SUPPORT and CUSTOMIZATION provide fromValue, which maps
 * codes absent from the table to UNKNOWN. CUSTOMIZATION alone also returns its code through
 * getValue.
 */
package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

public class LEDControl {


    public enum OPERATIONS {
        UNKNOWN(-1),
        GET_LED_INFO(0),
        GET_SUPPORTED_MODES(0x01),
        GET_SUPPORTED_MODE_CUSTOMIZATION(0x02),
        GET_SUPPORTED_MODE_CUSTOMIZATION_PARAMETER_SUPPORT(0x03),
        SET_LED_GROUPING(0x04),
        GET_LED_GROUPING(0x05),
        SET_ENABLED(0x06),
        GET_ENABLED(0x07),
        SET_LED_MODE(0x08),
        GET_LED_MODE(0x09),
        SET_LED_MODE_CUSTOMIZATION(0x0A),
        GET_LED_MODE_CUSTOMIZATION(0x0B),
        SET_RESTART(0x0C),
        GET_LED_TRANSITION_COUNTER(0x0D),
        GET_LED_SLOT_SUPPORT(0x0E),
        SET_ACTIVE_LED_SLOT(0x0F),
        GET_ACTIVE_LED_SLOT(0x10),
        SAVE_LED_PROFILE(0x11),
        /**
         * Codes 0x12 and 0x13 are not defined, so fromValue(0x12) returns UNKNOWN, while codes on
         * either side resolve normally.
         */
        GET_LED_PROFILE_NAME_SUPPORT(0x14),
        SET_LED_PROFILE_NAME(0x15),
        GET_LED_PROFILE_NAME(0x16),
        SET_LED_PROFILE_STATE(0x17),
        GET_LED_PROFILE_STATE(0x18),
        RESTORE_LED_PROFILE(0x19),
        COPY_LED_PROFILE(0x1A),
        SWAP_LED_PROFILE(0x1B);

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

        /**
         * Two BY_VALUE lookups: the first tests for a missing code, the second returns the
         * constant, e.g. 0x08 gives SET_LED_MODE and 0x30 gives UNKNOWN.
         */
        public static OPERATIONS fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

    }

    public enum TARGET_TYPE {

        /**
         * TARGET_TYPE, LED_STATE and MODES have only their BY_VALUE tables, so resolving one of
         * their codes means calling BY_VALUE.get directly, which yields null, not UNKNOWN, for an
         * unlisted code.
         */
        UNKNOWN(-1),
        MODE(0),
        PROFILE(1);

        static final SparseArray<TARGET_TYPE> BY_VALUE = new SparseArray<TARGET_TYPE>();

        static {
            for (TARGET_TYPE type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private TARGET_TYPE(int value) {
            this.value = value;
        }
    }

    public enum LED_STATE {

        UNKNOWN(-1),
        DISABLE(0),
        ENABLE(1);

        static final SparseArray<LED_STATE> BY_VALUE = new SparseArray<LED_STATE>();

        static {
            for (LED_STATE type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private LED_STATE(int value) {
            this.value = value;
        }
    }

    public enum SLOT_SUPPORT {

        UNKNOWN(-1),
        GENERAL(0),
        SLOT_INFO(1);

        static final SparseArray<SLOT_SUPPORT> BY_VALUE = new SparseArray<SLOT_SUPPORT>();

        static {
            for (SLOT_SUPPORT type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private SLOT_SUPPORT(int value) {
            this.value = value;
        }

        /**
         * Only 0 and 1 are listed, so fromValue(2) returns UNKNOWN.
         */
        public static SLOT_SUPPORT fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

    }

    public enum MODES {

        UNKNOWN(-1),
        /**
         * Mode codes begin at 1; code 0 has no entry, so BY_VALUE.get(0) is null.
         */
        COLOUR_CYCLE(1),
        SPECTRUM_ANALYZER(2),
        STATIC(3),
        WAVE(4),
        PULSATE(5),
        BLINK(6),
        MORPH(7),
        AURORA(8);

        static final SparseArray<MODES> BY_VALUE = new SparseArray<MODES>();

        static {
            for (MODES type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private MODES(int value) {
            this.value = value;
        }

    }

    public enum CUSTOMIZATION {
        UNKNOWN(-1),
        COLOUR(1),
        COLOUR2(2),
        SPEED(0x03),
        DIRECTION(0x04),
        GRADIENT(0x05),
        /**
         * Code 0x06 is skipped between GRADIENT and LEFT_RIGHT, so fromValue(6) returns UNKNOWN.
         */
        LEFT_RIGHT(0x07);

        static final SparseArray<CUSTOMIZATION> BY_VALUE = new SparseArray<CUSTOMIZATION>();

        static {
            for (CUSTOMIZATION type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private CUSTOMIZATION(int value) {
            this.value = value;
        }

        /**
         * Same two-step lookup as the other fromValue methods: fromValue(4) gives DIRECTION, and
         * an unlisted code gives UNKNOWN.
         */
        public static CUSTOMIZATION fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

        public int getValue() {
            return value;
        }

    }

}
