/*
 * A CustomFontTextView that paints a filled pill shape behind its text, with the color taken from
 * a ColorStateList for the current pressed state. It reads the same RoundedView attribute as
 * RoundedLayout and falls back to a transparent list. Unlike RoundedLayout, it reads the pressed
 * state from isPressed() rather than from a stored flag.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.elnetec.R;

public class RoundedTextView extends CustomFontTextView {

	private RectF rect;
	private Paint paint;
	private ColorStateList colors;

	public RoundedTextView(Context context) {
		super(context);

		colors = getDefaultColorStateList();

		initPaint();

	}

	public RoundedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedView, 0, 0);

		colors = a.getColorStateList(0);
		if (colors == null) {
			colors = getDefaultColorStateList();
		}

		try {
			a.recycle();
		} catch (Exception e) {
		}

		try {
			a.recycle();
		} catch (Exception e) {
		}

		initPaint();

	}

	public RoundedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedView, defStyle, 0);

		colors = a.getColorStateList(0);
		if (colors == null) {
			colors = getDefaultColorStateList();
		}

		try {
			a.recycle();
		} catch (Exception e) {
		}

		try {
			a.recycle();
		} catch (Exception e) {
		}

		initPaint();

	}

	private void initPaint() {
		// Clears the will-not-draw flag so onDraw runs and the pill is painted.
		setWillNotDraw(false);

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		rect = new RectF();
		invalidate();
	}

	public ColorStateList getDefaultColorStateList() {
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };

		int[] colors = new int[] { Color.TRANSPARENT, Color.TRANSPARENT };

		return new ColorStateList(states, colors);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the height, so a view 40 pixels high has fully rounded ends of radius
		// 20; width and height come from the last layout.
		int radius = getHeight() / 2;
		Log.d("RoundedLayout", String.valueOf(getHeight()));
		if (isPressed()) {
			paint.setColor(this.colors.getColorForState(new int[] { android.R.attr.state_pressed }, colors.getDefaultColor()));
		} else {
			paint.setColor(this.colors.getDefaultColor());
		}

		rect.set(0, 0, getWidth(), getHeight());

		// The shape is drawn before super.onDraw, so the text paints over it.
		canvas.drawRoundRect(rect, radius, radius, paint);

		super.onDraw(canvas);
	}

	public void setColorBackground(ColorStateList color) {
		// Replaces the list that onDraw reads; the redraw then picks the color for the current
		// pressed state.
		colors = color;
		invalidate();
	}

}
