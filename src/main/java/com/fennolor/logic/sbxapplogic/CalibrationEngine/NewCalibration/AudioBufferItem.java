package com.fennolor.logic.sbxapplogic.CalibrationEngine.NewCalibration;

/**
 * One measurement of a channel's test tone: the channel, the RMS of the recorded buffers, the
 * peak, and the level difference to the reference channel that CalibrationManager computes.
 */
public class AudioBufferItem {

    /** The CHANNELMASK value of the channel measured. */
    public int channelID;

    /** The mean RMS amplitude of the buffers, 0 to 1. */
    public float rmsValue;

    /** rmsValue in dB. */
    public double rmsDb;

    /** The peak sample amplitude of the last buffer, 0 to 32767. */
    public int decibel;

    /** The peak in dB relative to full scale. */
    public double dbValue;

    /** The reference channel's rmsDb minus this channel's. */
    public double deltaDb;

    public AudioBufferItem() {
    }

    public void setDeltaDb(double deltaDb) {
        this.deltaDb = deltaDb;
    }
}
