// Stands in for androidx.fragment.app.FragmentActivity, over android.app.Activity's fragment manager.
package androidx.fragment.app;

import android.app.Activity;

/** A fragment's own activity results reach it through the framework; permission results and back presses are handed on here. */
public class FragmentActivity extends Activity {
    FragmentManager manager;
    /** The fragment whose permission request is open. */
    Fragment asker;

    public FragmentManager getSupportFragmentManager() {
        if (manager == null) manager = new FragmentManager(getFragmentManager());
        return manager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = asker;
        asker = null;
        if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (!getSupportFragmentManager().popBackStackImmediate()) super.onBackPressed();
    }
}
