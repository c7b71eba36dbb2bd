/*
 * Runs an AuthTaskRunner off the UI thread behind a wait dialog, then moves the UI to a follow-up
 * screen. onPreExecute shows the dialog using the target's activity. doInBackground calls runTask,
 * which either builds a new runner from that activity or runs the target itself. onPostExecute
 * hands the result to finishTask, which closes the dialog and navigates. Each AsyncTask callback
 * is a switch on kind that forwards to a helper, so the per-kind behaviour sits in onPreExecute,
 * runTask and finishTask.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.authui.AccountHandler;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import app.tasks.AuthTaskRunner;

/**
 * kind picks the target type: 0 a ManualProvisionFragment, 1 an AccountHandler, any other value an
 * AuthTaskRunner. A target of another type fails its cast.
 */
public final class ProgressTask extends AsyncTask {
    /**
     * Set in onPreExecute. finishTask reads whether it is still showing to decide if navigation
     * happens.
     */
    public ProgressDialog progressDialog;
    /**
     * Cast in every callback according to kind. For kinds other than 0 and 1 it is the runner that
     * gets executed.
     */
    public final Object target;
    /**
     * Fixed at construction. Cases 0 and 1 are explicit, and all other values share the default
     * branch.
     */
    public final int kind;



    @Override
    public final void onPreExecute() {
        switch (kind) {
            case 0: {
                ManualProvisionFragment mprOuter = (ManualProvisionFragment) target;
                // The fragment must be attached when execute is called, since getActivity supplies
                // the dialog's context.
                this.progressDialog = new ProgressDialog(mprOuter.getActivity());
                this.progressDialog.setMessage(mprOuter.getResources().getString(R.string.WAIT_MSG_DEFAULT));
                this.progressDialog.show();
                super.onPreExecute();
                return;
            }
            case 1: {
                AccountHandler ahHandler = (AccountHandler) target;
                this.progressDialog = new ProgressDialog(ahHandler.activity);
                this.progressDialog.setMessage(ahHandler.activity.getResources().getString(R.string.WAIT_MSG_DEFAULT));
                this.progressDialog.show();
                super.onPreExecute();
                return;

            }
            default: {
                // The runner's own activity supplies the dialog, so it must be set before execute.
                AuthTaskRunner atrAuth = (AuthTaskRunner) target;
                this.progressDialog = new ProgressDialog(atrAuth.activity);
                this.progressDialog.setMessage(atrAuth.activity.getResources().getString(R.string.WAIT_MSG_DEFAULT));
                this.progressDialog.show();
                super.onPreExecute();
                return;
            }
        }
    }


    /**
     * Always returns FALSE. Failures of run are only logged, so the finish step takes the same
     * path either way.
     */
    public final Boolean runTask() {
        // Runs on the background thread. run executes synchronously here, so the task finishes
        // only when run returns or throws.
        switch (kind) {
            case 0: {
                try {
                    ManualProvisionFragment prFragment = (ManualProvisionFragment) target;
                    // A fresh runner is built from the fragment's activity on each execution.
                    new AuthTaskRunner(prFragment.getActivity()).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Boolean.FALSE;
            }
            case 1: {
                try {
                    AccountHandler hander = (AccountHandler) target;
                    new AuthTaskRunner(hander.activity).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Boolean.FALSE;
            }
            default: {
                // Unlike kinds 0 and 1, no new runner is built. The passed-in runner itself is
                // run.
                try {
                    ((AuthTaskRunner) target).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Boolean.FALSE;
            }

        }
    }

    /**
     * kind 0 then shows the added dialog and the account list, kind 1 shows the added dialog and
     * steps back, and other kinds show the start screen.
     */
    public final void finishTask(Boolean flag) {

        // Called on the UI thread from onPostExecute. flag is only forwarded to super and never
        // decides the branch.
        switch (kind) {
            case 0: {
                super.onPostExecute(flag);
                // Navigation follows only while the progress dialog is still showing. If the
                // dialog was closed before the task ends, the follow-up screen is skipped.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    // The fragment's activity must be a MainActivity, or the casts below fail.
                    ManualProvisionFragment prFrag = (ManualProvisionFragment) target;
                    ((MainActivity) prFrag.getActivity()).showCardAddedDialog();
                    ((MainActivity) prFrag.getActivity()).showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
                }
                return;
            }
            case 1: {
                super.onPostExecute(flag);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    AccountHandler hander = (AccountHandler) target;
                    ((MainActivity) hander.activity).showCardAddedDialog();
                    // Runs after the added dialog is shown, so the user lands on the previous
                    // screen with that dialog on top.
                    hander.activity.onBackPressed();
                }
                return;
            }
            default: {
                super.onPostExecute(flag);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    // The runner's activity must be a MainActivity for showStartScreen.
                    AuthTaskRunner atr = (AuthTaskRunner) target;
                    ((MainActivity) atr.activity).showStartScreen();
                }
                return;
            }
        }
    }

    /**
     * Only forwards to the base class. No kind changes the dialog or the UI here.
     */
    public final void updateProgress(String... proxy) {
        switch (kind) {
            case 0: {
                super.onProgressUpdate(proxy);
                return;
            }
            case 1: {
                super.onProgressUpdate(proxy);
                return;
            }
            default: {
                super.onProgressUpdate(proxy);
                return;
            }
        }
    }

    @Override
    public final Object doInBackground(Object[] args0) {
        // All three branches run the same code. The kind-specific work happens inside runTask.
        switch (kind) {
            case 0: {
                // Callers must execute with a Context array, otherwise this cast fails. The
                // contexts themselves are not read.
                Context[] contexts = (Context[]) args0;
                return runTask();
            }
            case 1: {
                Context[] contexts = (Context[]) args0;
                return runTask();
            }
            default: {
                Context[] contexts = (Context[]) args0;
                return runTask();
            }
        }
    }

    @Override
    public final void onPostExecute(Object paramObject1) {
        // The result is always the Boolean from runTask, so this cast holds.
        switch (kind) {
            case 0: {
                finishTask((Boolean) paramObject1);
                return;
            }
            case 1: {
                finishTask((Boolean) paramObject1);
                return;
            }
            default: {
                finishTask((Boolean) paramObject1);
                return;
            }
        }
    }

    @Override
    public final void onProgressUpdate(Object[] paramObject) {
        switch (kind) {
            case 0: {
                // Progress values must be published as a String array, or this cast fails.
                updateProgress((String[]) paramObject);
                return;
            }
            case 1: {
                updateProgress((String[]) paramObject);
                return;
            }
            default: {
                updateProgress((String[]) paramObject);
                return;
            }
        }
    }

    @Override
    public final void onCancelled() {
        // AsyncTask does not call onPostExecute after a cancel, so finishTask never runs and no
        // navigation follows.
        switch (kind) {
            case 0: {
                super.onCancelled();
                return;
            }
            case 1: {
                super.onCancelled();
                return;
            }
            default: {
                super.onCancelled();
                return;
            }
        }
    }

    /**
     * kind must match the target's type. A mismatch fails at the first cast, in onPreExecute.
     */
    public ProgressTask(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }
}
