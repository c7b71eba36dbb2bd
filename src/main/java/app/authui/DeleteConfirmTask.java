/*
 * Builds the delete-confirmation dialog on the UI thread for AccountHandler.confirmDelete. It
 * shows the account's user ID, with OK and Cancel bound to ConfirmClickListener actions 1 and 0.
 */
package app.authui;

import android.app.AlertDialog;

import auth.accounts.AccountEntry;

import com.ca.sec.aa.authenticator.R;

public final class DeleteConfirmTask extends DialogTask
{
    public final AccountEntry account;
    public final AccountHandler handler;

    public DeleteConfirmTask(final AccountHandler accountHandler, final AccountEntry account) {
        this.handler = accountHandler;
        this.account = account;
    }

    @Override
    public final void run() {
        final AccountHandler handler = this.handler;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(handler.activity);
        // Not cancelable, so back or outside taps cannot close it without a listener notifying the
        // waiting thread.
        alertDialogBuilder.setMessage(new StringBuilder().append(handler.activity.getResources().getString(R.string.CONFIRM_DELETE)).append(" account with ID ").append(this.account.user).append("?").toString()).setCancelable(false).setPositiveButton(handler.activity.getResources().getString(R.string.OK), new ConfirmClickListener(this, 1)).setNegativeButton(handler.activity.getResources().getString(R.string.CANCEL), new ConfirmClickListener(this, 0));
        handler.dialog = alertDialogBuilder.create();
        handler.dialog.show();
    }
}
