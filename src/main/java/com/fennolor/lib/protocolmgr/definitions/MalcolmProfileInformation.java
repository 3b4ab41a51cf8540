/*
 * Collects the codes that describe audio profiles: the get or set operation, the profile kind,
 * output targets, output types, and two profile tables. Every enum indexes its constants by
 * integer in a SparseArray filled in declaration order. Only OPERATION provides fromValue.
 * GENRETYPE has no accessor beyond its table, and the other enums return their code through
 * getValue.
 */
package com.fennolor.lib.protocolmgr.definitions;

import android.util.SparseArray;

public class MalcolmProfileInformation {


    public enum OPERATION {
        UNKNOWN(-1),
        SET(0),
        GET(1);
        static final SparseArray<OPERATION> BY_VALUE = new SparseArray<OPERATION>();

        static {
            for (OPERATION type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private OPERATION(int value) {
            this.value = value;
        }

        /**
         * Only 0 and 1 are listed, so fromValue(2) returns UNKNOWN, and so does fromValue(-1),
         * since UNKNOWN is stored under -1.
         */
        public static OPERATION fromValue(int pValue) {
            return BY_VALUE.get(pValue) == null ? UNKNOWN : BY_VALUE.get(pValue);
        }

        public int getValue() {
            return value;
        }

    }

    public enum PROFILE_TYPE {
        UNKNOWN(-1),
        PLAYBACK(0),
        RECORD(1),
        DEVICE(2),
        SIREN(3),
        GRAPHIC_EQ(4);

        static final SparseArray<PROFILE_TYPE> BY_VALUE = new SparseArray<PROFILE_TYPE>();

        static {
            for (PROFILE_TYPE type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private PROFILE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    public enum GENRE_OUTPUT_TYPE {
        UNKNOWN(-1),
        CURRENT_SPEAKER(0),
        CURRENT_HEADPHONE(1),
        DEFAULT_SPEAKER(2),
        DEFAULT_HEADPHONE(3),
        /**
         * CURRENT_ACTIVE uses 14, which leaves codes 4–13 with no entry in BY_VALUE.
         */
        CURRENT_ACTIVE(14),
        /**
         * DEFAULT shares 1 with CURRENT_HEADPHONE, and the static block puts DEFAULT second, so
         * BY_VALUE.get(1) returns DEFAULT while getValue() returns 1 for both constants.
         */
        DEFAULT(1);

        static final SparseArray<GENRE_OUTPUT_TYPE> BY_VALUE = new SparseArray<GENRE_OUTPUT_TYPE>();

        static {
            for (GENRE_OUTPUT_TYPE type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private GENRE_OUTPUT_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum GENRETYPE {
        UNKNOWN(-1),
        SPEAKER(0),
        HEADPHONE(1),
        LINE_OUT(2),
        RESERVE(3),
        /**
         * ACTIVE is 7, so codes 4–6 have no entry; this enum has no getValue or fromValue.
         */
        ACTIVE(7);

        static final SparseArray<GENRETYPE> BY_VALUE = new SparseArray<GENRETYPE>();

        static {
            for (GENRETYPE type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private GENRETYPE(int value) {
            this.value = value;
        }
    }

    public enum MALCOLM_PROFILE_SUB_TYPE_TABLE {
        /**
         * UNKNOWN is 0 here, not -1, so BY_VALUE.get(0) yields UNKNOWN and the listed sub-types
         * start at 1.
         */
        UNKNOWN(0),
        PERSONAL_SOUND_1(1),
        PERSONAL_SOUND_2(2),
        PERSONAL_SOUND_3(3);

        static final SparseArray<MALCOLM_PROFILE_SUB_TYPE_TABLE> BY_VALUE = new SparseArray<MALCOLM_PROFILE_SUB_TYPE_TABLE>();

        static {
            for (MALCOLM_PROFILE_SUB_TYPE_TABLE type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private MALCOLM_PROFILE_SUB_TYPE_TABLE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MALCOLM_PROFILE_TYPE_TABLE {
        /**
         * As in the sub-type table, 0 is UNKNOWN and the listed types run without gaps from 1 to
         * 17.
         */
        UNKNOWN(0),
        DEFAULT(1),
        MOVIE(2),
        MUSIC(3),
        ACTION_ADVENTURE(4),
        DRIVING_SIMULATION(5),
        REAL_TIME_STRATEGY(6),
        FIRST_PERSON_SHOOTER(7),
        NIGHT(8),
        GAMING(9),
        VOICE(10),
        NEUTRAL(11),
        SPORTS(12),
        FATAL1_TY(13),
        AUDIOPHILE(14),
        TV_SERIES(15),
        PERSONAL_SOUND(16),
        KARAOKE(17);

        static final SparseArray<MALCOLM_PROFILE_TYPE_TABLE> BY_VALUE = new SparseArray<MALCOLM_PROFILE_TYPE_TABLE>();

        static {
            for (MALCOLM_PROFILE_TYPE_TABLE type : values()) {
                BY_VALUE.put(type.value, type);
            }
        }

        private final int value;

        private MALCOLM_PROFILE_TYPE_TABLE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
}
