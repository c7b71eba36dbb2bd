/*
 * Holds one activity's action-mode state: the mode, its view, popup and fade. From Android 13 on
 * it also ties a back callback to the mode. updateBackCallback must be called after actionMode
 * changes. It registers the callback when a mode has started and unregisters it once the mode is
 * cleared, so back ends the mode only while one runs.
 */
package app.ui.compat;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import actionmode.ActionModeInfo;
import views.ViewPropertyAnimatorCompat;

/** Holds an activity's action-mode views and keeps its back callback registered while a mode runs. */
public class AppCompatDelegate {
    public final Window window;
    public final ViewGroup contentRoot;
    public final Object backDispatcher;
    public Object backCallback;
    public ActionModeInfo actionMode;
    public View actionModeView;
    public PopupWindow actionModePopup;
    public Runnable showActionModePopup;
    public ViewPropertyAnimatorCompat fadeAnimation;
    public ActionModeListener callback;

    public AppCompatDelegate(Activity activity) {
        window = activity.getWindow();
        contentRoot = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        // The back dispatcher exists only from API 33; below that it stays null and
        // updateBackCallback returns at once.
        backDispatcher = Build.VERSION.SDK_INT >= 33 ? OnBackInvokedHelper.getBackDispatcher(activity) : null;
    }

    public void updateBackCallback() {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        // A non-null backCallback marks the registration, so repeated calls register at most once
        // and unregister at most once.
        if (actionMode != null && backCallback == null) {
            backCallback = OnBackInvokedHelper.registerBackCallback(backDispatcher, this);
        } else if (actionMode == null && backCallback != null) {
            OnBackInvokedHelper.unregisterBackCallback(backDispatcher, backCallback);
            backCallback = null;
        }
    }
}
