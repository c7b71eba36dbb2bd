package widget;

import menu.ExpandableMenuItem;

/** Tracks the toolbar's menu item whose action view is expanded, if any. */
public class ExpandedMenuPresenter {
    public ExpandableMenuItem expandedItem;
}
