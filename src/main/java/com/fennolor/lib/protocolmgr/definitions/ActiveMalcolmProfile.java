package com.fennolor.lib.protocolmgr.definitions;

public class ActiveMalcolmProfile {

    /** Sets the speaker's active sound profile, or asks which one is active. */
    public enum OPERATION {
        SET(0),
        GET(1);

        private final int value;

        private OPERATION(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
