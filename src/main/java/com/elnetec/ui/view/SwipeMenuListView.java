/*
 * Wraps every row from the caller's adapter in a SwipeRow that holds the content, with the buttons
 * placed off-screen to its right; a swipe scrolls that row sideways to uncover them. beginTouch
 * runs on every down, startsSwipe runs on moves until the slop is passed, then onTouchEvent drags
 * the touched row and, on release, snaps it open or shut. touchedRow and openRow carry this state
 * between events. openRow is cleared wherever its row is closed or recycled, so at most one row is
 * open.
 */
package com.elnetec.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

import com.elnetec.d.SwipeMenuCreator;
import com.elnetec.f.SwipeMenu;
import com.elnetec.f.SwipeMenuItem;

/**
 * A ListView whose rows slide to the left under a horizontal swipe and reveal a menu of buttons
 * made by the {@link SwipeMenuCreator}. One row is open at a time; tapping a button reports the
 * row position and the button index to the {@link OnMenuItemClickListener}.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Returning true keeps the row open after the tap; returning false, or having no listener,
     * closes it.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * A horizontal move must exceed this many pixels before a swipe starts.
     */
    private final int touchSlop;
    private float downX, downY;
    /**
     * The touched row's scrollX at the down, so dragging a row that is already open continues from
     * its open offset.
     */
    private int startScroll;
    /**
     * True from the move that startsSwipe accepts until the release handled in onTouchEvent.
     */
    private boolean swiping;
    private SwipeRow touchedRow;
    private SwipeRow openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A new adapter brings new rows, so the open-row reference from the old rows is dropped.
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Closes the open row, if any. */
    public void closeMenu() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    private SwipeRow rowAt(float x, float y) {
        // Maps the point to an adapter position and then to a visible child. The child index is
        // offset by the first visible position: position 12 with 10 first visible is child 2.
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Downs are also recorded here because a child may consume the down, and the list then
        // sees it only through interception.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            beginTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // touchedRow is non-null here, because startsSwipe never sets swiping without it.
                if (swiping || startsSwipe(ev)) {
                    int menuWidth = touchedRow.getMenuWidth();
                    // The scroll follows the finger, so moving left increases x. A row opened at
                    // 200 px and then dragged 50 px right gives 150; the clamp keeps the value
                    // between 0 and the menu width.
                    int x = startScroll + (int) (downX - ev.getX());
                    touchedRow.scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
                    // Returning before super stops the list from scrolling vertically during a
                    // swipe.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Snaps open past halfway and shut otherwise: with a 200 px menu, a release at
                    // 101 px opens the row and one at 100 px closes it.
                    if (touchedRow.getScrollX() > touchedRow.getMenuWidth() / 2) {
                        touchedRow.scrollTo(touchedRow.getMenuWidth(), 0);
                        // Any other open row was already closed by beginTouch on the down.
                        openRow = touchedRow;
                    } else {
                        touchedRow.scrollTo(0, 0);
                        if (openRow == touchedRow) {
                            openRow = null;
                        }
                    }
                    // Passing the list a CANCEL copy ends its own handling of the gesture, so the
                    // release of a swipe is not also treated as a tap on the row.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void beginTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        touchedRow = rowAt(downX, downY);
        // Touching another row, or a point with no row, closes the open one. A down on the open
        // row leaves it open so the drag can close it.
        if (openRow != null && openRow != touchedRow) {
            closeMenu();
        }
        startScroll = touchedRow != null ? touchedRow.getScrollX() : 0;
    }

    private boolean startsSwipe(MotionEvent ev) {
        // A row whose menu has no measured width, for example one with no items, cannot be swiped.
        if (touchedRow == null || touchedRow.getMenuWidth() == 0) {
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // The horizontal distance must pass the slop and be larger than the vertical one. With a
        // slop of 16, dx 20 and dy 10 start a swipe, but dx 20 and dy 25 do not.
        if (dx > touchSlop && dx > dy) {
            swiping = true;
            // Stops ancestor views from intercepting the rest of the gesture.
            requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    /** One row: the adapter's view, with the menu laid out just past its right edge. */
    private class SwipeRow extends ViewGroup {
        final LinearLayout menuView;
        final SwipeMenu menu;
        View content;
        /**
         * Updated on each getView, so a recycled row reports its current item to the click
         * listener.
         */
        int position;

        SwipeRow(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            // Buttons are built once per row and kept when the row is recycled.
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.getMenuItem(i);
                ImageView button = new ImageView(context);
                button.setScaleType(ImageView.ScaleType.CENTER);
                if (item.getBackground() != null) {
                    button.setBackground(item.getBackground());
                }
                if (item.getIcon() != 0) {
                    button.setImageResource(item.getIcon());
                }
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener the row always closes; otherwise the listener's return
                        // value decides.
                        boolean keepOpen = onMenuItemClickListener != null
                                && onMenuItemClickListener.onMenuItemClick(position, SwipeRow.this.menu, index);
                        if (!keepOpen) {
                            scrollTo(0, 0);
                            if (openRow == SwipeRow.this) {
                                openRow = null;
                            }
                        }
                    }
                });
                // Each button takes the item's width and the full row height; together these
                // widths make up the menu width used for swiping.
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            menuView.setGravity(Gravity.CENTER_VERTICAL);
            addView(menuView);
        }

        /**
         * An adapter returns either the view it was given or a new one. The same view needs no
         * change; a new view replaces the old one at index 0, beneath the menu.
         */
        void setContent(View view) {
            if (content == view) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            addView(view, 0);
        }

        int getMenuWidth() {
            return menuView.getMeasuredWidth();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row takes the width it is offered. The content is measured at exactly that width
            // and sets the row height, using a fixed pixel height from its layout params when
            // there is one.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;
            if (content != null) {
                LayoutParams params = content.getLayoutParams();
                int heightSpec = params != null && params.height > 0
                        ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : heightMeasureSpec;
                content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
                height = content.getMeasuredHeight();
            }
            // The menu is measured at its natural width and exactly the content height, so the
            // buttons fill the row vertically.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            if (content != null) {
                content.layout(0, 0, width, content.getMeasuredHeight());
            }
            // The menu spans from width to width plus the menu width, outside the row's bounds;
            // scrolling by up to the menu width brings it into view.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), b - t);
        }
    }

    /** Wraps the caller's adapter so that every row is a {@link SwipeRow}. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row;
            // A recycled row is shut and is no longer openRow, because it will now show a
            // different item.
            if (convertView instanceof SwipeRow) {
                row = (SwipeRow) convertView;
                row.scrollTo(0, 0);
                if (openRow == row) {
                    openRow = null;
                }
            } else {
                // A new row gets a fresh SwipeMenu filled by the creator. Without a creator the
                // menu stays empty and that row cannot swipe.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeRow(getContext(), menu);
            }
            row.position = position;
            // The row's own content is passed as the convertView, so the wrapped adapter can reuse
            // the view it made for this row before.
            row.setContent(adapter.getView(position, row.content, row));
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // These methods delegate unchanged, so counts, ids, view types and observers all come
            // from the caller's adapter.
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
