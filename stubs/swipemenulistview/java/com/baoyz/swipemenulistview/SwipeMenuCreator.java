// Stand-in for com.baoyz.swipemenulistview (no registry serves it): the members MainFragment calls.
package com.baoyz.swipemenulistview;

/** Fills the menu of a swiped row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
