package dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.util.Hashtable;

import listeners.UiRunnable;
import store.TokenStore;

/**
 * The wait dialog and what the last server answer left for the screen: settings holds the request's
 * URL, USER_ID and ACTIVATION_CODE and the server's answer (MINPINLENGTH, PIN_TYPE, XML_OTP,
 * REQUESTTYPE); error is the server's failure message, null when it succeeded.
 */
public final class DialogUtils {
    public static UiRunnable uiCallback;
    public static Hashtable settings = new Hashtable();
    public static String error;
    public static boolean inProgress;
    public static TokenStore tokenStore;
    public static ProgressDialog progress;
    public static Context owner;
    public final Context context;
    public final Handler handler;

    public DialogUtils(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static void showProgress(Context context, String msg) {
        hideProgress();
        owner = context;
        progress = new ProgressDialog(context);
        progress.setMessage(msg);
        progress.setCancelable(false);
        progress.show();
    }

    public static void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
    }
}
