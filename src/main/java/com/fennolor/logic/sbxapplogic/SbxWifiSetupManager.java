package com.fennolor.logic.sbxapplogic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Wi-Fi setup of a new speaker. Waiting for setup, a speaker offers a network of its own; the
 * phone joins it, and the speaker is then the network's gateway. The app hands it the home
 * network's name and password there, and remembers the speaker at the address it answers with.
 */
public class SbxWifiSetupManager {

    private static final String TAG = "SbxAppLogic.SbxWifiSetupManager";

    /** The beginning of the name of the network a speaker waiting for setup offers. */
    public static final String SPEAKER_SSID_PREFIX = "SonicCarrierConfigure";

    private static final int TIMEOUT_MS = 5000;

    /** Told on the main thread how the setup ended. */
    public interface SetupListener {
        void onSpeakerSetUp(SbxDevice speaker);

        void onSetupFailed();
    }

    /** True for the network of a speaker that waits for setup; quotes around the name are allowed. */
    public static boolean isSpeakerSsid(String ssid) {
        return ssid != null && ssid.replaceAll("^\"|\"$", "").toUpperCase(Locale.ENGLISH)
                .startsWith(SPEAKER_SSID_PREFIX.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Hands the home network to the speaker of the network the phone is on, on a thread of its
     * own; a speaker that answers is remembered.
     */
    public static void setUpSpeaker(final Context context, final String ssid, final String password,
                                    final SetupListener listener) {
        final String gateway = WifiUtils.getGatewayAddress(context);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread setup = new Thread(new Runnable() {
            @Override
            public void run() {
                final SbxDevice speaker = gateway == null ? null : handOver(gateway, ssid, password);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (speaker == null) {
                            listener.onSetupFailed();
                        } else {
                            SbxConnectionManager.getInstance(context).rememberDevice(speaker);
                            listener.onSpeakerSetUp(speaker);
                        }
                    }
                });
            }
        }, "SbxWifiSetupManager.setup");
        setup.setDaemon(true);
        setup.start();
    }

    /** Sends the network to the speaker; it answers where it will be found, and its names. */
    private static SbxDevice handOver(String address, String ssid, String password) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, SbxDevice.WIFI_PORT), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream output = socket.getOutputStream();
            output.write(("wifi\t" + ssid + "\t" + password + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            String[] answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                    .readLine().split("\t", -1);
            SbxDevice speaker = new SbxDevice();
            speaker.type = SbxDevice.TYPE_WIFI;
            for (int i = 0; i + 1 < answer.length; i += 2) {
                if ("address".equals(answer[i])) {
                    speaker.address = answer[i + 1];
                } else if ("port".equals(answer[i])) {
                    speaker.port = Integer.parseInt(answer[i + 1]);
                } else if ("deviceType".equals(answer[i])) {
                    speaker.deviceType = answer[i + 1];
                } else if ("friendlyName".equals(answer[i])) {
                    speaker.friendlyName = answer[i + 1];
                }
            }
            return speaker.address == null ? null : speaker;
        } catch (Exception e) {
            Log.error(TAG, "[handOver] " + address + ": " + e);
            return null;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // closed
            }
        }
    }
}
