/*
 * AsyncTask that regenerates the log file and loads it for LogsFragment. onPreExecute shows a
 * progress dialog, doInBackground calls writeLogFile and then reads CA-Authenticator.log line by
 * line into logBuilder, and onPostExecute appends that text to the fragment's logsView and cancels
 * the dialog. Background errors are printed, and whatever was read up to that point is still
 * returned.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ca.sec.aa.authenticator.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class ReadLogTask extends AsyncTask {

    public ProgressDialog progressDialog;
    /**
     * Per task; a new task starts empty, so runs don't mix.
     */
    public final StringBuilder logBuilder = new StringBuilder();
    public final LogsFragment logsFragment;

    public ReadLogTask(LogsFragment logsFragment) {
        this.logsFragment = logsFragment;
    }


    @Override
    public final Object doInBackground(Object[] params)
    {
        try {
            this.logsFragment.writeLogFile();

            String path = this.logsFragment.getContext().getFilesDir().getAbsolutePath();
            File logFile = new File(path, "CA-Authenticator.log");
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(logFile))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    logBuilder.append(line);
                    logBuilder.append("\n");
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty string when the file couldn't be opened; partial text when a read failed
        // partway.
        return logBuilder.toString();
    }

    @Override
    public final void onPostExecute(Object result) {
        super.onPostExecute((String)result);
        logsFragment.logsView.append((String)result);
        // Null only if onPreExecute didn't run; a dialog already closed is left alone.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();

    }

    @Override
    public final void onCancelled() {
        super.onCancelled();
    }

    @Override
    public final void onPreExecute(){
        progressDialog = new ProgressDialog(logsFragment.getActivity());
        progressDialog.setMessage(logsFragment.getResources().getString(R.string.WAIT_MSG_DEFAULT));
        progressDialog.show();
        super.onPreExecute();
    }
}
