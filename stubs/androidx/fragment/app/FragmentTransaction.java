// Stands in for androidx.fragment.app.FragmentTransaction, over android.app.FragmentTransaction; a commit runs at once.
package androidx.fragment.app;

public class FragmentTransaction {
    final FragmentManager manager;
    final android.app.FragmentTransaction platform;
    /** Whether the commit adds an entry to the back stack, and that entry's name. */
    boolean addToBackStack;
    String name;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
        this.platform = manager.platform.beginTransaction();
    }

    /** Added without a container: shown as a dialog. */
    public FragmentTransaction add(Fragment fragment, String tag) { return add(0, fragment, tag); }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        fragment.tag = tag;
        platform.add(containerViewId, fragment.platform, tag);
        return this;
    }

    /** Replaces what the container holds. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        fragment.tag = tag;
        platform.replace(containerViewId, fragment.platform, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        addToBackStack = true;
        this.name = name;
        return this;
    }

    public int commit() { return commit(false); }

    public int commitAllowingStateLoss() { return commit(true); }

    /** Commits and runs the transaction at once. */
    int commit(boolean allowStateLoss) {
        if (addToBackStack) {
            platform.addToBackStack(name);
            manager.backStack.add(name);
        }
        int id = allowStateLoss ? platform.commitAllowingStateLoss() : platform.commit();
        try {
            manager.platform.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Committed while another transaction runs: the manager runs this one right after it.
        }
        return id;
    }
}
