/*
 * One dialog button handler whose integer action picks the behaviour. Action 0 dismisses the
 * dialog and 1 cancels it. Action 2 treats the target as a LogsFragment, clears logcat and the
 * stored log file, then resets the logs screen. Any other value treats the target as a
 * HistoryActivity, deletes all history rows and closes that activity. The caller must pair each
 * action with a target of the matching type, or the cast throws ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;
import com.google.zxing.client.android.history.HistoryActivity;

import java.io.File;
import java.io.IOException;

import app.fragments.LogsFragment;
import app.history.DatabaseUtil;
import app.history.HistoryDbHelper;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Unused for actions 0 and 1; it is a LogsFragment for action 2 and a HistoryActivity for any
     * other value.
     */
    public final Object target;

    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                dialogInterface.dismiss();
                return;
            case 1:
                dialogInterface.cancel();
                return;
            case 2:
                // Clear the logcat buffer and the stored log file
                String filename = "CA-Authenticator.log";
                try {
                    try {
                        // Runs "logcat -c" with stderr merged into stdout and blocks until it
                        // exits.
                        new ProcessBuilder().command(new String[]{"logcat", "-c"}).redirectErrorStream(true).start().waitFor();
                    } catch (IOException e) {
                        // A missing or failing logcat is only logged, and deletion of the log file
                        // still goes ahead.
                        Log.w(((LogsFragment) this.target).tag, "No logcat to clear: " + e);
                    }
                    // The log file lives in the app's internal files directory under the fixed
                    // name above.
                    File file = new File(((LogsFragment) this.target).getContext().getFilesDir().getAbsolutePath(), filename);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (InterruptedException e) {
                    // Interruption during waitFor skips the file deletion and the screen reset,
                    // and shows a generic error toast instead.
                    Log.e(((LogsFragment) this.target).tag, "Error clearing log" + e);
                    Toast.makeText(((LogsFragment) this.target).getActivity(), R.string.ERROR, Toast.LENGTH_SHORT).show();
                    return;
                }
                ((Button) ((LogsFragment) this.target).getActivity().findViewById(R.id.btn_submit)).setEnabled(false);
                ((TextView) ((LogsFragment) this.target).getActivity().findViewById(R.id.applogs_tv)).setText("Device Info: \n\n" + ((LogsFragment) this.target).getDeviceInfo() + "\n");
                Toast.makeText(((LogsFragment) this.target).getActivity(), "Logs cleared successfully", Toast.LENGTH_SHORT).show();
                return;
            default:
                HistoryActivity historyActivity = (HistoryActivity) this.target;
                DatabaseUtil databaseUtil = historyActivity.historyManager;
                HistoryDbHelper historyDbHelper = new HistoryDbHelper(databaseUtil.context);
                SQLiteDatabase sQLiteDatabase = null;
                try {
                    sQLiteDatabase = historyDbHelper.getWritableDatabase();
                    // A null where-clause deletes every row of the history table.
                    sQLiteDatabase.delete("history", null, null);
                } finally {
                    // Inside finally, so closeDatabase runs even if opening or deleting throws; in
                    // that case the dialog is neither dismissed nor is the activity finished.
                    DatabaseUtil.closeDatabase(null, sQLiteDatabase);
                }
                dialogInterface.dismiss();
                // The history screen is closed once its contents are gone.
                historyActivity.finish();
                return;
        }
    }

    public DialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }
}
