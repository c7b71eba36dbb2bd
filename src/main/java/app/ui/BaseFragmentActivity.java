package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.p0_2;
import androidx.fragment.app.a_2;

import com.ca.sec.aa.authenticator.R;

import app.ui.compat.FragmentHostActivity;
import app.fragments2.BaseFragment;
import app.auth.AuthFacade;
import communication.AuthException;

public abstract class BaseFragmentActivity extends FragmentHostActivity {

    public BaseFragment fragment;
    public AuthFacade helper;

    /**
     * Needs this.fragment to be non-null, because its x is read before the transaction is built.
     */
    public final void replaceFragment(BaseFragment fragment, String str) {
        p0_2 fragmentManager = getSupportFragmentManager();
        a_2 backStackRecord = new a_2(fragmentManager);

        String tag = this.fragment.x;

        // An IllegalStateException thrown here leaves this.fragment unchanged.
        if (!backStackRecord.h) {
            throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
        } else {
            backStackRecord.g = true;
            backStackRecord.i = tag;
            backStackRecord.e(R.id.frameLayout, fragment, str, 1);
            backStackRecord.d(true);
            // Only updated after d(true) has returned.
            this.fragment = fragment;
        }
    }

    public final void showFragment(BaseFragment fragment, String str) {
        p0_2 fragmentManager = getSupportFragmentManager();
        a_2 backStackRecord = new a_2(fragmentManager);

        backStackRecord.e(R.id.frameLayout, fragment, str, 2);
        // Set first: the new fragment's view may replace it in turn while the commit runs.
        this.fragment = fragment;
        backStackRecord.d(false);
    }

    /**
     * Created lazily. If the constructor throws AuthException, null is returned and the next call
     * tries again.
     */
    public final AuthFacade getHelper() {
        try {
            if (this.helper == null) {
                this.helper = new AuthFacade(this);
            }
        } catch (AuthException authException) {
            authException.printStackTrace();
        }
        return this.helper;
    }

    public final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
        View currentFocus = getCurrentFocus();

        // If nothing has focus, a new unattached view supplies the token, so the call below never
        // dereferences null.
        if (currentFocus == null) {
            currentFocus = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    public final void showCardAddedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String str = getResources().getString(R.string.MSG_CONGRATSCARDADDED);
        builder.setMessage(str)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK), new DialogClickListener(0, this));
        builder.create().show();
    }
}
