package com.fennolor.logic.sbxapplogic.vendor.sbx;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.lib.protocolmgr.definitions.SpeakerCalibration;
import com.fennolor.logic.sbxapplogic.Log;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.effectdata.SoundProfileEffectData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Sends every command the screens make to the speaker and turns the speaker's answers into
 * SbxDevice fields and broadcasts.
 *
 * Wire format, both ways: one message a line, UTF-8, its fields separated by tabs. The app sends
 * a command and its arguments: "set", key, value changes the setting named by the SbxDevice field
 * key; "get", key asks for it; any other command names an action. The speaker answers with
 * key/value pairs ("friendlyName", "Living room", ...): each value goes into the SbxDevice field
 * of that name, then the action that KEY_ACTIONS gives the key (REFRESH_DEVICE for the others) is
 * broadcast once.
 */
public class SbxRemoteManager {

    private static final String TAG = "SbxAppLogic.SbxRemoteManager";

    public static final String ACTION_PREFIX = "com.fennolor.logic.sbxapplogic.action.";

    /** The broadcast that follows an answer of each key; a key not listed refreshes the device. */
    private static final Map<String, String> KEY_ACTIONS = new HashMap<String, String>();

    static {
        KEY_ACTIONS.put("deviceName", "REFRESH_DEVICE_NAME");
        KEY_ACTIONS.put("nameType", "REFRESH_DEVICE_NAME");
        // --- answer broadcasts of the home group ---

        // --- answer broadcasts of the music group ---

        // --- answer broadcasts of the sound group ---

        // --- answer broadcasts of the settings group ---

        // --- answer broadcasts of the account group ---

        // --- answer broadcasts of the playback group ---

        // --- answer broadcasts of the cards group ---
        // --- answer broadcasts of the calibration group ---
        for (String key : new String[] {"calibrationOperation", "calibrationChannel", "calibrationCapability",
                "hasManualCalibration", "hasManualSpeakerConfig", "CALIBRATION_CHANNEL_MASK",
                "CALIBRATION_NO_OF_SUPPORTED_CHANNEL", "levelFrontLeft", "levelFrontRight", "levelFrontCenter",
                "levelSubwoofer", "levelRearLeft", "levelRearRight", "levelSideLeft", "levelSideRight",
                "levelTopLeft", "levelTopRight", "delayFrontLeft", "delayFrontRight", "delayFrontCenter",
                "delaySubwoofer", "delayRearLeft", "delayRearRight", "delaySideLeft", "delaySideRight",
                "delayTopLeft", "delayTopRight"}) {
            KEY_ACTIONS.put(key, "REFRESH_CALIBRATION_RESULT");
        }
        KEY_ACTIONS.put("distanceMain", "REFRESH_DATASTORE");
        KEY_ACTIONS.put("distanceSub", "REFRESH_DATASTORE");
        KEY_ACTIONS.put("distanceUnit", "REFRESH_DATASTORE");
        KEY_ACTIONS.put("subwooferCount", "REFRESH_SUBWOOFER_SETUP");
    }

    private final SbxDeviceManager deviceManager;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OutputStream output = null;

