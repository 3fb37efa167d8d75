package com.elnetec.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.elnetec.model.StickerItem;

import java.util.List;

/**
 * Horizontally scrolling tab strip for a ViewPager whose tabs show sticker
 * icons. The strip follows the pager's scroll position and marks the tab of
 * the current page as selected.
 * <p>
 * The views used as tabs can be customized by calling
 * {@link #setTabIds(int, int)}, providing the layout ID of your custom
 * layout.
 */
public class StickerSlidingTabLayout extends HorizontalScrollView {

	private int tabLayoutId;
	private int tabIconId;
	private ViewPager viewPager;

	private ViewPager.OnPageChangeListener pageListener;
	private SlidingTabStrip2 tabStrip;

	private int scrollPadding;

	/**
	 * Keeps the tab strip and scroll position in step with the pager, then forwards every event to
	 * pageListener.
	 */
	private class InternalPageListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrollStateChanged(int scrollState) {
			this.scrollState = scrollState;

			if (pageListener != null) {
				pageListener.onPageScrollStateChanged(scrollState);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			// The tabs come from the sticker list, so the pager may report positions with no
			// matching tab. Those are ignored.
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			tabStrip.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			// For example, a 120 px tab at offset 0.25 scrolls 30 px further.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);

			if (pageListener != null) {
				pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// During a drag or settle, onPageScrolled already moves the strip, so repositioning
			// here would jump early.
			if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}

			// Only the tab at position is marked selected. If position is past the last tab, none
			// are.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				View child = tabStrip.getChildAt(i);
				if (i == position) {
					child.setSelected(true);
				} else {
					child.setSelected(false);
				}
			}

			if (pageListener != null) {
				pageListener.onPageSelected(position);
			}
		}
	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Finds the tab by identity. Clicks from views not in the strip are ignored.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	public StickerSlidingTabLayout(Context context) {
		super(context);
		init();
	}

	public StickerSlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StickerSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		// 24 dp converted to pixels. For example, density 2 gives 48 px.
		this.scrollPadding = (int) (24f * getResources().getDisplayMetrics().density);

		this.tabStrip = new SlidingTabStrip2(getContext());
		// The strip is this scroll view's single child.
		addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@SuppressWarnings("deprecation")
	private void populateTabs(List<StickerItem> stickers) {
		final TabClickListener tabClickListener = new TabClickListener();
		for (int i = 0; i < stickers.size(); i++) {
			View tabView = null;
			ImageView tabIconView = null;

			// Takes effect only if setTabIds was called before setViewPager. The view is inflated
			// against the strip for its layout params but attached later.
			if (this.tabLayoutId != 0) {
				// If there is a custom tab view layout id set, try and inflate
				// it
				tabView = LayoutInflater.from(getContext()).inflate(this.tabLayoutId, this.tabStrip, false);
				tabIconView = tabView.findViewById(this.tabIconId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			// The default tab, or a custom root that is itself an ImageView, serves as the icon
			// view.
			if ((tabIconView == null) && (tabView instanceof ImageView)) {
				tabIconView = (ImageView) tabView;
			}

			// Assign icon to the tab icon view
			try {
				// An IllegalArgumentException from Glide is only printed, and the tab is still
				// added.
				Glide.with(getContext()).load(stickers.get(i).getIcon()).into(tabIconView);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			tabView.setOnClickListener(tabClickListener);

			// The initial selection follows the pager's current item.
			if (i == this.viewPager.getCurrentItem()) {
				tabView.setSelected(true);
			} else {
				tabView.setSelected(false);
			}

			this.tabStrip.addView(tabView);
		}
	}

	private void scrollToTab(int tabIndex, int extraOffset) {
		final int tabStripChildCount = this.tabStrip.getChildCount();
		if ((tabStripChildCount == 0) || (tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
			return;
		}

		View selectedChild = this.tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// For example, a tab at left 200 with offset 30 and padding 48 scrolls to 182.
			int scrollAmountX = selectedChild.getLeft() + extraOffset;

			if ((tabIndex > 0) || (extraOffset > 0)) {
				// If we're not at the first child, then need to drop the scroll
				// amount by the padding
				scrollAmountX -= this.scrollPadding;
			}

			scrollTo(scrollAmountX, 0);
		}
	}

	protected ImageView createDefaultTabView(Context context) {
		ImageView iconView = new ImageView(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// If we're running on Honeycomb or newer, then we can use the
			// Theme's
			// selectableItemBackground to ensure that the View has a pressed
			// state
			TypedValue outValue = new TypedValue();
			getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			iconView.setBackgroundResource(outValue.resourceId);
		}

		// 3 dp padding on every side.
		int padding = (int) (3f * getResources().getDisplayMetrics().density);
		iconView.setPadding(padding, padding, padding, padding);

		return iconView;
	}

	/**
	 * Set the custom layout to be inflated for the tab views.
	 *
	 * @param layoutResId
	 *            Layout id.
	 * @param iconResId
	 *            Icon id.
	 */
	public void setTabIds(int layoutResId, int iconResId) {
		// Read only when tabs are built, so call this before setViewPager. iconResId is looked up
		// inside the inflated layout.
		this.tabLayoutId = layoutResId;
		this.tabIconId = iconResId;
	}

	/**
	 * Set the {@link ViewPager.OnPageChangeListener} that is notified after the
	 * tab strip has handled a page event.
	 *
	 * @param listener
	 *            Listener to set
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Read on every event, so it can be set before or after setViewPager.
		this.pageListener = listener;
	}

	/**
	 * Set the ViewPager for it to be used in this Layout class and create one
	 * tab for each sticker.
	 *
	 * @param viewPager
	 *            ViewPager to set
	 */
	public void setViewPager(ViewPager viewPager, List<StickerItem> stickers) {
		// Old tabs are removed even when viewPager is null, which leaves the strip empty.
		this.tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			// Replaces any listener already on the pager. Callers observe pages through
			// setOnPageChangeListener instead.
			viewPager.setOnPageChangeListener(new InternalPageListener());
			// stickers must be non-null here. One tab is built per sticker.
			populateTabs(stickers);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (this.viewPager != null) {
			// Brings the current page's tab into view once attached.
			scrollToTab(this.viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Set the custom {@link EmojiSlidingTabLayout.TabColorizer} to be used.
	 */
	public void setCustomTabColorizer(EmojiSlidingTabLayout.TabColorizer tabColorizer) {
		this.tabStrip.setCustomTabColorizer(tabColorizer);
	}

	/**
	 * Sets the colors to be used for tab dividers.
	 */
	public void setDividerColors(int... colors) {
		this.tabStrip.setDividerColors(colors);
	}

	/**
	 * Sets the colors to be used for the indicator (bottom highlight).
	 */
	public void setSelectedIndicatorColors(int... colors) {
		this.tabStrip.setSelectedIndicatorColors(colors);
	}
}
