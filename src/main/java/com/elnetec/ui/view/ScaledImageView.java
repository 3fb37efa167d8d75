/*
 * An ImageView that keeps a set width-to-height ratio. After the normal measure pass it keeps one
 * measured side and derives the other from widthRatio and heightRatio.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnetec.R;

public class ScaledImageView extends ImageView {

	private boolean widthFixed = true;
	private float widthRatio = 1.0f;
	private float heightRatio = 1.0f;

	public ScaledImageView(Context context) {
		this(context, null);
	}

	public ScaledImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaledImageView, defStyle, 0);

			int widthFixedInt = a.getInt(2, 0);
			// An attribute value of 0, or no value at all, keeps the width fixed; any other value
			// keeps the height fixed instead.
			if (widthFixedInt == 0) {
				widthFixed = true;
			} else {
				widthFixed = false;
			}

			widthRatio = a.getFloat(1, 1.0f);
			heightRatio = a.getFloat(0, 1.0f);

			a.recycle();
		}
	}

	public void setRatio(float widthRatio, float heightRatio) {
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float width = getMeasuredWidth();
		float height = getMeasuredHeight();

		if (widthFixed) {
			// For example, a width of 300 with ratios 4 and 3 gives a height of 3 * 300 / 4 = 225,
			// truncated to an int; the ratio used as the divisor must not be zero.
			height = (heightRatio * width * 1f / widthRatio);
		} else {
			width = (widthRatio * height * 1f / heightRatio);
		}
		setMeasuredDimension((int) width, (int) height);
	}

	/**
	 * An overload taking a flag, separate from ImageView's setScaleType; it picks which side stays
	 * fixed and requests a new measure.
	 */
	public void setScaleType(boolean widthFixed) {
		this.widthFixed = widthFixed;
		requestLayout();
		invalidate();
	}
}
