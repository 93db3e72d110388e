// Stand-in for the SwipeMenuListView library: fills the menu of a row that is being opened.
package com.baoyz.swipemenulistview;

/**
 * Builds a row's menu. Called with a new, empty menu each time a row is swiped open.
 */
public interface SwipeMenuCreator {

    /** Adds the items to show to {@code menu}. */
    void create(SwipeMenu menu);
}
