package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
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
    // sound group:

    /** The bass and treble sliders move in half-dB steps: a slider step is half a gain unit. */
    public static boolean USE_HALF_STEP = true;

    /** What the graph reports: the gains before and after a change. */
    public interface ValueChangedListener {
        void onEQValueChanged(View view, float[] preGains, float[] gains, boolean fromUser, boolean isDragging);

        void onStartTrackingTouch(View view);

        void onStopTrackingTouch(View view);

        void onTouchDown(View view);

        void onTouchUp(View view);
    }

    private ValueChangedListener valueChangedListener = null;
    /** The gain of each band in dB. */
    private float[] gains = new float[0];
    /** The gains when a bass or treble drag started, which the synced bands move from. */
    private float[] refGains = new float[0];
    private boolean shadow = false;
    private boolean bassSync = false;
    private boolean trebleSync = false;
    private float overlayAlpha = 0f;
    private int draggedBand = -1;
    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setValueChangedListener(ValueChangedListener listener) {
        valueChangedListener = listener;
    }

    /** The gains the graph shows, a copy. */
    public float[] getEQGains() {
        return gains.clone();
    }

    /** Shows these gains; integer values are rounded to whole dB. */
    public void setEQGains(float[] newGains, boolean isIntegerValues) {
        if (newGains == null) {
            return;
        }
        gains = newGains.clone();
        if (isIntegerValues) {
            for (int i = 0; i < gains.length; i++) {
                gains[i] = Math.round(gains[i]);
            }
        }
        invalidate();
    }

    /** Keeps the present gains as the reference the bass and treble drags move from. */
    public void setBassTrebleRef() {
        refGains = gains.clone();
    }

    /** Shows the reference curve behind the curve while a drag is under way. */
    public void setShadow(boolean show, boolean redraw) {
        shadow = show;
        if (redraw) {
            invalidate();
        }
    }

    /** Marks the bass bands as moving with the bass slider. */
    public void setBassSync(boolean sync, boolean redraw) {
        bassSync = sync;
        if (redraw) {
            invalidate();
        }
    }

    /** Marks the treble bands as moving with the treble slider. */
    public void setTrebleSync(boolean sync, boolean redraw) {
        trebleSync = sync;
        if (redraw) {
            invalidate();
        }
    }

    /** Dims the graph: 0 shows it plainly, 1 covers it. */
    public void setOverlayAlpha(float alpha) {
        overlayAlpha = alpha;
        invalidate();
    }

    /** The bass gain: the gain of the bass band. */
    public float getBassSyncGain() {
        return BASS_INDEX < gains.length ? gains[BASS_INDEX] : 0f;
    }

    /** The treble gain: the gain of the treble band. */
    public float getTrebleSyncGain() {
        return TREBLE_INDEX < gains.length ? gains[TREBLE_INDEX] : 0f;
    }

    /**
     * Sets the bass gain: the bands up to the bass band move by the change of the bass band's
     * gain, and the bands between it and the middle by less the farther they are.
     */
    public void setBassSyncGain(float gain, boolean fromUser) {
        moveSynced(gain, BASS_INDEX, true, fromUser);
    }

    /** Sets the treble gain, as setBassSyncGain does from the top band down. */
    public void setTrebleSyncGain(float gain, boolean fromUser) {
        moveSynced(gain, TREBLE_INDEX, false, fromUser);
    }

    private void moveSynced(float gain, int index, boolean bass, boolean fromUser) {
        if (index >= gains.length) {
            return;
        }
        float[] before = gains.clone();
        float[] ref = refGains.length == gains.length ? refGains : gains;
        float delta = gain - ref[index];
        int middle = gains.length / 2;
        for (int i = 0; i < gains.length; i++) {
            float weight;
            if (bass) {
                weight = i <= index ? 1f : (i >= middle ? 0f : 1f - (float) (i - index) / (middle - index));
            } else {
                weight = i >= index ? 1f : (i < middle ? 0f : 1f - (float) (index - i) / (index - middle + 1));
            }
            gains[i] = clampGain(ref[i] + delta * weight);
        }
        invalidate();
        if (fromUser && valueChangedListener != null) {
            valueChangedListener.onEQValueChanged(this, before, getEQGains(), true, false);
        }
    }

    private static float clampGain(float gain) {
        return Math.max(-MAXGAIN, Math.min(MAXGAIN, gain));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gains.length == 0 || MAXGAIN <= 0) {
            return;
        }
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(getHeight() / 60f + 1);
        curvePaint.setColor(0xFF9E9E9E);
        canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, curvePaint);
        if (shadow && refGains.length == gains.length) {
            curvePaint.setColor(0x66FFFFFF);
            canvas.drawPath(curve(refGains), curvePaint);
        }
        curvePaint.setColor(bassSync || trebleSync ? 0xFFFFC107 : 0xFF3F8FD0);
        canvas.drawPath(curve(gains), curvePaint);
        curvePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < gains.length; i++) {
            canvas.drawCircle(xOf(i), yOf(gains[i]), getHeight() / 30f + 2, curvePaint);
        }
        if (overlayAlpha > 0) {
            canvas.drawARGB((int) (255 * Math.min(1f, overlayAlpha)), 0, 0, 0);
        }
    }

    private Path curve(float[] values) {
        Path path = new Path();
        for (int i = 0; i < values.length; i++) {
            if (i == 0) {
                path.moveTo(xOf(i), yOf(values[i]));
            } else {
                path.lineTo(xOf(i), yOf(values[i]));
            }
        }
        return path;
    }

    private float xOf(int band) {
        return getWidth() * (band + 0.5f) / gains.length;
    }

    private float yOf(float gain) {
        return getHeight() / 2f - gain / MAXGAIN * getHeight() / 2f * 0.9f;
    }

    /**
     * A finger on the graph takes the band under it; moving it up or down sets that band's gain
     * in whole dB, which the listener hears as a drag; lifting it ends the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || gains.length == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedBand = Math.max(0, Math.min(gains.length - 1, (int) (event.getX() * gains.length / Math.max(1, getWidth()))));
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (valueChangedListener != null) {
                    valueChangedListener.onTouchDown(this);
                    valueChangedListener.onStartTrackingTouch(this);
                }
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedBand = -1;
                if (valueChangedListener != null) {
                    valueChangedListener.onStopTrackingTouch(this);
                    valueChangedListener.onTouchUp(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void dragTo(float y) {
        if (draggedBand < 0) {
            return;
        }
        float gain = clampGain(Math.round((getHeight() / 2f - y) / (getHeight() / 2f * 0.9f) * MAXGAIN));
        if (gain == gains[draggedBand]) {
            return;
        }
        float[] before = gains.clone();
        gains[draggedBand] = gain;
        invalidate();
        if (valueChangedListener != null) {
            valueChangedListener.onEQValueChanged(this, before, getEQGains(), true, true);
        }
    }

    /** Draws a small picture of an equalizer curve, for the cards that show a profile. */
    public static class EQImage {

        /**
         * A width x height picture of the gains at the positions xs (0 to MAXFREQ): the curve in
         * white over a dark ground, the gains scaled to MAXGAIN.
         */
        public static Bitmap getBitmap(int width, int height, float[] xs, float[] gains) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF263238);
            if (xs == null || gains == null || MAXGAIN <= 0) {
                return bitmap;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, height / 24f));
            paint.setColor(0xFFFFFFFF);
            Path path = new Path();
            int count = Math.min(xs.length, gains.length);
            float last = xs.length > 0 ? Math.max(xs[count > 0 ? count - 1 : 0], 1f) : 1f;
            for (int i = 0; i < count; i++) {
                float x = width * xs[i] / last;
                float y = height / 2f - gains[i] / MAXGAIN * height / 2f * 0.9f;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
