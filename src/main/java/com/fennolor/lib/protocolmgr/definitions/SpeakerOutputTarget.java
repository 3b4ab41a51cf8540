package com.fennolor.lib.protocolmgr.definitions;

public class SpeakerOutputTarget {

    /** What an output-target command does. */
    public enum OPERATIONS {
        SET_OUTPUT(1),
        GET_OUTPUT(2);

        private final int value;

        private OPERATIONS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The outputs the speaker can play to, one bit each. */
    public enum OUTPUTMASK {
        LINE_OUT(1L),
        POWER_AMP_OUT(2L),
        HEADPHONE(4L),
        RCA_OUT(8L),
        BT_OUT(16L);

        private final long value;

        private OUTPUTMASK(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
