package com.lansato.bleadmin.view.swipemenulistview;

/**
 * Builds the swipe menu of a row; menu.getViewType() is the row's view type.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
