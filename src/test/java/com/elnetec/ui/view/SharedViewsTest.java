/*
 * Robolectric tests that build shared custom views directly, without a screen layout, and give
 * them a size with layout() or setContentView. ShapeCanvas overrides drawCircle and drawRoundRect
 * to record the last fill colour and circle x, so the drawing is checked through those values
 * rather than pixels. ScaledImageView is measured in a real activity, where each size change needs
 * a main-looper idle before the new sizes can be read.
 */
package com.elnetec.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.elnetec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 35: shared views that no screen lays out yet, drawn and measured on their own. */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest {

    /** Records the colour and the x of the last filled shape. */
    private static class ShapeCanvas extends Canvas {
        /**
         * Only the last call counts: every recorded draw overwrites this field.
         */
        int color;
        /**
         * Set only by drawCircle; drawRoundRect leaves it unchanged.
         */
        float x;

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            color = paint.getColor();
            x = cx;
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            color = paint.getColor();
        }
    }

    @Test
    public void buttonFromALayoutWithoutStyleGetsTheThemeButtonStyle() {
        // An empty attribute set gives no style attribute, so any background must come from the
        // AppTheme theme on this wrapper.
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CustomFontButton button = new CustomFontButton(themed, Robolectric.buildAttributeSet().build());
        assertNotNull(button.getBackground());
    }

    @Test
    public void fullProgressDrawsTheThumbInsideTheBar() {
        ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 200, 20);
        bar.setProgress(100);
        ShapeCanvas canvas = new ShapeCanvas();
        bar.draw(canvas);
        // With a 200 px wide bar at progress 100, a thumb centre at 190 stays 10 px inside the
        // right edge.
        assertEquals(190f, canvas.x, 0.01f);
    }

    @Test
    public void ratioAndFixedSideChangesResizeALaidOutImage() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ScaledImageView image = new ScaledImageView(screen);
        // Asked for 300 × 120, yet the view is measured 300 high, since the ratio sets the height
        // from the width.
        screen.setContentView(image, new FrameLayout.LayoutParams(300, 120));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, image.getHeight());

        // A 4:3 ratio at 300 px wide gives a height of 300 × 3 / 4 = 225.
        image.setRatio(4, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(225, image.getHeight());
        // With false the 120 px height is the fixed side, so the width becomes 120 × 4 / 3 = 160.
        image.setScaleType(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(160, image.getWidth());
        // Back to the width as the fixed side: 300 wide and 225 high again.
        image.setScaleType(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, image.getWidth());
        assertEquals(225, image.getHeight());
    }

    @Test
    public void pressedLayoutDrawsThePressedColor() {
        RoundedLayout layout = new RoundedLayout(RuntimeEnvironment.getApplication());
        // Pressed maps to red; the empty state set matches every other state and gives blue.
        layout.setColorBackground(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.RED, Color.BLUE}));
        // A click listener makes the layout clickable, which lets ACTION_DOWN set its pressed
        // state.
        layout.setOnClickListener(v -> { });
        // A parentless view is not in a scrolling container, so the down press takes effect at
        // once and the draw sees the pressed colour.
        layout.layout(0, 0, 100, 40);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShapeCanvas canvas = new ShapeCanvas();
        layout.draw(canvas);
        assertEquals(Color.RED, canvas.color);
    }
}
