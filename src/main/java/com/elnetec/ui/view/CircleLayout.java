/*
 * A FrameLayout that paints a filled circle behind its children. The circle's colour comes from
 * RoundedView attribute 0, or from a fully transparent default list. initPaint lets this ViewGroup
 * run onDraw, and onDraw picks the pressed or default colour using the pressed field.
 * setColorBackground swaps the colour list and redraws.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.elnetec.R;

public class CircleLayout extends FrameLayout {
    private ColorStateList colorBackground;
    private Paint paint;
    private boolean pressed = false;

    public CircleLayout(Context context) {
        super(context);
        this.colorBackground = getDefaultColorStateList();
        initPaint();

    }
    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedView, 0 , 0);
        colorBackground = a.getColorStateList(0);

        // Without the attribute, the circle is drawn transparent.
        if (colorBackground == null)
            colorBackground = getDefaultColorStateList();
        try{
            a.recycle();
        }
        catch (Exception ex)
        {

        }
        try{
            a.recycle();
        }
        catch (Exception ex)
        {

        }
        initPaint();
    }


    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedView, defStyleAttr, 0);
        colorBackground = a.getColorStateList(0);

        if (colorBackground == null)
            colorBackground = getDefaultColorStateList();

        try {
            a.recycle();
        }
        catch (Exception ex)
        {

        }

        try {
            a.recycle();
        }
        catch (Exception ex)
        {

        }
        initPaint();
    }

    private void initPaint()
    {
        // ViewGroups skip onDraw by default; this lets the circle be painted.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        invalidate();
    }


    public ColorStateList getDefaultColorStateList()
    {
        // The pressed and default states both map to transparent, so nothing shows until another
        // list is set.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        return new ColorStateList(states, new int[] {
                Color.TRANSPARENT, Color.TRANSPARENT
        });
    }



    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circle is centred at (radius, radius) with radius half the height; a 200 x 100 view
        // gets a circle of radius 50 filling its left 100 px.
        int radius = this.getHeight()/2;
        Log.d("RoundedLayout", String.valueOf(this.getHeight()));
        if (pressed)
            paint.setColor(colorBackground.getColorForState(new int[]{android.R.attr.state_pressed}, colorBackground.getDefaultColor()));
        else
            paint.setColor(colorBackground.getDefaultColor());

        canvas.drawCircle(radius, radius, radius, paint);

        // Children are drawn after onDraw returns, so they appear on top of the circle.
        super.onDraw(canvas);
    }

    public void setColorBackground(ColorStateList colorBackground) {
        this.colorBackground = colorBackground;
        // invalidate makes the new colours show on the next draw.
        invalidate();
    }
}