    public SbxRemoteManager(SbxDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Starts talking over the streams of a newly opened channel; a thread reads the answers, and
     * the end of the stream tells the device manager the channel is gone.
     */
    public synchronized void open(final InputStream input, OutputStream output) {
        this.output = output;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                    String line;
                    while ((line = lines.readLine()) != null) {
                        final String[] fields = line.split("\t", -1);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onAnswer(fields);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.debug(TAG, "[reader] " + e.getMessage());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceManager.onChannelClosed(input);
                    }
                });
            }
        }, "SbxRemoteManager.reader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void close() {
        output = null;
    }

    public synchronized boolean isOpen() {
        return output != null;
    }

    /** Sends one command with its arguments; nothing goes out while no channel is open. */
    public synchronized void send(String command, Object... args) {
        if (output == null) {
            Log.debug(TAG, "[send] no channel for " + command);
            return;
        }
        StringBuilder line = new StringBuilder(command);
        for (Object arg : args) {
            line.append('\t').append(String.valueOf(arg).replace('\t', ' ').replace('\n', ' '));
        }
        line.append('\n');
        try {
            output.write(line.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (IOException e) {
            Log.error(TAG, "[send] " + e.getMessage());
        }
    }

    /** Writes the answered values into the active device's fields and broadcasts what changed. */
    void onAnswer(String[] fields) {
        SbxDevice device = deviceManager.getDevice();
        LinkedHashSet<String> actions = new LinkedHashSet<String>();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (setField(device, fields[i], fields[i + 1])) {
                String action = KEY_ACTIONS.get(fields[i]);
                actions.add(action != null ? action : "REFRESH_DEVICE");
            }
        }
        for (String action : actions) {
            Intent intent = new Intent(ACTION_PREFIX + action);
            putCalibrationExtras(fields, action, intent);
            deviceManager.broadcast(intent);
        }
        deviceManager.onAnswer(fields);
    }

    private static boolean setField(SbxDevice device, String key, String value) {
        try {
            Field field = SbxDevice.class.getField(key);
            Class<?> type = field.getType();
            if (type == int.class) {
                field.setInt(device, Integer.parseInt(value));
            } else if (type == long.class) {
                field.setLong(device, Long.parseLong(value));
            } else if (type == float.class) {
                field.setFloat(device, Float.parseFloat(value));
            } else if (type == boolean.class) {
                field.setBoolean(device, Boolean.parseBoolean(value));
            } else if (type == String.class) {
                field.set(device, value);
            } else {
                return false;
            }
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        } catch (Exception e) {
            Log.error(TAG, "[setField] " + key + "=" + value + ": " + e);
            return false;
        }
    }

    /** Asks for the whole state of the speaker. */
    public void requestStatus() {
        send("status");
    }

    /** Renames the speaker: nameType is a DeviceName.TYPE value, the name its UTF-8 bytes. */
    public void setDeviceName(int nameType, int index, byte[] name) {
        send("name", nameType, new String(name, StandardCharsets.UTF_8));
    }

    /** Asks for the speaker's name of a DeviceName.TYPE kind. */
    public void requestDeviceName(int nameType) {
        send("name", nameType);
    }

    /** Makes the speaker play an indication, an Indication.INDICATIONTYPE value. */
    public void playIndication(int indicationType) {
        send("indication", indicationType);
    }

    public void play() {
        send("play");
    }

    public void pause() {
        send("pause");
    }

    /** Tells the speaker whether the app is in the background. */
    public void setInBackground(boolean background) {
        send("set", "inBackground", background);
    }

    // --- commands of the home group ---

    // --- commands of the music group ---

    // --- commands of the sound group ---

    // --- commands of the settings group ---

    // --- commands of the account group ---

    // --- commands of the playback group ---

    // --- commands of the cards group ---

    /**
     * Sets the speaker's active sound profile of a profile type, or asks for it: operation is an
     * ActiveMalcolmProfile.OPERATION value, profileType a MalcolmProfileInformation.PROFILE_TYPE
     * value, profileIndex the profile's position among the sound profile cards.
     */
    public void sendActiveMalcolmProfile(int operation, int profileType, int profileIndex) {
        send("activeProfile", operation, profileType, profileIndex);
    }

    /**
     * Sends a sound profile's effect settings to the speaker, as name/value pairs after the
     * profile's key; the equalizer gains go as one comma-separated value.
     */
    public void applySoundProfile(SoundProfileEffectData profile) {
        StringBuilder gains = new StringBuilder();
        if (profile.mGains != null) {
            for (float gain : profile.mGains) {
                gains.append(gains.length() == 0 ? "" : ",").append(gain);
            }
        }
        send("soundProfile", profile.mId,
                "mSurroundEnabled", profile.mSurroundEnabled,
                "mSurroundStrength", profile.mSurroundStrength,
                "mSurroundMode", profile.mSurroundMode,
                "mCrystalizerEnabled", profile.mCrystalizerEnabled,
                "mCrystalizerStrength", profile.mCrystalizerStrength,
                "mDialogPlusEnabled", profile.mDialogPlusEnabled,
                "mDialogPlusStrength", profile.mDialogPlusStrength,
                "mDialogPlusMode", profile.mDialogPlusMode,
                "mBassEnabled", profile.mBassEnabled,
                "mBassStrength", profile.mBassStrength,
                "mBassFrequency", profile.mBassFrequency,
                "mSvmEnabled", profile.mSvmEnabled,
                "mSvmStrength", profile.mSvmStrength,
                "mSvmMode", profile.mSvmMode,
                "mEqEnabled", profile.mEqEnabled,
                "mGains", gains);
    }

    /**
     * The speaker's feature flags as it reported them (SbxDevice.featureFlags), one entry a flag:
     * sixteen flags, true where the speaker set the bit.
     */
    public boolean[] getFeatureFlags() {
        int bits = deviceManager.getDevice().featureFlags;
        boolean[] flags = new boolean[16];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = ((bits >> i) & 1) != 0;
        }
        return flags;
    }

    // --- commands of the calibration group ---

    /** What a calibration request or reset covers: the channels' levels, their delays, or both. */
    public static final int CALIBRATION_LEVEL = 1;
    public static final int CALIBRATION_DELAY = 2;
    public static final int CALIBRATION_ALL = CALIBRATION_LEVEL | CALIBRATION_DELAY;

    /** The speaker's channel setup (channels, ranges, steps, support) along with every level and delay. */
    public static final int CALIBRATION_CHANNEL = 4 | CALIBRATION_ALL;

    /** The speaker configurations the calibration counts its channels by. */
    public static final int SPEAKER_CONFIG_2_1 = 1;
    public static final int SPEAKER_CONFIG_3_1 = 2;
    public static final int SPEAKER_CONFIG_5_1 = 3;
    public static final int SPEAKER_CONFIG_7_1 = 4;

    /** The configuration setCalibrationSpeakerConfig last sent; 0 before. */
    public static int speakerConfig = 0;

    /** The SbxDevice fields of each channel's level and delay, by channel (SpeakerCalibration.CHANNELMASK). */
    private static final String[] CHANNEL_LEVELS = {"levelFrontLeft", "levelFrontRight", "levelFrontCenter",
            "levelSubwoofer", "levelRearLeft", "levelRearRight", "levelSideLeft", "levelSideRight",
            "levelTopLeft", "levelTopRight"};
    private static final String[] CHANNEL_DELAYS = {"delayFrontLeft", "delayFrontRight", "delayFrontCenter",
            "delaySubwoofer", "delayRearLeft", "delayRearRight", "delaySideLeft", "delaySideRight",
            "delayTopLeft", "delayTopRight"};

    /** The operations that ask for a channel's level and delay (SpeakerCalibration.OPERATIONS). */
    private static final int GET_LEVEL = SpeakerCalibration.OPERATIONS.GET_LEVEL.getValue();
    private static final int GET_DELAY = SpeakerCalibration.OPERATIONS.GET_DELAY.getValue();

    /** Sets the speaker's master volume (SbxDevice.volume). */
    public void setVolume(int volume) {
        send("set", "volume", volume);
    }

    /**
     * A calibration setting, by SpeakerCalibration.OPERATIONS value: SET_LEVEL sets a channel's
     * level in dB, SET_DELAY its delay in ms, SET_MODE takes the CALIBRATIONMODE in place of the
     * channel and the CALIBRATIONFLAG as the value.
     */
    public void setSpeakerCalibrationValue(int operation, int channel, float value) {
        send("calibration", operation, channel, value);
    }

    /**
     * The test tone (SET_CALIBRATION_TONE): the speaker plays a tone of the frequency (Hz) and type
     * (Calibration.SINE_TONE, WHITE_NOISE) for duration ms on the channels of the mask, bit n for
     * channel n; mask 0 stops it.
     */
    public void sendSpeakerCalibration(int operation, int channelMask, int frequency, int duration, int toneType) {
        send("calibration", operation, channelMask, frequency, duration, toneType);
    }

    /**
     * Asks for the calibration values of the target: each channel's level (GET_LEVEL) and delay
     * (GET_DELAY), one answer a channel, and with CALIBRATION_CHANNEL the channel setup first.
     */
    public void requestCalibrationResult(int target) {
        if ((target & ~CALIBRATION_ALL) != 0) {
            send("calibrationSetup");
        }
        for (int channel = 0; channel < CHANNEL_LEVELS.length; channel++) {
            if ((target & CALIBRATION_LEVEL) != 0) {
                send("calibration", GET_LEVEL, channel, 0);
            }
            if ((target & CALIBRATION_DELAY) != 0) {
                send("calibration", GET_DELAY, channel, 0);
            }
        }
    }

    /** Sets the levels and/or delays of the target back to 0 on every channel. */
    public void clearSpeakerCalibration(int target) {
        send("clearCalibration", target);
    }

    /** Tells the speaker what it calibrates (SbxDevice.calibrationTarget). */
    public void setCalibrationTarget(int target) {
        send("set", "calibrationTarget", target);
    }

    /** Sets the speaker configuration (SPEAKER_CONFIG_*), which decides the channels that calibrate. */
    public void setCalibrationSpeakerConfig(int config) {
        speakerConfig = config;
        send("speakerConfig", config);
    }

    /**
     * Writes a data store entry (DataStore.DATA_INDEX_TABLE value) of size bytes: the value at
     * values[offset].
     */
    public void writeData(int offset, int index, int size, int[] values) {
        send("dataStore", index, values[offset]);
    }

    /** Asks for a data store entry (DataStore.DATA_INDEX_TABLE value). */
    public void requestData(int index) {
        send("dataStore", index);
    }

    /** Asks how many subwoofers are paired (SbxDevice.subwooferCount). */
    public void requestSubwooferStatus() {
        send("get", "subwooferCount");
    }

    /** Makes the speaker look for a subwoofer to pair, until stopSubwooferLinking. */
    public void startSubwooferLinking() {
        send("subwooferLinking", 1);
    }

    public void stopSubwooferLinking() {
        send("subwooferLinking", 0);
    }

    /** Whether the number-th subwoofer (from 1) is paired. */
    public boolean isSubwooferAdded(int number) {
        return deviceManager.getDevice().subwooferCount >= number;
    }

    /** Whether the speaker lets the app calibrate its channels. */
    public boolean isCalibrationSupported() {
        return deviceManager.getDevice().calibrationCapability != 0;
    }

    /** Whether the speaker offers the automatic calibration, whose test tone the phone listens to. */
    public boolean supportsAutoCalibration() {
        return (deviceManager.getDevice().calibrationCapability & 2) != 0;
    }

    /**
     * What an answer that reports a calibration value adds to its broadcast. Such an answer names
     * the value's field, then calibrationOperation and calibrationChannel: the value joins the
     * device's result lists, and REFRESH_CALIBRATION_RESULT carries {operation, channel} as the
     * UPDATE_CALIBRATION extra that the calibration screens read. onAnswer calls it for each
     * action before that action's broadcast goes out.
     */
    void putCalibrationExtras(String[] fields, String action, Intent intent) {
        if (!"REFRESH_CALIBRATION_RESULT".equals(action) || !Arrays.asList(fields).contains("calibrationChannel")) {
            return;
        }
        SbxDevice device = deviceManager.getDevice();
        int operation = device.calibrationOperation;
        int channel = device.calibrationChannel;
        synchronized (device.calibrationResults) {
            device.calibrationResults.add(new int[] {operation, channel});
        }
        try {
            if (operation == GET_LEVEL) {
                synchronized (device.CALIBRATION_RESULT_LEVEL) {
                    device.CALIBRATION_RESULT_LEVEL.add(SbxDevice.class.getField(CHANNEL_LEVELS[channel]).getFloat(device));
                }
            } else if (operation == GET_DELAY) {
                synchronized (device.CALIBRATION_RESULT_DELAY) {
                    device.CALIBRATION_RESULT_DELAY.add(SbxDevice.class.getField(CHANNEL_DELAYS[channel]).getInt(device));
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "[putCalibrationExtras] " + e);
        }
        intent.putExtra("UPDATE_CALIBRATION", new int[] {operation, channel});
    }
}
