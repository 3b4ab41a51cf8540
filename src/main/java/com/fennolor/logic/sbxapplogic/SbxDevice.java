package com.fennolor.logic.sbxapplogic;

/**
 * A speaker the app knows, with what the speaker has reported about itself. The speaker's answers
 * name these fields: SbxRemoteManager writes each answered value into the field of that name.
 */
public class SbxDevice {

    /** Bluetooth speaker, reached over RFCOMM. */
    public static final int TYPE_BLUETOOTH = 2;

    /** Wi-Fi speaker, reached over TCP. */
    public static final int TYPE_WIFI = 3;

    /** The port a Wi-Fi speaker listens on. */
    public static final int WIFI_PORT = 8081;

    /** Bluetooth address, or the IP address of a Wi-Fi speaker; null while none is chosen. */
    public String address = null;

    /** TCP port of a Wi-Fi speaker. */
    public int port = WIFI_PORT;

    /** The speaker's own id, as it reports it. */
    public String deviceId = null;

    /** TYPE_BLUETOOTH, TYPE_WIFI, or 0 while none is chosen. */
    public int type = 0;

    /** The speaker's model name, as DeviceUtils' name checks take it; null while none is known. */
    public String deviceType = null;

    /** The name shown for the speaker. */
    public String friendlyName = null;

    /** The name the speaker reported last, of the kind nameType (DeviceName.TYPE). */
    public String deviceName = null;

    public int nameType = 0;

    public String firmwareVersion = null;

    public int subwooferCount = 0;

    /** Set once the connected speaker has answered its first status. */
    public boolean ready = false;

    /** How many firmware updates the speaker has waiting. */
    public int firmwareUpdateCount = 0;

    /** What the speaker plays: 1 music of its own (generic), 2 a music service (vendor). */
    public int kbPlayingMode = 0;

    /** Play state (1 playing), track and album art resource of each playing mode. */
    public int genericPlayState = 0;
    public String genericTrackTitle = null;
    public String genericTrackName = null;
    /** The address the speaker plays that track from (/media/usb/<folder>/<file>), the form playFile takes. */
    public String urlPath = null;
    public int genericAlbumArt = 0;
    public int vendorPlayState = 0;
    public String vendorTrackTitle = null;
    public String vendorTrackName = null;
    public int vendorAlbumArt = 0;

    // --- fields of the home group ---

    /** The slot of the source the speaker plays from (SD card 0 to 3, USB drive 0 to 1, HDMI 0 to 3...). */
    public int deviceModeIndex = 0;

    /** Set once the speaker has taken up the source it was switched to; the app clears it before a switch. */
    public boolean isModeReady = false;

    /** How far the speaker is with a source switch; 5 once the new source is ready. */
    public int modeStatus = 0;

    /** Which inputs are available now (the source cards that can be chosen). */
    public boolean bluetoothEnabled = false;
    public boolean hdmi1Enabled = false;
    public boolean hdmi2Enabled = false;
    public boolean hdmi3Enabled = false;
    public boolean hdmi4Enabled = false;
    public boolean optical1Enabled = false;
    public boolean optical2Enabled = false;
    public boolean androidTvEnabled = false;
    public boolean wifiAudioEnabled = false;
    public boolean rcaEnabled = false;
    public boolean hdmiArcEnabled = false;
    public boolean aux1Enabled = false;

    /** Which outputs are available now. */
    public boolean speakerOutputEnabled = false;
    public boolean bluetoothHeadphoneOutputEnabled = false;
    public boolean rcaOutputEnabled = false;

    /** The outputs the speaker plays to, SpeakerOutputTarget.OUTPUTMASK bits. */
    public long activeOutputMask = 0;

    /** The names the user gave the sources; null until the speaker has told them. */
    public String bluetoothName = null;
    public String hdmi1Name = null;
    public String hdmi2Name = null;
    public String hdmi3Name = null;
    public String hdmi4Name = null;
    public String optical1Name = null;
    public String optical2Name = null;
    public String androidTvName = null;
    public String wifiAudioName = null;
    public String rcaName = null;
    public String hdmiArcName = null;
    public String aux1Name = null;
    public String sd1Name = null;
    public String sd2Name = null;
    public String sd3Name = null;
    public String sd4Name = null;
    public String usb1Name = null;
    public String usb2Name = null;

