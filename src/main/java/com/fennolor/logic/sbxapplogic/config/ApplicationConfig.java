package com.fennolor.logic.sbxapplogic.config;

/**
 * What the app accepts as its speakers. The app's own configuration subclasses it and makes itself
 * {@link #current}; the device logic asks current which devices to list and talk to.
 */
public abstract class ApplicationConfig {

    public static ApplicationConfig current = null;

    public abstract boolean isEnabled();

    public abstract boolean isSupportedProductId(int productId);

    public abstract boolean isSupportedDeviceName(String deviceName);

    public abstract boolean isBlockedDeviceName(String deviceName);

    public abstract boolean isSupportedDevice(String deviceName, String macAddress);

    public abstract boolean isKnownDeviceName(String deviceName);
}
