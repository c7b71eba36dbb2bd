// Stands in for androidx.fragment.app.FragmentManager (the code's shrunken names), over android.app.FragmentManager.
package androidx.fragment.app;

import android.app.Fragment;
import android.app.FragmentManager;
import java.util.ArrayList;

public class p0_2 {
    public final FragmentManager m;
    /** Back stack: the names of the committed entries, oldest first. */
    public final ArrayList d = new ArrayList();

    public p0_2(FragmentManager m) { this.m = m; }

    /** Pops the top back stack entry at once. */
    public boolean O() {
        if (d.isEmpty()) return false;
        d.remove(d.size() - 1);
        return m.popBackStackImmediate();
    }

    /** The fragment on top in the container, or null. */
    public v_2 B(int containerId) {
        Fragment f = m.findFragmentById(containerId);
        return f instanceof v_2.F ? ((v_2.F) f).v : null;
    }
}
