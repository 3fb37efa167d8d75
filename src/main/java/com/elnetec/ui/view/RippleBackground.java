/*
 * Builds a fixed set of ring views and one AnimatorSet that scales and fades all of them, once, in
 * the constructor. Start and stop only toggle that set and the animationRunning flag, so repeated
 * calls do nothing extra. The rings go in at child index 0, beneath later children, and all draw
 * with the one shared Paint. Each ring has its own start delay, so the rings leave the centre at
 * even intervals.
 */
package com.elnetec.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws rings that grow from the centre and fade out, one after another, behind its children.
 * The animation runs between startRippleAnimation() and stopRippleAnimation().
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 4;
    private static final long DURATION = 3000;
    private static final float MAX_SCALE = 6f;

    /**
     * Shared by every RippleView's onDraw and set up once in the constructor.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<RippleView> rippleViews = new ArrayList<>();
    private AnimatorSet animatorSet;
    private boolean animationRunning;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x551E6FB8);
        // Base ring radius of 32dp converted to pixels, for example 64 px at a density of 2. Each
        // ring view is a square with a side of twice that.
        int radius = (int) (32 * getResources().getDisplayMetrics().density);
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView ripple = new RippleView(context, radius);
            LayoutParams params = new LayoutParams(radius * 2, radius * 2);
            params.addRule(CENTER_IN_PARENT, TRUE);
            // Index 0 places each ring beneath all existing children, so the rings never cover
            // content.
            addView(ripple, 0, params);
            rippleViews.add(ripple);
            // Staggers the rings by a quarter of the cycle: with 3000 ms and 4 rings the delays
            // are 0, 750, 1500 and 2250 ms.
            long delay = i * DURATION / RIPPLE_COUNT;
            // Scales from 1x to 6x about the view's default centre pivot, while alpha falls from 1
            // to 0 over the same period.
            animators.add(repeat(ObjectAnimator.ofFloat(ripple, "scaleX", 1f, MAX_SCALE), delay));
            animators.add(repeat(ObjectAnimator.ofFloat(ripple, "scaleY", 1f, MAX_SCALE), delay));
            animators.add(repeat(ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f), delay));
        }
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(animators);
    }

    /**
     * Makes an animator loop forever with the shared duration. The start delay applies only before
     * the first run, so the stagger is kept across repeats.
     */
    private static ObjectAnimator repeat(ObjectAnimator animator, long delay) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(DURATION);
        return animator;
    }

    /**
     * Rings start INVISIBLE so nothing shows before the first start, and the flag stops a second
     * call from restarting the set.
     */
    public void startRippleAnimation() {
        if (!animationRunning) {
            for (RippleView ripple : rippleViews) {
                ripple.setVisibility(VISIBLE);
            }
            animatorSet.start();
            animationRunning = true;
        }
    }

    public void stopRippleAnimation() {
        if (animationRunning) {
            animatorSet.end();
            animationRunning = false;
        }
    }

    public boolean isRippleAnimationRunning() {
        return animationRunning;
    }

    /**
     * Draws one filled circle that fills its square; the animators scale and fade this view as a
     * whole, so onDraw itself never changes.
     */
    private class RippleView extends View {
        private final int radius;

        RippleView(Context context, int radius) {
            super(context);
            this.radius = radius;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Centre and radius are all equal to radius because the view is exactly 2 * radius on
            // each side.
            canvas.drawCircle(radius, radius, radius, paint);
        }
    }
}