    /** Set when music was put on an SD card or USB drive slot, until the recent screen has taken it up. */
    public boolean sd1Pending = false;
    public boolean sd2Pending = false;
    public boolean sd3Pending = false;
    public boolean sd4Pending = false;
    public boolean usb1Pending = false;
    public boolean usb2Pending = false;

    /**
     * The Bluetooth headphones the speaker knows ("bluetoothHeadphones") and those it found in a
     * scan ("discoveredHeadphones"): one "address,state,name" entry a headphone, ';' between
     * them (state a BluetoothHeadphoneState name).
     */
    public String bluetoothHeadphones = "";
    public String discoveredHeadphones = "";

    /** The address of the headphone the speaker plays to, and where the connection stands (BluetoothHeadphoneState name). */
    public String headphoneAddress = "";
    public String headphoneState = "initialising";

    /** Whether the XFi hardware button is on, and whether the speaker has Dolby and has it on (the dashboard's toggle cards). */
    public boolean xfiEnabled = false;
    public boolean dolbySupported = false;
    public boolean dolbyEnabled = false;

    /** The play mode of the speaker's own music (SbxRemoteManager.setPlayMode): 3 plays all tracks of the source shuffled. */
    public int playMode = 0;

    /** The card the dashboard's "shuffle all" played from, for the SD card and the USB drive. */
    public int sdShuffleItem = 0;
    public int usbShuffleItem = 0;

    // --- fields of the music group ---

    /** Which storage slots hold music: the SD cards 1 to 4 and the USB drives 1 and 2. */
    public boolean sdCard1Enabled = false;
    public boolean sdCard2Enabled = false;
    public boolean sdCard3Enabled = false;
    public boolean sdCard4Enabled = false;
    public boolean usb1Enabled = false;
    public boolean usb2Enabled = false;

    /** The order the storage sources are shown in, as "card_sdcard_1" ... "card_usb_2" tags; empty for the default order. */
    public final java.util.ArrayList<String> swappableModes = new java.util.ArrayList<String>();

    /** How deep the speaker's listing is: 0 at the top of a storage source, 1 in its root folder, and so on. */
    public int musicFolderLevel = 0;

    /** The page of the listing the speaker shows, and how many pages it has. */
    public int scrollLevel = 0;
    public int scrollCounter = 0;

    /** The folder the speaker plays from. */
    public String currentFolderName = null;

    /** The rows the folder browser shows above the listing (its breadcrumb), and the entries of the listing. */
    public final java.util.ArrayList<MusicPlaylistItem> musicItemsCache = new java.util.ArrayList<MusicPlaylistItem>();
    public final java.util.ArrayList<MusicPlaylistItem> playlistEntries = new java.util.ArrayList<MusicPlaylistItem>();

    /** The folders the browser has opened, from the source's root: the breadcrumb. */
    public final java.util.ArrayList<String> folderPath = new java.util.ArrayList<String>();

    /** The number of tracks on the storage source the speaker plays from; -1 until it tells. */
    public int musicListSize = -1;

    /** The tracks of that source by number (null where not yet loaded), and the last number asked for. */
    public final java.util.ArrayList<MusicPlaylistItem> musicList = new java.util.ArrayList<MusicPlaylistItem>();
    public int lastRequestedIndex = -1;

    /** The number of the track the speaker plays, and the row the now-playing list scrolls to once (-1: none). */
    public int currentTrackIndex = 0;
    public int refreshTrackIndex = -1;

    /** The tracks the last search found. */
    public final java.util.ArrayList<MusicPlaylistItem> searchResults = new java.util.ArrayList<MusicPlaylistItem>();

    /** The AdvancedSubFeature.FEATUREMASK bits of the features the speaker has. */
    public long advancedSubFeatures = 0;

    /** The Spotify preset slots, which of them hold a preset (bit n for slot n), and whether Spotify streams now. */
    public int spotifyPresetCount = 0;
    public int spotifyPresetMask = 0;
    public boolean spotifyActive = false;

    // --- fields of the sound group ---

    /**
     * The speaker's sound profiles, as it reports them: one packed word a profile
     * (MalcolmProfileInfoItem), comma-separated, in the speaker's order.
     */
    public String malcolmProfileInfo = "";

