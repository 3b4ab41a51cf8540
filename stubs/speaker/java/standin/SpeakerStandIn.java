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
        names.put(BLUETOOTH_NAME, name);
        names.put(PRODUCT_DISPLAY_NAME, name);
        apply(new String[] {"calibrationSetup"});
        // --- state of the home group ---

        // --- state of the music group ---

        // --- state of the sound group ---

        // --- state of the calibration group ---

        // --- state of the settings group ---

        // --- state of the account group ---

        // --- state of the playback group ---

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

    public void serve(InputStream in, OutputStream out) throws IOException {
        BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = lines.readLine()) != null) {
            received.add(line);
            List<String> answer = apply(line.split("\t", -1));
            if (!answer.isEmpty()) {
                StringBuilder reply = new StringBuilder();
                for (String field : answer) {
                    reply.append(reply.length() == 0 ? "" : "\t").append(field);
                }
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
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
                state.put(playState, "play".equals(command[0]) ? "1" : "0");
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

            // --- commands of the music group ---

            // --- commands of the sound group ---

            // --- commands of the settings group ---

            // --- commands of the account group ---

            // --- commands of the playback group ---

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
                    } else if (channel >= 0 && channel < channels.length && (mask & (1 << channel)) != 0) {
                        String key = (operation == 3 || operation == 4 ? "level" : "delay") + channels[channel];
                        if (operation == 3) {
                            state.put(key, String.valueOf(Float.parseFloat(command[3])));
                        } else if (operation == 5) {
                            state.put(key, String.valueOf((int) Float.parseFloat(command[3])));
                        }
                        answerKey(answer, key);
                        if (operation == 4 || operation == 6) {
                            answer.add("calibrationOperation");
                            answer.add(command[1]);
                            answer.add("calibrationChannel");
                            answer.add(command[2]);
                        }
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
                    // four); 0 stops looking
                    state.put("subwooferLinking", command[1]);
                    if ("1".equals(command[1])) {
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
}
