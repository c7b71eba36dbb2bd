// Stands in for androidx.fragment.app.FragmentManager, over android.app.FragmentManager.
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentManager {
    final android.app.FragmentManager platform;
    /** Back stack: the names of the committed entries, oldest first. */
    final ArrayList<String> backStack = new ArrayList<>();

    FragmentManager(android.app.FragmentManager platform) { this.platform = platform; }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(this); }

    public int getBackStackEntryCount() { return backStack.size(); }

    /** Pops the top back stack entry at once. */
    public boolean popBackStackImmediate() {
        if (backStack.isEmpty()) return false;
        backStack.remove(backStack.size() - 1);
        return platform.popBackStackImmediate();
    }

    /** The fragment on top in the container, or null. */
    public Fragment findFragmentById(int containerId) {
        android.app.Fragment f = platform.findFragmentById(containerId);
        return f instanceof Fragment.Platform ? ((Fragment.Platform) f).fragment : null;
    }
}
