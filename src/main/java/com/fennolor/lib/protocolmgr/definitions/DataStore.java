package com.fennolor.lib.protocolmgr.definitions;

/**
 * The speaker's data store: values the app keeps on the speaker, by index.
 */
public class DataStore {

    /**
     * DIST_UNIT is the distance unit (1 meters, 2 feet, 3 time), DIST_FROM_MAIN and DIST_FROM_SUB the
     * listener's distance from the main speaker and from the subwoofer in centimeters.
     */
    public enum DATA_INDEX_TABLE {
        DIST_UNIT(0x00),
        DIST_FROM_MAIN(0x01),
        DIST_FROM_SUB(0x02);

        private final int value;

        private DATA_INDEX_TABLE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
