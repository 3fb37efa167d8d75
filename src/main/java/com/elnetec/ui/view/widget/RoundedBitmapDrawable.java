/*
 * Keeps the bitmap in a BitmapShader and places it with a local matrix. updateShader recomputes
 * that matrix and the visible rectangle whenever the bounds, scale type or border width change.
 * draw then paints only that rectangle, as an oval or a rounded rectangle, and strokes the border
 * over it. Corner radius, oval and border colours affect only draw, so their setters just
 * invalidate.
 */
package com.elnetec.ui.view.widget;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

/**
 * Draws a bitmap placed by an ImageView scale type, clipped to rounded corners or an oval, with an
 * optional border whose colour follows the drawable state.
 */
public class RoundedBitmapDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * The rectangle the bitmap actually covers, clipped to the inset area; both the fill and the
     * border are drawn on it.
     */
    private final RectF drawRect = new RectF();
    private final RectF borderRect = new RectF();
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Used for both the fill and the border, and ignored when oval is set.
     */
    private float cornerRadius;
    private int borderWidth;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private boolean oval;

    public RoundedBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Drawing stays within the bitmap's mapped rectangle, so the CLAMP edge repeat does not
        // show.
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // A stroke is centred on its rectangle, with half its width on each side.
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The drawable made roundable: a bitmap drawable becomes a RoundedBitmapDrawable, the layers
     * of a LayerDrawable are converted one by one, a drawable with a size is drawn into a bitmap
     * first. Others (e.g. a plain colour) are returned as they are.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        // Drawables that are already converted pass straight through, so converting twice changes
        // nothing.
        if (drawable == null || drawable instanceof RoundedBitmapDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // Replaces each layer in place and returns the same LayerDrawable.
                layers.setDrawable(i, fromDrawable(layers.getDrawable(i)));
            }
            return layers;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return new RoundedBitmapDrawable(((BitmapDrawable) drawable).getBitmap());
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size cannot be drawn into a bitmap, so it is returned as
        // it is.
        if (width <= 0 || height <= 0) {
            return drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new RoundedBitmapDrawable(bitmap);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // Null falls back to FIT_CENTER, which the default branch of updateShader also handles.
        this.scaleType = scaleType != null ? scaleType : ImageView.ScaleType.FIT_CENTER;
        updateShader();
        invalidateSelf();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public void setBorderWidth(int width) {
        // A negative width becomes 0, which turns the border off in draw.
        borderWidth = Math.max(0, width);
        borderPaint.setStrokeWidth(borderWidth);
        // The border width changes the inset area, so the bitmap placement is recomputed.
        updateShader();
        invalidateSelf();
    }

    public void setBorderColors(ColorStateList colors) {
        borderColors = colors != null ? colors : ColorStateList.valueOf(Color.BLACK);
        invalidateSelf();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShader();
    }

    /** Places the bitmap in the bounds (less the border) as the scale type says. */
    private void updateShader() {
        Rect bounds = getBounds();
        RectF area = new RectF(bounds);
        // Insets by half the stroke: with a 4 px border the area is 2 px in from each edge, so a
        // border stroked on that edge reaches exactly the bounds.
        area.inset(borderWidth / 2f, borderWidth / 2f);
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        shaderMatrix.reset();
        RectF source = new RectF(0, 0, bw, bh);
        switch (scaleType) {
            case MATRIX:
                shaderMatrix.setTranslate(area.left, area.top);
                break;
            case CENTER:
                // CENTER draws the bitmap unscaled and rounds the offset to whole pixels.
                shaderMatrix.setTranslate(Math.round(area.left + (area.width() - bw) / 2f),
                        Math.round(area.top + (area.height() - bh) / 2f));
                break;
            case CENTER_CROP: {
                // The larger ratio fills the area and crops the rest. A 200x100 bitmap in a
                // 100x100 area keeps scale 1 and shifts left by 50.
                float scale = Math.max(area.width() / bw, area.height() / bh);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(area.left + (area.width() - bw * scale) / 2f,
                        area.top + (area.height() - bh * scale) / 2f);
                break;
            }
            case CENTER_INSIDE: {
                // Like FIT_CENTER, but the min with 1 stops a small bitmap from being enlarged.
                float scale = Math.min(1f, Math.min(area.width() / bw, area.height() / bh));
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(area.left + (area.width() - bw * scale) / 2f,
                        area.top + (area.height() - bh * scale) / 2f);
                break;
            }
            case FIT_XY:
                shaderMatrix.setRectToRect(source, area, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                shaderMatrix.setRectToRect(source, area, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                shaderMatrix.setRectToRect(source, area, Matrix.ScaleToFit.END);
                break;
            default:
                // FIT_CENTER, and any other scale type, fits the whole bitmap centred.
                shaderMatrix.setRectToRect(source, area, Matrix.ScaleToFit.CENTER);
                break;
        }
        // Maps the bitmap's own rectangle through the matrix to find where it lands, then clips it
        // to the area. CENTER_CROP therefore loses its overflow, and the fit types leave empty
        // bands.
        shaderMatrix.mapRect(drawRect, source);
        if (!drawRect.intersect(area)) {
            // When there is no overlap, intersect leaves the rectangle unchanged, so it is emptied
            // here and nothing is drawn.
            drawRect.setEmpty();
        }
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
        // The border follows the picture's drawn edge rather than the bounds.
        borderRect.set(drawRect);
    }

    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            canvas.drawOval(drawRect, bitmapPaint);
        } else {
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
        }
        if (borderWidth > 0) {
            // The colour is chosen at draw time for the current state, falling back to the default
            // colour.
            borderPaint.setColor(borderColors.getColorForState(getState(), borderColors.getDefaultColor()));
            if (oval) {
                canvas.drawOval(borderRect, borderPaint);
            } else {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            }
        }
    }

    @Override
    public boolean isStateful() {
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returning true requests a redraw; without a border, a state change has no visible
        // effect.
        return borderWidth > 0 && borderColors.isStateful();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners and the oval leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
