// Stand-in for com.baoyz.swipemenulistview (no registry serves it): the members MainFragment calls.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items a swiped list row reveals. */
public class SwipeMenu {
    /**
     * Items are only stored here; nothing draws them or reads them back.
     */
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
