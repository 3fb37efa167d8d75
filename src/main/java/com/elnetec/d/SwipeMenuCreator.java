package com.elnetec.d;

import com.elnetec.f.SwipeMenu;

/**
 * Fills the swipe menu of one row of a {@link com.elnetec.ui.view.SwipeMenuListView}.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
