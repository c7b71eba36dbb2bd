/*
 * Registers and unregisters a platform back callback for a delegate, with the dispatcher and the
 * callback passed as Object and cast here.
 */
package app.ui.compat;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

import compat.OnBackInvokedCompat;

public abstract class OnBackInvokedHelper {

    public static OnBackInvokedDispatcher getBackDispatcher(final Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedCallback registerBackCallback(final Object o, final AppCompatDelegate appCompatDelegate) {
        // Fails with NullPointerException before any callback is built or registered.
        Objects.requireNonNull(appCompatDelegate);
        final BackCallback callback = new BackCallback(appCompatDelegate);
        OnBackInvokedCompat.registerCallback((OnBackInvokedDispatcher)o, callback);
        // The same callback object, together with the same dispatcher, must later be passed to
        // unregisterBackCallback.
        return callback;
    }

    public static void unregisterBackCallback(final Object o, final Object o2) {
        ((OnBackInvokedDispatcher)o).unregisterOnBackInvokedCallback((OnBackInvokedCallback)o2);
    }
}
