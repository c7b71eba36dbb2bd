/*
 * Keeps one ViewPropertyAnimatorCompat per view in a shared weak-keyed map. The first call for a
 * view creates and stores its wrapper, and later calls for the same view return that wrapper.
 */
package views;

import android.view.View;

import java.util.WeakHashMap;

/** One animator per view, kept while the view lives. */
public final class ViewCompat {
    public static final WeakHashMap<View, ViewPropertyAnimatorCompat> animatorMap = new WeakHashMap<>();

    public static ViewPropertyAnimatorCompat animate(View view) {
        ViewPropertyAnimatorCompat animator = animatorMap.get(view);
        if (animator == null) {
            animator = new ViewPropertyAnimatorCompat(view);
            animatorMap.put(view, animator);
        }
        return animator;
    }
}