    /** The packed words of malcolmProfileInfo, as numbers. */
    public final java.util.List<Integer> malcolmProfileInfoValues = new java.util.AbstractList<Integer>() {
        @Override
        public Integer get(int index) {
            return Integer.valueOf(malcolmProfileInfo.split(",")[index].trim());
        }

        @Override
        public int size() {
            return malcolmProfileInfo == null || malcolmProfileInfo.isEmpty() ? 0 : malcolmProfileInfo.split(",").length;
        }
    };

    /** The profiles of malcolmProfileInfo, decoded. */
    public final java.util.List<MalcolmProfileInfoItem> malcolmProfileInfoList = new java.util.AbstractList<MalcolmProfileInfoItem>() {
        @Override
        public MalcolmProfileInfoItem get(int index) {
            return MalcolmProfileInfoItem.fromValue(malcolmProfileInfoValues.get(index));
        }

        @Override
        public int size() {
            return malcolmProfileInfoValues.size();
        }
    };

    /**
     * The active sound profile: its type (MalcolmProfileInformation.PROFILE_TYPE) and its
     * position among the sound profile cards; -1 while the speaker has not told.
     */
    public int activeProfileType = -1;
    public int activeProfile = -1;

    /** The option of the XFi/SuperWide button (HardwareButton.BUTTON_OPTION), and of the Night button. */
    public int hwButtonOptionState = 0;
    public int nightActiveMode = 2;

    /** The active speaker preset, a SpeakerPresetSelectionCtrl.PRESETTABLE value. */
    public int activeSpeakerPresetCtrl = 0;

    /** Whether the speaker has the smart EQ page. */
    public boolean smartEqSupported = false;

    /** Whether the speaker's equalizer is on. */
    public boolean eq = true;

    /** The step of the Dolby dynamic range scale (0 to 100). */
    public int dolbyRangeScaleStep = 1;

    /**
     * DTS: whether it is on and its alternative mode, the dynamic range compression level (0, 30,
     * 70 or 100), and the dialog control (on, level, maximum and step).
     */
    public boolean dtsEnableState = false;
    public boolean dtsAltState = false;
    public int dtsCompressionLevel = 0;
    public boolean dtsDialogControlEnabled = false;
    public int dtsDialogControlLevel = 0;
    public int dtsDialogControlMax = 6;
    public int dtsDialogControlStep = 1;

    /** The ProStudio mode the speaker is in (ProStudioFragmentV2's MODE_ and tab values). */
    public int modeIndex = 0;

    /** The speaker's equalizer preset, by its position in the equalizer tables. */
    public int eqPresetIndex = 0;

    /**
     * The slot the custom sound profile of the Dolby screen is stored under: the position of the
     * PersonalSound1 card among the sound profile cards.
     */
    public int profileGroup = 5;

    // --- fields of the settings group ---

    /** The settings a speaker has out of the box, which restoreDefaultSettings puts back. */
    public static final int DEFAULT_VOICE_PROMPT_MODE = 1;
    public static final int DEFAULT_AUTO_STANDBY_TIME = 30;

    /** The speaker's voice prompts: 0 off, 1 tones and voice, 2 tones only; -1 while not known. */
    public int voicePromptMode = -1;

    /** How many voice prompt modes the speaker offers; 0 hides the choice. */
    public int voicePromptModeCount = 0;

    /** The voice prompt modes the speaker offers, as it reports them: their values, comma-separated. */
    public String voicePromptModeList = "";

    /** The voice prompt modes the speaker offers, in its order: voicePromptModeList as numbers. */
    public final java.util.List<Integer> voicePromptModes = new java.util.AbstractList<Integer>() {
        @Override
        public Integer get(int index) {
            return Integer.valueOf(voicePromptModeList.split(",")[index].trim());
        }

        @Override
        public int size() {
            return voicePromptModeList == null || voicePromptModeList.isEmpty() ? 0 : voicePromptModeList.split(",").length;
        }
    };

    /** Minutes without sound before the speaker goes to standby (the AUTO_SLEEP feature's value). */
    public int autoStandbyTime = 0;

    /** Whether the speaker shuts itself down when idle, as the settings screen last set it. */
    public boolean autoShutdown = false;

    /** The FeatureControl.FEATURE_ID features the speaker supports and has enabled, bit n for feature n. */
    public int supportedFeatures = 0;
    public int enabledFeatures = 0;

