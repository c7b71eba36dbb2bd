/*
 * Handles clicks in the account-delete dialog. Action 0 treats the click index as a position in
 * the dialog's account list and deletes that account through the handler's store; any other action
 * aborts. Both paths record status and message only on failure or abort, wake one waiter on the
 * handler's lock, and dismiss the dialog.
 */
package app.authui;

import android.content.DialogInterface;
import android.util.Log;

import auth.accounts.AccountEntry;
import auth.accounts.TokenException;

/**
 * Listener for the Delete account dialog list item and cancel button Click events...
 */
public final class AccountDeleteListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AccountDeleteDialog owner;

    public AccountDeleteListener(AccountDeleteDialog accountDeleteDialog, int action) {
        this.action = action;
        this.owner = accountDeleteDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch(this.action) {
            case 0:
                // The index lines up with the account because the dialog built its item labels
                // from this same vector, in order.
                AccountEntry accountEntry = (AccountEntry)this.owner.accounts.get(i);
                try {
                   owner.owner.store.deleteAccount(accountEntry);
                } catch (TokenException e) {
                    e.printStackTrace();
                    this.owner.status = 1;
                    this.owner.message = "Error in deleting account " + e;
                }
                // notify must run while holding the lock's monitor, or Java throws
                // IllegalMonitorStateException.
                synchronized (this.owner.owner.lock) {
                    Log.i(this.owner.owner.tag, "Before notifying ");
                    this.owner.owner.lock.notify();
                }
                this.owner.dialog.dismiss();
                break;
            default:
                abortDelete();
                break;
        }
    }

    private void abortDelete() {
        AccountDeleteDialog deleteDialog = owner;

        deleteDialog.status =  -1;
        deleteDialog.message = "Operation aborted by User ";
        synchronized (deleteDialog.owner.lock) {
            Log.i(owner.owner.tag, "Canceling... releasing lock");
            owner.owner.lock.notify();
        }
        owner.dialog.dismiss();
    }
}
