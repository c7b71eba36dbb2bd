/*
 * Builds one menu popup on first use, choosing a cascading or a standard popup by the display's
 * smallest side. At that moment it copies the helper's menu, anchor, callback, icon and gravity
 * settings into it. Later changes to those fields reach the window only after dismiss clears the
 * cached popup. show resolves optional offsets against the anchor and gravity before showing, and
 * the popup's dismiss listener is an InternalDismissListener bound to this helper.
 */
package app.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ca.sec.aa.authenticator.R;

/**
 * Presents a menu as a small, simple popup anchored to another view.
 */
public class MenuPopupHelper {

  public boolean forceShowIcon;
  public final Context context;
  /**
   * Read when the popup is built and again by show, which resolves it against the anchor's layout
   * direction.
   */
  public int gravity = Gravity.START;
  public View anchorView;
  public PopupCallback callback;
  public final MenuBuilder menu;
  public final int popupStyleAttr;
  public final int popupStyleRes;
  public final boolean overflowOnly;
  public MenuPopup popup;
  public PopupWindow.OnDismissListener dismissListener;

  public final InternalDismissListener internalDismissListener;

  /**
   * Defaults to the overflow menu style attribute with no style resource.
   */
  public MenuPopupHelper(
      Context context,
      MenuBuilder menu,
      View anchorView,
      boolean overflowOnly) {
    this(
        R.attr.actionOverflowMenuStyle,
        0,
        context,
        anchorView,
        menu,
        overflowOnly);
  }

  public MenuPopupHelper(
      int popupStyleAttr,
      int popupStyleRes,
      Context context,
      View anchorView,
      MenuBuilder menu,
      boolean overflowOnly) {
    this.internalDismissListener = new InternalDismissListener(this);
    this.context = context;
    this.menu = menu;
    this.anchorView = anchorView;
    this.overflowOnly = overflowOnly;
    this.popupStyleAttr = popupStyleAttr;
    this.popupStyleRes = popupStyleRes;
  }

  public final MenuPopup getPopup() {
    if (popup == null) {
      // getRealSize gives the full display size, not just the app's window.
      WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = manager.getDefaultDisplay();
      Point point = new Point();
      display.getRealSize(point);
      // Cascading menus are used only when the smallest screen side is wide enough.
      boolean largeScreen = Math.min(point.x, point.y)
          >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width);
      MenuPopup popupWindow;
      if (largeScreen) {
        // The cascading popup takes no menu here; both kinds receive it through setMenu below.
        popupWindow = new CascadingMenuPopup(
                context,
                anchorView,
                popupStyleAttr,
                popupStyleRes,
                overflowOnly
        );
      } else {
        popupWindow = new StandardMenuPopup(
                popupStyleAttr,
                popupStyleRes,
                context,
                anchorView,
                menu,
                overflowOnly
        );
      }
      popupWindow.setMenu(menu);
      popupWindow.setOnDismissListener(internalDismissListener);
      popupWindow.setAnchorView(anchorView);
      popupWindow.setCallback(callback);
      popupWindow.setForceShowIcon(forceShowIcon);
      popupWindow.setGravity(gravity);
      popup = popupWindow;
    }
    return popup;
  }

  public final boolean isShowing() {
    // False until a popup has been built.
    return popup != null && popup.isShowing();
  }

  /**
   * Closes a showing popup (its window's dismissal calls back here), else drops the cached popup so
   * the next getPopup() builds a new one from the current settings, then notifies dismissListener.
   */
  public void dismiss() {
    if (isShowing()) { popup.dismiss(); return; }
    popup = null;
    if (dismissListener != null) {
      dismissListener.onDismiss();
    }
  }

  public final void show(int x, int y, boolean useOffsets, boolean showTitle) {
    MenuPopup popupWindow = getPopup();
    popupWindow.setShowTitle(showTitle);
    // Without offsets, a cached popup keeps whatever offsets and epicenter it already had.
    if (useOffsets) {
      int halfBounds;
      int xOffset = x;
      // Right-aligned gravity: offset is measured from the anchor's right edge.
      int xMask = Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection())
              & Gravity.HORIZONTAL_GRAVITY_MASK;
      if (xMask == Gravity.RIGHT) {
        xOffset -= this.anchorView.getWidth();
      }
      popupWindow.setHorizontalOffset(xOffset);
      popupWindow.setVerticalOffset(y);
      float scale = context.getResources().getDisplayMetrics().density;
      // Half of 48 dp in pixels: at density 2.0 that is 48, so with xOffset -150 and y 30 the
      // epicenter is Rect(-198, -18, -102, 78).
      halfBounds = (int) ((48 * scale / 2));
      popupWindow.epicenterBounds = new Rect(
              xOffset - halfBounds,
              y - halfBounds,
              xOffset + halfBounds,
              y + halfBounds
      );
    }
    popupWindow.show();
  }
}