    /** Whether the speaker updates its own firmware. */
    public boolean firmwareUpdateSupported = false;

    /** Where the firmware update stands, a SelfFirmwareUpdate.STATES value; -1 while not known. */
    public int firmwareState = -1;

    /** When the speaker last looked for a firmware update, in seconds since 1970; 0 for never. */
    public long firmwareLastCheck = 0;

    /** The SelfFirmwareUpdate.OPERATIONS value the speaker's last firmware answer reports. */
    public int firmwareOperation = 0;

    /** The id of the firmware the speaker runs, as its update knows it. */
    public String firmwareDeviceId = null;

    /** The firmware version with its build, when the speaker reports one. */
    public String fullFirmwareVersion = null;

    public String serialNumber = null;

    public String macAddress = null;

    /** Puts this copy of the speaker's settings back to how the speaker has them out of the box. */
    public void restoreDefaultSettings() {
        voicePromptMode = DEFAULT_VOICE_PROMPT_MODE;
        autoStandbyTime = DEFAULT_AUTO_STANDBY_TIME;
        autoShutdown = true;
        enabledFeatures |= 1 << com.fennolor.lib.protocolmgr.definitions.FeatureControl.FEATURE_ID.AUTO_SLEEP.getValue();
    }

    // --- fields of the account group ---

    // --- fields of the playback group ---

    /**
     * The now-playing track of the speaker's own music (genericTrackTitle, genericTrackName and
     * genericPlayState above: 1 playing, 2 paused, 0 stopped): its artist, its length and the play
     * position in ms, and its index in the source's playlist.
     */
    public String artist = null;
    public long duration = 0;
    public long position = 0;
    public int trackIndex = 0;

    /**
     * The repeat mode (0 off, 1 repeat one, 2 repeat all; 3 shuffle on the older models) and the
     * shuffle mode (0 off, 1 on) of the playlist.
     */
    public int repeatMode = 0;
    public int shuffleMode = 0;

    /** Whether the speaker is muted. */
    public boolean muted = false;

    /** The Roar level (0 off, 1 on). */
    public int roarLevel = 0;

    /** The XFi/SuperWide and Night hardware buttons: whether each is on, and whether it can be used. */
    public boolean superWideOn = false;
    public boolean superWideEnabled = false;
    public boolean nightOn = false;
    public boolean nightEnabled = false;

    /** The hardware buttons the speaker has, bit value-1 for each HardwareButton.BUTTONS value. */
    public long supportedButtons = 0;

    /** False while the storage source has nothing the speaker can play. */
    public boolean playbackAvailable = true;

    /** Set once the USB playback hint has been shown for this speaker. */
    public boolean playbackHintShown = false;

    /**
     * The recording: its state (0 recording, 1 paused, 2 stopped, -1 none yet), the elapsed time
     * of the recording under way and the length of the last one finished, in ms.
     */
    public int recordState = -1;
    public long recordingTime = 0;
    public long recordingDuration = 0;

    /**
     * What the phone's own music player reported of the track it plays to a Bluetooth speaker
     * (LocalMusicManager): its length in ms as text, type, genre and cover.
     */
    public String fileDuration = null;
    public String mimeType = null;
    public String genre = null;
    public android.graphics.Bitmap albumArt = null;

    // --- fields of the cards group ---

    /** The source the speaker plays from, a DeviceMode.MODES value. */
    public int deviceMode = 0;

    /** The speaker's feature flags, bit n for flag n; SbxRemoteManager.getFeatureFlags reads them. */
    public int featureFlags = 0;

    /** The inputs the speaker has (the source cards of a Sonic Carrier). */
    public boolean isBluetoothSupported = false;
    public boolean isHdmi1Supported = false;
    public boolean isHdmi2Supported = false;
    public boolean isHdmi3Supported = false;
    public boolean isHdmi4Supported = false;
    public boolean isAux1Supported = false;
    public boolean isOptical1Supported = false;
    public boolean isOptical2Supported = false;
    public boolean isRcaSupported = false;
    public boolean isAndroidTvSupported = false;
    public boolean isHdmiArcSupported = false;
    public boolean isWifiAudioSupported = false;

    /** The equalizer gains in dB, one a band; the equalizer tables reset them when they load. */
    public float[] mEqGains = null;

