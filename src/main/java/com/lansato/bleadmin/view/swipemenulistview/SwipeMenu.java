package com.lansato.bleadmin.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu items of one row, built by a SwipeMenuCreator for the row's view type.
 */
public class SwipeMenu {

    private int viewType;
    private List<SwipeMenuItem> menuItems = new ArrayList<>();

    public SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
