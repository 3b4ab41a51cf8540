/*
 * Builds per-band gain curves from two signed settings. The first shapes the low-frequency bands
 * through curveA and curveB, and the second shapes the high bands through targetCurveA and
 * targetCurveB; the sum is scaled by the gain limit. computeCurve fills a start curve and an end
 * curve with fillCurve and returns their per-band difference, while sumCurves adds two curves and
 * clamps each band to plus or minus gainLimit. configure replaces the limit, the band frequencies
 * and the shape tables; every method reads these as shared static state, and the public methods
 * and configure synchronize on the class.
 */
package com.fennolor.apps.avatarconnect;

/**
 * Computes per-band gain curves for bass/treble settings, interpolated across the
 * band center frequencies and clamped to the gain limit.
 */
public final class BassTreble{

    public static int bandCount = 8;
    private static float[] bandFrequencies = {125f, 250f, 500f, 1000f, 2500f, 5000f, 10000f, 16000f};
    public static float gainLimit = 3.0f;  // gain limit in dB
    private static float scale = 1.1111112f;

    /**
     * Ten-entry tables that configure copies from the front into curveA and curveB.
     */
    private static final float[] baseCurveA = {0.47f * scale, 0.41f * scale, 0.2f * scale, 0.04f * scale, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    private static final float[] baseCurveB = {1.0f * scale, 0.9f * scale, 0.6f * scale, 0.28f * scale, 0.11f * scale, 0.03f * scale, 0.0f, 0.0f, 0.0f, 0.0f};
    private static float[] curveA = {0.47f * scale, 0.41f * scale, 0.2f * scale, 0.04f * scale, 0.0f, 0.0f, 0.0f, 0.0f};
    private static float[] curveB = {1.0f * scale, 0.9f * scale, 0.6f * scale, 0.28f * scale, 0.11f * scale, 0.03f * scale, 0.0f, 0.0f};

    private static float scaleFactor = 1.5151515f;
    /**
     * configure copies these from the end. With eight bands, targetCurveA receives source indices
     * 2 to 9, which match its starting values below.
     */
    private static final float[] sourceCurveA = {0.0f*scaleFactor, 0.0f*scaleFactor, 0.0f*scaleFactor, 0.0f*scaleFactor, 0.01f*scaleFactor, 0.04f*scaleFactor, 0.11f*scaleFactor, 0.25f*scaleFactor, 0.35f*scaleFactor, 0.41f*scaleFactor};
    private static final float[] sourceCurveB = {0.0f*scaleFactor, 0.0f*scaleFactor, 0.0f*scaleFactor, 0.01f*scaleFactor, 0.04f*scaleFactor, 0.08f*scaleFactor, 0.19f*scaleFactor, 0.42f*scaleFactor, 0.66f*scaleFactor, 0.8f*scaleFactor};
    private static float[] targetCurveA = {0.0f*scaleFactor, 0.0f*scaleFactor, 0.01f*scaleFactor, 0.04f*scaleFactor, 0.11f*scaleFactor, 0.25f*scaleFactor, 0.35f*scaleFactor, 0.41f*scaleFactor};
    private static float[] targetCurveB = {0.0f*scaleFactor, 0.01f*scaleFactor, 0.04f*scaleFactor, 0.08f*scaleFactor, 0.19f*scaleFactor, 0.42f*scaleFactor, 0.66f*scaleFactor, 0.8f*scaleFactor};

    /**
     * This aliases the frequency array. configure points it at the same clone it gives
     * bandFrequencies, so computeCurve always uses the configured frequencies and band count.
     */
    public static float[] centerFreqs = bandFrequencies;

    /**
     * Returns the gain at a point between table entries lo and hi. A setting magnitude of 0 to 50
     * scales a linearly from zero (25 gives half of a), and 50 to 100 blends from a to b (75 gives
     * half of each). value then interpolates between the lo and hi results, and a negative setting
     * flips the sign.
     */
    private static float interpolate(float[] a, float[] b, int persent, int lo, int hi, float value) {

        int persent_a = persent;
        if (persent_a < 0)
            persent_a = -persent_a;

        float val_a = 0;
        float val_b = 0;
        float val = 0;

        if (persent_a <= 50) {
            val_a = a[lo]*(persent_a/50f);
            val_b = a[hi]*(persent_a/50f);
            val = val_a*(1-value) + val_b*value;
        } else {
            val_a = (b[lo]*((persent_a-50)/50f)) +
                        (a[lo]*(1-((persent_a-50)/50f)));
            val_b = (b[hi]*((persent_a-50)/50f)) +
                        (a[hi]*(1-((persent_a-50)/50f)));
            val = val_a*(1-value) + val_b*value;
        }

        if (persent < 0)
            val = -val;

        return val;

    }

    public static synchronized int computeCurve(int _fLow, int _fHigh, int bLow, int bHigh, float[] target){
        return computeDelta(_fLow, _fHigh, bLow, bHigh, centerFreqs, centerFreqs.length, target, gainLimit);
    }

    /**
     * Returns -1 when numBands differs from bandCount; otherwise writes end minus start into the
     * first numBands entries of target and returns 1. The scale parameter here carries the gain
     * limit and hides the static scale field.
     */
    private static int computeDelta(int _fLow, int _fHigh, int bLow, int bHigh, float[] cntrFreqs, int numBands, float[] target, float scale){
        float[] startCurve = new float[bandCount];
        float[] endCurve = new float[bandCount];

        if (numBands != bandCount)
            return -1;

        if (fillCurve(_fLow, _fHigh, cntrFreqs, numBands, startCurve, scale) != 1) {
            return -1;
        }
        if (fillCurve(bLow, bHigh, cntrFreqs, numBands, endCurve, scale) != 1) {
            return -1;
        }
        for (int j = 0; j < numBands; j++) {
            target[j] = endCurve[j] - startCurve[j];
        }
        return 1;
    }

    /**
     * For each center frequency, finds the first table frequency not below it and interpolates
     * from the entry before it. Because centerFreqs is the same ascending array, i = 3 (1000 Hz)
     * gives lo 2, hi 3 and f = 500 / 500 = 1, so band 3 takes entry 3 of each table. Band 0 has lo
     * = hi = 0 and f = 0.
     */
    private static int fillCurve(int _fLow, int _fHigh, float[] cntrFreqs, int numBands, float[] curve, float scale) {
        for (int i = 0; i < numBands; i++) {
            int j = 0;
            while ((j < bandCount) && (bandFrequencies[j] < cntrFreqs[i])) {
                j++;
            }
            int lo = j - 1;
            if (lo < 0)
                lo = 0;
            int hi = j;
            if (hi >= bandCount)
                hi = bandCount - 1;
            float f = 0.0F;
            if (lo != hi)
                f = (cntrFreqs[i] - bandFrequencies[lo]) / (bandFrequencies[hi] - bandFrequencies[lo]);
            float f0 = interpolate(curveA, curveB, _fLow, lo, hi, f);
            float f1 = interpolate(targetCurveA, targetCurveB, _fHigh, lo, hi, f);
            curve[i] = scale * (f0 + f1);
        }
        return 1;
    }

    public static synchronized int sumCurves(float[] input, float[] normCurve, float[] hybridCurve)
    {
        // Loops over input.length, so normCurve and hybridCurve need at least that many entries.
        // With limit 3, 2.5 + 1.0 = 3.5 is clamped to 3.0.
        for (int i=0; i<input.length; i++) {
            hybridCurve[i] = input[i] + normCurve[i];
            //Check it's in range
            if (hybridCurve[i] > gainLimit)
                hybridCurve[i] = gainLimit;
            else if (hybridCurve[i] < -gainLimit)
                hybridCurve[i] = -gainLimit;
        }
        return 1;
    }

    /**
     * fs is cloned, so later changes to the caller's array leave the tables alone. fs may hold at
     * most ten entries, or the copy loops index past the ten-entry base and source tables.
     */
    public static synchronized void configure(float range, float[] fs){

        gainLimit = range;
        bandCount = fs.length;
        bandFrequencies = fs.clone();
        centerFreqs = bandFrequencies;

        curveA = new float[bandCount];
        curveB = new float[bandCount];
        for(int i=0; i<bandCount; i++){
            curveA[i] = baseCurveA[i];
            curveB[i] = baseCurveB[i];
        }

        targetCurveA = new float[bandCount];
        targetCurveB = new float[bandCount];
        for(int i=0; i<bandCount; i++){
            targetCurveA[targetCurveA.length - 1 - i] = sourceCurveA[sourceCurveA.length - 1 - i];
            targetCurveB[targetCurveB.length - 1 - i] = sourceCurveB[sourceCurveB.length - 1 - i];
        }

    }
}