    // --- fields of the calibration group ---

    /** The subwoofer's level in dB, in 3 dB steps from -9 to +9. */
    public float subwooferVolume = 0;

    /** The speaker's master volume, 0 to 100. */
    public int volume = 0;

    /** The product's number, as ApplicationConfig.isSupportedProductId takes it. */
    public int productId = 0;

    /** Play state (1 playing) of the music the speaker plays from its own storage, and of an Omni's. */
    public int localPlaybackState = 0;
    public int omniLocalPlaybackState = 0;

    /** The calibration the speaker offers: bit 0 setting levels and delays, bit 1 the automatic one. */
    public int calibrationCapability = 0;

    /** Whether the speaker offers the manual calibration page and a manual speaker configuration. */
    public boolean hasManualCalibration = false;
    public boolean hasManualSpeakerConfig = false;

    /** The channels that calibrate, bit n for channel n (SpeakerCalibration.CHANNELMASK), and their number. */
    public int CALIBRATION_CHANNEL_MASK = 0;
    public int CALIBRATION_NO_OF_SUPPORTED_CHANNEL = 0;

    /** The calibration mode and flag the speaker is in (SpeakerCalibration.CALIBRATIONMODE, CALIBRATIONFLAG). */
    public int calibrationMode = 0;
    public int calibrationModeFlag = 0;

    /** 0 while the speaker is still busy with a calibration command, 1 once it is done. */
    public int calibrationStatus = 1;

    /** What the speaker calibrates: SbxRemoteManager.CALIBRATION_LEVEL, CALIBRATION_DELAY or both. */
    public int calibrationTarget = 0;

    /** Whether the speaker lets the app set the channels' levels and delays. */
    public boolean levelCalibrationEnabled = false;
    public boolean delayCalibrationEnabled = false;

    /** Each channel's level in dB. */
    public float levelFrontLeft = 0;
    public float levelFrontRight = 0;
    public float levelFrontCenter = 0;
    public float levelSubwoofer = 0;
    public float levelRearLeft = 0;
    public float levelRearRight = 0;
    public float levelSideLeft = 0;
    public float levelSideRight = 0;
    public float levelTopLeft = 0;
    public float levelTopRight = 0;

    /** Each channel's delay in ms. */
    public int delayFrontLeft = 0;
    public int delayFrontRight = 0;
    public int delayFrontCenter = 0;
    public int delaySubwoofer = 0;
    public int delayRearLeft = 0;
    public int delayRearRight = 0;
    public int delaySideLeft = 0;
    public int delaySideRight = 0;
    public int delayTopLeft = 0;
    public int delayTopRight = 0;

    /** The ranges and steps of the levels (dB) and delays (ms), for the main channels and the subwoofer. */
    public float minLevelSupported = 0;
    public float maxLevelSupported = 0;
    public float subMinLevelSupported = 0;
    public float subMaxLevelSupported = 0;
    public int minDelaySupported = 0;
    public int maxDelaySupported = 0;
    public int subMinDelaySupported = 0;
    public int subMaxDelaySupported = 0;
    public float levelStep = 0;
    public int delayStep = 0;

    /** The data store's distances of the listener from the main speaker and the subwoofer (cm), and their unit. */
    public int distanceMain = 0;
    public int distanceSub = 0;
    public int distanceUnit = 0;

    /**
     * The calibration values the speaker reported since the lists were cleared: the levels, the
     * delays, and every result as {operation, channel}.
     */
    public final java.util.ArrayList<Float> CALIBRATION_RESULT_LEVEL = new java.util.ArrayList<Float>();
    public final java.util.ArrayList<Integer> CALIBRATION_RESULT_DELAY = new java.util.ArrayList<Integer>();
    public final java.util.ArrayList<int[]> calibrationResults = new java.util.ArrayList<int[]>();

    /** The operation and channel of the calibration value the speaker reported last. */
    public int calibrationOperation = 0;
    public int calibrationChannel = 0;

    public SbxDevice() {
    }

    /** The speaker of a row of the connection list. */
    public SbxDevice(SbxConnectionManager.Device device) {
        address = device.address;
        port = device.port;
        type = device.type;
        deviceType = device.name;
        friendlyName = device.friendlyName;
    }
}
