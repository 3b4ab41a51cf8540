package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small dial that shows an effect's value: a grey ring with an arc in the value's colour, from
 * the top for a value centred on zero (negative values to the left), or from the lower left
 * otherwise.
 */
public class DialIndicatorView extends View {

    private float angle = 0f;
    private int color = 0xFF3F8FD0;
    private boolean centered = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DialIndicatorView(Context context) {
        super(context);
    }

    public DialIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows a value as an angle in degrees (Utils.toDialAngle), in a colour; centered draws it
     * from the top, either way.
     */
    public void setDialValue(float angle, int color, boolean centered) {
        this.angle = angle;
        this.color = color;
        this.centered = centered;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        float radius = size / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFF606060);
        canvas.drawArc(bounds, 120f, 300f, false, paint);
        paint.setColor(color);
        if (centered) {
            canvas.drawArc(bounds, 270f, angle, false, paint);
        } else {
            canvas.drawArc(bounds, 120f, Math.abs(angle) * 2f, false, paint);
        }
    }
}
