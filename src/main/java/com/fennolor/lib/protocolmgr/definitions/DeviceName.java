/*
 * Protocol codes for the two names a speaker keeps; getValue gives 1 or 2 rather than the ordinal.
 */
package com.fennolor.lib.protocolmgr.definitions;

public class DeviceName {

    /** The kinds of name a speaker keeps. */
    public enum TYPE {
        BLUETOOTH_NAME(1),
        PRODUCT_DISPLAY_NAME(2);

        private final int value;

        private TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
