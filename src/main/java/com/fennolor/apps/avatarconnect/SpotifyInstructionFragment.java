/*
 * Shows instructions for linking a streaming app to the device, with a button that launches the
 * app or its store page and a Next link to SpotifySubInstructionFragment. onActivityCreated and
 * onResume each fetch the device manager, the current device and the connection manager. onResume
 * also registers a receiver for device-connected and device-mode broadcasts, which onPause
 * unregisters. Message 0 sent to messageHandler sets the current music source to the streaming
 * source when the device is set, connected and a sonic carrier. All taps go through one listener
 * that dispatches on the view id.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class SpotifyInstructionFragment extends Fragment {

    // for device
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    private ImageButton openButton;
    private Button openSpotifyButton;
    private TextView nextText;

    // for refresh UI receiver
    private boolean receiverRegistered = false;

    private SbxConnectionManager connectionManager = null;
    private boolean spotifyReady = false;
    /**
     * Passed to openPackage both as the package to launch and as the id in the store link.
     */
    private final String spotifyPackage = "com.spotify.music";
    /**
     * Counts the times messageHandler has rescheduled message 0; rescheduling stops once the count
     * passes 5.
     */
    private int retryCount = 0;

    // for view
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.btn_open_spotify:
                        openPackage(spotifyPackage);
                        break;

                    case R.id.text_next:
                        MainActivity.showFragment(getActivity(), -1,
                                new SpotifySubInstructionFragment(), SpotifySubInstructionFragment.class.getName(),
                                R.string.spotify);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The receiverRegistered check stops a second resume without a pause from registering
     * deviceReceiver twice. unregisterRefreshReceiver uses the same flag so it never unregisters a
     * receiver that was not registered, which would throw.
     */
    private void registerRefreshReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");

            getActivity().registerReceiver(deviceReceiver, intentFilter);
        }

        receiverRegistered = true;
    }

    // launches the app, or opens its store page when it is not installed
    private void openPackage(String pkg) {
        try {
            Context context = getContext();

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + pkg));
            }

            // FLAG_ACTIVITY_NEW_TASK lets the target start in its own task. Any failure, such as
            // no activity able to handle the market link, is caught below and only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterRefreshReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(deviceReceiver);
        }
        receiverRegistered = false;
    }

    // for refresh UI receiver
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                    Log.debug("AvatarConnect.SpotifyInstructionFragment", "ACTION_ON_DEVICE_CONNECTED");

                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
                    Log.debug("AvatarConnect.SpotifyInstructionFragment", "ACTION_REFRESH_DEVICE_MODE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("AvatarConnect.SpotifyInstructionFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_spotify_instructions, container, false);

        // findViewById returns null when the inflated layout has no view with that id, so the
        // learn-more text is filled only when the view exists.
        TextView learnMoreText = (TextView) rootView
                .findViewById(R.id.learnmore);
        openButton = (ImageButton) rootView
                .findViewById(R.id.btnOpen);
        openSpotifyButton = (Button) rootView
                .findViewById(R.id.btn_open_spotify);
        nextText = (TextView) rootView
                .findViewById(R.id.text_next);
        // All three views share clickListener, which chooses the action by the tapped view's id.
        openSpotifyButton.setOnClickListener(clickListener);
        openButton.setOnClickListener(clickListener);
        nextText.setOnClickListener(clickListener);

        /**
         * if learnMoreText is not null, add the learn-more link to it
         */
        if (learnMoreText != null) {
            String html_text = getResources().getString(R.string.learn_more);

            learnMoreText.setText(html_text);
            Utils.addLinks(learnMoreText, html_text,
                    "https://Spotify.com/connect");
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterRefreshReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the device fields are refreshed. This order is
        // harmless because its handler only logs and never reads those fields.
        registerRefreshReceiver();

        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned here as well as in onResume, so the fields are already set once the activity
        // exists, before the first resume.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        connectionManager = SbxConnectionManager.getInstance(getContext());

        MainActivity.refreshToolbar(getActivity());
    }

    // message 0: check the now playing UI, retrying every 3 seconds a limited number of times
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Only message code 0 is handled; any other code falls through and does nothing.
            switch (msg.what) {
                case 0:
                    // These checks need device, deviceManager and connectionManager, which
                    // onActivityCreated and onResume assign. When the device is connected and a
                    // sonic carrier, the handler records the streaming source as current and drops
                    // any pending message 0.
                    if (device != null) {
                        try {
                            if (deviceManager.isConnected() && DeviceUtils.isSonicCarrier(device.deviceType)) {
                                if (connectionManager != null) {
                                    if (!deviceManager.isConnected()) {
                                        Log.debug("AvatarConnect.SpotifyInstructionFragment", "Retry get now playing UI");
                                        // retryCount starts at 0 and the test is <= 5, so the
                                        // counts 0 through 5 pass. That allows up to six
                                        // reschedules, each 3000 ms after the previous one.
                                        if (retryCount <= 5) {
                                            if (messageHandler != null) {
                                                // Removing any pending message 0 before sending a
                                                // new one keeps at most one check queued at a time.
                                                messageHandler.removeMessages(0);
                                                messageHandler.sendEmptyMessageDelayed(
                                                        0,
                                                        3000);
                                                retryCount++;
                                            }
                                        }
                                    } else {
                                        MusicFolderHelper.setCurrentSource(MusicFolderHelper.SPOTIFY_SOURCE);
                                        messageHandler.removeMessages(0);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
            }
        }
    };
}
