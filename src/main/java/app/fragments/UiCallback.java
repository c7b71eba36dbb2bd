package app.fragments;

import listeners.UiRunnable;
import provisioning.ProvisioningAnswer;

/**
 * kind 0 posts ProvisioningAnswer with 9, and any other kind posts it with 10. Both run on the owner activity's
 * UI thread, so run may be called from any thread.
 */
public final class UiCallback implements UiRunnable {

    public final ManualProvisionFragment owner;
    public final int kind;
    @Override
    public final void run() {
        switch (kind)
        {
            case 0:
            {
                owner.getActivity().runOnUiThread(new ProvisioningAnswer(9, this));
                return;
            }
            default:
            {
                owner.getActivity().runOnUiThread(new ProvisioningAnswer(10, this));
                return;
            }
        }
    }


    public UiCallback(ManualProvisionFragment owner, int kind)
    {
        this.kind = kind;
        this.owner = owner;
    }
}
