/*
 * Robolectric tests of the log screen, reached by launching MainActivity with a VIEW intent for
 * the app's log link. The setup in openLogsLink runs async work inline and idles the main looper,
 * so the log file in the files directory is written and shown before each test. The tests check
 * the file and screen text, the network wording on a wifi-only device, a permission result with no
 * grants, sharing, and the clear confirmation.
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    Activity activity;
    File log;

    @Before
    public void openLogsLink() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("authapp://Viewlog"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The file the log fragment writes and the tests read back.
        log = new File(activity.getFilesDir(), "CA-Authenticator.log");
    }

    /**
     * Current text of the log view.
     */
    String screen() {
        return ((TextView) activity.findViewById(R.id.applogs_tv)).getText().toString();
    }

    @Test
    public void showsDeviceInfoAndTheLogFile() throws Exception {
        String file = new String(Files.readAllBytes(log.toPath()));
        // The file must contain the device info header; the file text serves as the failure
        // message.
        assertTrue(file, file.contains("Device Info: \n\nDevice model: "));
        // The screen shows the file text unchanged.
        assertEquals(file, screen());
    }

    @Test
    public void aWifiOnlyDeviceAndAnInterruptedPermissionRequest() throws Exception {
        ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // No mobile network and an active, connected wifi, so the rewritten log should report a
        // wifi connection.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setActiveNetworkInfo(wifi);
        LogsFragment logs = (LogsFragment) ((MainActivity) activity).fragment;
        // Deleting first ensures the checked text comes from this writeLogFile call alone.
        log.delete();
        logs.writeLogFile();
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Connected over WIFI"));

        // Empty permission and result arrays count as not granted, so the fragment shows the
        // storage-permission toast.
        logs.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Can not produce logs, Please grant Storage Permission.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendLogsSharesTheFileDated() throws Exception {
        // Send opens a chooser wrapping the send intent. Its text is the log file between dashed
        // separator lines, and its subject ends with today's date formatted as dd-MMM-yyyy.
        activity.findViewById(R.id.btn_submit).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String file = new String(Files.readAllBytes(log.toPath()));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("--------------------------\n\n" + file + "\n\n--------------------------"));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("-" + new SimpleDateFormat("dd-MMM-yyyy").format(new Date())));
    }

    /**
     * Clicks clear and returns the confirmation dialog after checking its message.
     */
    AlertDialog askToClear() {
        activity.findViewById(R.id.btn_clearlog).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.CONFIRM_CLEAR_LOG), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void okClearsTheLog() {
        // OK deletes the file and disables send. The screen still starts with the device info
        // header but is expected not to contain SDK Version.
        askToClear().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(log.exists());
        assertFalse(activity.findViewById(R.id.btn_submit).isEnabled());
        assertTrue(screen().startsWith("Device Info: \n\nDevice model: "));
        assertFalse(screen().contains("SDK Version"));
    }

    @Test
    public void cancelKeepsTheLog() {
        // Cancel leaves both the file and the send button as they were.
        askToClear().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.exists());
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
    }
}
