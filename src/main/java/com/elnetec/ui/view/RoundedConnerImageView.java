/*
 * An ImageView whose image, and optionally its background, is drawn through RoundedBitmapDrawable
 * so it can have rounded corners, an oval shape and a border. Corner radius, border width, border
 * colors, scale type and the oval and roundBackground flags are held in fields. Each setter
 * updates a field and then calls applyImage, applyBackground or both, which push the current
 * values onto the stored drawables. Incoming images and backgrounds are first wrapped by
 * RoundedBitmapDrawable.fromDrawable or a new RoundedBitmapDrawable, so later setter calls can
 * reach them.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elnetec.R;
import com.elnetec.ui.view.widget.RoundedBitmapDrawable;

public class RoundedConnerImageView extends ImageView {

	/**
	 * The order matches the integer values of the scale type attribute read in the constructor, so
	 * value 0 selects MATRIX and 6 selects CENTER_CROP.
	 */
	protected static final ScaleType[] scaleTypes = { ScaleType.MATRIX, ScaleType.FIT_XY, ScaleType.FIT_START, ScaleType.FIT_CENTER, ScaleType.FIT_END,
			ScaleType.CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE };

	protected Drawable backgroundDrawable;
	protected Drawable imageDrawable;

	protected int cornerRadius = 0;
	protected int borderWidth = 0;
	protected ScaleType scaleType;
	protected ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
	protected boolean roundBackground = false;
	protected boolean oval = false;

	public RoundedConnerImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public RoundedConnerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedConnerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The indexes read below, 0 to 5, are positions in R.styleable.RoundedConnerImageView.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedConnerImageView, defStyle, 0);

		// -1 marks an unset attribute; any other value indexes scaleTypes directly, so a value
		// outside 0 to 7 would throw.
		int index = a.getInt(0, -1);
		if (index >= 0) {
			setScaleType(scaleTypes[index]);
		} else {
			// ImageView's default
			setScaleType(ScaleType.FIT_CENTER);
		}

		cornerRadius = a.getDimensionPixelSize(3, -1);
		borderWidth = a.getDimensionPixelSize(2, -1);

		// Negative values mean the attribute was not set
		if (cornerRadius < 0) {
			cornerRadius = 0;
		}
		if (borderWidth < 0) {
			borderWidth = 0;
		}

		borderColors = a.getColorStateList(1);
		if (borderColors == null) {
			borderColors = ColorStateList.valueOf(Color.BLACK);
		}
		roundBackground = a.getBoolean(5, false);
		oval = a.getBoolean(4, false);

		// Pushes the values just read onto any image or background drawable that was already
		// stored before these fields were read.
		applyImage();
		applyBackground();
		a.recycle();
	}

	protected void applyBackground() {
		applyDrawable(backgroundDrawable, true);
	}

	protected void applyDrawable(Drawable drawable, boolean background) {
		if (drawable == null) {
			return;
		}

		// Only RoundedBitmapDrawable instances take the shape settings; any other drawable type
		// that is not a LayerDrawable is left unchanged.
		if (drawable instanceof RoundedBitmapDrawable) {
			RoundedBitmapDrawable roundedDrawable = (RoundedBitmapDrawable) drawable;
			roundedDrawable.setScaleType(scaleType);
			// A background gets corners and border only when roundBackground is set; for example,
			// with cornerRadius 12 and roundBackground false, the image gets radius 12 and the
			// background gets 0.
			roundedDrawable.setCornerRadius((roundBackground || !background) ? cornerRadius : 0f);
			roundedDrawable.setBorderWidth((roundBackground || !background) ? borderWidth : 0);
			roundedDrawable.setBorderColors(borderColors);
			roundedDrawable.setOval(oval);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) drawable;

			// Recurses so that rounded drawables nested inside layers get the same settings,
			// keeping the same background flag.
			for (int i = 0, layers = layerDrawable.getNumberOfLayers(); i < layers; i++) {
				applyDrawable(layerDrawable.getDrawable(i), background);
			}
		}
	}

	protected void applyImage() {
		applyDrawable(imageDrawable, false);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Forces a redraw after each change of view state, such as pressed or selected.
		invalidate();
	}

	public int getBorderColor() {
		// Returns only the list's default color, not the color for the current state.
		return borderColors.getDefaultColor();
	}

	public ColorStateList getBorderColors() {
		return borderColors;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public int getCornerRadius() {
		return cornerRadius;
	}

	@Override
	public ScaleType getScaleType() {
		return scaleType;
	}

	@Override
	public void setBackground(Drawable background) {
		setBackgroundDrawable(background);
	}

	@Override
	@Deprecated
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable background) {
		backgroundDrawable = RoundedBitmapDrawable.fromDrawable(background);
		applyBackground();
		// The wrapped drawable, not the argument, is what the superclass shows.
		super.setBackgroundDrawable(backgroundDrawable);
	}

	/**
	 *
	 * @param color
	 *            border color
	 */
	public void setBorderColor(int color) {
		setBorderColors(ColorStateList.valueOf(color));
	}

	public void setBorderColors(ColorStateList colors) {
		// A null argument never equals the current list, so it falls through and is replaced by
		// black.
		if (borderColors.equals(colors)) {
			return;
		}

		borderColors = (colors != null) ? colors : ColorStateList.valueOf(Color.BLACK);
		applyImage();
		applyBackground();
		// With a border width of zero the color is not visible, so no redraw is requested.
		if (borderWidth > 0) {
			invalidate();
		}
	}

	public void setBorderWidth(int width) {
		if (borderWidth == width) {
			return;
		}

		borderWidth = width;
		applyImage();
		applyBackground();
		invalidate();
	}

	public void setCornerRadius(int radius) {
		if (cornerRadius == radius) {
			return;
		}

		cornerRadius = radius;
		applyImage();
		applyBackground();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			imageDrawable = new RoundedBitmapDrawable(bm);
			applyImage();
		} else {
			imageDrawable = null;
		}

		// Calls the superclass setImageDrawable directly, so the wrapped bitmap does not pass
		// through this class's override a second time.
		super.setImageDrawable(imageDrawable);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable != null) {
			imageDrawable = RoundedBitmapDrawable.fromDrawable(drawable);
			applyImage();
		} else {
			imageDrawable = null;
		}

		super.setImageDrawable(imageDrawable);
	}

	@Override
	public void setImageResource(int resId) {
		// ImageView loads the resource first; the result is then passed through setImageDrawable
		// so it is wrapped and shaped like any other image.
		super.setImageResource(resId);
		setImageDrawable(getDrawable());
	}

	public void setOval(boolean oval) {
		this.oval = oval;
		applyImage();
		applyBackground();
		invalidate();
	}

	public void setRoundBackground(boolean roundBackground) {
		if (this.roundBackground == roundBackground) {
			return;
		}

		this.roundBackground = roundBackground;
		applyBackground();
		invalidate();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType == null) {
			throw new NullPointerException();
		}

		if (this.scaleType != scaleType) {
			this.scaleType = scaleType;

			switch (scaleType) {
			case CENTER:
			case CENTER_CROP:
			case CENTER_INSIDE:
			case FIT_CENTER:
			case FIT_START:
			case FIT_END:
			case FIT_XY:
				// The superclass is told FIT_XY for every type except MATRIX, while the field
				// keeps the requested type; getScaleType returns that type, and applyDrawable
				// hands it to each RoundedBitmapDrawable.
				scaleType = ScaleType.FIT_XY;
				break;
			default:
				break;
			}

			super.setScaleType(scaleType);
			applyImage();
			applyBackground();
			invalidate();
		}
	}
}
