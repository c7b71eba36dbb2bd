package app.popup;

import android.widget.PopupWindow;

/** When the popup's window closes (by dismiss() or a touch outside), its helper drops it. */
public final class InternalDismissListener implements PopupWindow.OnDismissListener {
    public final MenuPopupHelper helper;

    public InternalDismissListener(MenuPopupHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDismiss() {
        helper.dismiss();
    }
}
