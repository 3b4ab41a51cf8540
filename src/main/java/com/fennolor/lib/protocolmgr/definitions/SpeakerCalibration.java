package com.fennolor.lib.protocolmgr.definitions;

/**
 * Speaker calibration: the operations that set and read each channel's level and delay, the
 * calibration mode and the test tone, with the channels they address.
 */
public class SpeakerCalibration {

    public enum OPERATIONS {
        SET_MODE(0x01),
        GET_MODE(0x02),
        SET_LEVEL(0x03),
        GET_LEVEL(0x04),
        SET_DELAY(0x05),
        GET_DELAY(0x06),
        SET_CALIBRATION_TONE(0x07);

        private final int value;

        private OPERATIONS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The mode SET_MODE puts the speaker in: level or delay calibration, or none.
     */
    public enum CALIBRATIONMODE {
        NOT_CALIBRATION_MODE(0x00),
        CALIBRATION_LEVEL_MODE(0x01),
        CALIBRATION_DELAY_MODE(0x02);

        private final int value;

        private CALIBRATIONMODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Whether the audio that is playing goes on during calibration mode or is muted.
     */
    public enum CALIBRATIONFLAG {
        KEEP_ACTIVE_AUDIO(0x00),
        MUTE_ACTIVE_AUDIO(0x01);

        private final int value;

        private CALIBRATIONFLAG(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The channels, by id. The tone operation takes a mask of channels, where channel n is bit n
     * (1 << value): FRONT_LEFT is 0 with mask 0x01, TOP_RIGHT is 9 with mask 0x200.
     */
    public enum CHANNELMASK {
        FRONT_LEFT(0),
        FRONT_RIGHT(1),
        FRONT_CENTER(2),
        SUBWOOFER(3),
        REAR_LEFT(4),
        REAR_RIGHT(5),
        SIDE_LEFT(6),
        SIDE_RIGHT(7),
        TOP_LEFT(8),
        TOP_RIGHT(9);

        private final int value;

        private CHANNELMASK(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public long getMask() {
            return 1L << value;
        }
    }

    /**
     * The kinds of adjustment a speaker may support.
     */
    public enum SUPPORTTYPE {
        LEVEL(0x00),
        DELAY(0x01);

        private final int value;

        private SUPPORTTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
