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
    public int genericAlbumArt = 0;
    public int vendorPlayState = 0;
    public String vendorTrackTitle = null;
    public String vendorTrackName = null;
    public int vendorAlbumArt = 0;

    // --- fields of the home group ---

    // --- fields of the music group ---

    // --- fields of the sound group ---

    // --- fields of the settings group ---

    // --- fields of the account group ---

    // --- fields of the playback group ---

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
