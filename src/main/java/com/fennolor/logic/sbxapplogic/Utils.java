package com.fennolor.logic.sbxapplogic;

/**
 * Number helpers of the calibration engine.
 */
public final class Utils {

    /** The amplitude ratio of a level in dB: 0 dB is 1.0, -6 dB about 0.5. */
    public static float dbToAmplitude(double db) {
        return (float) Math.pow(10, db / 20);
    }

    /** Rounds to one decimal place: 2.345 gives 2.3, -1.25 gives -1.2. */
    public static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** The nearest float to the value. */
    public static float roundToFloat(double value) {
        return (float) value;
    }
}
