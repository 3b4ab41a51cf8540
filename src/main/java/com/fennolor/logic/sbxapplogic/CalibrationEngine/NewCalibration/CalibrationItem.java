package com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration;

/**
 * A channel's level as the speaker reported it, kept so that it can be restored.
 */
public class CalibrationItem {

    /** The CHANNELMASK value of the channel. */
    public int channelID;

    /** The channel's level. */
    public float db;

    public CalibrationItem() {
    }
}
