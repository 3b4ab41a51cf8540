package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round dial: an arc of 270 degrees from the lower left, clockwise to the lower right, filled
 * in its colour up to the progress, with a control point on the arc. Dragging a finger round it
 * sets the progress from 0 to the maximum value and reports each change to the listener.
 */
public class DialSeekBarView extends View {

    /** The angle where the arc starts (0 at three o'clock, clockwise) and how far it sweeps. */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    /**
     * What a dial reports. The fourth argument of onProgressChanged is true while the finger is
     * on the dial and false for a value set by the code.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(View seekBar, int progress, boolean fromUser, boolean dragging);

        void onStartTrackingTouch(View seekBar);

        void onStopTrackingTouch(View seekBar);

        void onTouchDown(View seekBar);

        void onTouchUp(View seekBar);
    }

    private OnSeekBarChangeListener listener = null;
    private int maxValue = 100;
    private int progress = 0;
    /** The progress at which the control point and the filled arc are drawn. */
    private int drawnProgress = 0;
    private int color = 0xFF3F8FD0;
    private int ctrlPointResource = 0;
    private int startLineResource = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public DialSeekBarView(Context context) {
        super(context);
        init();
    }

    public DialSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0xFF606060);
        valuePaint.setStyle(Paint.Style.STROKE);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Sets the listener that hears touches and progress changes.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the progress at the end of the arc; the progress is kept within 0 and it.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(1, maxValue);
        progress = clamp(progress);
        drawnProgress = clamp(drawnProgress);
        invalidate();
    }

    /**
     * Sets the colour of the filled part of the arc.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /**
     * Sets the drawable shown as the control point (0: a plain dot).
     */
    public void setCtrlPointResource(int resId) {
        ctrlPointResource = resId;
        invalidate();
    }

    /**
     * Sets the drawable shown at the start of the arc (0: none).
     */
    public void setStartLineResource(int resId) {
        startLineResource = resId;
        invalidate();
    }

    /**
     * Sets the progress from the code and draws the control point there.
     */
    public void setProgress(int progress) {
        setProgress(progress, progress, false);
    }

    /**
     * Sets the progress from the code, and the progress at which the control point is drawn (a
     * dial whose steps rest at other points than their values). The dial moves there at once,
     * animate or not. The listener hears the change as not from the user.
     */
    public void setProgress(int progress, int drawnProgress, boolean animate) {
        this.progress = clamp(progress);
        this.drawnProgress = clamp(drawnProgress);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, false, false);
        }
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(maxValue, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        trackPaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);
        valuePaint.setColor(color);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        float sweep = SWEEP_ANGLE * drawnProgress / maxValue;
        canvas.drawArc(arcBounds, START_ANGLE, sweep, false, valuePaint);
        if (startLineResource != 0) {
            drawAt(canvas, startLineResource, cx, cy, radius, START_ANGLE, stroke);
        }
        double angle = Math.toRadians(START_ANGLE + sweep);
        float px = cx + (float) (radius * Math.cos(angle));
        float py = cy + (float) (radius * Math.sin(angle));
        if (ctrlPointResource == 0 || !drawAt(canvas, ctrlPointResource, cx, cy, radius, START_ANGLE + sweep, stroke)) {
            canvas.drawCircle(px, py, stroke, pointPaint);
        }
    }

    /**
     * Draws a drawable centred on the arc at the given angle; false when it can't be loaded.
     */
    private boolean drawAt(Canvas canvas, int resId, float cx, float cy, float radius, float angleDegrees, float stroke) {
        try {
            Drawable drawable = getResources().getDrawable(resId);
            double angle = Math.toRadians(angleDegrees);
            int x = (int) (cx + radius * Math.cos(angle));
            int y = (int) (cy + radius * Math.sin(angle));
            int half = (int) stroke;
            drawable.setBounds(x - half, y - half, x + half, y + half);
            drawable.draw(canvas);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A finger down starts tracking; each position it takes on the arc sets the progress (a
     * point in the gap below the arc goes to the nearer end); lifting it stops tracking.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onTouchDown(this);
                    listener.onStartTrackingTouch(this);
                }
                trackTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    trackTo(event.getX(), event.getY());
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                    listener.onTouchUp(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTo(float x, float y) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        double degrees = Math.toDegrees(Math.atan2(y - cy, x - cx));
        double fromStart = (degrees - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP_ANGLE) {
            fromStart = fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        int value = clamp((int) Math.round(fromStart * maxValue / SWEEP_ANGLE));
        progress = value;
        drawnProgress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, value, true, true);
        }
    }
}
