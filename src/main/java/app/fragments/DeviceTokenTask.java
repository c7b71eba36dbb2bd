/*
 * Fetches a Firebase instance token off the UI thread while a wait dialog is showing, then hands
 * it to the target. onPreExecute builds and shows the dialog from the target's activity.
 * doInBackground calls fetchToken, and onPostExecute passes the result to handleToken, which
 * closes the dialog and either stores the token or chains a new task. The retry counter and the
 * stored token both live on the target, so every task in a retry chain shares them. kind and
 * target are fixed at construction and are re-checked by a cast in each callback.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.authui.AccountHandler;

import com.ca.sec.aa.authenticator.R;
import com.google.firebase.iid.FirebaseInstanceId;

import core.AppContextHolder;

/**
 * Fetches the instance token in the background. kind 0 targets a ManualProvisionFragment and any
 * other kind an AccountHandler, and the token is stored on that target.
 */
public final class DeviceTokenTask extends AsyncTask {
    /**
     * Created in onPreExecute for this instance only. It is closed by handleToken or
     * updateProgress, so each retry shows and closes its own dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Also holds the retry counter and receives the token, so it must outlive the whole retry
     * chain.
     */
    public final Object target;
    /**
     * Only 0 is tested. Every other value takes the AccountHandler path.
     */
    public final int kind;

    @Override
    public final void onPreExecute() {
        switch (kind) {
            case 0: {

                ManualProvisionFragment mprOuter = (ManualProvisionFragment) target;
                // getActivity is read when execute is called, so the fragment must be attached
                // then or the dialog has no window to attach to.
                progressDialog = new ProgressDialog(mprOuter.getActivity());
                progressDialog.setMessage(mprOuter.getResources().getString(R.string.WAIT_MSG_DEFAULT));
                progressDialog.show();
                super.onPreExecute();
                return;
            }
            default: {
                AccountHandler ahHandler = (AccountHandler) target;
                // AccountHandler supplies its activity as a public field, and that activity
                // provides both the dialog context and the message resource.
                progressDialog = new ProgressDialog(ahHandler.activity);
                progressDialog.setMessage(ahHandler.activity.getResources().getString(R.string.WAIT_MSG_DEFAULT));
                progressDialog.show();
                super.onPreExecute();
                return;
            }
        }
    }

    @Override
    public final Object doInBackground(Object[] args0) {
        switch (kind) {
            case 0: {
                // The caller must pass a Context array or this cast fails. The contexts are never
                // read, because the token comes from AppContextHolder.
                Context[] contexts = (Context[]) args0;
                return fetchToken();
            }
            default: {
                Context[] contexts = (Context[]) args0;
                return fetchToken();
            }
        }
    }

    /**
     * Runs on the background thread via doInBackground. Both branches are identical: a fixed 700
     * ms wait, then a single token read.
     */
    public final String fetchToken() {

        switch (kind) {
            case 0: {

                try {
                    // Waits 700 ms before reading the token. An interrupt is only logged, and the
                    // read still happens.
                    Thread.sleep(700);
                } catch (InterruptedException interruptedexception) {
                    interruptedexception.printStackTrace();
                }
                // handleToken treats a null or empty token as a failure, which can trigger a
                // retry.
                return FirebaseInstanceId.getInstance(AppContextHolder.get()).getToken();
            }
            default: {
                try {
                    Thread.sleep(700);
                } catch (InterruptedException interruptedexception) {
                    interruptedexception.printStackTrace();
                }
                return FirebaseInstanceId.getInstance(AppContextHolder.get()).getToken();
            }
        }
    }

    @Override
    public final void onPostExecute(Object paramObject1) {

        // AsyncTask calls this on the UI thread, so handleToken may touch dialogs and fragment
        // fields.
        switch (kind) {
            case 0: {
                handleToken((String) paramObject1);
                return;
            }
            default: {
                handleToken((String) paramObject1);
                return;
            }
        }
    }

    public final void handleToken(String flag) {
        switch (kind) {
            case 0: {
                // Runs before the dialog is closed and before the token is checked, so it happens
                // on success, on retry and on give-up alike.
                super.onPostExecute(flag);
                Log.i("token async", "onPostExecute()");
                // Each attempt shows its own dialog, so it is closed before the result is checked
                // or a retry starts.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                ManualProvisionFragment prFragment = (ManualProvisionFragment) target;
                // Only a non-null, non-empty token is stored.
                if (flag != null && !(flag).isEmpty()) {
                    prFragment.deviceToken = flag;
                    return;
                }
                // A new task starts while retryCount is above zero, decrementing first. Starting
                // from 3, that gives up to four fetches in all.
                if (prFragment.retryCount > 0) {
                    // The retry builds a new task because an AsyncTask instance can execute only
                    // once. It passes the fragment's current activity as the Context argument and
                    // shows a fresh dialog.
                    prFragment.retryCount = prFragment.retryCount - 1;
                    (new DeviceTokenTask(0, prFragment)).execute(new Context[]{prFragment.getActivity()});
                    return;
                } else {
                    // Reached once retryCount is zero, so the fragment's deviceToken keeps
                    // whatever value it held before.
                    Log.i(prFragment.logTag, "Not able to get fcm token even after three attempts");
                    return;
                }
            }
            default: {
                super.onPostExecute(flag);
                Log.i("token async", "onPostExecute()");
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                AccountHandler handler = (AccountHandler) target;
                if (flag != null && !(flag).isEmpty()) {
                    // fcmToken is left untouched when the token is null or empty.
                    handler.fcmToken = flag;
                    return;
                }
                // Same retry rule as kind 0, counted on retryLimit.
                if (handler.retryLimit > 0) {
                    // The chained task uses kind 1 explicitly, so it stays on this AccountHandler
                    // path.
                    handler.retryLimit = handler.retryLimit - 1;
                    (new DeviceTokenTask(1, handler)).execute(new Context[]{handler.activity});
                    return;
                } else {
                    Log.i(handler.tag, "Not able to get fcm token even after three attempts");
                    return;
                }
            }
        }
    }

    @Override
    public final void onProgressUpdate(Object[] paramObject) {
        // The values must be published as a String array, or this cast fails.
        switch (kind) {
            case 0: {
                updateProgress((String[]) paramObject);
                return;
            }
            default: {
                updateProgress((String[]) paramObject);
                return;
            }
        }
    }

    public final void updateProgress(String... proxy) {
        switch (kind) {
            case 0: {
                // Any progress update closes the wait dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                super.onProgressUpdate(proxy);
                return;
            }
            default: {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                super.onProgressUpdate(proxy);
                return;
            }
        }
    }

    @Override
    public final void onCancelled() {
        switch (kind) {
            case 0: {
                // A cancelled run gets no handleToken call, so nothing is stored and no retry
                // starts.
                super.onCancelled();
                Log.i("devicetoken", "onCancelled()");
                return;
            }
            default: {
                super.onCancelled();
                Log.i("devicetoken", "onCancelled()");
                return;
            }
        }
    }

    /**
     * kind must agree with the target's type. A mismatch surfaces as a ClassCastException in
     * onPreExecute on the UI thread.
     */
    public DeviceTokenTask(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }
}
