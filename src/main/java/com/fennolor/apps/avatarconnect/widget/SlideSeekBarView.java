package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider: a bar filled in its colour from the start (or, for a slider centred on
 * zero, from the middle) up to the progress, with a control point there. Dragging a finger along
 * it sets the progress and reports each change to the listener.
 */
public class SlideSeekBarView extends View {

    /** What a slider reports; fromUser is false for a value set by the code. */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(View seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(View seekBar);

        void onStopTrackingTouch(View seekBar);

        void onTouchDown(View seekBar);

        void onTouchUp(View seekBar);
    }

    private OnSeekBarChangeListener listener = null;
    private int maxValue = 100;
    /** Whether the progress runs from -maxValue to maxValue, zero in the middle. */
    private boolean centered = false;
    private int progress = 0;
    private int color = 0xFF3F8FD0;
    private int secondaryColor = 0xFF606060;
    private int ctrlPointResource = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SlideSeekBarView(Context context) {
        super(context);
    }

    public SlideSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the listener that hears touches and progress changes. */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the progress at the end of the bar; centered makes the bar run from -maxValue to
     * maxValue. The progress is kept within the range.
     */
    public void setMaxValue(int maxValue, boolean centered) {
        this.maxValue = Math.max(1, maxValue);
        this.centered = centered;
        progress = clamp(progress);
        invalidate();
    }

    /** Sets the colour of the filled part of the bar. */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /** Sets the colour of the rest of the bar. */
    public void setSecondaryColor(int color) {
        this.secondaryColor = color;
        invalidate();
    }

    /** Sets the drawable shown as the control point (0: a plain dot). */
    public void setCtrlPointResource(int resId) {
        ctrlPointResource = resId;
        invalidate();
    }

    /**
     * Sets the progress from the code; the listener hears a change of the value, as not from the
     * user.
     */
    public void setProgress(int progress) {
        int value = clamp(progress);
        if (value == this.progress) {
            return;
        }
        this.progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, value, false);
        }
    }

    public int getProgress() {
        return progress;
    }

    private int min() {
        return centered ? -maxValue : 0;
    }

    private int clamp(int value) {
        return Math.max(min(), Math.min(maxValue, value));
    }

    /** The x position of a progress value on the bar. */
    private float xOf(int value, float left, float width) {
        return left + width * (value - min()) / (maxValue - min());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        float radius = height / 3f;
        float left = radius;
        float width = getWidth() - 2 * radius;
        if (width <= 0) {
            return;
        }
        float cy = height / 2f;
        paint.setStrokeWidth(height / 6f);
        paint.setColor(secondaryColor);
        canvas.drawLine(left, cy, left + width, cy, paint);
        paint.setColor(color);
        float from = xOf(centered ? 0 : min(), left, width);
        float to = xOf(progress, left, width);
        canvas.drawLine(from, cy, to, cy, paint);
        Drawable point = null;
        if (ctrlPointResource != 0) {
            try {
                point = getResources().getDrawable(ctrlPointResource);
            } catch (Exception e) {
                point = null;
            }
        }
        if (point != null) {
            point.setBounds((int) (to - radius), (int) (cy - radius), (int) (to + radius), (int) (cy + radius));
            point.draw(canvas);
        } else {
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(to, cy, radius, paint);
        }
    }

    /**
     * A finger down starts tracking; each position it takes along the bar sets the progress;
     * lifting it stops tracking.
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
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    trackTo(event.getX());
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

    private void trackTo(float x) {
        float radius = getHeight() / 3f;
        float width = getWidth() - 2 * radius;
        if (width <= 0) {
            return;
        }
        int value = clamp(Math.round(min() + (x - radius) * (maxValue - min()) / width));
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, value, true);
        }
    }
}
