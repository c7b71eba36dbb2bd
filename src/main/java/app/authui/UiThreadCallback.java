/*
 * Posts a ProvisioningAnswer onto the owning activity's UI thread and passes itself along; index 0
 * uses code 12 and any other index uses 13.
 */
package app.authui;

import listeners.UiRunnable;
import provisioning.ProvisioningAnswer;

public final class UiThreadCallback implements UiRunnable {
    public final int index;
    public final AccountHandler owner;

    public UiThreadCallback(AccountHandler accountHandler, int i) {
        this.index = i;
        this.owner = accountHandler;
    }

    @Override
    public final void run() {
        switch(this.index) {
            case 0:
                owner.activity.runOnUiThread(new ProvisioningAnswer(12, this));
                return;
            default:
                AccountHandler accountHandler = this.owner;
                accountHandler.activity.runOnUiThread(new ProvisioningAnswer(13, this));
                return;
        }
    }
}
