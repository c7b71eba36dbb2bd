package menu;

import android.view.View;

/** A menu item whose action view can be expanded in place and collapsed again. */
public class ExpandableMenuItem {
    public final View actionView;
    public boolean expanded;

    public ExpandableMenuItem(View actionView) {
        this.actionView = actionView;
    }

    public boolean collapseActionView() {
        if (!expanded) {
            return false;
        }
        expanded = false;
        actionView.setVisibility(View.GONE);
        return true;
    }
}
