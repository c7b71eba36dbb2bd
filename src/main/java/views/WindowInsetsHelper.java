/*
 * Asks a view to have window insets dispatched again, and does nothing for null.
 */
package views;

import android.view.View;

public final class WindowInsetsHelper {
    public static void requestApplyInsets(View view) {
        if (view != null) {
            view.requestApplyInsets();
        }
    }
}
