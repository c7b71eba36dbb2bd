/*
 * Shows a freshly generated log on screen and lets the user send it. onCreateView starts a
 * ReadLogTask, which calls writeLogFile in the background; that method writes a header, the device
 * info from getDeviceInfo and getOsVersionName, and a logcat dump to CA-Authenticator.log in the
 * app's files directory, and the task then reads the file back into logsView. The primary toolbar
 * action (onAddAccount) reads the same file into an ACTION_SEND chooser, and openHelp asks for
 * confirmation through DialogClickListener with code 2. Granting a permission runs the task again.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import app.ui.DialogClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogsFragment extends BaseFragment {

    /**
     * Set in onCreateView; ReadLogTask appends its result to it when it finishes.
     */
    public TextView logsView;
    public final String tag = LogsFragment.class.getName();

    /**
     * Title LOGS and the SEND_LOGS label for the action that onAddAccount handles.
     */
    @Override
    public final void refresh() {
        ((MainActivity)getActivity()).updateButtons(true, false, null, getString(R.string.LOGS), false,
                null, true, getString(R.string.SEND_LOGS));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.logs_fragment, container, false);
        refresh();

        logsView = (TextView) rootView.findViewById(R.id.applogs_tv);

        // The activity goes in as a parameter, but the task reaches the context through this
        // fragment instead.
        new ReadLogTask(this).execute(new Context[]{getActivity()});

        return rootView;
    }

    /**
     * Only the first entry of each array is read; empty arrays (an interrupted request) count as a
     * denial. On grant the logs are read again; otherwise a toast is shown.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode,final String[] permissions, final int[] grantResultsp)
    {
        int grantResults = grantResultsp.length > 0 ? grantResultsp[0] : PackageManager.PERMISSION_DENIED;
        String permission = permissions.length > 0 ? permissions[0] : null;

        if (grantResults == PackageManager.PERMISSION_GRANTED)
        {
            final StringBuilder builder = new StringBuilder();
            builder.append("Permission: ");
            builder.append(permission);
            builder.append("was ");
            builder.append(grantResults);

            Log.v(tag, builder.toString());
            // A new task rewrites and re-reads the file and appends the result, so the text
            // already in logsView stays and the new dump follows it.
            new ReadLogTask(this).execute(new Context[]{getActivity()});
        }
        else
        {
            Toast.makeText(getActivity(), "Can not produce logs, Please grant Storage Permission.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void openHelp() {
        // The CONFIRM_CLEAR_LOG prompt; OK is handled by DialogClickListener with code 2, while
        // Cancel has no listener and only closes the dialog.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.CONFIRM_CLEAR_LOG);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.OK,
                new DialogClickListener(2, this));
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    @Override
    public final void onAddAccount() {
        // The message body is a greeting, a divider, every line of the file writeLogFile last
        // wrote, then a closing divider; if the file is missing, FileReader throws and the catch
        // shows an error toast.
        final StringBuilder builder = new StringBuilder();
        Log.d(tag, "Entering sendLog()");
        try {
            builder.append("Dear Support team,\n\nPlease find the log contents below for further analysis.");
            builder.append("\n\n--------------------------\n\n");

            Calendar cal = Calendar.getInstance();
            // Day, abbreviated month and four-digit year in the default locale, appended to the
            // subject.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            String dateString = sdf.format(cal.getTime());

            String path = getContext().getFilesDir().getAbsolutePath();
            File logFile = new File(path, "CA-Authenticator.log");

            // try-with-resources closes the reader even when a read fails partway.
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(logFile))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                }
            }

            builder.append("\n\n--------------------------");

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/html");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Mobile Authenticator Log Data-" + dateString);
            sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            // An empty VmPolicy replaces the StrictMode VM policy in force for the rest of the
            // process.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            // Request code 0; the chooser lists the apps that take a text/html send.
            startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.SEND_LOGS)), 0);

            Log.d(tag, "Exiting sendLog()");
        } catch (Exception e) {
            final StringBuilder errBuilder = new StringBuilder();
            errBuilder.append("Error sending log");
            errBuilder.append(e);
            Log.e(tag, errBuilder.toString());
            Toast.makeText(getActivity(), R.string.ERROR, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds lines for device model, OS name, SDK level, app version and connection type. If the
     * model already starts with the manufacturer it is written alone: "Abc 1" from maker "Abc"
     * stays "Abc 1", while model "1" becomes "Abc 1".
     */
    public final String getDeviceInfo() {
        final StringBuilder builder = new StringBuilder();


        int osVersionValue = Build.VERSION.SDK_INT;

        try {
            StringBuilder deviceModelBuilder = new StringBuilder();

            deviceModelBuilder.append("Device model: ");

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            if (!model.startsWith(manufacturer)) {
                deviceModelBuilder.append(manufacturer).append(" ").append(model);
            } else {
                deviceModelBuilder.append(model);
            }

            deviceModelBuilder.append("\n");

            builder.append(deviceModelBuilder.toString());
            builder.append("Android OS version: "
                    + getOsVersionName() + "\n");
            builder.append("Android SDK version : "+osVersionValue+" \n");
            String versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            builder.append("App version: " + versionName + "\n");

        } catch (PackageManager.NameNotFoundException e) {
            final StringBuilder errBuilder = new StringBuilder();
            errBuilder.append("Failed to get the app version: ");
            errBuilder.append(e);
            Log.e(tag, errBuilder.toString());
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            //Connection established ,Check for WIFI or Mobile (a device may lack either radio)
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(0);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1);
            NetworkInfo.State mobileNetworkState = mobileInfo == null ? null : mobileInfo.getState();
            NetworkInfo.State wifiNetworkState = wifiInfo == null ? null : wifiInfo.getState();

            // Mobile is checked first, so when both are up only mobile is reported; if neither is
            // connected or connecting, nothing is added, even though a connection is active.
            if (mobileNetworkState == NetworkInfo.State.CONNECTED || mobileNetworkState == NetworkInfo.State.CONNECTING) {
                //Found mobile
                builder.append("\nConnected over mobile n/w\n");
            } else if (wifiNetworkState == NetworkInfo.State.CONNECTED || wifiNetworkState == NetworkInfo.State.CONNECTING) {

                //Found WIFI
                builder.append("\nConnected over WIFI\n");
            }
        } else {
            //No connection
            builder.append("Device NOT Connected to internet\n");
        }

        return builder.toString();
    }

    /**
     * Looks through the Build.VERSION_CODES fields by reflection for the one equal to SDK_INT; for
     * example, 33 matches TIRAMISU and gives "TIRAMISU (13)". The loop doesn't stop at a match, so
     * the last matching field wins, and with no match the result is "".
     */
    public final String getOsVersionName() {
        String osVersionName = "";


        try {
            int version = Build.VERSION.SDK_INT;

            Class<?> buildVersionClass = Build.VERSION_CODES.class;

            for (Field field : buildVersionClass.getFields()) {
                String fieldName = field.getName();
                int fieldValue = -1;

                try {
                    // The fields are static, so getInt ignores the object passed in; a field that
                    // can't be read as an int throws and keeps -1.
                    fieldValue = field.getInt(new Object());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (fieldValue == version) {
                    osVersionName = fieldName + " ("+Build.VERSION.RELEASE +")";
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to get the OS Name");
        }

        return osVersionName;
    }

    /**
     * "logcat -d" dumps the current buffer and exits, so the read loop ends. The header and device
     * info come first, then the dump (none where logcat can't run).
     */
    public final void writeLogFile() {
        try{
            BufferedReader bufferedReader;
            Process process = null;
            try {
                // Starts a logcat process whose standard output is read below.
                process = Runtime.getRuntime().exec("logcat -d");
                bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
            } catch (IOException e) {
                // Without logcat the file still gets the header and device info.
                bufferedReader = new BufferedReader(new StringReader(""));
            }

            final StringBuilder completeLog = new StringBuilder();
            String line;

            completeLog.append("SDK Version: 2.0.1\n\n");
            completeLog.append("Device Info: \n\n");
            completeLog.append(getDeviceInfo());
            completeLog.append("\n");
            completeLog.append("Logcat details: \n\n");

            while ((line = bufferedReader.readLine()) != null) {
                completeLog.append(line + '\n');
            }
            // process stays null only when exec threw, so the destroy is skipped in that case.
            bufferedReader.close();
            if (process != null) {
                process.destroy();
            }
            final StringBuilder builder = new StringBuilder();
            builder.append("Complete Log: ");
            builder.append(completeLog.toString());
            // The whole text also goes to logcat at debug level.
            Log.d(tag, builder.toString());

            String path = getContext().getFilesDir().getAbsolutePath();
            File logFilePath = new File(path, "CA-Authenticator.log");
            // This FileOutputStream constructor truncates the file, so each run replaces the
            // previous log instead of adding to it.
            FileOutputStream fos = new FileOutputStream(logFilePath);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fos.write(completeLog.toString().getBytes());
            } finally {
                fos.close();
            }
        }
        catch(Exception e){
            // Failures are only logged, and ReadLogTask then reads whatever file is already there.
            final StringBuilder builder = new StringBuilder();
            builder.append("Error rendering log");
            builder.append(e);
            Log.e(tag, builder.toString());
        }


    }

}
