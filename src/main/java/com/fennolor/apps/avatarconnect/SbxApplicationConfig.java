/*
 * Supplies the app's device-acceptance rules to the shared logic layer: a list of allowed product
 * IDs, name checks delegated to DeviceUtils.isSonicCarrier, and a combined check on name and
 * hardware address. getInstance creates the single instance lazily and sets it as
 * ApplicationConfig.current on every call.
 */
package com.fennolor.apps.avatarconnect;

import com.fennolor.lib.utility.CtUtilityBuildConstants;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.config.ApplicationConfig;

import java.util.Locale;

public class SbxApplicationConfig extends ApplicationConfig {

    private static boolean isDebugBuild = false, isTestBuild = false, isBetaBuild = false, isDemoBuild = false;

    private static boolean isEnabled = true, isLocked = false;

    /** internal instance field **/
    private static SbxApplicationConfig instance = null;

    // Constructor
    protected SbxApplicationConfig() {
        // Do nothing;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * This method is used to instantiate SbxApplicationConfig singleton object.
     */
    public static SbxApplicationConfig getInstance() {
        if (instance == null) {
            instance = new SbxApplicationConfig();
            Log.error("AvatarConnect.SbxApplicationConfig", "[SbxApplicationConfig] Instantiated.");
        }
        // Reassigned on every call, so after any getInstance the shared current config points at
        // this instance.
        ApplicationConfig.current = instance;
        return instance;
    }

    @Override
    public boolean isSupportedProductId(int productId) {
        if (CtUtilityBuildConstants.PRODUCTION) {
            // Accepts exactly these three product IDs; production and other builds use the same
            // list.
            return (productId == 12515) ||
                    (productId == 12870) ||
                    (productId == 24581);
        } else {
            return (productId == 12515) ||
                    (productId == 12870) ||
                    (productId == 24581);
        }
    }

    @Override
    public boolean isSupportedDeviceName(String deviceName) {
        // Null names are rejected before they reach DeviceUtils.
        return deviceName == null ? false : DeviceUtils
                .isSonicCarrier(deviceName);
    }

    @Override
    public boolean isBlockedDeviceName(String deviceName) {
        // Blocks no name.
        return false;
    }

    @Override
    public boolean isSupportedDevice(String deviceName, String macAddress) {
        if ((deviceName == null) || (macAddress == null))
            return false;
        // Upper-casing with a fixed English locale makes the prefix match case-insensitive
        // whatever the device locale, so a lower-case address with this prefix still matches; a
        // matching address must then also pass the name check.
        if (macAddress.toUpperCase(Locale.ENGLISH).startsWith("00:02:3C")) {
            return isSupportedDeviceName(deviceName);
        }
        return false;
    }

    @Override
    public boolean isKnownDeviceName(String deviceName) {
        return deviceName == null ? false : DeviceUtils.isSonicCarrier(deviceName);
    }
}
