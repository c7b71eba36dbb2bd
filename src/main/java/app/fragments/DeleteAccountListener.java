package app.fragments;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import dialogs.DialogUtils;
import store.TokenStore;
import auth.accounts.AccountEntry;

/** Listener for handling account deletion confirmation */
public final class DeleteAccountListener implements DialogInterface.OnClickListener {

    public final AccountEntry account;
    public final AccountsFragment owner;

    public DeleteAccountListener(AccountsFragment context, AccountEntry account) {
        this.owner = context;
        this.account = account;
    }

    /**
     * Listener implementation to handle delete of accounts
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountEntry a = this.account;
        AccountsFragment context = this.owner;

        // cancel the dialog
        dialog.cancel();

        // delete the account
        try {
            // Push accounts get a TokenStore in DialogUtils before deletion, and unless the deletion
            // throws, this method does not hide their progress dialog or refresh the list.
            if (a.getAuthenticatorRecord() != null) {
                DialogUtils.tokenStore = new TokenStore(26, this);
            }
            String progressmsg = this.owner.getResources()
                    .getText(R.string.WAIT_MSG_DEFAULT)
                    .toString();
            // The progress dialog is shown before deleting, so a slow delete keeps the user
            // waiting on it.
            DialogUtils.showProgress(context.getActivity(), progressmsg);

            // delete account
            ((MainActivity) context.getActivity()).getHelper().deleteAccount(a);

            // if OTP only account, hide progress
            if (a.getAuthenticatorRecord() == null) {
                // OTP-only accounts finish here: hide the progress dialog and redraw the list at
                // once.
                DialogUtils.hideProgress();
                // refresh main screen after delete
                ( context ).refresh();
            }
        } catch (Exception ex) {
            // Any failure during deletion closes the wait dialog and ends in a generic error toast
            // plus a log line.
            DialogUtils.hideProgress();
            Toast.makeText(context.getActivity(),
                    context.getResources().getString(R.string.ERROR),
                    Toast.LENGTH_LONG).show();

            // log the exception
            String counterClass = String.valueOf(DeleteAccountListener.class);
            Log.e("" + counterClass, "Error in delete " + ex);
        }
    }
}
