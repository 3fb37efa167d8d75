/*
 * Draws a horizontal band as wide as the view at its vertical centre, with a circular thumb whose
 * centre moves from left to right as progress goes from 0 to maxProgress. The height is fixed to
 * thumbSize so the thumb always fits. Attributes from XML replace the field defaults in the
 * constructor. Setters store a value and redraw, and setThumbSize also requests a new layout
 * because the height depends on it.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elnetec.R;
import com.elnetec.utils.DisplayUtils;

public class ProgressBar extends View {
    private Paint paint;
    private RectF bounds;

    private float progress = 0;
    private float maxProgress = 100;
    private int progressColor = Color.WHITE;
    private int thumbColor = Color.WHITE;
    /**
     * Field defaults are raw pixels and apply only without attributes; with attributes, the
     * fallbacks become 2 dp and 10 dp and the progress fallback becomes 10.
     */
    private int thumbThickness = 4;
    private int thumbSize = 20;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each index is fixed by the R.styleable.ProgressBar array order, not by the order of
        // these reads.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyleAttr, 0);
            maxProgress = a.getFloat(0, 100);
            progress = a.getFloat(1, 10);
            progressColor = a.getColor(2, Color.WHITE);
            thumbColor = a.getColor(4, Color.WHITE);
            thumbSize = a.getDimensionPixelSize(5, DisplayUtils.dpToPx(context, 10));
            thumbThickness = a.getDimensionPixelSize(3, DisplayUtils.dpToPx(context, 2));
            a.recycle();
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        bounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The band is centred on the view's height. For example, height 20 and thickness 4 give
        // top 8 and bottom 12.
        bounds.set(0f, getHeight() / 2f - thumbThickness / 2f, getWidth(), getHeight() / 2f + thumbThickness / 2f);
        paint.setColor(progressColor);
        canvas.drawRect(bounds, paint);

        // maxProgress must be non-zero, since float division by zero makes the position
        // non-finite. Example: with width 200, thumbSize 20 and progress 50 of 100,
        // thumbCenterX = 10 + 180 × 0.5 = 100, so the circle's centre is at x = 100.
        float thumbCenterX = thumbSize / 2f + (getWidth() - thumbSize) * progress / maxProgress;
        paint.setColor(thumbColor);
        canvas.drawCircle(thumbCenterX, getHeight() / 2f, thumbSize / 2f, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width keeps the parent's measure, but the height is always thumbSize, whatever
        // height was requested.
        setMeasuredDimension(getMeasuredWidth(), thumbSize);
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    /**
     * Writes thumbThickness, which is the band's thickness; only a redraw is needed because the
     * measured height depends on thumbSize alone.
     */
    public void setProgressThickness(int progressThickness) {
        this.thumbThickness = progressThickness;
        invalidate();
    }

    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        invalidate();
    }

    /**
     * The measured height equals thumbSize, so the view must be measured again as well as redrawn.
     */
    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
        requestLayout();
        invalidate();
    }
}
