/*
 * Small-screen menu popup: it takes its menu and anchor at construction and leaves all showing to
 * MenuPopup.
 */
package app.popup;

import android.content.Context;
import android.view.View;

/** The menu popup of small screens. */
public final class StandardMenuPopup extends MenuPopup {
    public StandardMenuPopup(int styleAttr, int styleRes, Context context, View anchor, MenuBuilder menu, boolean overflowOnly) {
        super(context, styleAttr, styleRes);
        this.menu = menu;
        this.anchorView = anchor;
    }
}
