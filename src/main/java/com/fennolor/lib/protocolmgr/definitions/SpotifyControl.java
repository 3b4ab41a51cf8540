package com.fennolor.lib.protocolmgr.definitions;

public class SpotifyControl {

    /** The operations on the speaker's Spotify presets and its Spotify stream. */
    public enum OPERATIONS {
        GET_NUM_PRESET(1),
        GET_PRESET_EMPTY_MASK(2),
        SAVE_PRESET(3),
        PLAY_PRESET(4),
        DELETE_PRESET(5),
        SET_SPOTIFY_NAME(6),
        GET_STREAMING_STATE(7);

        private final int value;

        private OPERATIONS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
