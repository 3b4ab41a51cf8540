package com.fennolor.logic.sbxapplogic;

/**
 * A speaker the app knows, with what the speaker has reported about itself.
 */
public class SbxDevice {

    /** The speaker's model name, as DeviceUtils' name checks take it; null while none is known. */
    public String deviceType = null;
}
