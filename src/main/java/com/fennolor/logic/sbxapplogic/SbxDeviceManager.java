package com.fennolor.logic.sbxapplogic;

import android.content.Context;

/**
 * The one owner of the active speaker and of the connection state.
 */
public class SbxDeviceManager {

    private static SbxDeviceManager instance = null;

    private Context context = null;

    /** The active speaker; a device with nothing known stands here while none is chosen. */
    private SbxDevice device = new SbxDevice();

    private SbxDeviceManager() {
    }

    public static synchronized SbxDeviceManager getInstance() {
        if (instance == null) {
            instance = new SbxDeviceManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public SbxDevice getDevice() {
        return device;
    }
}
