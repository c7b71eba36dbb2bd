/*
 * Dialog click listener whose kind picks the action: kind 0 dismisses the dialog, and any other
 * kind moves focus to the owner fragment's urlInput field instead.
 */
package app.fragments;

import android.content.DialogInterface;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final ManualProvisionFragment owner;
    public final int kind;
    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // kind is final and set only by the constructor, so each instance always takes the same
        // branch.
        switch(kind)
        {
            case 0:
                dialog.dismiss();
                return;
            default:
                owner.urlInput.requestFocus();
                return;
        }
    }


    public DialogClickHandler(ManualProvisionFragment owner, int kind)
    {
        this.kind = kind;
        this.owner = owner;
    }
}
