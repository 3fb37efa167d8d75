/*
 * Controls how the image is drawn through a single Matrix. fitImage rebuilds the matrix to fit and
 * centre the drawable whenever the image or the view size changes. The scale listener post-scales
 * the matrix about the pinch focus, and one-finger moves post-translate it. The scale field tracks
 * zoom relative to the fitted size, so fitImage resets it to 1.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image fitted to the view and lets the user zoom it with a pinch
 * (1x to 4x) and pan it with one finger.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    /**
     * Shared by fit, pinch and pan; every change takes effect only once it is passed to
     * setImageMatrix.
     */
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    /**
     * The last touch point, so each move pans by the distance since the previous event.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without the MATRIX scale type the view would not draw with imageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the new total zoom and works out the step that reaches it. At 3.5x, a
                // factor of 1.5 would give 5.25x, so the target is 4 and the applied factor is 4 /
                // 3.5, about 1.14.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                // Scaling about the focus keeps the content under the fingers in place.
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // fitImage returns early until the view has a size, and onSizeChanged then does the fit.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit inside the view and centres it; the zoom returns to 1x. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio makes the whole image fit. An 800x400 image in a 400x400 view gives
        // 0.5, making it 400x200, which is then moved down by (400 - 200) / 2 = 100.
        float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        imageMatrix.reset();
        imageMatrix.postScale(fit, fit);
        imageMatrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * fit) / 2,
                (viewHeight - drawable.getIntrinsicHeight() * fit) / 2);
        scale = 1f;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so it can track pointer changes even when the
        // move below is ignored.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only when zoomed in and not during a pinch.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > MIN_SCALE) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(imageMatrix);
                }
                // The point is updated even when not panning, so a pan that starts after a pinch
                // does not jump by the pinch's movement.
                lastX = event.getX();
                lastY = event.getY();
                break;
            // When a finger lifts, the reference point is reset from the pointer at index 0.
            case MotionEvent.ACTION_POINTER_UP:
                lastX = event.getX(0);
                lastY = event.getY(0);
                break;
            default:
                break;
        }
        // Always returns true so the view receives the whole gesture after the down.
        return true;
    }
}
