package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

/**
 * The speaker features the app can switch on and off and give a value, such as the automatic
 * standby, and the operations that do it.
 */
public class FeatureControl {

    /** The operations on a feature: ask which features are supported and enabled, enable one, set its value. */
    public enum OPERATIONS {
        UNKNOWN(-1),
        GET_STATES(1),
        SET_ENABLED(5),
        SET_VALUE(7);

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
         * Unmatched codes give UNKNOWN, never null.
         */
        public static OPERATIONS fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

        public int getValue() {
            return value;
        }
    }

    /** The features, by id; a speaker reports feature n as bit n of its masks. */
    public enum FEATURE_ID {
        UNKNOWN(-1),
        AUTO_SLEEP(12);

        static final SparseArray<FEATURE_ID> BY_VALUE = new SparseArray<FEATURE_ID>();

        static {
            for (FEATURE_ID type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private FEATURE_ID(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes give UNKNOWN, never null.
         */
        public static FEATURE_ID fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

        public int getValue() {
            return value;
        }
    }
}
