/*
 * Downloads an image for each stored account that has a non-blank logo URL and no image file yet.
 * Accounts come from the helper of the activity, which must be a BaseFragmentActivity. Each
 * download goes to a ".part" file that is renamed only once fully written. A failure is logged and
 * skipped, so the remaining accounts still load.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import app.ui.BaseFragmentActivity;
import auth.accounts.AccountEntry;
import crypto.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Run after provisioning and after a migration: fetches each account's image from its logoUrl into
 * CA_ACCOUNT_IMG_DIR, named by the hash of the account key, where the screens look for it.
 */
public final class AuthTaskRunner {
    public final Activity activity;

    public AuthTaskRunner(Activity activity) {
        this.activity = activity;
    }

    public final void run() throws Exception {
        File dir = new ContextWrapper(activity).getDir("CA_ACCOUNT_IMG_DIR", Context.MODE_PRIVATE);
        for (AccountEntry account : ((BaseFragmentActivity) activity).getHelper().getAllAccounts()) {
            // The key is lower-cased before hashing, so keys that differ only in case share one
            // file, and readers must hash the same way to find it.
            File file = new File(dir, HashUtils.hash(account.getKey().toLowerCase()) + ".png");
            // A file that already exists is never fetched again, so a changed logo URL keeps the
            // old image.
            if (account.logoUrl == null || account.logoUrl.trim().length() == 0 || file.exists()) {
                continue;
            }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(account.logoUrl.trim()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // Any answer other than 200 skips the account with no file written, so it is tried
                // again on the next run.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                // Because a cut-off download stays under the .part name, the exists() check never
                // mistakes a half image for a finished one.
                File part = new File(dir, file.getName() + ".part");
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                part.renameTo(file);
            } catch (Exception e) {
                // Catching here limits a bad URL, timeout or I/O error to this one account.
                Log.i("AuthTaskRunner", "No image for an account: " + e);
            }
        }
    }
}
