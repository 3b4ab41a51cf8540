package com.fennolor.lib.protocolmgr.definitions;

public class Indication {

    /** What the speaker indicates when asked, so the user can tell which speaker it is. */
    public enum INDICATIONTYPE {
        VOICE_PROMPT(1);

        private final int value;

        private INDICATIONTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
