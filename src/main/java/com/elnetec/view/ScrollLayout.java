/*
 * Measures every child to exactly this view's size and lays visible children left to right. Page n
 * therefore starts at n times the width, and paging is just a horizontal scroll of this view.
 * onInterceptTouchEvent decides when a gesture becomes a page drag. onTouchEvent then follows the
 * finger, and on release picks a page from the fling velocity or from the nearest page. The
 * Scroller animates to that page, and computeScroll advances it frame by frame. curScreen is the
 * page last reported, and layout realigns to it whenever no animation is running.
 */
package com.elnetec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: its children are pages of its own size, side by side; a swipe or
 * snapToScreen moves to a page, and the listener hears the new page number.
 * In guide mode (the default) every horizontal move pages; otherwise a move pages only when it
 * is mainly horizontal, so vertical scrolling inside a page still works.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Fling speed in pixels per second, the unit set by computeCurrentVelocity(1000). Above this
	 * speed, a release moves one page in the fling's direction.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	/**
	 * Always kept between 0 and child count minus 1 through clamp.
	 */
	private int curScreen;
	private float lastMotionX;
	private float downX;
	private float downY;
	private boolean dragging;
	private boolean guide = true;
	private OnViewChangeListener listener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		this.listener = listener;
	}

	public void setGuide(boolean guide) {
		this.guide = guide;
	}

	/** Shows the page at once, without scrolling to it. */
	public void setCurlayout(int whichScreen) {
		curScreen = clamp(whichScreen);
		// Before the first layout the width is 0; onLayout then scrolls to curScreen.
		if (getWidth() > 0) {
			scrollTo(curScreen * getWidth(), 0);
		}
		// The listener is told even when the page did not change.
		notifyChange();
	}

	public int getCurScreen() {
		return curScreen;
	}

	/** Scrolls to the page. */
	public void snapToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		int width = getWidth();
		if (width > 0 && getScrollX() != whichScreen * width) {
			int delta = whichScreen * width - getScrollX();
			// Duration is 2 ms per pixel, so a full 1080 px page takes 2160 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		// Reported when the animation starts, not when it ends, and only if the page changed.
		if (whichScreen != curScreen) {
			curScreen = whichScreen;
			notifyChange();
		}
	}

	private int clamp(int screen) {
		// With no children this gives 0.
		return Math.max(0, Math.min(screen, getChildCount() - 1));
	}

	private void notifyChange() {
		if (listener != null) {
			listener.OnViewChange(curScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int w = child.getMeasuredWidth();
				child.layout(left, 0, left + w, child.getMeasuredHeight());
				left += w;
			}
		}
		// During an animation, layout leaves the scroll position alone so the animation is not cut
		// short. Once it has finished, the scroll snaps to curScreen at the current width.
		if (scroller.isFinished()) {
			scrollTo(curScreen * (r - l), 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Keeps frames coming until the Scroller finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastMotionX = ev.getX();
			downY = ev.getY();
			// A touch that lands while a page animation is running is taken over at once.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// Past the system touch slop, guide mode takes any horizontal move. Otherwise the move
			// must be more horizontal than vertical, which leaves vertical moves to the children.
			if (dx > touchSlop && (guide || dx > dy)) {
				dragging = true;
				lastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true takes the remaining events of the gesture away from the children and
		// sends them to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which scrolls toward later pages.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			// The drag stops at the first and last page edges, with no overscroll.
			int target = Math.max(0, Math.min(getScrollX() + deltaX, max));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so the previous page is shown.
			if (velocityX > SNAP_VELOCITY && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
				snapToScreen(curScreen + 1);
			} else if (getWidth() > 0) {
				// Otherwise the nearest page is chosen. At width 1000, scrollX 1400 gives (1400 +
				// 500) / 1000 = 1, while 1600 gives 2.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// Recycled and set to null so the next gesture obtains a fresh tracker.
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
