/*
 * Wraps a view and forwards each call to the view's own animator. alpha and setListener return the
 * wrapper so calls can be chained, and cancel stops whatever that animator is running.
 */
package views;

import android.animation.Animator;
import android.view.View;

/** Animates one view's properties through the view's own animator. */
public final class ViewPropertyAnimatorCompat {
    public final View view;

    public ViewPropertyAnimatorCompat(View view) {
        this.view = view;
    }

    public ViewPropertyAnimatorCompat alpha(float value) {
        view.animate().alpha(value);
        return this;
    }

    public ViewPropertyAnimatorCompat setListener(Animator.AnimatorListener listener) {
        view.animate().setListener(listener);
        return this;
    }

    public void cancel() {
        view.animate().cancel();
    }
}
