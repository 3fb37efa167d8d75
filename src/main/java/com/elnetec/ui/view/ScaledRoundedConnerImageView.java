/*
 * A RoundedConnerImageView that is always measured square, with the side set by its measured
 * width.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class ScaledRoundedConnerImageView extends RoundedConnerImageView {

	public ScaledRoundedConnerImageView(Context context) {
		super(context);
	}

	public ScaledRoundedConnerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaledRoundedConnerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();

		// The height measured by the superclass is discarded, so a width of 200 yields a 200 by
		// 200 view.
		setMeasuredDimension(w, w);
	}

}
