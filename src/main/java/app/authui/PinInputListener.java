/*
 * Validates the PIN dialog's input when its button is clicked and hands the result to the waiting
 * handler. The trimmed PIN must be non-empty and, when showConfirm is set, the confirmation must
 * also be non-empty and match it. Each failure shows a centered toast and returns with the dialog
 * still open and no notify. On success the optional extra field is stored, one waiter on the
 * handler's lock is woken, and the dialog is dismissed.
 */
package app.authui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;

/**
 * This class is an onClick Listener that validates the entered PIN
 */
public final class PinInputListener implements View.OnClickListener {
    public final PinEntryTask parent;
    public final EditText pinField;
    public final EditText confirmField;
    public final EditText extraField;
    public final AlertDialog dialog;

    public PinInputListener(PinEntryTask p, EditText pin, EditText confirm, EditText extra, AlertDialog d) {
        this.parent = p;
        this.pinField = pin;
        this.confirmField = confirm;
        this.extraField = extra;
        this.dialog = d;
    }

    @Override
    public final void onClick(View view) {
        Log.i(this.parent.handler.tag, "in Button click");
        // sessionToken is written before validation, so a rejected attempt still leaves the
        // handler holding the empty or unconfirmed value.
        this.parent.handler.sessionToken = "" + pinField.getText();
        this.parent.handler.sessionToken = this.parent.handler.sessionToken.trim();
        if (this.parent.handler.sessionToken.trim().length() == 0) {
            Toast toast = Toast.makeText(this.parent.handler.activity, R.string.ERR_PIN_EMPTY, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        if (this.parent.showConfirm) {
            String confirm = "" + confirmField.getText();
            if (confirm.trim().length() == 0) {
                Context context = this.parent.handler.activity;
                Toast toast = Toast.makeText(context, context.getString(R.string.ERR_CONFIRM_PIN_EMPTY), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // The PIN is already trimmed and the confirmation is trimmed here, so surrounding
            // spaces in either field never cause a mismatch.
            if (!this.parent.handler.sessionToken.equals(confirm.trim())) {
                Context context = this.parent.handler.activity;
                Toast toast = Toast.makeText(context, context.getString(R.string.ERR_PINCONF_MISMATCH), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }
        if (this.parent.showChallenge) {
            // If a data entry field was rendered, capture the input...
            this.parent.handler.pendingAccountId = "" + this.extraField.getText();
            this.parent.handler.pendingAccountId = this.parent.handler.pendingAccountId.trim();
        }

        // Notifying only after every check passes keeps the waiting thread blocked until the input
        // is valid.
        synchronized (this.parent.handler.lock) {
            Log.i(this.parent.handler.tag, "Before notifying ");
            this.parent.handler.lock.notify();
        }
        dialog.dismiss();
    }
}
