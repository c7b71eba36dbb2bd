package app.authui;

import android.app.AlertDialog;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

/**
 * This is to provide the functionality of Warning dialog based on the users choice, we will proceed
 * with the operation or abort it.
 */
public final class HttpWarningDialog extends DialogTask {
    public final AccountHandler owner;

    public HttpWarningDialog(AccountHandler accountHandler) {
        this.owner = accountHandler;
    }

    @Override
    public final void run() {
        // Build a Warning dialog with Ok/Cancel...
        AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity)this.owner.activity);
        builder.setMessage(this.owner.activity.getResources()
                .getString(R.string.HTTPWARNING)).setCancelable(false)
                // Ok button...
                .setPositiveButton(this.owner.activity.getResources().getString(17039370),
                        new DialogButtonListener(this, 1))
                // Cancel button...
                .setNegativeButton(this.owner.activity.getResources().getString(17039360),
                        new DialogButtonListener(this, 0));

        AlertDialog alert = builder.create();
        alert.show();
    }
}
