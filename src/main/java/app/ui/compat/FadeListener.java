/*
 * Handles the end of a fade. Its only branch runs for every kind: it hides the delegate's
 * action-mode view, closes its popup if one is open, and forgets the stored animation.
 */
package app.ui.compat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** End of a fade; kind 2: the action-mode view of an ActionCallbackWrapper's delegate faded out. */
public final class FadeListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public FadeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            default: {
                AppCompatDelegate delegate = ((ActionCallbackWrapper) target).delegate;
                // GONE, not INVISIBLE, so the faded view no longer takes space or touches.
                delegate.actionModeView.setVisibility(View.GONE);
                if (delegate.actionModePopup != null) {
                    delegate.actionModePopup.dismiss();
                }
                if (delegate.fadeAnimation != null) {
                    // Detaching the listener and clearing the field leave the delegate with no
                    // fade in progress.
                    delegate.fadeAnimation.setListener(null);
                }
                delegate.fadeAnimation = null;
            }
        }
    }
}
