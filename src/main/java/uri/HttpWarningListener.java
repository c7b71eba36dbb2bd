/*
 * Dialog click handler for the http warning: any button wired to it dismisses the dialog and
 * passes the stored URL, user id and activation code back to the fragment, which starts
 * provisioning.
 */
package uri;

import android.content.DialogInterface;

import app.fragments.ManualProvisionFragment;

/** OK on the http warning: provisioning goes on with what was entered. */
public final class HttpWarningListener implements DialogInterface.OnClickListener {
    public final ManualProvisionFragment owner;
    public final String url;
    public final String userId;
    public final String activationCode;

    public HttpWarningListener(ManualProvisionFragment owner, String url, String userId, String activationCode) {
        this.owner = owner;
        this.url = url;
        this.userId = userId;
        this.activationCode = activationCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so every button given this listener carries on with
        // provisioning.
        dialog.dismiss();
        owner.startProvisioning(url, userId, activationCode);
    }
}
