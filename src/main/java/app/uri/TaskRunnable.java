/*
 * Carries out one deep-link request off the UI thread. The link's host picks provisioning (p),
 * code generation (g), deletion (d) or push registration (s). Every outcome, success or failure,
 * ends in one handler.respond call with a status and, for g, the code. An OtpException supplies
 * its own status; other exceptions are mapped from token error codes. Steps that need the user go
 * through the AccountHandler, and UI work is posted to the activity's thread.
 */
package app.uri;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.authui.AccountHandler;
import app.authui.AccountUtils;
import app.authui.OtpException;
import app.fragments.ProgressTask;

import auth.accounts.AccountEntry;
import auth.accounts.TokenException;

import com.ca.sec.aa.authenticator.activity.MainActivity;

import otp.ProvisioningUri;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.FutureTask;

/**
 * kind 5: the job of a deep link that MainActivity.showStartScreen hands on (hosts p, g, d, s), run
 * on a thread of its own; the answer goes to the link's "u" in the browser (AccountHandler.buildResponseUrl).
 * Link parameters: p = provisioning payload (otp.ProvisioningUri); n = user id and ns = namespace, naming
 * the account(s) of g and d; c = push credential (parser.AuthUri) and url = its provisioning URL for s.
 */
public final class TaskRunnable implements Runnable {
    public final Activity activity;
    public final int kind;
    public final Uri uri;
    public final AccountHandler handler;

    public TaskRunnable(Activity activity, int kind, Uri uri) {
        this.activity = activity;
        this.kind = kind;
        this.uri = uri;
        // built here, on the UI thread, since it reads the activity's AuthFacade
        this.handler = new AccountHandler(uri, (MainActivity) activity, MainActivity.handler);
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                int status = 0;
                String otp = null;
                try {
                    // A link with no host makes toLowerCase throw, which the generic catch turns
                    // into status 1. Any host not listed below does nothing and responds with
                    // status 0.
                    String host = uri.getHost().toLowerCase();
                    if (host.equals("p")) {
                        provision();
                    } else if (host.equals("g")) {
                        otp = generate();
                    } else if (host.equals("d")) {
                        delete();
                    } else if (host.equals("s")) {
                        addPush();
                    }
                } catch (OtpException e) {
                    status = e.code;
                } catch (Exception e) {
                    // Worked cases: a TokenException with code 44 gives status 3, and code 34
                    // gives 7. Any code not listed, or any exception that is not a TokenException,
                    // gives 1.
                    int c = e instanceof TokenException ? ((TokenException) e).errorCode : 1;
                    // 34 unknown account; 42/32 bad data, 44 expired, 31 bad URL
                    status = c == 34 ? 7 : c == 42 || c == 32 ? 2 : c == 44 ? 3 : c == 31 ? 4 : 1;
                }
                // Reached on every path, so the browser always gets an answer; status 0 means no
                // exception was thrown.
                handler.respond(status, otp);
            }
        }
    }

    public final void warnHttp(String url) throws OtpException {
        if (url != null && url.trim().toLowerCase().startsWith("http://")) {
            handler.confirmAccountRemoval();
        }
    }

    public final void provision() throws Exception {
        String payload = uri.getQueryParameter("p");
        if (payload == null || payload.trim().length() == 0) {
            throw new OtpException("No provisioning data", 2);
        }
        String url = ProvisioningUri.getParameter(payload, "url");
        warnHttp(url);
        String pin = null;
        // A payload containing "::MPL_=0::" is provisioned with a null PIN; any other payload asks
        // for one first. The PIN is taken from handler.sessionToken once requestPin returns.
        if (!payload.contains("::MPL_=0::")) {
            handler.requestPin(true);
            pin = handler.sessionToken;
        }
        handler.storage.provisionAccount(payload, url, null, pin);
        // The progress task is posted to the UI thread because this code runs on a worker thread.
        activity.runOnUiThread(() -> new ProgressTask(1, handler).execute(new Context[] { activity }));
    }

    public final Vector matches() throws Exception {
        String ns = uri.getQueryParameter("ns");
        String user = uri.getQueryParameter("n");
        // ns narrows the search to one namespace. n is compared case-insensitively, and a missing
        // n matches every account. No match gives status 9.
        AccountEntry[] all = ns != null ? handler.storage.getAllAccountsForNamespace(ns) : handler.storage.getAllAccounts();
        Vector found = new Vector();
        for (AccountEntry entry : all) {
            if (user == null || user.equalsIgnoreCase(entry.user)) {
                found.add(entry);
            }
        }
        if (found.isEmpty()) {
            throw new OtpException("No account matches", 9);
        }
        return found;
    }

    public final String generate() throws Exception {
        AccountEntry account = null;
        // The first match that has an OTP record wins. Example: for matches [A without a record,
        // B, C], account B is used.
        for (Object entry : matches()) {
            if (account == null && ((AccountEntry) entry).getOtpRecord() != null) {
                account = (AccountEntry) entry;
            }
        }
        if (account == null) {
            throw new OtpException("No OTP account matches", 7);
        }
        String pin = null;
        if (AccountUtils.isMplEnabled(account)) {
            handler.requestPin(false);
            pin = handler.sessionToken;
        }
        return handler.storage.generateOtp(account.getKey(), pin, new Hashtable());
    }

    public final void delete() throws Exception {
        Vector found = matches();
        // Exactly one match goes straight to delete confirmation, and several let the user choose.
        if (found.size() == 1) {
            handler.confirmDelete((AccountEntry) found.get(0));
        } else {
            handler.confirmSelection(found);
        }
    }

    public final void addPush() throws Exception {
        String url = uri.getQueryParameter("url");
        warnHttp(url);
        // fetchFcmToken runs on the UI thread. get() blocks this worker thread until it is done,
        // and a failure comes back as an exception that maps to status 1.
        FutureTask token = new FutureTask(handler::fetchFcmToken, null);
        activity.runOnUiThread(token);
        token.get();
        // If there is no token, the device is registered with the literal "NO_TOKEN_FOUND" instead
        // of failing.
        String device = handler.fcmToken == null ? "NO_TOKEN_FOUND" : handler.fcmToken;
        handler.storage.addAccount(uri.getQueryParameter("c"), url, device);
    }
}
