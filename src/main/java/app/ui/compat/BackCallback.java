package app.ui.compat;

import android.window.OnBackInvokedCallback;

/** Back gesture while the delegate's action mode runs: ends that mode. */
public final class BackCallback implements OnBackInvokedCallback {
    public final AppCompatDelegate delegate;

    public BackCallback(AppCompatDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBackInvoked() {
        if (delegate.actionMode != null) {
            delegate.actionMode.finish();
        }
    }
}
