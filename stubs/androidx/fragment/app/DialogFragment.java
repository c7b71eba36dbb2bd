// Stands in for androidx.fragment.app.DialogFragment, over android.app.DialogFragment.
package androidx.fragment.app;

public class DialogFragment extends Fragment {
    /** Added without a container, so the framework shows it as a dialog. */
    public int show(FragmentTransaction transaction, String tag) {
        transaction.add(this, tag);
        return transaction.commitAllowingStateLoss();
    }

    public void dismiss() {
        android.app.FragmentManager manager = platform.getFragmentManager();
        platform.dismiss();
        if (manager != null) manager.executePendingTransactions();
    }
}
