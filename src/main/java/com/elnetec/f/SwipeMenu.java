/*
 * Keeps one swipe menu's items in insertion order, together with the Context they were built with.
 */
package com.elnetec.f;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items revealed when a row of a {@link com.elnetec.ui.view.SwipeMenuListView} is swiped to
 * the left, in display order (left to right).
 */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    /**
     * The live list, not a copy, so anything added through it shows in the menu.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public SwipeMenuItem getMenuItem(int index) {
        // An index outside 0 to size minus one throws IndexOutOfBoundsException from the list.
        return items.get(index);
    }
}
