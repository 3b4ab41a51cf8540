package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The equalizer graph. Its scale is shared by every graph of the app: the equalizer tables
 * (SbxEffectsManager.SbxEqualizer) set the bands, the gain range and the grid once they load.
 */
public class EQView extends View {

    /** The number of bands and their centre frequencies in Hz. */
    public static int NUM_OF_BANDS;
    public static float[] FREQ;
    /** The x position of the last band; the bands sit at 0 to MAXFREQ. */
    public static float MAXFREQ;
    /** The largest gain in dB either way. */
    public static float MAXGAIN;
    /** The bands that the bass and treble levels read. */
    public static int BASS_INDEX;
    public static int TREBLE_INDEX;
    /** The grid: positions and labels on each axis. */
    public static float[] STEP_X;
    public static String[] TEXT_X;
    public static float[] STEP_Y;
    public static String[] TEXT_Y;
    /** The curve a reset goes back to. */
    public static float[] RESET_X;
    public static float[] RESET_Y;

    public EQView(Context context) {
        super(context);
    }

    public EQView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EQView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
