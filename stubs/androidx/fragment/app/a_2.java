// Stands in for androidx.fragment.app.BackStackRecord, a fragment transaction (the code's shrunken names).
package androidx.fragment.app;

import android.app.FragmentTransaction;

public class a_2 {
    public final p0_2 manager;
    public final FragmentTransaction t;
    /** g: add to the back stack on commit; h: adding to the back stack is allowed; i: the entry's name. */
    public boolean g;
    public boolean h = true;
    public String i;

    public a_2(p0_2 manager) {
        this.manager = manager;
        this.t = manager.m.beginTransaction();
    }

    /** op 1 adds, 2 replaces what the container holds. */
    public void e(int containerId, v_2 fragment, String tag, int op) {
        fragment.x = tag;
        if (op == 2) t.replace(containerId, fragment.f, tag);
        else t.add(containerId, fragment.f, tag);
    }

    /** Commits and runs the transaction at once. */
    public int d(boolean allowStateLoss) {
        if (g) {
            t.addToBackStack(i);
            manager.d.add(i);
        }
        int id = allowStateLoss ? t.commitAllowingStateLoss() : t.commit();
        try {
            manager.m.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Committed while another transaction runs: the manager runs this one right after it.
        }
        return id;
    }
}
