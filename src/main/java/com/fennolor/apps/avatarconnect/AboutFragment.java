/*
 * Shows app and connected-speaker details on an about screen and keeps them current while the
 * screen is in front. onActivityCreated looks up the device manager and device, binds view
 * references and asks the remote manager to refresh its playlist; onResume looks them up again,
 * registers a receiver for four device refresh actions, refreshes the playlist and calls
 * refreshUI; onPause unregisters the receiver. Every received action reruns refreshUI, which reads
 * the device fields as they are at that moment. A tap sequence on the app icon switches the shared
 * REST API base URL between production and staging.
 */
package com.fennolor.apps.avatarconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;
import com.fennolor.lib.utility.CtUtilityBuildConstants;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutFragment extends Fragment {

    /**
     * Package-visible so ConsumeTouchListener logs under the same tag.
     */
    static String TAG = "AvatarConnect.AboutFragment";

    /**
     * Set in onActivityCreated and replaced on every onResume; refreshUI reads both, and most
     * device sections are skipped while device is null.
     */
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;

    /**
     * Makes register and unregister happen once per resume/pause cycle; unregistering a receiver
     * that is not registered would throw IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private TextView appVersionView = null;
    private TextView appBuildView = null;
    private View speakerView = null;
    private TextView speakerTitleView = null;
    private TextView speakerDescriptionView = null;
    private TextView speakerSerialNumberView = null;
    private TextView speakerSerialNumberDisplayView = null;

    /**
     * Taps counted on the app icon; the eighth tap toggles the server, and the reset timer sets
     * the count back to 0 after 2000 ms without a tap.
     */
    private int stagingTapCount = 0;
    /**
     * Timer of the latest reset; a new Timer is created on every tap because a cancelled Timer
     * cannot schedule again.
     */
    private Timer stagingResetTimer = null;

    private TextView mobileAppVersionView = null;
    private TextView mobileAppBuildView = null;
    private TextView firmwareVersionView = null;
    private TextView firmwareSerialNumberView = null;
    private TextView firmwareMacAddressView = null;
    private View aboutAppInfoView = null;
    private View aboutFirmwareInfoView = null;
    private View mobileAppBuildLayout = null;

    /**
     * Broadcast receiver to listen to the following {@link Intent} actions: ACTION_REFRESH_DEVICE_INFO ACTION_REFRESH_VIEW
     * ACTION_REFRESH_DEVICE ACTION_ON_DEVICE_DISCONNECTED
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // The four actions all lead to the same full refreshUI and differ only in the log line;
        // any other action falls through with no effect.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO")) {
                Log.debug(TAG, "ACTION_REFRESH_DEVICE_INFO");
                AboutFragment.this.refreshUI();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE")) {
                Log.debug(TAG, "ACTION_REFRESH_DEVICE");
                AboutFragment.this.refreshUI();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
                Log.debug(TAG, "ACTION_REFRESH_VIEW");
                AboutFragment.this.refreshUI();
            } else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected")) {
                Log.debug(TAG, "ACTION_ON_DEVICE_DISCONNECTED");
                AboutFragment.this.refreshUI();
            }
        }
    };

    /**
     * Initializes the view elements
     */
    private void initViews() {
        // initialize view references
        appVersionView = (TextView) getView().findViewById(R.id.app_version);
        appBuildView = (TextView) getView().findViewById(R.id.app_build);
        speakerView = getView().findViewById(R.id.about_speaker);
        speakerTitleView = (TextView) getView().findViewById(R.id.about_speaker_title);
        speakerDescriptionView = (TextView) getView().findViewById(R.id.about_speaker_description);
        speakerSerialNumberView = (TextView) getView().findViewById(R.id.about_speaker_serial_number);
        speakerSerialNumberDisplayView = (TextView) getView().findViewById(R.id.about_speaker_serial_number_display);
        mobileAppVersionView = (TextView) getView().findViewById(R.id.mobile_app_version);
        mobileAppBuildView = (TextView) getView().findViewById(R.id.mobile_app_build_version);
        firmwareVersionView = (TextView) getView().findViewById(R.id.firmware_version);
        firmwareSerialNumberView = (TextView) getView().findViewById(R.id.firmware_serial_number);
        firmwareMacAddressView = (TextView) getView().findViewById(R.id.firmware_mac_address);
        aboutAppInfoView = getView().findViewById(R.id.about_app_info);
        aboutFirmwareInfoView = getView().findViewById(R.id.about_firmware_info);
        mobileAppBuildLayout = getView().findViewById(R.id.mobile_app_build_view);

        // tapping the app icon repeatedly toggles the server endpoint
        this.stagingTapCount = 0;
        // The icon may be absent from the layout, in which case no tap handling is set up.
        View appIconView = getView().findViewById(R.id.app_icon);
        if (appIconView != null) {
            appIconView.setClickable(true);
            // Returning true consumes the long press, so it does not also count as a click.
            appIconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            appIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // restart the Staging counter reset timer
                    stopStagingCounterResetTimer();
                    startStagingCounterResetTimer();

                    // Since the timer is restarted before each increment, every tap must follow
                    // the previous one within 2000 ms: a 2 s pause after the fifth tap zeroes the
                    // count, and the next tap counts as 1.
                    AboutFragment.this.stagingTapCount++;
                    if (AboutFragment.this.stagingTapCount >= 8) {
                        // reset Staging counter
                        stopStagingCounterResetTimer();
                        // The timer was stopped just before, so it cannot zero the counter later;
                        // the next sequence starts from 0.
                        AboutFragment.this.stagingTapCount = 0;

                        try {
                            Log.debug(TAG, "toggle server endpoint ");
                            // When apiUrl currently holds productionUrl it switches to stagingUrl;
                            // in every other case it switches to productionUrl.
                            if (CreativeRestAPIConstant.apiUrl == CreativeRestAPIConstant.productionUrl) {
                                CreativeRestAPIConstant.apiUrl = CreativeRestAPIConstant.stagingUrl;
                                Toast.makeText(AboutFragment.this.getActivity(), "Staging server", Toast.LENGTH_SHORT).show();
                            } else {
                                CreativeRestAPIConstant.apiUrl = CreativeRestAPIConstant.productionUrl;
                                Toast.makeText(AboutFragment.this.getActivity(), "Production server", Toast.LENGTH_SHORT).show();
                            }

                            // These run only after apiUrl has been reassigned; if one throws, the
                            // exception is printed and the new apiUrl stays in effect.
                            AuthenticationManager.updateBaseUrl();
                            UsersManager.resetBaseUrl();
                            ProductsManager.resetBaseUrl();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * reset Staging counter
     */
    private void startStagingCounterResetTimer() {
        // The task cancels this local Timer, so it ends its own Timer even after a later tap has
        // replaced stagingResetTimer.
        final Timer timer = new Timer();
        stagingResetTimer = timer;
        stagingResetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.debug(TAG, "[startStagingCounterResetTimer] reset Staging counter.");
                // Runs on the Timer's own thread 2000 ms after scheduling, unless
                // stopStagingCounterResetTimer cancels it first.
                AboutFragment.this.stagingTapCount = 0;
                timer.cancel();
            }
        }, 2000);
    }

    /**
     * Kill Staging timer
     */
    private void stopStagingCounterResetTimer() {
        // Cancel drops a pending reset and purge removes the cancelled task; the field keeps the
        // cancelled Timer, and cancelling it again has no effect.
        if (stagingResetTimer != null) {
            Log.debug(TAG, "[stopStagingCounterResetTimer] killing timer...");
            stagingResetTimer.cancel();
            stagingResetTimer.purge();
        }
    }

    /**
     * Updates the UI by setting the appropriate text in the individual views
     */
    private void refreshUI() {
        // Each section checks its own view for null, so a layout without some view skips only that
        // section; the last try block stops at its first exception.
        Log.error(TAG, "[refreshUI]");

        // update app version
        if (appVersionView != null) {
            try {
                // Package info for this app with no extra flags; only versionName is read, and the
                // view is set to GONE after its text is filled.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                if (pInfo != null) {
                    String versionStr = getResources().getString(R.string.version_number, pInfo.versionName);
                    appVersionView.setText(versionStr);
                    appVersionView.setVisibility(View.GONE);
                    // app build
                    if (appBuildView != null) {
                        // Release builds hide the build line; other builds fill it with the build
                        // time as yyMMdd-HHmmss, a two-digit year, month and day, a dash, then
                        // hours, minutes and seconds.
                        if (CtUtilityBuildConstants.isReleaseBuild == true) {
                            appBuildView.setVisibility(View.GONE);
                        } else {
                            String buildStr = CtUtilityTime.formatTime(CtUtilitySystemCheck.getBuildTime(getActivity()),
                                    "yyMMdd-HHmmss");
                            String buildStrStr = getResources().getString(R.string.build_str, buildStr);
                            appBuildView.setText(buildStrStr);
                            appBuildView.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Looked up on the activity rather than the fragment's view, so the search covers the
        // whole activity layout.
        TextView descriptionView2 = (TextView) getActivity().findViewById(R.id.about_description2);
        if (descriptionView2 != null) {
            String privacyPolicyStr = getResources().getString(R.string.privacy_policy);
            descriptionView2.setText(privacyPolicyStr);
            // The privacy policy text itself is the pattern, so all of it becomes one link to the
            // fixed page.
            addLinks(descriptionView2, privacyPolicyStr, "http://vendor.example/home/privacy");
        }

        // speaker name and description
        if (device != null && deviceManager.isSupportedDevice(device.deviceId)
                && deviceManager.isConnected() == true) {
            // Reached only when a device exists, its id is supported and the manager reports a
            // connection; otherwise the speaker block is set to GONE.
            try {

                // Missing values show as ---; the description prefers the full firmware version,
                // then the plain one.
                String nameStr = device.friendlyName;
                if (nameStr == null || nameStr.isEmpty()) {
                    nameStr = "---";
                }
                String descriptionStr = device.fullFirmwareVersion;
                if (descriptionStr == null || descriptionStr.isEmpty()) {
                    descriptionStr = device.firmwareVersion;
                }
                if (descriptionStr == null || descriptionStr.isEmpty()) {
                    descriptionStr = "---";
                }

                if (speakerTitleView != null) {
                    speakerTitleView.setText(nameStr);
                }

                if (speakerDescriptionView != null) {
                    speakerDescriptionView.setText(descriptionStr);
                }

                if (speakerView != null) {
                    speakerView.setVisibility(View.GONE);
                }

                // update Device SerialNumber Display label
                final String deviceSerialNumber = Utils.stripTrailingNull(device.serialNumber);
                // The serial number is shown only when non-empty and not the placeholder
                // DUMMYSERIALNUMBERS in any letter case; otherwise the value and its label become
                // INVISIBLE and keep their space in the layout.
                if (speakerSerialNumberView != null) {
                    if (deviceSerialNumber != null
                            && deviceSerialNumber.isEmpty() == false
                            && deviceSerialNumber.equalsIgnoreCase("DUMMYSERIALNUMBERS") == false) {
                        speakerSerialNumberView.setText(deviceSerialNumber);
                        speakerSerialNumberView.setVisibility(View.VISIBLE);
                    } else {
                        speakerSerialNumberView.setVisibility(View.INVISIBLE);
                    }
                }

                // hide Device SerialNumber label via DUMMYSERIALNUMBERS
                if (speakerSerialNumberDisplayView != null) {
                    if (deviceSerialNumber != null
                            && deviceSerialNumber.isEmpty() == false
                            && deviceSerialNumber.equalsIgnoreCase("DUMMYSERIALNUMBERS") == false) {
                        speakerSerialNumberDisplayView.setVisibility(View.VISIBLE);
                    } else {
                        speakerSerialNumberDisplayView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (speakerView != null) {
                speakerView.setVisibility(View.GONE);
            }
        }

        try {
            // Fetched again because the first lookup sits inside the appVersionView check and may
            // not have run.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // mobile app version
            if (mobileAppVersionView != null &&
                    pInfo != null) {
                mobileAppVersionView.setText(pInfo.versionName);
            }

            // mobile app build
            if (mobileAppBuildView != null && mobileAppBuildLayout != null) {
                // Same release check as above, but for non-release builds this layout becomes
                // VISIBLE and shows the formatted build time alone.
                if (CtUtilityBuildConstants.isReleaseBuild == true) {
                    mobileAppBuildLayout.setVisibility(View.GONE);
                } else {
                    String dateTime = CtUtilityTime.formatTime(CtUtilitySystemCheck.getBuildTime(getActivity()),
                            "yyMMdd-HHmmss");
                    mobileAppBuildView.setText(dateTime);
                    mobileAppBuildLayout.setVisibility(View.VISIBLE);
                }
            }

            // firmware version
            if (device != null) {
                // Same fallback as the speaker description: full version, then plain version, then
                // ---.
                String versionStr = device.fullFirmwareVersion;
                if (versionStr == null || versionStr.isEmpty()) {
                    versionStr = device.firmwareVersion;
                }

                if (versionStr == null || versionStr.isEmpty()) {
                    versionStr = "---";
                }

                if (firmwareVersionView != null) {
                    firmwareVersionView.setText(versionStr);
                }
            }

            // firmware serial number
            if (device != null) {
                final String deviceSerialNumber = Utils.stripTrailingNull(device.serialNumber);
                if (firmwareSerialNumberView != null) {
                    if (deviceSerialNumber != null
                            && deviceSerialNumber.isEmpty() == false
                            && deviceSerialNumber.equalsIgnoreCase("DUMMYSERIALNUMBERS") == false) {
                        firmwareSerialNumberView.setText(deviceSerialNumber);
                        firmwareSerialNumberView.setVisibility(View.VISIBLE);
                    } else {
                        firmwareSerialNumberView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // firmware mac address
            if (device != null) {
                if (firmwareMacAddressView != null) {
                    String macAddress = Utils.stripTrailingNull(device.macAddress);
                    // Uppercasing first lets a lowercase prefix match too: wlan0:ab:cd becomes
                    // WLAN0:AB:CD and then AB:CD.
                    macAddress = macAddress.toUpperCase();
                    macAddress = macAddress.replace("WLAN0:", "");
                    firmwareMacAddressView.setText(macAddress);
                }
            }

            // hide firmware info layout if required
            if (deviceManager.isSupportedDevice(device.deviceId)
                    && deviceManager != null
                    && deviceManager.isConnected() == true
                    && aboutFirmwareInfoView != null) {
                // The firmware block is VISIBLE only for a supported, connected device; in the
                // other cases it is set to GONE.
                aboutFirmwareInfoView.setVisibility(View.VISIBLE);
            } else {
                aboutFirmwareInfoView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // An exception anywhere in this block is printed and the updates after it in the block
            // are skipped.
            e.printStackTrace();
        }
    }

    private void registerRefreshReceiver() {
        if (receiverRegistered == false) {
            // intent to filter for device refresh broadcasts
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceDisconnected");
            // Registered on the host activity, so broadcasts arrive only between onResume and the
            // matching onPause.
            getActivity().registerReceiver(refreshReceiver, intentFilter);
        }

        receiverRegistered = true;
    }

    private void unregisterRefreshReceiver() {
        if (receiverRegistered == true) {
            // Unregistering here stops refreshUI calls once the fragment is paused.
            getActivity().unregisterReceiver(refreshReceiver);
        }

        receiverRegistered = false;
    }

    /**
     * strToLink is compiled as a regular expression, so characters with regex meaning in it are
     * not matched literally. The match filter accepts every match and the transform filter turns
     * the matched text into an empty string, so Linkify builds each URL from the link prefix alone
     * and every match points exactly to link.
     */
    public void addLinks(TextView textView, String strToLink, String link) {
        Linkify.addLinks(textView, Pattern.compile(strToLink), link,
                new Linkify.MatchFilter() {
                    public boolean acceptMatch(CharSequence s, int start,
                                               int end) {
                        return true; // allow to pass through all cases
                    }
                }, new Linkify.TransformFilter() {
                    public String transformUrl(final Matcher match, String url) {
                        return "";
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.error(TAG, "[onActivityCreated]");
        super.onActivityCreated(savedInstanceState);

        // get manager and device references
        deviceManager = AppServices.getInstance().getDeviceManager();
        // Read once here; onResume reads the device again.
        device = deviceManager.getDevice();

        // initialize view attributes
        this.initViews();

        try {
            // A failed playlist refresh is printed and does not stop the fragment from starting.
            deviceManager.getRemoteManager().refreshPlaylist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to container here; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister device refresh broadcast receiver
        this.unregisterRefreshReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetched so refreshUI and the receiver use the device current at resume time rather
        // than the one from onActivityCreated.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        // register device refresh broadcast receiver
        this.registerRefreshReceiver();

        try {
            deviceManager.getRemoteManager().refreshPlaylist();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refreshes at once so the screen is current without waiting for a broadcast.
        this.refreshUI();
    }
}
