/*
 * Runs the account flows that a deep link starts inside MainActivity. saveAccount adds the entered
 * PIN to a copy of DialogUtils.settings and hands it to provisionDevice. buildResponseUrl and
 * respond turn a result status into the link's callback URL and open it in a browser. The confirm
 * and PIN methods block a worker thread: each posts a DialogTask to uiHandler, waits on lock until
 * a dialog listener notifies it, then turns the task's status into an OtpException. They must not
 * run on the thread behind uiHandler, or the posted dialog never shows and the wait never ends.
 */
package app.authui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.auth.AuthFacade;
import app.fragments.DeviceTokenTask;
import app.fragments.ProgressTask;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import auth.accounts.AccountEntry;

import core.AppContextHolder;
import dialogs.DialogUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public final class AccountHandler
{
    public final Activity activity;
    /**
     * Set by DeleteConfirmTask and PinEntryTask to the dialog each one builds.
     */
    public AlertDialog dialog;
    public int retryLimit;
    /**
     * Starts empty. FirebaseInstanceId may leave it null, in which case fetchFcmToken starts
     * DeviceTokenTask.
     */
    public String fcmToken;
    /**
     * Monitor shared with the dialog listeners, such as ConfirmClickListener. A waiting method
     * holds it while posting, then releases it in wait() until a listener calls notify().
     */
    public final Object lock;
    public String pendingAccountId;
    public ProgressTask pendingRequest;
    public String sessionToken;
    public AuthFacade storage;
    public final AuthFacade store;
    public final String tag;
    public final Handler uiHandler;
    /**
     * Link that started this flow; its host picks the response format and its "u" parameter is the
     * callback base.
     */
    public final Uri uri;

    public AccountHandler(final Uri uri, final MainActivity activity, final Handler uiHandler) {
        this.tag = AccountHandler.class.getSimpleName();
        this.lock = new Object();
        this.dialog = null;
        this.fcmToken = "";
        this.retryLimit = 3;
        this.pendingRequest = null;
        this.storage = null;

        this.uri = uri;
        this.activity = activity;
        // store and storage get the same helper. saveAccount provisions through storage, while
        // ConfirmClickListener deletes through store.
        this.store = activity.getHelper();
        this.uiHandler = uiHandler;
        this.storage = activity.getHelper();
    }

    /**
     * Sets DialogUtils.uiCallback to a UiThreadCallback of mode 1 before provisioning starts. Any
     * exception hides the progress indicator, logs, and shows ERR_SAVING_ACCOUNT.
     */
    public static void saveAccount(final AccountHandler accountHandler, final String pin) {
        DialogUtils.uiCallback = new UiThreadCallback(accountHandler, 1);
        final Hashtable params = DialogUtils.settings;
        try {
            // Copying settings means the PIN goes only into this request and the shared
            // DialogUtils.settings table is left unchanged. The PIN is wrapped in a StringBuffer
            // to fit the Serializable value type.
            final Hashtable<String, Serializable> request = new Hashtable<String, Serializable>(params);
            request.put("PIN_VALUE", new StringBuffer().append(pin));
            // Call the provision device method
            accountHandler.storage.provisionDevice(request);
        }
        catch (Exception ex) {
            DialogUtils.hideProgress();
            final String message = "Error in Saving account" + ex.getMessage();
            Log.i(accountHandler.tag, message);
            Toast.makeText(accountHandler.activity, accountHandler.activity.getResources().getString(R.string.ERR_SAVING_ACCOUNT), Toast.LENGTH_LONG).show();
        }
    }

    // Matches the tag case-insensitively but returns the value in its original case
    public final String extractTagValue(final String xml, final String tag) {
        final String lowerXml = xml.toLowerCase();
        final String tagName = tag.toLowerCase();
        final String openTag = "<" + tagName + ">";
        final String closeTag = "</" + tagName + ">";
        try {
            // Example: xml "<Name>Bob</Name>" and tag "NAME" give lowerXml "<name>bob</name>",
            // start 0 and closing index 9, so the original-case substring 6..9 is "Bob".
            final int start = lowerXml.indexOf(openTag);
            if (start >= 0) {
                // The closing tag is searched from the start of the string. A missing closing tag
                // (-1), or one before the opening tag, makes substring throw, and the catch yields
                // "". An absent opening tag also yields "".
                return xml.substring(start + openTag.length(), lowerXml.indexOf(closeTag));
            }
        }
        catch (Exception ex) {}
        return "";
    }

    /**
     * Reads the push token only when a connected network is active. Otherwise it shows
     * CHECK_NETWORK_CNX and leaves fcmToken unchanged.
     */
    public final void fetchFcmToken() {
        final Activity activity = this.activity;
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connected;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            connected = true;
        }
        else {
            Toast.makeText(activity, activity.getResources().getString(R.string.CHECK_NETWORK_CNX), Toast.LENGTH_LONG).show();
            connected = false;
        }
        if (connected) {
            this.fcmToken = FirebaseInstanceId.getInstance(AppContextHolder.get()).getToken();
            // A null token makes maskMiddle throw internally, so "*" is logged.
            Log.i("fcmtockenrefresh", " token: " + AccountUtils.maskMiddle(this.fcmToken));
            if (this.fcmToken == null) {
                new DeviceTokenTask(1, this).execute(new Context[] { activity });
            }
        }
    }

    /**
     * Maps a result status to the callback URL: the "u" query parameter plus a status query chosen
     * by the link host. Status 0 is success. Each host maps a different set of failure statuses to
     * ecode values, and hosts "g", "d" and "p" fall back to ecode=1.
     */
    public final String buildResponseUrl(final int status, final String otp) {
        final String queryParameter = this.uri.getQueryParameter("u");
        final String host = this.uri.getHost();
        // A missing or blank "u" returns null, which respond treats as nothing to open. The host
        // is looked at only after this check.
        if (queryParameter != null && queryParameter.trim().length() > 0) {
            if (host.equals("s")) {
                String query;
                if (status == 0) {
                    query = "?status=ok";
                }
                else {
                    query = "?status=notok&ecode=42";
                }
                // Example: u "cb" and status 5 give "cb?status=notok&ecode=42"; host "s" reports
                // every failure as 42.
                return queryParameter.concat(query);
            }
            if (host.equals("g")) {
                if (status == 0) {
                    // Only host "g" adds the OTP, e.g. u "cb" with otp "123456" gives
                    // "cb?status=ok&otp=123456". Statuses 7 and 9 give ecode=34 and 10 gives 82.
                    return queryParameter + "?status=ok&otp=" + otp;
                }
                if (status == 7 || status == 9) {
                    return queryParameter.concat("?status=notok&ecode=34");
                }
                if (status == 10) {
                    return queryParameter.concat("?status=notok&ecode=82");
                }
                return queryParameter.concat("?status=notok&ecode=1");
            }
            else {
                if (host.equals("d")) {
                    if (status == 0) {
                        return queryParameter.concat("?status=ok");
                    }
                    // Unlike host "g", status 7 here falls through to ecode=1.
                    if (status == 9) {
                        return queryParameter.concat("?status=notok&ecode=34");
                    }
                    if (status == 10) {
                        return queryParameter.concat("?status=notok&ecode=82");
                    }
                    return queryParameter.concat("?status=notok&ecode=1");
                }
                else {
                    if (host.equals("p")) {
                        if (status == 0) {
                            return queryParameter.concat("?status=ok");
                        }
                        if (status == 10) {
                            return queryParameter.concat("?status=notok&ecode=82");
                        }
                        // Statuses 2, 3 and 4 give ecode=42; any other failure besides 10 gives
                        // ecode=1.
                        if (status != 2 && status != 3 && status != 4) {
                            return queryParameter.concat("?status=notok&ecode=1");
                        }
                        return queryParameter.concat("?status=notok&ecode=42");
                    }
                    // Any other host gets the bare "u" value with no status appended.
                    return queryParameter;
                }
            }
        }
        return null;
    }

    /** Refreshes the screen and opens the link's response URL ("u" plus the status) in the browser. */
    public final void respond(final int status, final String otp) {
        final String url = this.buildResponseUrl(status, otp);
        final MainActivity main = (MainActivity) this.activity;
        // The URL is built on the calling thread. The fragment refresh and the browser launch then
        // run on the UI thread, and a null URL only refreshes.
        main.runOnUiThread(() -> {
            if (main.fragment != null) {
                main.fragment.refresh();
            }
            if (url != null) {
                main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Asks the user to confirm deleting one account and blocks until DeleteConfirmTask's buttons
     * answer. The deletion itself happens in ConfirmClickListener before it notifies.
     */
    public final void confirmDelete(final AccountEntry accountEntry) throws OtpException {
        final DialogTask dialogTask = new DeleteConfirmTask(this, accountEntry);
        Log.i(this.tag, "Waiting for delete Confirmation");
        try {
            // Posting inside the synchronized block matters: the listener needs lock to call
            // notify(), so it cannot notify before wait() has released the lock, and the wake-up
            // is not lost.
            synchronized (this.lock) {
                this.uiHandler.post(dialogTask);
                Log.i(this.tag, "Waiting for User Input");
                this.lock.wait();
            }
        }
        catch (InterruptedException ex) {
            Toast.makeText(this.activity, "Caught exception", Toast.LENGTH_LONG).show();
        }
        // Status -1 (user cancelled) becomes code 10 and status 1 (deletion failed) becomes code
        // 5; the default 0 returns normally.
        if (dialogTask.status == -1) {
            throw new OtpException(dialogTask.message, 10);
        }
        if (dialogTask.status == 1) {
            throw new OtpException(dialogTask.message, 5);
        }
    }

    /**
     * Same wait protocol as confirmDelete, driven by an AccountDeleteDialog over the given vector.
     */
    public final void confirmSelection(final Vector vector) throws OtpException {
        final DialogTask dialogTask = new AccountDeleteDialog(this, vector);
        synchronized (this.lock) {
            this.uiHandler.post(dialogTask);
            Log.i(this.tag, "Waiting for User Input");
            try {
                this.lock.wait();
            }
            catch (InterruptedException ex) {}
        }
        if (dialogTask.status == -1) {
            throw new OtpException(dialogTask.message, 10);
        }
        if (dialogTask.status == 1) {
            throw new OtpException(dialogTask.message, 5);
        }
    }

    /**
     * Shows the PIN dialog, with the confirm field only when b is true, and blocks until notified.
     * Only status -1 raises code 10, so any other status counts as the PIN being given.
     */
    public final void requestPin(final boolean b) throws OtpException {
        final DialogTask dialogTask = new PinEntryTask(this, b);
        synchronized (this.lock) {
            this.uiHandler.post(dialogTask);
            Log.i(this.tag, "Waiting for PIN");
            try {
                this.lock.wait();
            }
            catch (InterruptedException ex) {}
        }
        if (dialogTask.status == -1) {
            throw new OtpException(dialogTask.message, 10);
        }
    }

    /**
     * Same wait protocol with an HttpWarningDialog; only status -1 raises code 10.
     */
    public final void confirmAccountRemoval() throws OtpException {
        final DialogTask dialogTask = new HttpWarningDialog(this);
        Log.i(this.tag, "Waiting for delete Confirmation");
        try {
            synchronized (this.lock) {
                this.uiHandler.post(dialogTask);
                Log.i(this.tag, "Waiting for User Input");
                this.lock.wait();
            }
        }
        catch (InterruptedException ex) {
            Toast.makeText(this.activity, "Caught exception", Toast.LENGTH_LONG).show();
        }
        if (dialogTask.status == -1) {
            throw new OtpException(dialogTask.message, 10);
        }
    }
}
