/*
 * Runs on the UI thread after a provisioning request has answered, reading the DialogUtils.error
 * and DialogUtils.settings that the request left behind. Kinds 9 and 10 drive
 * ManualProvisionFragment, and kinds 12 and 13 drive AccountHandler. Each of these first hides the
 * progress, then reports a failure, switches to the PIN step, or starts the follow-up
 * ProgressTask. Any other kind does nothing.
 */
package provisioning;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.fragments.ManualProvisionFragment;
import app.fragments.ProgressTask;
import app.fragments.UiCallback;
import com.ca.sec.aa.authenticator.R;
import dialogs.DialogUtils;

/**
 * UI-thread steps once the server has answered (DialogUtils.settings / error). 9: the PIN step of
 * ManualProvisionFragment; 10: its first request, which asks for the PIN step or added the account.
 */
public final class ProvisioningAnswer implements Runnable {
    public final int kind;
    public final Object callback;

    public ProvisioningAnswer(int kind, Object callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9:
            case 10: {
                ManualProvisionFragment fragment = ((UiCallback) callback).owner;
                DialogUtils.hideProgress();
                // The fragment may have been detached while the request ran; with no activity
                // there is nothing to show.
                if (fragment.getActivity() == null) {
                    return;
                }
                if (DialogUtils.error != null) {
                    Toast.makeText(fragment.getActivity(), R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
                    // a scanned entry failed: give the user the form back, filled in
                    if (kind == 10 && DialogUtils.inProgress && fragment.savedArgs != null) {
                        DialogUtils.inProgress = false;
                        fragment.urlInput.setText(fragment.savedArgs[0]);
                        fragment.userIdInput.setText(fragment.savedArgs[1]);
                        fragment.activationCodeInput.setText(fragment.savedArgs[2]);
                        fragment.provisioningLayout.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                String step = (String) DialogUtils.settings.get("REQUESTTYPE");
                // Only the first request (kind 10) can open the PIN step: a REQUESTTYPE that is
                // non-blank and not the text "null" means the server wants a PIN. For example,
                // "null" or "  " fall through to the next request instead.
                if (kind == 10 && step != null && !step.equals("null") && step.trim().length() != 0) {
                    fragment.provisioningLayout.setVisibility(View.GONE);
                    fragment.pinProvisioningLayout.setVisibility(View.VISIBLE);
                    fragment.pinInput.requestFocus();
                    return;
                }
                // Reached when no PIN step is needed or the PIN step itself has answered; the task
                // is kept in requestHandler and started against the fragment's activity.
                fragment.requestHandler = new ProgressTask(0, fragment);
                fragment.requestHandler.execute(new Context[]{fragment.getActivity()});
                return;
            }
            case 12:
            case 13: {
                // a deep link's provisioning (AccountHandler): 13 its PIN step, 12 its first request
                app.authui.AccountHandler handler = ((app.authui.UiThreadCallback) callback).owner;
                DialogUtils.hideProgress();
                String step = (String) DialogUtils.settings.get("REQUESTTYPE");
                // This uses the same PIN-step test as kind 10, but requestPin runs on a new
                // thread, off the UI thread, and the account save is posted back to the UI thread
                // once it returns.
                if (DialogUtils.error == null && kind == 12 && step != null && !step.equals("null") && step.trim().length() != 0) {
                    new Thread(() -> {
                        try {
                            handler.requestPin(true);
                            handler.activity.runOnUiThread(() -> app.authui.AccountHandler.saveAccount(handler, handler.sessionToken));
                        } catch (app.authui.OtpException e) {
                            // A failed PIN step answers with the exception's own code, and the
                            // account is not saved.
                            handler.respond(e.code, null);
                        }
                    }).start();
                    return;
                }
                if (DialogUtils.error == null) {
                    new ProgressTask(1, handler).execute(new Context[]{handler.activity});
                }
                // Answers 0 on success or 2 on any error; on success the kind 1 ProgressTask has
                // already been started just above.
                handler.respond(DialogUtils.error == null ? 0 : 2, null);
                return;
            }
            default:
                return;
        }
    }
}
