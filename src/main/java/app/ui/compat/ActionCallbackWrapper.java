/*
 * Keeps the delegate's window state in step with an action mode by wrapping another action-mode
 * callback. Create and item clicks pass straight to the wrapped callback. Prepare and destroy also
 * ask the content root to reapply window insets. On destroy the wrapped callback runs first, and
 * then the delegate is reset: a queued popup show is dropped, the mode view fades out, the
 * delegate's listener is told the mode finished, the current mode is cleared and the back callback
 * is re-evaluated.
 */
package app.ui.compat;

import android.view.MenuItem;
import android.view.ViewGroup;

import actionmode.ActionModeCallback;
import actionmode.ActionModeInfo;

import app.popup.MenuBuilder;

import views.ViewCompat;
import views.ViewPropertyAnimatorCompat;
import views.WindowInsetsHelper;

import java.util.WeakHashMap;

public final class ActionCallbackWrapper implements ActionModeCallback {
    /**
     * Shared with the delegate's own code; onDestroyActionMode writes several of its fields
     * directly.
     */
    public final AppCompatDelegate delegate;
    public final ActionModeCallback mWrapped;

    public ActionCallbackWrapper(final AppCompatDelegate appCompatDelegate, final ActionModeCallback mWrapped) {
        this.delegate = appCompatDelegate;
        this.mWrapped = mWrapped;
    }

    @Override
    public final boolean onPrepareActionMode(final ActionModeInfo actionModeInfo, final MenuBuilder menuBuilder) {
        final ViewGroup contentRoot = this.delegate.contentRoot;
        final WeakHashMap animators = ViewCompat.animatorMap;
        WindowInsetsHelper.requestApplyInsets(contentRoot);
        return this.mWrapped.onPrepareActionMode(actionModeInfo, menuBuilder);
    }

    @Override
    public final void onDestroyActionMode(final ActionModeInfo actionModeInfo) {
        this.mWrapped.onDestroyActionMode(actionModeInfo);
        final AppCompatDelegate delegate = this.delegate;
        if (delegate.actionModePopup != null) {
            // Removing the posted show runnable keeps a popup show queued for the finished mode
            // from running after it has ended.
            delegate.window.getDecorView().removeCallbacks(delegate.showActionModePopup);
        }
        if (delegate.actionModeView != null) {
            final ViewPropertyAnimatorCompat fadeAnimation = delegate.fadeAnimation;
            if (fadeAnimation != null) {
                // A fade that is still running is cancelled first, so two animators never drive
                // the same view's alpha.
                fadeAnimation.cancel();
            }
            final ViewPropertyAnimatorCompat animator = ViewCompat.animate(delegate.actionModeView);
            animator.alpha(0.0f);
            // The new animator is kept on the delegate so that a later destroy can cancel it.
            delegate.fadeAnimation = animator;
            animator.setListener(new FadeListener(2, this));
        }
        final ActionModeListener listener = delegate.callback;
        if (listener != null) {
            listener.onActionModeFinished();
        }
        // The mode is cleared before updateBackCallback, so that call runs with no action mode
        // recorded.
        delegate.actionMode = null;
        final ViewGroup contentRoot = delegate.contentRoot;
        final WeakHashMap animators = ViewCompat.animatorMap;
        WindowInsetsHelper.requestApplyInsets(contentRoot);
        delegate.updateBackCallback();
    }

    @Override
    public final boolean onCreateActionMode(final ActionModeInfo actionModeInfo, final MenuBuilder menuBuilder) {
        return this.mWrapped.onCreateActionMode(actionModeInfo, menuBuilder);
    }

    @Override
    public final boolean onActionItemClicked(final ActionModeInfo actionModeInfo, final MenuItem menuItem) {
        return this.mWrapped.onActionItemClicked(actionModeInfo, menuItem);
    }
}
