/*
 * Builds and shows the PIN-entry dialog on the UI thread while AccountHandler.requestPin waits on
 * handler.lock. The layout's three fields are masked as text passwords. The challenge field is
 * always hidden, and the confirm field appears only when showConfirm is set. OK passes the fields
 * and dialog to PinInputListener, and the return button goes to ClickDispatcher with code 5.
 */
package app.authui;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import app.ui.compat.ClickDispatcher;

import com.ca.sec.aa.authenticator.R;

public final class PinEntryTask extends DialogTask
{
    public final AccountHandler handler;
    public final boolean showChallenge;
    public final boolean showConfirm;

    public PinEntryTask(final AccountHandler accountHandler, final boolean showConfirm) {
        this.handler = accountHandler;
        // Fixed false here, so edt_challenge is always gone from the layout.
        this.showChallenge = false;
        this.showConfirm = showConfirm;
    }

    @Override
    public final void run() {
        final AccountHandler handler = this.handler;
        final View inflate = handler.activity.getLayoutInflater().inflate(R.layout.enter_pin_fragment_headless, null);
        final EditText editText = (EditText)inflate.findViewById(R.id.edt_pin_for_otp);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText editText2 = (EditText)inflate.findViewById(R.id.edt_confirm_pin_for_otp);
        editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText editText3 = (EditText)inflate.findViewById(R.id.edt_challenge);
        editText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (!this.showChallenge) {
            editText3.setVisibility(View.GONE);
        }
        if (!this.showConfirm) {
            editText2.setVisibility(View.GONE);
        }
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(handler.activity);
        alertDialogBuilder.setView(inflate);
        // Also stored in handler.dialog, replacing any earlier dialog reference.
        final AlertDialog create = handler.dialog = alertDialogBuilder.create();
        // The window attributes are fetched before show() and their gravity is changed in place
        // before the dialog is displayed.
        final WindowManager.LayoutParams attributes = create.getWindow().getAttributes();
        inflate.findViewById(R.id.bookOkBtn).setOnClickListener(new PinInputListener(this, editText, editText2, editText3, create));
        inflate.findViewById(R.id.bookReturnBtn).setOnClickListener(new ClickDispatcher(5, this));
        attributes.gravity = 48;
        create.setTitle("");
        create.show();
    }
}
