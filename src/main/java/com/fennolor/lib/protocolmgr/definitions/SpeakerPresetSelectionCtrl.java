package com.fennolor.lib.protocolmgr.definitions;

/** The speaker presets (the spread of the sound) and the operations that set or ask for the active one. */
public class SpeakerPresetSelectionCtrl {

    /** Sets the speaker's active preset, or asks which one is active. */
    public enum OPERATIONS {
        SET(0),
        GET(1);

        private final int value;

        private OPERATIONS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The presets, from the narrowest to the widest. */
    public enum PRESETTABLE {
        DIRECT(0),
        FOCUS(1),
        WIDE(2),
        SUPERWIDE(3);

        private final int value;

        private PRESETTABLE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
