/*
 * Routes a click to one of several handlers chosen by an integer fixed at construction, with the
 * target cast to the type that handler expects. Action 0 forwards a dialog button press to the
 * dialog's handler. Action 1 collapses the toolbar's expanded menu item, and 2 dismisses the
 * expiry warning. Action 3 opens manual provisioning, 4 copies the shown one-time code, and 5
 * cancels a pending PIN entry. Any other value starts a book-contents search. If the action and
 * the target's type don't match, the click fails with a ClassCastException.
 */
package app.ui.compat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;
import com.google.zxing.client.android.book.SearchBookContentsActivity;

import app.authui.PinEntryTask;

import app.fragments.AddAccountFragment;
import app.fragments.EnterPinFragment;
import app.fragments.ExpiryWarningFragment;
import app.fragments.ManualProvisionFragment;

import menu.ExpandableMenuItem;

import widget.ExpandedMenuPresenter;

// One listener class serves several owners; the action selects which one
public final class ClickDispatcher implements View.OnClickListener {
    public final Object target;

    /**
     * Selects the switch branch and therefore the cast applied to target; for example new
     * ClickDispatcher(2, fragment) dismisses that fragment on click.
     */
    public final int action;

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0: {
                final DialogController controller = (DialogController)this.target;
                final Button positiveButton = controller.positiveButton;
                final Button negativeButton = controller.negativeButton;
                final Button neutralButton = controller.neutralButton;
                // Sends the tapped button's own message, where it has one, then message 1,
                // carrying the dialog, to the controller's handler.
                final Message buttonMessage = view == positiveButton ? controller.positiveMessage
                        : view == negativeButton ? controller.negativeMessage
                        : view == neutralButton ? controller.neutralMessage : null;
                if (buttonMessage != null) {
                    // Message.obtain sends a copy, so the stored button message stays usable for
                    // later clicks; a Message instance cannot be sent twice.
                    Message.obtain(buttonMessage).sendToTarget();
                }
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                break;
            }
            case 1: {
                final ExpandedMenuPresenter presenter = ((Toolbar)this.target).expandedMenuPresenter;
                ExpandableMenuItem item;
                // With no presenter, or with nothing expanded, the click does nothing.
                if (presenter == null) {
                    item = null;
                } else {
                    item = presenter.expandedItem;
                }
                if (item != null) {
                    item.collapseActionView();
                }
                break;
            }
            case 2:
                ((ExpiryWarningFragment)this.target).dismiss();
                break;
            case 3: {
                final ManualProvisionFragment manualProvisionFragment = new ManualProvisionFragment();
                // The manual provisioning screen starts with the user id the add-account screen
                // holds (the account name the account menu handed on).
                manualProvisionFragment.prefilledUserId = ((AddAccountFragment)this.target).pendingMessage;
                ((MainActivity)((AddAccountFragment)this.target).getActivity()).showFragment(manualProvisionFragment, "TAG_PROVISION_MANUAL");
                break;
            }
            case 4: {
                final EnterPinFragment enterPinFragment = (EnterPinFragment)this.target;
                ((ClipboardManager)enterPinFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Source Text", enterPinFragment.otpText.getText()));
                Toast.makeText(enterPinFragment.getActivity(), R.string.COPIED, Toast.LENGTH_SHORT).show();
                break;
            }
            case 5:
                Log.i(((PinEntryTask)this.target).handler.tag, "Canceled ");
                ((PinEntryTask)this.target).message = "Operation aborted by User ";
                ((PinEntryTask)this.target).status = -1;
                // Status -1 and the abort message are set before notify, so the thread waiting on
                // the lock reads the cancel result when it wakes. The notify call must be made
                // while holding that same lock.
                synchronized (((PinEntryTask)this.target).handler.lock) {
                    ((PinEntryTask)this.target).handler.lock.notify();
                }
                ((PinEntryTask)this.target).handler.dialog.dismiss();
                break;
            // Every action value above 5, and every negative one, lands here.
            default:
                ((SearchBookContentsActivity)this.target).launchSearch();
                break;
        }
    }

    /**
     * The target must already be of the type the chosen action casts it to.
     */
    public ClickDispatcher(final int action, final Object target) {
        this.action = action;
        this.target = target;
    }
}
