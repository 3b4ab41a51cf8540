/*
 * Stand-in for the speaker, a device that is not rebuilt here. It keeps a speaker's state, applies
 * each command the app sends and answers from that state, in the app's wire format (see
 * SbxRemoteManager): lines of tab-separated fields; the app sends a command and its arguments, the
 * speaker answers key/value pairs named after SbxDevice's fields. It serves a TCP port on
 * 127.0.0.1, as a Wi-Fi speaker, or the streams of one channel, as a Bluetooth speaker's RFCOMM
 * socket under Robolectric.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpeakerStandIn {

    /** DeviceName.TYPE values: the Bluetooth name and the name shown for the product. */
    static final String BLUETOOTH_NAME = "1";
    static final String PRODUCT_DISPLAY_NAME = "2";

    /** The speaker's state, by SbxDevice field name, with the names it keeps by name type. */
    public final Map<String, String> state = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final Map<String, String> names = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** Every command line the app sent, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private ServerSocket server = null;

    public SpeakerStandIn(String name) {
        state.put("deviceType", name);
        state.put("friendlyName", name);
        state.put("firmwareVersion", "1.0.0");
        state.put("subwooferCount", "0");
        state.put("kbPlayingMode", "1");
        state.put("genericPlayState", "0");
        state.put("genericTrackTitle", "Track 1");
        state.put("urlPath", "");
        names.put(BLUETOOTH_NAME, name);
        names.put(PRODUCT_DISPLAY_NAME, name);
        apply(new String[] {"calibrationSetup"});
        // --- state of the home group ---
        // The inputs it has, which of them can be chosen now, and the one it plays from (a
        // DeviceMode.MODES value and the slot of it).
        for (String input : new String[] {"Bluetooth", "Hdmi1", "Hdmi2", "Hdmi3", "Hdmi4", "Optical1", "Optical2",
                "AndroidTv", "WifiAudio", "Rca", "HdmiArc", "Aux1"}) {
            state.put("is" + input + "Supported", "true");
            state.put(Character.toLowerCase(input.charAt(0)) + input.substring(1) + "Enabled", "true");
        }
        state.put("deviceMode", "0");
        state.put("deviceModeIndex", "0");
        state.put("isModeReady", "true");
        state.put("modeStatus", "5");
        // the outputs (SpeakerOutputTarget.OUTPUTMASK bits), the speaker's own on
        state.put("speakerOutputEnabled", "true");
        state.put("bluetoothHeadphoneOutputEnabled", "true");
        state.put("rcaOutputEnabled", "true");
        state.put("activeOutputMask", "2");
        // the Bluetooth headphones it knows and those in reach: "address,state,name" entries
        state.put("bluetoothHeadphones", "");
        state.put("discoveredHeadphones", "");
        state.put("headphoneAddress", "");
        state.put("headphoneState", "initialising");
        // its feature flags (DeviceSourceDefinition): an SD card in slot 1 (flag 1) and a USB drive in slot 1 (flag 14)
        state.put("featureFlags", String.valueOf((1 << 1) | (1 << 14)));

        // --- state of the music group ---
        // Its Spotify preset slots (the stream each holds: "spotifyPreset<n>"), which of them hold
        // one (bit n for slot n), and whether it streams from Spotify now (the stream's name is
        // vendorTrackTitle); the storage sources' folders come from the files it is given.
        // It has Spotify (AdvancedSubFeature.FEATUREMASK.SPOTIFY_CONTROL, bit 15).
        state.put("advancedSubFeatures", String.valueOf(1 << 15));
        state.put("spotifyPresetCount", "3");
        state.put("spotifyPresetMask", "0");
        state.put("spotifyActive", "false");
        state.put("vendorPlayState", "0");
        state.put("vendorTrackTitle", "");

        // --- state of the sound group ---
        // The sound profiles, one packed word each (type, subtype << 8, bit 23 for a fixed profile):
        // Audiophile (14), then fixed Music (3), Movie (2), Gaming (9), TV series (15), then
        // personal sound (16) with subtypes 1 to 3.
        state.put("malcolmProfileInfo", (14) + "," + (3 | 1 << 23) + "," + (2 | 1 << 23) + "," + (9 | 1 << 23)
                + "," + (15 | 1 << 23) + "," + (16 | 1 << 8) + "," + (16 | 2 << 8) + "," + (16 | 3 << 8));
        // The speaker's own id, which the sound screens store its profiles by.
        state.put("deviceId", "SBX-" + Integer.toHexString(name.hashCode()));
        state.put("activeSpeakerPresetCtrl", "0");
        state.put("hwButtonOptionState", "0");

        // --- state of the calibration group ---
        state.put("subwooferVolume", "0.0");
        // a subwoofer switched on near the speaker, which linking pairs
        state.put("subwooferInRange", "true");

        // --- state of the settings group ---
        // settings (voice prompts 0 off, 1 tones and voice, 2 tones only; feature 12 is the automatic
        // standby, bit 12 of the feature masks, its value the standby time in minutes), the
        // identity About shows, and the firmware update (states: 0 idle, 1 checking, 2 update
        // available, 3 downloading, 4 download ready, 5 installing), with a newer version to offer
        state.put("voicePromptModeList", "0,1,2");
        state.put("voicePromptModeCount", "3");
        state.put("voicePromptMode", "1");
        state.put("supportedFeatures", String.valueOf(1 << 12));
        state.put("enabledFeatures", String.valueOf(1 << 12));
        state.put("autoStandbyTime", "30");
        state.put("serialNumber", "SB0123456789");
        state.put("macAddress", "wlan0:00:02:3c:12:34:56");
        state.put("firmwareUpdateSupported", "true");
        state.put("firmwareState", "0");
        state.put("firmwareLastCheck", "0");
        state.put("firmwareUpdateCount", "0");
        state.put("latestFirmwareVersion", "1.1.0");

        // --- state of the account group ---

        // --- state of the playback group ---
        // The speaker's own music (kbPlayingMode 1): the track of the source's playlist, its play
        // state (1 playing, 2 paused, 0 stopped) and position; volume, mute, repeat, shuffle,
        // Roar and the XFi/SuperWide and Night buttons; the recording (recordState 0 recording,
        // 1 paused, 2 stopped, -1 none yet) and its elapsed time.
        String[][] playback = {{"localPlaybackState", "0"}, {"genericTrackName", ""}, {"artist", ""},
                {"duration", "0"}, {"position", "0"}, {"trackIndex", "0"}, {"repeatMode", "0"},
                {"shuffleMode", "0"}, {"volume", "20"}, {"muted", "false"}, {"roarLevel", "0"},
                {"superWideOn", "false"}, {"superWideEnabled", "true"}, {"nightOn", "false"},
                {"nightEnabled", "true"}, {"supportedButtons", String.valueOf(SUPPORTED_BUTTONS)},
                {"recordState", "-1"}, {"recordingTime", "0"}, {"recordingDuration", "0"}};
        for (String[] entry : playback) {
            state.put(entry[0], entry[1]);
        }
        Thread clock = new Thread(new Runnable() {
            @Override
            public void run() {
                long last = System.currentTimeMillis();
                while (true) {
                    try {
                        Thread.sleep(CLOCK_TICK_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    advance(now - last);
                    last = now;
                }
            }
        }, "SpeakerStandIn.clock");
        clock.setDaemon(true);
        clock.start();

    }

    // playback group:
    /** How often the play position and the recording time move on, in ms. */
    static final int CLOCK_TICK_MS = 50;

    /**
     * The hardware buttons the speaker has, bit value - 1 of each HardwareButton.BUTTONS value:
     * MP3_PLAY_PAUSE, MP3_PREVIOUS_TRACK, MP3_NEXT_TRACK, MP3_VOICE_RECORD_START_STOP, ROAR,
     * XFI_SUPERWIDE and NIGHT.
     */
    static final long SUPPORTED_BUTTONS = (1L << 9) | (1L << 10) | (1L << 11) | (1L << 15) | (1L << 18)
            | (1L << 25) | (1L << 26);

    /** The keys of the now-playing state, as a play, next or source switch answers them. */
    static final String[] NOW_PLAYING = {"genericTrackTitle", "genericTrackName", "artist", "duration",
            "position", "trackIndex", "genericPlayState", "localPlaybackState", "urlPath"};

    /** The playlist of the source that plays (its files' paths), and the source it was made from. */
    private final List<String> playlist = new ArrayList<String>();
    private String playlistMode = null;

    /** The position of the track in ms, kept here between clock ticks. */
    private long positionMs = 0;

    private final java.util.Random shuffle = new java.util.Random();

    /**
     * Plays the files (paths as addFile took them) as the playlist, from the one at index; the
     * music group's commands call it when the user picks a track of a folder.
     */
    public void playFiles(List<String> paths, int index) {
        synchronized (state) {
            playlist.clear();
            playlist.addAll(paths);
            playlistMode = state.get("deviceMode");
            selectTrack(index, true);
        }
    }

    /** Adds the now-playing keys to an answer. */
    void answerNowPlaying(List<String> answer) {
        synchronized (state) {
            takeUpSource();
            state.put("position", String.valueOf(positionMs));
            for (String key : NOW_PLAYING) {
                answerKey(answer, key);
            }
        }
    }

    /** The length of a file in ms, from the seconds addFile gave it on any source. */
    private long lengthOf(String path) {
        synchronized (files) {
            for (LinkedHashMap<String, Integer> source : files.values()) {
                if (source.containsKey(path)) {
                    return source.get(path) * 1000L;
                }
            }
        }
        return 0;
    }

    /** After a switch of source, the playlist is that source's files, from the first, stopped. */
    private void takeUpSource() {
        String mode = state.get("deviceMode");
        if (mode == null || mode.equals(playlistMode)) {
            return;
        }
        playlistMode = mode;
        playlist.clear();
        try {
            LinkedHashMap<String, Integer> source = files.get(Integer.parseInt(mode));
            if (source != null) {
                playlist.addAll(source.keySet());
            }
        } catch (NumberFormatException e) {
            // not a storage source
        }
        selectTrack(0, false);
    }

    /**
     * Makes the track at index the current one, from its start: its title is the file name
     * without its extension, its artist the folder it is in. It plays, or stays stopped.
     */
    private void selectTrack(int index, boolean play) {
        positionMs = 0;
        if (playlist.isEmpty()) {
            state.put("genericTrackTitle", "");
            state.put("genericTrackName", "");
            state.put("urlPath", "");
            state.put("artist", "");
            state.put("duration", "0");
            state.put("trackIndex", "0");
            play = false;
        } else {
            index = Math.max(0, Math.min(index, playlist.size() - 1));
            String path = playlist.get(index);
            String name = path.substring(path.lastIndexOf('/') + 1);
            String folder = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "";
            state.put("genericTrackName", name);
            // the address it plays the file from, the form playFile takes
            state.put("urlPath", "/media/usb/" + path);
            state.put("genericTrackTitle", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            state.put("artist", folder.substring(folder.lastIndexOf('/') + 1));
            state.put("duration", String.valueOf(lengthOf(path)));
            state.put("trackIndex", String.valueOf(index));
        }
        state.put("position", "0");
        state.put("genericPlayState", play ? "1" : playlist.isEmpty() ? "0" : "2");
        state.put("localPlaybackState", play ? "1" : "0");
    }

    /**
     * Moves to the next track (forward) or the previous one: with shuffle on (shuffleMode 1, or
     * repeatMode 3), any other track; at either end the list wraps with repeat all (repeatMode 2)
     * on and stops otherwise.
     */
    private void step(boolean forward) {
        int count = playlist.size();
        int index = Integer.parseInt(state.get("trackIndex"));
        boolean repeatAll = "2".equals(state.get("repeatMode"));
        if (count > 1 && ("1".equals(state.get("shuffleMode")) || "3".equals(state.get("repeatMode")))) {
            int next = shuffle.nextInt(count - 1);
            selectTrack(next >= index ? next + 1 : next, true);
        } else if (forward && index + 1 >= count) {
            selectTrack(repeatAll ? 0 : index, repeatAll);
        } else if (!forward && index == 0) {
            selectTrack(repeatAll ? count - 1 : 0, true);
        } else {
            selectTrack(index + (forward ? 1 : -1), true);
        }
    }

    /**
     * The clock: while a track plays (localPlaybackState follows genericPlayState) its position
     * moves on, and at its end the next one plays
     * (the same one again with repeat one, repeatMode 1); while recording, the recording's time
     * moves on.
     */
    void advance(long ms) {
        synchronized (state) {
            takeUpSource();
            state.put("localPlaybackState", "1".equals(state.get("genericPlayState")) ? "1" : "0");
            if ("1".equals(state.get("genericPlayState"))) {
                long duration = Long.parseLong(state.get("duration"));
                positionMs += ms;
                if (duration > 0 && positionMs >= duration) {
                    if ("1".equals(state.get("repeatMode"))) {
                        positionMs = 0;
                    } else {
                        step(true);
                    }
                }
                state.put("position", String.valueOf(positionMs));
            }
            if ("0".equals(state.get("recordState"))) {
                state.put("recordingTime", String.valueOf(Long.parseLong(state.get("recordingTime")) + ms));
            }
        }
    }

    // --- home group: ---

    /** The headphones in reach of the speaker, found by a scan: address to name. */
    public final Map<String, String> headphonesInReach = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** The headphones the speaker knows: address to "state,name", in the order it paired them. */
    private final Map<String, String> knownHeadphones = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** The SbxDevice field of the name of a source: a DeviceMode.MODES value and the slot of it. */
    static String sourceNameKey(int mode, int index) {
        switch (mode) {
            case 0: return "bluetoothName";
            case 1: return "sd" + (index + 1) + "Name";
            case 2: return "usb" + (index + 1) + "Name";
            case 3: return "aux1Name";
            case 23: return "hdmi" + (index + 1) + "Name";
            case 24: return "rcaName";
            case 25: return "optical" + (index + 1) + "Name";
            case 26: return "androidTvName";
            case 27: return "hdmiArcName";
            case 28: return "wifiAudioName";
            default: return null;
        }
    }

    /** The address of a headphone from its bytes as the app sends them (BluetoothHeadphone.getAddressBytes, hex). */
    static String headphoneAddress(String hex) {
        String[] pairs = new String[6];
        for (int i = 0; i < 6; i++) {
            pairs[i] = hex.substring(2 * i, 2 * i + 2);
        }
        return pairs[4] + ":" + pairs[5] + ":" + pairs[0] + ":" + pairs[1] + ":" + pairs[2] + ":" + pairs[3];
    }

    /** Writes the headphone lists into the state and answers them. */
    private void answerHeadphones(List<String> answer) {
        StringBuilder known = new StringBuilder();
        synchronized (knownHeadphones) {
            for (Map.Entry<String, String> entry : knownHeadphones.entrySet()) {
                known.append(known.length() == 0 ? "" : ";").append(entry.getKey()).append(',').append(entry.getValue());
            }
        }
        state.put("bluetoothHeadphones", known.toString());
        answerKey(answer, "bluetoothHeadphones");
        answerKey(answer, "discoveredHeadphones");
        answerKey(answer, "headphoneAddress");
        answerKey(answer, "headphoneState");
    }

    /** The state and name of a headphone the speaker knows. */
    private String[] knownHeadphone(String address) {
        String entry = knownHeadphones.get(address);
        return entry == null ? null : entry.split(",", 2);
    }

    /**
     * The files of each storage source, by DeviceMode.MODES value: each file's path ("/" between
     * folders) and its length in seconds, in the order they were given.
     */
    public final Map<Integer, LinkedHashMap<String, Integer>> files =
            Collections.synchronizedMap(new LinkedHashMap<Integer, LinkedHashMap<String, Integer>>());

    /** Puts a file on a storage source (a DeviceMode.MODES value). */
    public void addFile(int mode, String path, int seconds) {
        if (!files.containsKey(mode)) {
            files.put(mode, new LinkedHashMap<String, Integer>());
        }
        files.get(mode).put(path, seconds);
    }

    /** Serves TCP connections on 127.0.0.1 at the port (0: any free one); returns the port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        serveInBackground(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "SpeakerStandIn.acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /** Serves one channel's streams on a thread of its own until the app closes them. */
    public void serveInBackground(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serve(in, out);
                } catch (IOException e) {
                    // the app closed the channel
                }
            }
        }, "SpeakerStandIn.channel");
        thread.setDaemon(true);
        thread.start();
    }

    public void serve(InputStream in, final OutputStream out) throws IOException {
        // while it plays on Wi-Fi (mode 28) the speaker tells its position once a second, unasked
        Thread reporter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(1000);
                        if ("28".equals(state.get("deviceMode")) && "1".equals(state.get("genericPlayState"))) {
                            write(out, apply(new String[] {"position"}));
                        }
                    }
                } catch (InterruptedException | IOException e) {
                    // the channel is gone
                }
            }
        }, "SpeakerStandIn.position");
        reporter.setDaemon(true);
        reporter.start();
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = lines.readLine()) != null) {
                received.add(line);
                List<String> answer = apply(line.split("\t", -1));
                if (!answer.isEmpty()) {
                    write(out, answer);
                }
            }
        } finally {
            reporter.interrupt();
        }
    }

    /** Sends one line of key/value pairs on a channel. */
    private static void write(OutputStream out, List<String> answer) throws IOException {
        StringBuilder reply = new StringBuilder();
        for (String field : answer) {
            reply.append(reply.length() == 0 ? "" : "\t").append(field);
        }
        synchronized (out) {
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Applies one command to the state; returns the key/value pairs of the answer. */
    List<String> apply(String[] command) {
        List<String> answer = new ArrayList<String>();
        switch (command[0]) {
            case "status":
                synchronized (state) {
                    for (Map.Entry<String, String> entry : state.entrySet()) {
                        answer.add(entry.getKey());
                        answer.add(entry.getValue());
                    }
                }
                break;
            case "get":
                answerKey(answer, command[1]);
                break;
            case "set":
                state.put(command[1], command[2]);
                answerKey(answer, command[1]);
                if ("volume".equals(command[1])) {
                    // a volume set ends a mute
                    state.put("muted", "false");
                    answerKey(answer, "muted");
                }
                break;
            case "name":
                if (command.length > 2) {
                    names.put(command[1], command[2]);
                    if (PRODUCT_DISPLAY_NAME.equals(command[1])) {
                        state.put("friendlyName", command[2]);
                    }
                }
                answer.add("nameType");
                answer.add(command[1]);
                answer.add("deviceName");
                answer.add(names.get(command[1]));
                break;
            case "indication":
                state.put("lastIndication", command[1]);
                break;
            case "play":
            case "pause":
                String playState = "2".equals(state.get("kbPlayingMode")) ? "vendorPlayState" : "genericPlayState";
                // 1 playing, 2 paused
                state.put(playState, "play".equals(command[0]) ? "1" : "2");
                answerKey(answer, playState);
                break;
            case "wifi":
                // joins the home network, where it keeps serving the port it listens on
                state.put("wifiSsid", command[1]);
                answer.add("address");
                answer.add(server.getInetAddress().getHostAddress());
                answer.add("port");
                answer.add(String.valueOf(server.getLocalPort()));
                answerKey(answer, "deviceType");
                answerKey(answer, "friendlyName");
                break;
            // --- commands of the home group ---
            case "mode": {
                // DeviceMode.MODES value and slot; a recording (13 SD, 21 USB) keeps the source
                state.put("deviceMode", command[1]);
                state.put("deviceModeIndex", command[2]);
                state.put("isModeReady", "true");
                state.put("modeStatus", "5");
                answerKey(answer, "deviceMode");
                answerKey(answer, "deviceModeIndex");
                answerKey(answer, "modeStatus");
                answerKey(answer, "isModeReady");
                break;
            }
            case "outputTarget":
                // SpeakerOutputTarget.OPERATIONS: 1 sets the outputs to the mask, 2 asks for them
                if ("1".equals(command[1])) {
                    state.put("activeOutputMask", command[2]);
                }
                answerKey(answer, "activeOutputMask");
                break;
            case "modeName": {
                String key = sourceNameKey(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                if (key != null) {
                    if (command.length > 3) {
                        state.put(key, command[3]);
                    } else if (!state.containsKey(key)) {
                        state.put(key, "UNKNOWN");
                    }
                    answerKey(answer, key);
                }
                break;
            }
            case "headphones":
                answerHeadphones(answer);
                break;
            case "headphoneScan": {
                StringBuilder found = new StringBuilder();
                synchronized (headphonesInReach) {
                    for (Map.Entry<String, String> entry : headphonesInReach.entrySet()) {
                        found.append(found.length() == 0 ? "" : ";").append(entry.getKey()).append(",initialising,")
                                .append(entry.getValue());
                    }
                }
                state.put("discoveredHeadphones", found.toString());
                answerHeadphones(answer);
                break;
            }
            case "headphoneSelect":
            case "headphoneDiscoverable":
                state.put(command[0], command[1]);
                break;
            case "headphoneConnect": {
                // 0 connects (pairing one in reach it does not know yet), 1 disconnects
                String address = headphoneAddress(command[1]);
                String[] known = knownHeadphone(address);
                String name = known != null ? known[1] : headphonesInReach.get(address);
                if ("0".equals(command[2]) && name != null) {
                    String current = state.get("headphoneAddress");
                    if (!current.isEmpty() && knownHeadphone(current) != null) {
                        knownHeadphones.put(current, "initialising," + knownHeadphone(current)[1]);
                    }
                    knownHeadphones.put(address, "connected," + name);
                    state.put("headphoneAddress", address);
                    state.put("headphoneState", "connected");
                } else if ("1".equals(command[2]) && known != null) {
                    knownHeadphones.put(address, "initialising," + known[1]);
                    if (address.equals(state.get("headphoneAddress"))) {
                        state.put("headphoneAddress", "");
                        state.put("headphoneState", "initialising");
                    }
                }
                answerHeadphones(answer);
                break;
            }
            case "headphoneName": {
                String address = headphoneAddress(command[1]);
                String[] known = knownHeadphone(address);
                if (known != null) {
                    knownHeadphones.put(address, known[0] + "," + command[2]);
                }
                answerHeadphones(answer);
                break;
            }
            case "headphoneRemove": {
                String address = headphoneAddress(command[2]);
                knownHeadphones.remove(address);
                if (address.equals(state.get("headphoneAddress"))) {
                    state.put("headphoneAddress", "");
                    state.put("headphoneState", "initialising");
                }
                answerHeadphones(answer);
                break;
            }

            // --- commands of the music group ---
            case "folder":
                // sources; root <page>; list; select <entry> (-1 up); page <1 next, 2 previous>
                synchronized (state) {
                    browse(command, answer);
                }
                break;
            case "playFile": {
                // a path below /media/usb on the storage source it plays from
                String path = command[1].replaceFirst("^/media/usb/?", "");
                synchronized (state) {
                    List<String> folder = filesIn(path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "");
                    if (folder.contains(path)) {
                        playFromFolder(folder, folder.indexOf(path), answer);
                    }
                }
                break;
            }
            case "tracks":
                // size; items <first> <count>: the tracks of the storage source it plays from
                synchronized (state) {
                    List<String> tracks = currentTracks();
                    if ("size".equals(command[1])) {
                        state.put("musicListSize", String.valueOf(tracks.size()));
                        answerKey(answer, "musicListSize");
                    } else {
                        int first = Integer.parseInt(command[2]);
                        int last = Math.min(tracks.size(), first + Integer.parseInt(command[3]));
                        StringBuilder rows = new StringBuilder();
                        for (int i = first; i < last; i++) {
                            rows.append(i == first ? "" : ROW).append(trackRow(i, tracks.get(i), state.get("deviceMode")));
                        }
                        answer.add("musicList");
                        answer.add(rows.toString());
                    }
                }
                break;
            case "track":
                // plays track <number> of the storage source it plays from
                synchronized (state) {
                    List<String> tracks = currentTracks();
                    int index = Integer.parseInt(command[1]);
                    if (index >= 0 && index < tracks.size()) {
                        playFiles(tracks, index);
                        state.put("currentTrackIndex", String.valueOf(index));
                        answerKey(answer, "currentTrackIndex");
                        answerNowPlaying(answer);
                    }
                }
                break;
            case "search": {
                // the tracks of the SD card and the USB drive whose file name holds the text
                String text = command[1].toLowerCase(java.util.Locale.ENGLISH);
                StringBuilder rows = new StringBuilder();
                synchronized (state) {
                    for (String mode : new String[] {"1", "2"}) {
                        List<String> tracks = tracks(mode);
                        for (int i = 0; i < tracks.size(); i++) {
                            String name = tracks.get(i).substring(tracks.get(i).lastIndexOf('/') + 1);
                            if (!text.isEmpty() && name.toLowerCase(java.util.Locale.ENGLISH).contains(text)) {
                                rows.append(rows.length() == 0 ? "" : ROW).append(trackRow(i, tracks.get(i), mode));
                            }
                        }
                    }
                }
                answer.add("searchResults");
                answer.add(rows.toString());
                break;
            }
            case "ui":
                // a view of what it plays (MusicFolderHelper.UI_HOME, UI_PLAY)
                answerNowPlaying(answer);
                answerKey(answer, "kbPlayingMode");
                answerKey(answer, "vendorTrackTitle");
                answerKey(answer, "vendorPlayState");
                break;
            case "spotify": {
                // SpotifyControl.OPERATIONS: 1 GET_NUM_PRESET, 2 GET_PRESET_EMPTY_MASK,
                // 3 SAVE_PRESET, 4 PLAY_PRESET, 5 DELETE_PRESET (with the slot), 7 GET_STREAMING_STATE
                int operation = Integer.parseInt(command[1]);
                synchronized (state) {
                    int count = Integer.parseInt(state.get("spotifyPresetCount"));
                    int slot = command.length > 2 ? Integer.parseInt(command[2]) : -1;
                    int mask = Integer.parseInt(state.get("spotifyPresetMask"));
                    boolean inRange = slot >= 0 && slot < count;
                    if (operation == 1) {
                        answerKey(answer, "spotifyPresetCount");
                    } else if (operation == 7) {
                        answerKey(answer, "spotifyActive");
                    } else if (operation == 3 && inRange && "true".equals(state.get("spotifyActive"))) {
                        state.put("spotifyPreset" + slot, state.get("vendorTrackTitle"));
                        state.put("spotifyPresetMask", String.valueOf(mask | (1 << slot)));
                    } else if (operation == 4 && inRange && (mask & (1 << slot)) != 0) {
                        state.put("vendorTrackTitle", state.get("spotifyPreset" + slot));
                        state.put("kbPlayingMode", "2");
                        state.put("vendorPlayState", "1");
                        state.put("spotifyActive", "true");
                        answerKey(answer, "kbPlayingMode");
                        answerKey(answer, "vendorTrackTitle");
                        answerKey(answer, "vendorPlayState");
                        answerKey(answer, "spotifyActive");
                    } else if (operation == 5 && inRange) {
                        state.remove("spotifyPreset" + slot);
                        state.put("spotifyPresetMask", String.valueOf(mask & ~(1 << slot)));
                    }
                    if (operation == 2 || operation == 3 || operation == 5) {
                        answerKey(answer, "spotifyPresetMask");
                    }
                }
                break;
            }

            // --- commands of the sound group ---
            case "speakerPreset":
                // operation (SpeakerPresetSelectionCtrl.OPERATIONS: 0 set, 1 get), preset
                if ("0".equals(command[1])) {
                    state.put("activeSpeakerPresetCtrl", command[2]);
                }
                answerKey(answer, "activeSpeakerPresetCtrl");
                break;
            case "hwButtonOption":
                // operation, button (HardwareButton.BUTTONS: 26 XFi/SuperWide), option
                if ("26".equals(command[2])) {
                    state.put("hwButtonOptionState", command[3]);
                    answerKey(answer, "hwButtonOptionState");
                }
                break;

            // --- commands of the settings group ---
            case "voicePrompt":
                // the prompt set, then the mode; like the features, reported when it changes
                if (!command[2].equals(state.get("voicePromptMode"))) {
                    state.put("voicePromptMode", command[2]);
                    answerKey(answer, "voicePromptMode");
                }
                break;
            case "feature": {
                // FeatureControl.OPERATIONS: 1 GET_STATES, 5 SET_ENABLED (feature, 1 or 0),
                // 7 SET_VALUE (feature, value)
                // (a changed setting is reported, one set to what it was is not)
                if ("5".equals(command[1])) {
                    int bit = 1 << Integer.parseInt(command[2]);
                    int enabled = Integer.parseInt(state.get("enabledFeatures"));
                    String changed = String.valueOf("1".equals(command[3]) ? enabled | bit : enabled & ~bit);
                    if (!changed.equals(state.get("enabledFeatures"))) {
                        state.put("enabledFeatures", changed);
                        answerKey(answer, "enabledFeatures");
                    }
                } else if ("7".equals(command[1])) {
                    String key = "12".equals(command[2]) ? "autoStandbyTime" : "featureValue" + command[2];
                    if (!command[3].equals(state.get(key))) {
                        state.put(key, command[3]);
                        answerKey(answer, key);
                    }
                } else {
                    answerKey(answer, "supportedFeatures");
                    answerKey(answer, "enabledFeatures");
                }
                break;
            }
            case "reset":
                // back to the settings out of the box
                state.put("voicePromptMode", "1");
                state.put("autoStandbyTime", "30");
                state.put("enabledFeatures", String.valueOf(Integer.parseInt(state.get("enabledFeatures")) | 1 << 12));
                answerKey(answer, "voicePromptMode");
                answerKey(answer, "autoStandbyTime");
                answerKey(answer, "enabledFeatures");
                break;
            case "firmware": {
                // SelfFirmwareUpdate.OPERATIONS: 0 GET_SUPPORT, 1 GET_STATE, 2 SET_STATE (state),
                // 3 GET_LAST_CHECK; each answer names the operation it reports
                String operation = command[1];
                if ("2".equals(operation)) {
                    if ("1".equals(command[2])) {
                        // looks for an update: the newer version, if it doesn't run it yet
                        boolean newer = !state.get("latestFirmwareVersion").equals(state.get("firmwareVersion"));
                        state.put("firmwareLastCheck", String.valueOf(System.currentTimeMillis() / 1000));
                        state.put("firmwareState", newer ? "2" : "0");
                        state.put("firmwareUpdateCount", newer ? "1" : "0");
                    } else if ("5".equals(command[2]) && "2".equals(state.get("firmwareState"))) {
                        // downloads, then installs the update it found, on a thread of its own
                        state.put("firmwareState", "3");
                        Thread update = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1500);
                                    state.put("firmwareState", "5");
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                state.put("firmwareVersion", state.get("latestFirmwareVersion"));
                                state.put("firmwareUpdateCount", "0");
                                state.put("firmwareState", "0");
                            }
                        }, "SpeakerStandIn.firmwareUpdate");
                        update.setDaemon(true);
                        update.start();
                    } else if (!"5".equals(command[2])) {
                        state.put("firmwareState", command[2]);
                    }
                    operation = "1";
                }
                answer.add("firmwareOperation");
                answer.add(operation);
                if ("0".equals(operation)) {
                    answerKey(answer, "firmwareUpdateSupported");
                } else if ("1".equals(operation)) {
                    answerKey(answer, "firmwareState");
                    answerKey(answer, "firmwareVersion");
                    answerKey(answer, "firmwareUpdateCount");
                } else {
                    answerKey(answer, "firmwareLastCheck");
                }
                break;
            }

            // --- commands of the account group ---

            // --- commands of the playback group ---
            case "next":
            case "previous":
                synchronized (state) {
                    takeUpSource();
                    step("next".equals(command[0]));
                    answerNowPlaying(answer);
                }
                break;
            case "seek":
                synchronized (state) {
                    positionMs = Math.max(0, Long.parseLong(command[1]));
                    state.put("position", String.valueOf(positionMs));
                    answerKey(answer, "position");
                }
                break;
            case "position":
                synchronized (state) {
                    state.put("position", String.valueOf(positionMs));
                    answerKey(answer, "position");
                }
                break;
            case "nowPlaying":
                answerNowPlaying(answer);
                break;
            case "volumeStep": {
                // a step of the 0 to 100 range; a step up ends a mute
                int volume = Math.max(0, Math.min(100, Integer.parseInt(state.get("volume")) + Integer.parseInt(command[1])));
                state.put("volume", String.valueOf(volume));
                if (Integer.parseInt(command[1]) > 0) {
                    state.put("muted", "false");
                }
                answerKey(answer, "volume");
                answerKey(answer, "muted");
                break;
            }
            case "mute":
                state.put("muted", "true");
                answerKey(answer, "muted");
                break;
            case "roar":
                state.put("roarLevel", "1".equals(state.get("roarLevel")) ? "0" : "1");
                answerKey(answer, "roarLevel");
                break;
            case "button": {
                // HardwareButton.BUTTONS: 26 XFI_SUPERWIDE, 27 NIGHT, 19 ROAR
                String key = "26".equals(command[1]) ? "superWideOn" : "27".equals(command[1]) ? "nightOn"
                        : "19".equals(command[1]) ? "roarLevel" : null;
                if (key != null) {
                    boolean on = Boolean.parseBoolean(command[2]);
                    state.put(key, "roarLevel".equals(key) ? (on ? "1" : "0") : String.valueOf(on));
                    answerKey(answer, key);
                }
                break;
            }
            case "buttonPress":
                // the player's buttons, of button set 7 (the fourth field): HardwareButton.BUTTONS
                // 10 MP3_PLAY_PAUSE (value 1 plays, 2 pauses), 11 MP3_PREVIOUS_TRACK,
                // 12 MP3_NEXT_TRACK; a hardware button with no set: 13 switches to the SD card recording
                synchronized (state) {
                    takeUpSource();
                    boolean player = command.length > 3 && "7".equals(command[3]);
                    if (player && "10".equals(command[1])) {
                        String playing = "2".equals(command[2]) ? "2" : "1";
                        state.put("genericPlayState", playing);
                        state.put("localPlaybackState", "1".equals(playing) ? "1" : "0");
                        answerNowPlaying(answer);
                    } else if (player && ("11".equals(command[1]) || "12".equals(command[1]))) {
                        step("12".equals(command[1]));
                        answerNowPlaying(answer);
                    } else if (!player && "13".equals(command[1])) {
                        state.put("genericPlayState", "0");
                        state.put("localPlaybackState", "0");
                        state.put("deviceMode", "13");
                        answerKey(answer, "genericPlayState");
                        answerKey(answer, "deviceMode");
                    }
                }
                break;
            case "record":
                // start, stop, finish (the stopped recording becomes a file on the SD card),
                // pause, resume, toggle (stops a recording under way or paused, starts one otherwise)
                synchronized (state) {
                    String recordState = state.get("recordState");
                    String operation = "toggle".equals(command[1])
                            ? ("0".equals(recordState) || "1".equals(recordState) ? "stop" : "start") : command[1];
                    if ("start".equals(operation)) {
                        state.put("recordingTime", "0");
                        state.put("recordState", "0");
                    } else if ("pause".equals(operation) && "0".equals(recordState)) {
                        state.put("recordState", "1");
                    } else if ("resume".equals(operation) && "1".equals(recordState)) {
                        state.put("recordState", "0");
                    } else if ("stop".equals(operation) && ("0".equals(recordState) || "1".equals(recordState))) {
                        state.put("recordState", "2");
                        state.put("recordingDuration", state.get("recordingTime"));
                        if ("21".equals(state.get("deviceMode"))) {
                            // a USB recording, which no finish follows, becomes a file on the USB drive as it stops
                            addFile(2, String.format("RECORD/REC%04d.MP3", files.containsKey(2) ? files.get(2).size() + 1 : 1),
                                    (int) (Long.parseLong(state.get("recordingDuration")) / 1000));
                        }
                    } else if ("finish".equals(operation) && "2".equals(recordState)) {
                        int number = files.containsKey(1) ? files.get(1).size() + 1 : 1;
                        addFile(1, String.format("RECORD/REC%04d.MP3", number),
                                (int) (Long.parseLong(state.get("recordingDuration")) / 1000));
                    }
                    answerKey(answer, "recordingTime");
                    answerKey(answer, "recordingDuration");
                    answerKey(answer, "recordState");
                }
                break;

            // --- commands of the cards group ---
            case "activeProfile":
                // operation (ActiveMalcolmProfile.OPERATION: 0 set, 1 get), profile type, index
                if ("0".equals(command[1]) && command.length > 3) {
                    state.put("activeProfileType", command[2]);
                    state.put("activeProfile", command[3]);
                }
                if (state.containsKey("activeProfile")) {
                    answerKey(answer, "activeProfileType");
                    answerKey(answer, "activeProfile");
                }
                break;
            case "soundProfile":
                // the profile's key, then name/value pairs of its effect settings
                state.put("soundProfile", command[1]);
                for (int i = 2; i + 1 < command.length; i += 2) {
                    state.put("soundProfile." + command[i], command[i + 1]);
                }
                answerKey(answer, "soundProfile");
                break;
            // --- commands of the calibration group ---
            case "calibrationSetup":
            case "calibration":
            case "clearCalibration":
            case "speakerConfig":
            case "dataStore":
            case "subwooferLinking": {
                // The channels by id (SpeakerCalibration.CHANNELMASK); each has a level in dB and a
                // delay in ms, kept as "level<channel>" and "delay<channel>".
                String[] channels = {"FrontLeft", "FrontRight", "FrontCenter", "Subwoofer", "RearLeft",
                        "RearRight", "SideLeft", "SideRight", "TopLeft", "TopRight"};
                String[] setup = {"calibrationCapability", "hasManualCalibration", "hasManualSpeakerConfig",
                        "levelCalibrationEnabled", "delayCalibrationEnabled", "CALIBRATION_CHANNEL_MASK",
                        "CALIBRATION_NO_OF_SUPPORTED_CHANNEL", "minLevelSupported", "maxLevelSupported",
                        "subMinLevelSupported", "subMaxLevelSupported", "minDelaySupported", "maxDelaySupported",
                        "subMinDelaySupported", "subMaxDelaySupported", "levelStep", "delayStep", "calibrationMode",
                        "calibrationModeFlag", "calibrationStatus"};
                if (!state.containsKey("calibrationCapability")) {
                    // A speaker that calibrates by hand and automatically, with eight channels: front
                    // left, right and centre, subwoofer, side left and right, top left and right.
                    String[] values = {"3", "true", "false", "true", "true", String.valueOf(0x3CF), "8", "-6.0", "6.0",
                            "-6.0", "6.0", "0", "15", "0", "15", "0.5", "1", "0", "0", "1"};
                    for (int i = 0; i < setup.length; i++) {
                        state.put(setup[i], values[i]);
                    }
                    for (String channel : channels) {
                        state.put("level" + channel, "0.0");
                        state.put("delay" + channel, "0");
                    }
                    state.put("distanceUnit", "1");
                    state.put("distanceMain", "300");
                    state.put("distanceSub", "300");
                }
                int mask = Integer.parseInt(state.get("CALIBRATION_CHANNEL_MASK"));
                if ("calibrationSetup".equals(command[0])) {
                    for (String key : setup) {
                        answerKey(answer, key);
                    }
                } else if ("calibration".equals(command[0])) {
                    // SpeakerCalibration.OPERATIONS: 1 SET_MODE, 2 GET_MODE, 3 SET_LEVEL, 4 GET_LEVEL,
                    // 5 SET_DELAY, 6 GET_DELAY, 7 SET_CALIBRATION_TONE (channel mask, frequency,
                    // duration, tone type; mask 0 stops the tone)
                    int operation = Integer.parseInt(command[1]);
                    int channel = Integer.parseInt(command[2]);
                    if (operation == 1) {
                        state.put("calibrationMode", command[2]);
                        state.put("calibrationModeFlag", String.valueOf((int) Float.parseFloat(command[3])));
                    }
                    if (operation == 1 || operation == 2) {
                        answerKey(answer, "calibrationMode");
                        answerKey(answer, "calibrationModeFlag");
                    } else if (operation == 7) {
                        state.put("calibrationTone", command[2]);
                        if (command.length > 5) {
                            state.put("calibrationToneFrequency", command[3]);
                            state.put("calibrationToneType", command[5]);
                        }
                    } else if (channel >= 0 && channel < channels.length && (mask & (1 << channel)) != 0) {
                        String key = (operation == 3 || operation == 4 ? "level" : "delay") + channels[channel];
                        if (operation == 3) {
                            state.put(key, String.valueOf(Float.parseFloat(command[3])));
                        } else if (operation == 5) {
                            state.put(key, String.valueOf((int) Float.parseFloat(command[3])));
                        }
                        answerKey(answer, key);
                        // it reports the channel's value as a result (GET_LEVEL, GET_DELAY),
                        // asked for or just set
                        answer.add("calibrationOperation");
                        answer.add(String.valueOf(operation == 3 || operation == 5 ? operation + 1 : operation));
                        answer.add("calibrationChannel");
                        answer.add(command[2]);
                    }
                } else if ("clearCalibration".equals(command[0])) {
                    // SbxRemoteManager.CALIBRATION_*: bit 0 the levels, bit 1 the delays
                    int target = Integer.parseInt(command[1]);
                    for (int i = 0; i < channels.length; i++) {
                        if ((mask & (1 << i)) != 0 && (target & 1) != 0) {
                            state.put("level" + channels[i], "0.0");
                            answerKey(answer, "level" + channels[i]);
                        }
                        if ((mask & (1 << i)) != 0 && (target & 2) != 0) {
                            state.put("delay" + channels[i], "0");
                            answerKey(answer, "delay" + channels[i]);
                        }
                    }
                } else if ("speakerConfig".equals(command[0])) {
                    // SbxRemoteManager.SPEAKER_CONFIG_*: 1 2.1, 2 3.1, 3 5.1 (with side channels),
                    // 4 7.1 (with top channels too); the configuration decides the channels
                    int[] masks = {0, 0x0B, 0x0F, 0xCF, 0x3CF};
                    int config = Integer.parseInt(command[1]);
                    if (config > 0 && config < masks.length) {
                        state.put("speakerConfig", command[1]);
                        state.put("CALIBRATION_CHANNEL_MASK", String.valueOf(masks[config]));
                        state.put("CALIBRATION_NO_OF_SUPPORTED_CHANNEL", String.valueOf(Integer.bitCount(masks[config])));
                    }
                    answerKey(answer, "CALIBRATION_CHANNEL_MASK");
                    answerKey(answer, "CALIBRATION_NO_OF_SUPPORTED_CHANNEL");
                } else if ("dataStore".equals(command[0])) {
                    // DataStore.DATA_INDEX_TABLE: 0 DIST_UNIT, 1 DIST_FROM_MAIN, 2 DIST_FROM_SUB; a
                    // value after the index writes the entry
                    String key = new String[] {"distanceUnit", "distanceMain", "distanceSub"}[Integer.parseInt(command[1])];
                    if (command.length > 2) {
                        state.put(key, command[2]);
                    }
                    answerKey(answer, key);
                } else {
                    // 1 looks for a subwoofer, which the stand-in finds at once and pairs (up to
                    // four) while one is switched on in range (subwooferInRange); 0 stops looking
                    state.put("subwooferLinking", command[1]);
                    if ("1".equals(command[1]) && Boolean.parseBoolean(state.get("subwooferInRange"))) {
                        int count = Integer.parseInt(state.get("subwooferCount"));
                        state.put("subwooferCount", String.valueOf(Math.min(4, count + 1)));
                    }
                    answerKey(answer, "subwooferCount");
                }
                break;
            }
            default:
                break;
        }
        return answer;
    }

    private void answerKey(List<String> answer, String key) {
        answer.add(key);
        answer.add(state.get(key));
    }

    /** The name the speaker keeps for a name type (DeviceName.TYPE value). */
    public String name(int nameType) {
        return names.get(String.valueOf(nameType));
    }

    // music group:
    /** The separators of the rows of a list answer and of the fields of a row (SbxRemoteManager's). */
    static final String ROW = "\u001e";
    static final String FIELD = "\u001f";

    /** The entries of the top of a storage source; the fourth opens its folders. */
    static final String[] SOURCE_MENU = {"Favourites", "Playlists", "Recently played", "Folders"};

    /** The entries a page of a listing holds (MusicFolderHelper.ITEMS_PER_PAGE). */
    static final int PAGE_SIZE = 50;

    /**
     * Where the listing is: the storage source (DeviceMode.MODES value) it belongs to, the folder
     * (null at the source's top, "" its root, "A/B" below) and the page.
     */
    private String browseMode = null;
    private String browseFolder = null;
    private int browsePage = 0;

    /**
     * The files of a storage source's slot 1 (DeviceMode.MODES value), in the order they were
     * given; a path ending in "/" is a folder with nothing in it, and no file.
     */
    private List<String> tracks(String mode) {
        List<String> tracks = new ArrayList<String>();
        try {
            LinkedHashMap<String, Integer> source = files.get(Integer.parseInt(mode));
            if (source != null) {
                for (String path : source.keySet()) {
                    if (!path.endsWith("/")) {
                        tracks.add(path);
                    }
                }
            }
        } catch (NumberFormatException e) {
            // not a storage source
        }
        return tracks;
    }

    /** The files of the source it plays from: slot 1 of a storage source; none on another slot. */
    private List<String> currentTracks() {
        return "0".equals(state.get("deviceModeIndex")) ? tracks(state.get("deviceMode")) : new ArrayList<String>();
    }

    /** A track row of a list answer: number, file, title, album, artist, genre, source (DeviceSourceDefinition). */
    private static String trackRow(int index, String path, String mode) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        String folder = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "";
        return index + FIELD + name + FIELD + title + FIELD + folder.substring(folder.lastIndexOf('/') + 1) + FIELD
                + FIELD + FIELD + ("1".equals(mode) ? "1" : "14");
    }

    /** The files right in the folder ("" the root) of the source it plays from. */
    private List<String> filesIn(String folder) {
        List<String> result = new ArrayList<String>();
        for (String path : currentTracks()) {
            String parent = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "";
            if (parent.equals(folder)) {
                result.add(path);
            }
        }
        return result;
    }

    /** The folders right in the folder ("" the root) of the source it plays from, empty ones too. */
    private List<String> foldersIn(String folder) {
        List<String> result = new ArrayList<String>();
        String prefix = folder.isEmpty() ? "" : folder + "/";
        LinkedHashMap<String, Integer> source = null;
        try {
            source = files.get(Integer.parseInt(state.get("deviceMode")));
        } catch (NumberFormatException e) {
            // not a storage source
        }
        if (source == null || !"0".equals(state.get("deviceModeIndex"))) {
            return result;
        }
        synchronized (files) {
            for (String path : source.keySet()) {
                if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) > 0) {
                    String name = path.substring(prefix.length(), path.indexOf('/', prefix.length()));
                    if (!result.contains(name)) {
                        result.add(name);
                    }
                }
            }
        }
        return result;
    }

    /** Plays the folder's files from the one at index, and answers what plays. */
    private void playFromFolder(List<String> folder, int index, List<String> answer) {
        playFiles(folder, index);
        String path = folder.get(index);
        String parent = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "";
        state.put("currentFolderName", parent.substring(parent.lastIndexOf('/') + 1));
        answerKey(answer, "currentFolderName");
        answerNowPlaying(answer);
    }

    /** The folder commands: the storage sources, and the listing of the source it plays from. */
    private void browse(String[] command, List<String> answer) {
        if ("sources".equals(command[1])) {
            // slot 1 of the SD card and of the USB drive hold what they were given
            String[][] slots = {{"sdCard1Enabled", "1"}, {"sdCard2Enabled", null}, {"sdCard3Enabled", null},
                    {"sdCard4Enabled", null}, {"usb1Enabled", "2"}, {"usb2Enabled", null}};
            for (String[] slot : slots) {
                state.put(slot[0], String.valueOf(slot[1] != null && files.containsKey(Integer.parseInt(slot[1]))));
                answerKey(answer, slot[0]);
            }
            return;
        }
        if (!state.get("deviceMode").equals(browseMode)) {
            browseMode = state.get("deviceMode");
            browseFolder = null;
            browsePage = 0;
        }
        List<String> folders = browseFolder != null ? foldersIn(browseFolder) : new ArrayList<String>();
        List<String> folderFiles = browseFolder != null ? filesIn(browseFolder) : new ArrayList<String>();
        int entries = browseFolder == null ? SOURCE_MENU.length : folders.size() + folderFiles.size();
        if ("root".equals(command[1])) {
            browseFolder = null;
            browsePage = Integer.parseInt(command[2]);
        } else if ("page".equals(command[1])) {
            int pages = Math.max(1, (entries + PAGE_SIZE - 1) / PAGE_SIZE);
            browsePage = Math.max(0, Math.min(pages - 1, browsePage + ("1".equals(command[2]) ? 1 : -1)));
        } else if ("select".equals(command[1])) {
            int entry = Integer.parseInt(command[2]);
            if (entry == -1) {
                if (browseFolder != null) {
                    browseFolder = browseFolder.isEmpty() ? null
                            : browseFolder.lastIndexOf('/') > 0 ? browseFolder.substring(0, browseFolder.lastIndexOf('/')) : "";
                }
                browsePage = 0;
            } else {
                entry += browsePage * PAGE_SIZE;
                if (browseFolder == null) {
                    if (entry == SOURCE_MENU.length - 1) {
                        browseFolder = "";
                        browsePage = 0;
                    } else {
                        return;
                    }
                } else if (entry >= 0 && entry < folders.size()) {
                    browseFolder = (browseFolder.isEmpty() ? "" : browseFolder + "/") + folders.get(entry);
                    browsePage = 0;
                } else if (entry >= folders.size() && entry < entries) {
                    playFromFolder(folderFiles, entry - folders.size(), answer);
                    return;
                } else {
                    return;
                }
            }
        }
        answerListing(answer);
    }

    /** Answers the page of the listing where it is, with its depth and page. */
    private void answerListing(List<String> answer) {
        List<String> rows = new ArrayList<String>();
        if (browseFolder == null) {
            for (int i = 0; i < SOURCE_MENU.length; i++) {
                rows.add(i + FIELD + true + FIELD + SOURCE_MENU[i]);
            }
        } else {
            List<String> folders = foldersIn(browseFolder);
            List<String> folderFiles = filesIn(browseFolder);
            for (int i = 0; i < folders.size(); i++) {
                rows.add(i + FIELD + true + FIELD + folders.get(i));
            }
            for (int i = 0; i < folderFiles.size(); i++) {
                String path = folderFiles.get(i);
                rows.add((folders.size() + i) + FIELD + false + FIELD + path.substring(path.lastIndexOf('/') + 1));
            }
        }
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        StringBuilder page = new StringBuilder();
        for (int i = browsePage * PAGE_SIZE; i < Math.min(rows.size(), (browsePage + 1) * PAGE_SIZE); i++) {
            page.append(page.length() == 0 ? "" : ROW).append(rows.get(i));
        }
        state.put("musicFolderLevel", String.valueOf(browseFolder == null ? 0
                : browseFolder.isEmpty() ? 1 : browseFolder.split("/").length + 1));
        state.put("scrollLevel", String.valueOf(browsePage));
        state.put("scrollCounter", String.valueOf(pages));
        answerKey(answer, "musicFolderLevel");
        answerKey(answer, "scrollLevel");
        answerKey(answer, "scrollCounter");
        answer.add("playlistEntries");
        answer.add(page.toString());
    }

    // calibration group:

    /**
     * How much quieter each channel (SpeakerCalibration.CHANNELMASK) sounds at the listening
     * position than right at the speaker, in dB: the room between them.
     */
    public final double[] roomLossDb = new double[10];

    /** Where the tone the speaker plays is, in samples. */
    private long soundPosition = 0;

    private final java.util.Random roomNoise = new java.util.Random(1);

    /**
     * What a microphone at the listening position hears of the speaker, as 16-bit samples at
     * 44100 Hz: a faint room noise, and the calibration tone (calibrationTone: the channel mask)
     * on each channel it plays, a sine of calibrationToneFrequency (calibrationToneType 0) or
     * white noise (1), each channel as loud as its level less its room loss. The subwoofer
     * channel sounds only while a subwoofer is linked.
     */
    public synchronized void listen(short[] samples, int offset, int count) {
        String[] channels = {"FrontLeft", "FrontRight", "FrontCenter", "Subwoofer", "RearLeft",
                "RearRight", "SideLeft", "SideRight", "TopLeft", "TopRight"};
        int mask = Integer.parseInt(state.getOrDefault("calibrationTone", "0"));
        double frequency = Double.parseDouble(state.getOrDefault("calibrationToneFrequency", "1000"));
        boolean noise = "1".equals(state.get("calibrationToneType"));
        if ("0".equals(state.get("subwooferCount"))) {
            mask &= ~(1 << 3);
        }
        double amplitude = 0;
        for (int channel = 0; channel < channels.length; channel++) {
            if ((mask & (1 << channel)) != 0) {
                double level = Double.parseDouble(state.getOrDefault("level" + channels[channel], "0"));
                amplitude += 8000 * Math.pow(10, (level - roomLossDb[channel]) / 20);
            }
        }
        for (int i = offset; i < offset + count; i++, soundPosition++) {
            double wave = noise ? roomNoise.nextDouble() * 2 - 1 : Math.sin(2 * Math.PI * frequency * soundPosition / 44100);
            double sample = amplitude * wave + (roomNoise.nextDouble() * 60 - 30);
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
        }
    }
}
