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
        for (String key : new String[] {"deviceMode", "deviceModeIndex", "isModeReady", "modeStatus"}) {
            KEY_ACTIONS.put(key, "REFRESH_DEVICE_MODE");
        }
        for (String key : new String[] {"bluetoothEnabled", "hdmi1Enabled", "hdmi2Enabled", "hdmi3Enabled",
                "hdmi4Enabled", "optical1Enabled", "optical2Enabled", "androidTvEnabled", "wifiAudioEnabled",
                "rcaEnabled", "hdmiArcEnabled", "aux1Enabled", "speakerOutputEnabled",
                "bluetoothHeadphoneOutputEnabled", "rcaOutputEnabled"}) {
            KEY_ACTIONS.put(key, "REFRESH_DEVICE_MODE_AVAILABILITY");
        }
        for (String key : new String[] {"bluetoothName", "hdmi1Name", "hdmi2Name", "hdmi3Name", "hdmi4Name",
                "optical1Name", "optical2Name", "androidTvName", "wifiAudioName", "rcaName", "hdmiArcName",
                "aux1Name", "sd1Name", "sd2Name", "sd3Name", "sd4Name", "usb1Name", "usb2Name"}) {
            KEY_ACTIONS.put(key, "REFRESH_DEVICEMODE_CUSTOM_NAME");
        }
        KEY_ACTIONS.put("activeOutputMask", "REFRESH_OUTPUT_TARGET");
        for (String key : new String[] {"bluetoothHeadphones", "discoveredHeadphones", "headphoneAddress", "headphoneState"}) {
            KEY_ACTIONS.put(key, "REFRESH_BLUETOOTH_HEADPHONE_LIST");
        }
        KEY_ACTIONS.put("genericTrackName", "REFRESH_MUSIC_INFO");
        KEY_ACTIONS.put("xfiEnabled", "REFRESH_HW_BUTTON");
        KEY_ACTIONS.put("dolbyEnabled", "REFRESH_DOLBY_CONTROL");
        KEY_ACTIONS.put("dolbySupported", "REFRESH_DOLBY_CONTROL");

        // --- answer broadcasts of the music group ---
        for (String key : new String[] {"sdCard1Enabled", "sdCard2Enabled", "sdCard3Enabled", "sdCard4Enabled",
                "usb1Enabled", "usb2Enabled"}) {
            KEY_ACTIONS.put(key, "REFRESH_DEVICE_MODE_AVAILABILITY");
        }
        KEY_ACTIONS.put("musicListSize", "REFRESH_VIEW");
        KEY_ACTIONS.put("spotifyPresetCount", "REFRESH_SPOTIFY_CONTROL");
        KEY_ACTIONS.put("spotifyPresetMask", "REFRESH_SPOTIFY_CONTROL");
        KEY_ACTIONS.put("spotifyActive", "REFRESH_SPOTIFY_CONTROL");
        KEY_ACTIONS.put("advancedSubFeatures", "ADVANCE_SUB_FEATURE");

        // --- answer broadcasts of the sound group ---
        KEY_ACTIONS.put("malcolmProfileInfo", "REFRESH_MALCOLM_PROFILE_INFO");
        KEY_ACTIONS.put("activeProfile", "REFRESH_MALCOLM_ACTIVE_PROFILE");
        KEY_ACTIONS.put("activeProfileType", "REFRESH_MALCOLM_ACTIVE_PROFILE");
        KEY_ACTIONS.put("hwButtonOptionState", "REFRESH_HW_BUTTON_OPTION_STATE");
        KEY_ACTIONS.put("activeSpeakerPresetCtrl", "REFRESH_PRESET_SELECTION_CTRL");

        // --- answer broadcasts of the settings group ---
        for (String key : new String[] {"voicePromptMode", "voicePromptModeCount", "voicePromptModeList", "autoStandbyTime"}) {
            KEY_ACTIONS.put(key, "REFRESH_SETTINGS");
        }
        for (String key : new String[] {"firmwareOperation", "firmwareState", "firmwareLastCheck", "firmwareUpdateSupported"}) {
            KEY_ACTIONS.put(key, "REFRESH_FIRMWARE_UPDATE");
        }
        // the device information: About and the product registration's serial take it from here
        KEY_ACTIONS.put("serialNumber", "REFRESH_DEVICE_INFO");
        KEY_ACTIONS.put("macAddress", "REFRESH_DEVICE_INFO");

        // --- answer broadcasts of the account group ---

        // --- answer broadcasts of the playback group ---
        KEY_ACTIONS.put("volume", "REFRESH.VOLUME_LEVEL");
        KEY_ACTIONS.put("muted", "REFRESH.VOLUME_LEVEL");
        for (String key : new String[] {"superWideOn", "nightOn", "roarLevel"}) {
            KEY_ACTIONS.put(key, "REFRESH_HW_BUTTON");
        }
        for (String key : new String[] {"superWideEnabled", "nightEnabled", "supportedButtons"}) {
            KEY_ACTIONS.put(key, "REFRESH_HW_BUTTON_ENABLE");
        }
        KEY_ACTIONS.put("artist", "REFRESH_MUSIC_METADATA");
        KEY_ACTIONS.put("duration", "REFRESH_MUSIC_METADATA");
        // the screens ask for the position while they redraw, and read it at their next redraw
        KEY_ACTIONS.put("position", "REFRESH_PLAYBACK_POSITION");
        KEY_ACTIONS.put("recordState", "REFRESH_VIEW");
        // the recording screen's timer shows the elapsed time it holds
        KEY_ACTIONS.put("recordingTime", "REFRESH_RECORDING_TIME");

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
        KEY_ACTIONS.put("subwooferVolume", "REFRESH.VOLUME_SUB_LEVEL");
    }

    private final SbxDeviceManager deviceManager;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OutputStream output = null;

    /** The source and track count the track list was last taken up for, by their answer key. */
    private final Map<String, String> listSourceValues = new HashMap<String, String>();

    public SbxRemoteManager(SbxDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Starts talking over the streams of a newly opened channel; a thread reads the answers, and
     * the end of the stream tells the device manager the channel is gone.
     */
    public synchronized void open(final InputStream input, OutputStream output) {
        this.output = output;
        listSourceValues.clear();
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
            putFirmwareExtras(action, intent);
            deviceManager.broadcast(intent);
        }
        putMusicLists(fields);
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

    /** The error (REFRESH_ERROR's LUCI_MSG_CALLBACK) of a source switch the speaker refuses while it records. */
    public static final String ERROR_DEVICE_BUSY = "error_deviceBusy";

    /**
     * Plays a track of the music history (a recent card) by its path on the storage source the
     * speaker plays from, through playFile; key is the card's key, for the log. False, and nothing
     * sent, while no speaker is connected or for a card without a path.
     */
    public boolean playByPath(String path, String key, boolean sourceChanging) {
        if (!isOpen() || path == null || path.isEmpty()) {
            Log.info(TAG, "[playByPath] refused " + path + " " + key);
            return false;
        }
        playFile(path, "", false);
        return true;
    }

    /** Switches the speaker to the first slot of a source (a DeviceMode.MODES value). */
    public void setDeviceMode(int mode) {
        setDeviceMode(mode, 0);
    }

    /**
     * Sets or asks for the outputs the speaker plays to: operation a SpeakerOutputTarget.OPERATIONS
     * value, mask the SpeakerOutputTarget.OUTPUTMASK bits. The speaker answers activeOutputMask.
     */
    public void setOutputTarget(int operation, long mask) {
        send("outputTarget", operation, mask);
    }

    /**
     * Gives a source (a DeviceMode.MODES value and its slot) a name of the user's; the speaker
     * keeps it and answers it in the source's name field (bluetoothName, hdmi2Name, ...).
     */
    public void setModeCustomName(int mode, int index, String name) {
        send("modeName", mode, index, name);
    }

    /** Asks for the name the user gave a source (a DeviceMode.MODES value and its slot). */
    public void requestModeCustomName(int mode, int index) {
        send("modeName", mode, index);
    }

    /** The speaker's Bluetooth address bytes (BluetoothHeadphone.getAddressBytes) as hex digits. */
    private static String hex(byte[] bytes) {
        StringBuilder digits = new StringBuilder();
        for (byte b : bytes) {
            digits.append(String.format("%02X", b & 0xFF));
        }
        return digits.toString();
    }

    /**
     * Asks for the Bluetooth headphones the speaker knows and the one it plays to; the answer
     * (bluetoothHeadphones, headphoneAddress, headphoneState) refreshes the headphone list.
     */
    public void requestHeadphoneList() {
        send("headphones");
    }

    /** Has the speaker look for Bluetooth headphones; what it finds comes as discoveredHeadphones. */
    public void startHeadphoneScan() {
        send("headphoneScan");
    }

    /** Selects the headphone at a position of the speaker's list; 0xFF selects none. */
    public void selectHeadphone(int index) {
        send("headphoneSelect", index);
    }

    /** Connects (operation 0) or disconnects (1) the headphone of this address (BluetoothHeadphone.getAddressBytes). */
    public void setHeadphoneConnection(byte[] address, int operation) {
        send("headphoneConnect", hex(address), operation);
    }

    /** Renames a headphone the speaker knows; the name is its UTF-8 bytes. */
    public void renameHeadphone(byte[] address, byte[] name) {
        send("headphoneName", hex(address), new String(name, StandardCharsets.UTF_8));
    }

    /** Has the speaker forget a headphone: its position in the speaker's list and its address. */
    public void removeHeadphone(int index, byte[] address) {
        send("headphoneRemove", index, hex(address));
    }

    /** Makes the speaker visible to headphones that look for it, or hidden. */
    public void setDiscoverable(boolean discoverable) {
        send("headphoneDiscoverable", discoverable);
    }

    // --- commands of the music group ---

    /**
     * Switches the speaker's source: mode is a DeviceMode.MODES value, index the slot of that
     * source (SD card 0 to 3, USB drive 0 to 1, HDMI 0 to 3...). The speaker answers its
     * deviceMode and deviceModeIndex.
     */
    public void setDeviceMode(int mode, int index) {
        send("mode", mode, index);
    }

    /** Asks which storage sources hold music (SbxDevice.sdCard1Enabled ... usb2Enabled). */
    public void requestDeviceModeAvailability() {
        send("folder", "sources");
    }

    /**
     * The storage sources that hold music, as the speaker last reported them. A Sonic Carrier
     * (DeviceUtils.isAvatarModel) has one entry per source index (DeviceSourceDefinition.MODES):
     * SD cards 1 to 4 at 1 to 4, USB drives 1 and 2 at 14 and 15. The other models: the first
     * entry for the SD cards, the second for the USB drives.
     */
    public boolean[] getSourceAvailability() {
        SbxDevice device = deviceManager.getDevice();
        if (com.fennolor.logic.sbxapplogic.DeviceUtils.isAvatarModel(device.deviceType)) {
            boolean[] sources = new boolean[16];
            sources[1] = device.sdCard1Enabled;
            sources[2] = device.sdCard2Enabled;
            sources[3] = device.sdCard3Enabled;
            sources[4] = device.sdCard4Enabled;
            sources[14] = device.usb1Enabled;
            sources[15] = device.usb2Enabled;
            return sources;
        }
        return new boolean[] {device.sdCard1Enabled || device.sdCard2Enabled || device.sdCard3Enabled
                || device.sdCard4Enabled, device.usb1Enabled || device.usb2Enabled};
    }

    /**
     * Lists the top of the storage source the speaker plays from (SbxDevice.musicFolderLevel 0),
     * from the page (MusicFolderHelper.ITEMS_PER_PAGE entries a page).
     */
    public void requestPlaylist(int page) {
        send("folder", "root", page);
    }

    /** Lists the folder the speaker is in again. */
    public void refreshPlaylist() {
        send("folder", "list");
    }

    /**
     * Opens the entry of the speaker's listing with this number: a folder is listed, a file
     * plays with the files of its folder; -1 goes up one folder.
     */
    public void selectItem(int index) {
        send("folder", "select", index);
    }

    /** Lists the next page (MusicFolderHelper.SCROLL_DOWN) or the previous one (SCROLL_UP) of the folder. */
    public void scrollPlaylist(int direction) {
        send("folder", "page", direction);
    }

    /**
     * Plays the file at the path on the storage source the speaker plays from, with the files
     * of its folder after it; name is the title to show, empty for the file's own, and shuffle
     * plays the folder in random order.
     */
    public void playFile(String path, String name, boolean shuffle) {
        send("playFile", path, name, shuffle);
    }

    /**
     * The number of tracks on the storage source the speaker plays from, or -1 while the
     * speaker has not told it, in which case it is asked for.
     */
    public int getMusicListSize() {
        int size = deviceManager.getDevice().musicListSize;
        if (size < 0) {
            send("tracks", "size");
        }
        return size;
    }

    /** The track count the list on screen was loaded with. */
    private int loadedMusicListSize = -1;

    public void setMusicListSize(int size) {
        loadedMusicListSize = size;
    }

    /** Whether the speaker's track count differs from the one the list on screen was loaded with. */
    public boolean isMusicListOutdated() {
        return loadedMusicListSize != deviceManager.getDevice().musicListSize;
    }

    /**
     * Asks for count tracks of the source's track list (SbxDevice.musicList) from start; the
     * answer asks for the next ones until the list is complete.
     */
    public void requestMusicItems(int start, int count) {
        SbxDevice device = deviceManager.getDevice();
        device.lastRequestedIndex = Math.max(device.lastRequestedIndex,
                Math.min(start + count, Math.max(device.musicListSize, 0)) - 1);
        send("tracks", "items", start, count);
    }

    /** The track number of a row of the track list, or -1 for a row past its end. */
    public int getTrackIndex(int position) {
        return position >= 0 && position < deviceManager.getDevice().musicListSize ? position : -1;
    }

    /**
     * Plays the track with this number on the storage source the speaker plays from; fileName is
     * the track's file, which the speaker checks, and sourceChanging tells that the source was
     * just switched, so the track list may not be known yet. False when the track cannot be
     * played: no speaker, or a number past the end of a known list.
     */
    public boolean playTrack(int index, String fileName, boolean sourceChanging) {
        int size = deviceManager.getDevice().musicListSize;
        if (!isOpen() || index < 0 || (!sourceChanging && size >= 0 && index >= size)) {
            return false;
        }
        send("track", index, fileName == null ? "" : fileName);
        return true;
    }

    /** The play mode of the speaker's own music: 3 plays all tracks of the source shuffled. */
    public void setPlayMode(int mode) {
        send("set", "playMode", mode);
    }

    /** Asks the speaker for the tracks of its storage sources whose name holds the text (SbxDevice.searchResults). */
    public void search(String text) {
        send("search", text);
    }

    /**
     * Whether the speaker has the AdvancedSubFeature.FEATUREMASK features of the mask, as it
     * reported them (SbxDevice.advancedSubFeatures).
     */
    public boolean isFeatureSupported(long mask) {
        return mask != 0 && (deviceManager.getDevice().advancedSubFeatures & mask) == mask;
    }

    /** Asks how many Spotify preset slots the speaker has (SpotifyControl GET_NUM_PRESET). */
    public void getNumPreset(int operation) {
        send("spotify", operation);
    }

    /** Asks which Spotify preset slots hold a preset (SbxDevice.spotifyPresetMask, GET_PRESET_EMPTY_MASK). */
    public void requestSpotifyPresetEmptyMask(int operation) {
        send("spotify", operation);
    }

    /** Asks whether the speaker streams from Spotify now (SbxDevice.spotifyActive, GET_STREAMING_STATE). */
    public void requestSpotifyStreamingState(int operation) {
        send("spotify", operation);
    }

    /** Saves the Spotify stream the speaker plays into the preset slot (SAVE_PRESET). */
    public void savePreset(int operation, int slot) {
        send("spotify", operation, slot);
    }

    /** Plays the Spotify preset of the slot (PLAY_PRESET). */
    public void playPreset(int operation, int slot) {
        send("spotify", operation, slot);
    }

    /** Empties the Spotify preset slot (DELETE_PRESET). */
    public void deletePreset(int operation, int slot) {
        send("spotify", operation, slot);
    }

    /** The separators of the rows of a list answer and of the fields of a row. */
    public static final String ROW_SEPARATOR = "\u001e";
    public static final String FIELD_SEPARATOR = "\u001f";

    /**
     * Takes up the lists an answer carries, which onAnswer cannot set as fields: a folder listing
     * ("playlistEntries": rows of number, folder flag, name) broadcasts REFRESH_SONGLIST, or
     * REFRESH_ERROR with FOLDER_IS_EMPTY for an empty folder; the top of a source shows as the
     * one entry MusicFolderHelper.ROOT_NAME, number 999. Tracks ("musicList" from the number of
     * the first, "searchResults": rows of number, file, title, album, artist, genre, source)
     * broadcast REFRESH_SONGLIST and REFRESH_SEARCHLIST. A new track count or another source
     * empties the track list; another source makes its count unknown again.
     */
    void putMusicLists(String[] fields) {
        SbxDevice device = deviceManager.getDevice();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            String key = fields[i];
            String value = fields[i + 1];
            if (("deviceMode".equals(key) || "deviceModeIndex".equals(key) || "musicListSize".equals(key))
                    && !value.equals(listSourceValues.put(key, value))) {
                if (!"musicListSize".equals(key)) {
                    device.musicListSize = -1;
                }
                synchronized (device.musicList) {
                    device.musicList.clear();
                }
                device.lastRequestedIndex = -1;
            } else if ("playlistEntries".equals(key)) {
                java.util.ArrayList<com.fennolor.logic.sbxapplogic.MusicPlaylistItem> entries =
                        new java.util.ArrayList<com.fennolor.logic.sbxapplogic.MusicPlaylistItem>();
                if (device.musicFolderLevel == 0) {
                    com.fennolor.logic.sbxapplogic.MusicPlaylistItem root = new com.fennolor.logic.sbxapplogic.MusicPlaylistItem();
                    root.id = 999;
                    root.name = com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper.ROOT_NAME;
                    root.isFolder = true;
                    root.position = 0;
                    entries.add(root);
                } else {
                    for (String[] row : rows(value)) {
                        com.fennolor.logic.sbxapplogic.MusicPlaylistItem entry = new com.fennolor.logic.sbxapplogic.MusicPlaylistItem();
                        entry.id = Integer.parseInt(row[0]);
                        entry.isFolder = Boolean.parseBoolean(row[1]);
                        entry.name = row[2];
                        entry.position = entries.size();
                        entries.add(entry);
                    }
                }
                com.fennolor.logic.sbxapplogic.MusicPlaylistItem breadcrumb = new com.fennolor.logic.sbxapplogic.MusicPlaylistItem();
                breadcrumb.name = com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper.BREADCRUMB_NAME;
                breadcrumb.id = -1;
                device.musicItemsCache.clear();
                device.musicItemsCache.add(breadcrumb);
                device.playlistEntries.clear();
                device.playlistEntries.addAll(entries);
                if (entries.isEmpty()) {
                    deviceManager.broadcast(new Intent(ACTION_PREFIX + "REFRESH_ERROR").putExtra("FOLDER_IS_EMPTY", 1));
                } else {
                    deviceManager.broadcast(new Intent(ACTION_PREFIX + "REFRESH_SONGLIST"));
                }
            } else if ("musicList".equals(key) || "searchResults".equals(key)) {
                java.util.ArrayList<com.fennolor.logic.sbxapplogic.MusicPlaylistItem> list =
                        "musicList".equals(key) ? device.musicList : device.searchResults;
                synchronized (list) {
                    if ("searchResults".equals(key)) {
                        list.clear();
                    }
                    for (String[] row : rows(value)) {
                        com.fennolor.logic.sbxapplogic.MusicPlaylistItem track = new com.fennolor.logic.sbxapplogic.MusicPlaylistItem();
                        track.index = Integer.parseInt(row[0]);
                        track.fileName = row[1];
                        track.name = row[1];
                        track.title = row[2].isEmpty() ? null : row[2];
                        track.album = row[3].isEmpty() ? null : row[3];
                        track.artist = row[4].isEmpty() ? null : row[4];
                        track.genre = row[5].isEmpty() ? null : row[5];
                        track.source = row[6];
                        if (list == device.searchResults) {
                            list.add(track);
                        } else {
                            while (list.size() <= track.index) {
                                list.add(null);
                            }
                            list.set(track.index, track);
                        }
                    }
                }
                if (list == device.musicList) {
                    int next = device.lastRequestedIndex + 1;
                    if (next < device.musicListSize) {
                        requestMusicItems(next, 5);
                    }
                    deviceManager.broadcast(new Intent(ACTION_PREFIX + "REFRESH_SONGLIST"));
                } else {
                    deviceManager.broadcast(new Intent(ACTION_PREFIX + "REFRESH_SEARCHLIST"));
                }
            }
        }
    }

    /** The rows of a list answer, each split into its fields. */
    private static java.util.List<String[]> rows(String value) {
        java.util.List<String[]> rows = new java.util.ArrayList<String[]>();
        if (value != null && !value.isEmpty()) {
            for (String row : value.split(ROW_SEPARATOR, -1)) {
                rows.add(row.split(FIELD_SEPARATOR, -1));
            }
        }
        return rows;
    }

    // --- commands of the sound group ---

    /**
     * Sets the speaker preset (SpeakerPresetSelectionCtrl.PRESETTABLE value) or asks for the active
     * one: operation is a SpeakerPresetSelectionCtrl.OPERATIONS value.
     */
    public void setSpeakerPresetSelectionCtrl(int operation, int preset) {
        send("speakerPreset", operation, preset);
    }

    /**
     * Sets the option of a hardware button (HardwareButton.BUTTONS value), a
     * HardwareButton.BUTTON_OPTION value such as the XFi/SuperWide mode; operation is
     * HardwareButton.OPERATIONS.HW_BTN_SET_ENABLE_STATE_OPTION.
     */
    public void setHardwareButtonOption(int operation, int button, int option) {
        send("hwButtonOption", operation, button, option);
    }

    // --- commands of the settings group ---

    /** How often the firmware state is asked for while an update runs on the speaker. */
    private static final int FIRMWARE_POLL_MS = 1000;

    /**
     * Sets the speaker's voice prompts (SbxDevice.voicePromptMode): mode 0 off, 1 tones and voice,
     * 2 tones only; index is the prompt set the mode is for, as the callers give it (0).
     */
    public void setVoicePromptMode(int index, int mode) {
        send("voicePrompt", index, mode);
    }

    /** Enables (1) or disables (0) a FeatureControl.FEATURE_ID feature on the speaker. */
    public void setFeatureEnabled(int featureId, int enabled) {
        send("feature", com.fennolor.lib.protocolmgr.definitions.FeatureControl.OPERATIONS.SET_ENABLED.getValue(), featureId, enabled);
    }

    /**
     * Gives a feature a value with a FeatureControl.OPERATIONS operation (SET_VALUE): the
     * AUTO_SLEEP feature's value is the standby time in minutes (SbxDevice.autoStandbyTime).
     */
    public void setFeatureValue(int operation, int featureId, int value) {
        send("feature", operation, featureId, value);
    }

    /** Asks which features the speaker supports and has enabled (SbxDevice.supportedFeatures, enabledFeatures). */
    public void refreshFeatureStates() {
        send("feature", com.fennolor.lib.protocolmgr.definitions.FeatureControl.OPERATIONS.GET_STATES.getValue());
    }

    /** Whether the speaker supports the FeatureControl.FEATURE_ID feature, as it last reported. */
    public boolean isFeatureSupported(int featureId) {
        return featureId >= 0 && ((deviceManager.getDevice().supportedFeatures >> featureId) & 1) != 0;
    }

    /** Whether the FeatureControl.FEATURE_ID feature is enabled on the speaker, as it last reported. */
    public boolean isFeatureEnabled(int featureId) {
        return featureId >= 0 && ((deviceManager.getDevice().enabledFeatures >> featureId) & 1) != 0;
    }

    /** Puts the speaker's settings back to how it has them out of the box; target is what to reset, as the callers give it (1: the settings). */
    public void resetToDefaults(int target) {
        send("reset", target);
    }

    /** Waits ms milliseconds before the caller goes on, which gives the speaker time to carry out the last command. */
    public void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Asks for a part of the speaker's firmware update, a SelfFirmwareUpdate.OPERATIONS value:
     * GET_SUPPORT, GET_STATE or GET_LAST_CHECK. The answer broadcasts REFRESH_FIRMWARE_UPDATE with
     * the operation as its FIRMWARE_UPDATE extra.
     */
    public void requestFirmwareUpdate(int operation) {
        send("firmware", operation);
    }

    /**
     * Changes the speaker's firmware update with an operation (SET_STATE) and a value (a
     * SelfFirmwareUpdate.STATES value): CHECKING_UPDATE makes it look for an update,
     * UPGRADING_IN_PROGRESS makes it download and install the update it found. The speaker answers
     * requests only, so while it downloads or installs its state is asked for every
     * FIRMWARE_POLL_MS.
     */
    public void setFirmwareUpdate(int operation, int value) {
        send("firmware", operation, value);
        if (value == com.fennolor.lib.protocolmgr.definitions.SelfFirmwareUpdate.STATES.UPGRADING_IN_PROGRESS.getValue()) {
            mainHandler.removeCallbacks(firmwarePoll);
            mainHandler.postDelayed(firmwarePoll, FIRMWARE_POLL_MS);
        }
    }

    /** Asks for the firmware state again while the channel is open and the speaker downloads or installs. */
    private final Runnable firmwarePoll = new Runnable() {
        @Override
        public void run() {
            int state = deviceManager.getDevice().firmwareState;
            if (isOpen() && (state == com.fennolor.lib.protocolmgr.definitions.SelfFirmwareUpdate.STATES.DOWNLOADING_IN_PROGRESS.getValue()
                    || state == com.fennolor.lib.protocolmgr.definitions.SelfFirmwareUpdate.STATES.UPGRADING_IN_PROGRESS.getValue())) {
                requestFirmwareUpdate(com.fennolor.lib.protocolmgr.definitions.SelfFirmwareUpdate.OPERATIONS.GET_STATE.getValue());
                mainHandler.postDelayed(firmwarePoll, FIRMWARE_POLL_MS);
            }
        }
    };

    /**
     * What an answer about the firmware update adds to its broadcast: REFRESH_FIRMWARE_UPDATE
     * carries the operation the answer reports (SbxDevice.firmwareOperation) as the
     * FIRMWARE_UPDATE extra that the settings screen reads. onAnswer calls it for each action
     * before that action's broadcast goes out.
     */
    void putFirmwareExtras(String action, Intent intent) {
        if ("REFRESH_FIRMWARE_UPDATE".equals(action)) {
            intent.putExtra("FIRMWARE_UPDATE", deviceManager.getDevice().firmwareOperation);
        }
    }

    // --- commands of the account group ---

    // --- commands of the playback group ---

    /** Plays the next track of the source's playlist. */
    public void next() {
        send("next");
    }

    /** Plays the previous track of the source's playlist. */
    public void previous() {
        send("previous");
    }

    /** Moves the play position of the track to ms milliseconds. */
    public void seekTo(int ms) {
        send("seek", ms);
    }

    /** Sets the repeat mode (SbxDevice.repeatMode). */
    public void setRepeatMode(int mode) {
        send("set", "repeatMode", mode);
    }

    /** Sets the shuffle mode (SbxDevice.shuffleMode). */
    public void setShuffleMode(int mode) {
        send("set", "shuffleMode", mode);
    }

    /** Turns the volume one step up or down; a step up ends a mute. */
    public void volumeUp() {
        send("volumeStep", 1);
    }

    public void volumeDown() {
        send("volumeStep", -1);
    }

    /** Mutes the speaker until the volume is turned up or set again. */
    public void mute() {
        send("mute");
    }

    /** Turns Roar on when it is off and off when it is on (SbxDevice.roarLevel). */
    public void toggleRoar() {
        send("roar");
    }

    /** Turns a hardware button (a HardwareButton.BUTTONS value: XFI_SUPERWIDE, NIGHT...) on or off. */
    public void setHardwareButtonState(int button, boolean on) {
        send("button", button, on);
    }

    /**
     * Presses a hardware button of the speaker (a HardwareButton.BUTTONS value, or 13, which
     * starts a recording to the SD card).
     */
    public void sendHardwareButton(int button) {
        send("buttonPress", button, 1);
    }

    /**
     * Presses a button of a button set (7 the player's: MP3_PLAY_PAUSE with value 1 plays and 2
     * pauses, MP3_PREVIOUS_TRACK and MP3_NEXT_TRACK with value 1). The set goes after the value.
     */
    public void sendHardwareButton(int buttonSet, int button, int value) {
        send("buttonPress", button, value, buttonSet);
    }

    /**
     * The hardware buttons the speaker has (SbxDevice.supportedButtons): entry value - 1 for each
     * HardwareButton.BUTTONS value up to NIGHT, true where the speaker has the button.
     */
    public boolean[] getHardwareButtonStates() {
        long bits = deviceManager.getDevice().supportedButtons;
        boolean[] buttons = new boolean[32];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = ((bits >> i) & 1) != 0;
        }
        return buttons;
    }

    /** Asks for the play position of the track (SbxDevice.position). */
    public void requestPlaybackPosition() {
        send("position");
    }

    /**
     * Asks for the track the speaker plays from the source it plays (title, name, artist, length,
     * position, index and play state).
     */
    public void requestNowPlaying() {
        send("nowPlaying");
    }

    /** How often the elapsed time of a recording under way is asked for, in ms. */
    private static final int RECORDING_TIME_INTERVAL_MS = 1000;

    /** Asks for the elapsed time (SbxDevice.recordingTime) while a recording is under way. */
    private final Runnable recordingTimeRequest = new Runnable() {
        @Override
        public void run() {
            if (isOpen() && deviceManager.getDevice().recordState == 0) {
                send("get", "recordingTime");
                mainHandler.postDelayed(this, RECORDING_TIME_INTERVAL_MS);
            }
        }
    };

    /**
     * Recording: start, stop (the recording is kept), finish, pause, resume. While a recording is
     * under way its elapsed time is asked for every second.
     */
    public void startRecording() {
        send("record", "start");
        mainHandler.removeCallbacks(recordingTimeRequest);
        mainHandler.postDelayed(recordingTimeRequest, RECORDING_TIME_INTERVAL_MS);
    }

    public void stopRecording() {
        send("record", "stop");
    }

    public void finishRecording() {
        send("record", "finish");
    }

    public void pauseRecording() {
        send("record", "pause");
    }

    public void resumeRecording() {
        send("record", "resume");
        mainHandler.removeCallbacks(recordingTimeRequest);
        mainHandler.postDelayed(recordingTimeRequest, RECORDING_TIME_INTERVAL_MS);
    }

    /** Starts a recording when none is under way, or stops the one that is. */
    public void toggleRecording() {
        send("record", "toggle");
        mainHandler.removeCallbacks(recordingTimeRequest);
        mainHandler.postDelayed(recordingTimeRequest, RECORDING_TIME_INTERVAL_MS);
    }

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
                "mGains", gains,
                "mDolbyEnabled", profile.mDolbyEnabled,
                "mDolbyProcessStrength", profile.mDolbyProcessStrength,
                "mDolbyProcessingMode", profile.mDolbyProcessingMode,
                "mDolbyDynamicRangeCtl", profile.mDolbyDynamicRangeCtl,
                "mDolbyDynamicRangeScale", profile.mDolbyDynamicRangeScale,
                "mDolbySurroundUpMix", profile.mDolbySurroundUpMix,
                "mDolbySurroundVirtualizer", profile.mDolbySurroundVirtualizer,
                "mDolbyContentPostProcess", profile.mDolbyContentPostProcess,
                "mDolbyLegacyDecode", profile.mDolbyLegacyDecode,
                "mDolbyLoudnessManagement", profile.mDolbyLoudnessManagement,
                "mDtsDialogControl", profile.mDtsDialogControl,
                "mDynamicRangeCompression", profile.mDynamicRangeCompression,
                "mNeuralX", profile.mNeuralX,
                "mDtsSuperWide", profile.mDtsSuperWide);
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

    /** Sets the subwoofer's level in dB (SbxDevice.subwooferVolume). */
    public void setSubwooferVolume(float db) {
        send("set", "subwooferVolume", db);
    }

    /** Asks for the subwoofer's level (SbxDevice.subwooferVolume). */
    public void refreshSubwooferVolume() {
        send("get", "subwooferVolume");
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
