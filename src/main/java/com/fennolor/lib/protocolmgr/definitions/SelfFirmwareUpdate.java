package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

/**
 * The speaker's own firmware update: the operations the app asks for and the states the update
 * goes through.
 */
public class SelfFirmwareUpdate {

    /**
     * GET_SUPPORT asks whether the speaker updates itself, GET_STATE for the update's state,
     * SET_STATE moves the update to a state (starts a check or the upgrade), GET_LAST_CHECK asks
     * when the speaker last looked for an update.
     */
    public enum OPERATIONS {
        UNKNOWN(-1),
        GET_SUPPORT(0),
        GET_STATE(1),
        SET_STATE(2),
        GET_LAST_CHECK(3);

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

    /**
     * The update's states, in the order an update passes them: a check, a found update waiting to
     * be downloaded, the download, the downloaded update waiting to be installed, the install; then
     * idle again.
     */
    public enum STATES {
        UNKNOWN(-1),
        IDLE(0),
        CHECKING_UPDATE(1),
        UPDATE_AVAILABLE_AWAITING_DOWNLOAD(2),
        DOWNLOADING_IN_PROGRESS(3),
        DOWNLOAD_READY_WAITING_INITIATE(4),
        UPGRADING_IN_PROGRESS(5);

        static final SparseArray<STATES> BY_VALUE = new SparseArray<STATES>();

        static {
            for (STATES type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private STATES(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes give UNKNOWN, never null.
         */
        public static STATES fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

        public int getValue() {
            return value;
        }
    }
}
