package app.popup;

import android.content.Context;
import android.view.View;

/** The menu popup of wide screens (smallest width at least abc_cascading_menus_min_smallest_width). */
public final class CascadingMenuPopup extends MenuPopup {
    public CascadingMenuPopup(Context context, View anchor, int styleAttr, int styleRes, boolean overflowOnly) {
        super(context, styleAttr, styleRes);
        this.anchorView = anchor;
    }
}
