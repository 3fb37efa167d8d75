/*
 * Overrides draw rather than onDraw, so the background and the image are both clipped. The clip is
 * a rounded rectangle of the view's current size with an 8 dp corner radius.
 */
package com.elnetec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose background and image are clipped to a rectangle with rounded corners.
 */
public class RoundAngleImageView extends ImageView {

	private final Path clip = new Path();
	private final RectF rect = new RectF();
	private float radius;

	public RoundAngleImageView(Context context) {
		super(context);
		init(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 8 dp converted to pixels; for example, 24 px at density 3.
		radius = 8 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		// Rebuilt on every draw so the clip follows any size change.
		rect.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clip);
		super.draw(canvas);
		// Restoring to the saved count removes the clip before the canvas is used further.
		canvas.restoreToCount(save);
	}
}
