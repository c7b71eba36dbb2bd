package app.authui;

import android.app.AlertDialog;

import com.ca.sec.aa.authenticator.R;

import java.util.Vector;

import auth.accounts.AccountEntry;

/**
 * This class builds a dialog to let the user select the account to delete.
 */
public final class AccountDeleteDialog extends DialogTask {
    public final AccountHandler owner;
    public final Vector accounts;
    public AlertDialog dialog;

    public AccountDeleteDialog(AccountHandler accountHandler, Vector vector) {
        this.owner = accountHandler;
        this.accounts = vector;
    }

    @Override
    public final void run() {
        CharSequence[] objArr = new CharSequence[this.accounts.size()];
        for (int i = 0; i < this.accounts.size(); i++) {
            // build up a list of account names for each account that we have...
            objArr[i] = "" + ((AccountEntry)this.accounts.get(i)).getKey();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
        builder.setTitle(this.owner.activity.getResources().getString(R.string.MENU_DELETE_SELECT_ACCOUNT));
        // Cannot dismiss this...
        builder.setCancelable(false);
        // Show the account list...
        builder.setSingleChoiceItems(objArr, -1, new AccountDeleteListener(this, 0));
        // Allow the selection to be canceled...
        builder.setNegativeButton(this.owner.activity.getResources().getString(R.string.CANCEL),
                new AccountDeleteListener(this, 1));
        this.dialog = builder.create();
        // show the dialog box on-screen...
        this.dialog.show();
    }
}
