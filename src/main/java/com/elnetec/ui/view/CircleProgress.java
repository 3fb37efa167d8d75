/*
 * Draws a circular progress ring. The full track is drawn first in translucent white, then a red
 * arc over it whose sweep is progress/max of a full turn. setProgress clamps its value and setMax
 * keeps max at least 1; both trigger a redraw.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top in proportion to the progress (0 to max, max 100 by
 * default).
 */
public class CircleProgress extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private int max = 100;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A stroke of 4dp, converted to pixels for the screen density.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x55FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFE53935);
    }

    public void setProgress(int progress) {
        // Clamped to the range 0 to max. With max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        // Zero or negative values become 1, which keeps the division in onDraw from being by zero.
        this.max = max > 0 ? max : 1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke width so the ring's outer edge is not clipped at the view
        // bounds.
        float inset = progressPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        // -90 degrees starts at the top. Multiplying by 360f first keeps this floating-point:
        // progress 25 with max 100 gives 9000f/100 = 90 degrees, a quarter ring.
        canvas.drawArc(bounds, -90, 360f * progress / max, false, progressPaint);
    }
}
