// Stands in for androidx.fragment.app.DialogFragment (the code's shrunken names), over android.app.DialogFragment.
package androidx.fragment.app;

public class q_2 extends v_2 {
    /** show: added without a container, so the framework shows it as a dialog. */
    public void P(a_2 transaction) {
        transaction.e(0, this, null, 1);
        transaction.d(true);
    }

    /** dismiss */
    public void N(boolean allowStateLoss, boolean fromOnDismiss) {
        android.app.FragmentManager manager = f.getFragmentManager();
        if (allowStateLoss) f.dismissAllowingStateLoss(); else f.dismiss();
        if (manager != null) manager.executePendingTransactions();
    }
}
