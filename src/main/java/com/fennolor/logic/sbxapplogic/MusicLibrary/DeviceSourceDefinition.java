package com.fennolor.logic.sbxapplogic.MusicLibrary;

public class DeviceSourceDefinition {

    /**
     * The music sources a played track came from, as the music history stores them. SD card and
     * USB drive slots take the numbers of the speaker's feature flags for them (1 to 4, 14 and
     * 15); the Wi-Fi source takes the number of DeviceMode.MODES.WIFI_PLAYBACK.
     */
    public enum MODES {
        SD_1(1),
        SD_2(2),
        SD_3(3),
        SD_4(4),
        USB_1(14),
        USB_2(15),
        RADIO(16),
        WIFI_AUDIO_1(28);

        private final int value;

        private MODES(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
