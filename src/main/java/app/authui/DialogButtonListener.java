/*
 * Handles the HTTP warning dialog's buttons. Action 0, wired to Cancel, sets the owner's status to
 * -1, and any other action, wired to OK, sets it to 0. Both then dismiss the dialog and wake one
 * thread waiting on the handler's lock.
 */
package app.authui;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Listener for the HTTP warning dialog button Click events...
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int action;
    public final HttpWarningDialog owner;

    public DialogButtonListener(HttpWarningDialog httpWarningDialog, int action) {
        this.action = action;
        this.owner = httpWarningDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch(this.action) {
            case 0:
                owner.status = -1;
                dialogInterface.dismiss();
                // notify is called inside the synchronized block because Java requires the caller
                // to hold the monitor.
                synchronized (owner.owner.lock) {
                    Log.i(this.owner.owner.tag, "Before notifying ");
                    this.owner.owner.lock.notify();
                }
                break;
            default:
                cancelAndNotify(dialogInterface);
                break;
        }
    }

    private void cancelAndNotify(DialogInterface dialog) {
        HttpWarningDialog warningDialog = owner;
        warningDialog.status = 0;

        dialog.dismiss();

        synchronized (warningDialog.owner.lock) {
            Log.i(owner.owner.tag, "Before notifying ");
            owner.owner.lock.notify();
        }
    }
}
