// Stands in for androidx.fragment.app.FragmentActivity, over android.app.Activity's fragment manager.
package androidx.fragment.app;

import android.app.Activity;

/** A fragment's own activity results reach it through the framework; permission results and back presses are handed on here. */
public class FragmentActivity extends Activity {
    public p0_2 manager;
    /** The fragment whose permission request is open. */
    public v_2 asker;

    public p0_2 getSupportFragmentManager() {
        if (manager == null) manager = new p0_2(getFragmentManager());
        return manager;
    }

    public p0_2 p() { return getSupportFragmentManager(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        v_2 fragment = asker;
        asker = null;
        if (fragment != null) fragment.C(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (!p().O()) super.onBackPressed();
    }
}
