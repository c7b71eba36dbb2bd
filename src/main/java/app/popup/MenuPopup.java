/*
 * Shows a MenuBuilder's item titles as a plain list in a focusable PopupWindow, dropped down from
 * an anchor view. Callers set the menu, anchor, offsets, gravity and listeners through the setters
 * before show(). Whenever the window closes, the PopupCallback hears of it first and the extra
 * dismiss listener second. Subclasses supply the style values and the initial menu or anchor.
 */
package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A menu's items as a list in a popup window dropped down from an anchor view. */
public abstract class MenuPopup {
    public final Context context;
    public final PopupWindow window;
    public MenuBuilder menu;
    public View anchorView;
    public PopupCallback callback;
    public PopupWindow.OnDismissListener dismissListener;
    public boolean forceShowIcon;
    public boolean showTitle;
    public int gravity;
    public int horizontalOffset;
    public int verticalOffset;
    /**
     * This is passed to setEpicenterBounds on each show() and stays null unless a caller sets it.
     */
    public Rect epicenterBounds;

    public MenuPopup(Context context, int styleAttr, int styleRes) {
        this.context = context;
        window = new PopupWindow(context, null, styleAttr, styleRes);
        window.setFocusable(true);
        // Runs on every close, whether it comes from dismiss() or from the window itself, so both
        // listeners also hear of closes the user causes; true says all menus are closing.
        window.setOnDismissListener(() -> {
            if (callback != null) {
                callback.onCloseMenu(menu, true);
            }
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
    }

    public void setMenu(MenuBuilder menu) { this.menu = menu; }
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) { dismissListener = listener; }
    public void setAnchorView(View anchor) { anchorView = anchor; }
    public void setCallback(PopupCallback callback) { this.callback = callback; }
    public void setForceShowIcon(boolean force) { forceShowIcon = force; }
    public void setGravity(int gravity) { this.gravity = gravity; }
    public void setShowTitle(boolean show) { showTitle = show; }
    public void setHorizontalOffset(int x) { horizontalOffset = x; }
    public void setVerticalOffset(int y) { verticalOffset = y; }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }

    /** The title (if asked for and set) heads the list of item titles. */
    public void show() {
        ListView list = new ListView(context);
        // menu must be set before show(). The header is added as not selectable, so tapping it
        // picks no item.
        if (showTitle && menu.title != null) {
            TextView header = new TextView(context);
            header.setText(menu.title);
            list.addHeaderView(header, null, false);
        }
        // A new list and adapter are built on each call, so the items shown are those in the menu
        // at the moment show() runs.
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, menu.items));
        window.setContentView(list);
        window.setEpicenterBounds(epicenterBounds);
        // The offsets are in pixels and shift the drop-down from its place under the anchor, which
        // gravity aligns.
        window.showAsDropDown(anchorView, horizontalOffset, verticalOffset, gravity);
    }
}
