// Stand-in for the SwipeMenuListView library: the items of one row's swipe menu.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items shown at the right end of a row that was swiped open, in the order they were added.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    /** Appends an item to the menu. */
    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /** Returns the items in the order they were added (read-only). */
    public List<SwipeMenuItem> getMenuItems() {
        return Collections.unmodifiableList(mItems);
    }
}
