/*
 * Base activity that puts BaseFragments into the frameLayout container and records the newest one
 * in a public field. replaceFragment stacks a fragment on top and records a back-stack entry named
 * after the outgoing fragment. showFragment swaps the container contents without a back-stack
 * entry. It also builds an AuthFacade on first use, hides the soft keyboard and shows a card-added
 * dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ca.sec.aa.authenticator.R;

import app.ui.compat.FragmentHostActivity;
import app.fragments.BaseFragment;
import app.auth.AuthFacade;
import communication.AuthException;

public abstract class BaseFragmentActivity extends FragmentHostActivity {

    /**
     * Starts null, so showFragment (or another writer of this field) has to run before
     * replaceFragment can read its tag.
     */
    public BaseFragment fragment;
    public AuthFacade helper;

    /**
     * Needs this.fragment to be non-null, because its tag is read before the transaction is built.
     */
    public final void replaceFragment(BaseFragment fragment, String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        String tag = this.fragment.getTag();

        // The entry is named after the outgoing fragment's tag, so popping the back stack by that
        // name returns to it.
        transaction.addToBackStack(tag);
        // add rather than replace, so the previous fragment stays in the container underneath the
        // new one.
        transaction.add(R.id.frameLayout, fragment, fragmentTag);
        // Does not throw when the activity state is already saved, but the transaction can then be
        // lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        // Only updated after the commit has returned.
        this.fragment = fragment;
    }

    public final void showFragment(BaseFragment fragment, String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.frameLayout, fragment, fragmentTag);
        // Set first: the new fragment's view may replace it in turn while the commit runs.
        this.fragment = fragment;
        // Unlike commitAllowingStateLoss, this throws IllegalStateException if called after the
        // activity state has been saved.
        transaction.commit();
    }

    public final AuthFacade getHelper() {
        try {
            // Built once and then reused on later calls.
            if (this.helper == null) {
                this.helper = new AuthFacade(this);
            }
        } catch (AuthException authException) {
            // On failure the error is only printed, helper stays null, and null is returned, so
            // callers must handle a null facade.
            authException.printStackTrace();
        }
        return this.helper;
    }

    public final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();

        // With nothing focused, a new View stands in so that getWindowToken has an object to be
        // called on.
        if (currentFocus == null) {
            currentFocus = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    public final void showCardAddedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.MSG_CONGRATSCARDADDED))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK), new DialogClickListener(0, this));
        builder.create().show();
    }
}
