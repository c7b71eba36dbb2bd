/*
 * Drives the app's provisioning screens end to end under Robolectric against a local AuthServer.
 * Each test starts MainActivity on the add-account screen, types or scans data into the
 * provisioning fragments, and checks toasts, dialogs, stored accounts and server state. The
 * helpers chain in a fixed order: openManual, then enter (which confirms the plain-HTTP warning),
 * then pin, then waitForAdded. Background tasks run inline and the main looper is idled by hand,
 * so each click is followed by idle() before its effects are read. A fresh server is made for
 * every test and stopped in stop().
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import auth.accounts.AccountEntry;
import crypto.HashUtils;
import dialogs.DialogUtils;
import domain.DomainUtil;
import server.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    AuthServer server;
    MainActivity activity;
    String url;
    Intent scan;

    @Before
    public void start() throws Exception {
        // Paused AsyncTasks now run on the calling thread, so the background part of a submit
        // finishes inline instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The url below is built from whatever port() reports, so no port is hard-coded.
        server = new AuthServer(0);
        url = "http://127.0.0.1:" + server.port();
        Context app = RuntimeEnvironment.getApplication();
        // Written before buildActivity so the activity sees it from its first lifecycle call;
        // openManual relies on the screen then being AddAccountFragment.
        DomainUtil.getPreferences(app).edit().putBoolean("key_is_first_time", false).commit();
        // A fixed ANDROID_ID gives any code that reads the device id the same value in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0fdeadbeef01");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the messages posted during setup so the first fragment transaction has committed.
        idle();
    }

    @After
    public void stop() {
        server.stop();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about 10 s, idling the main looper each round so
     * posted UI work can make the condition true; the final assertTrue turns a timeout into a
     * failure instead of a hang.
     */
    void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    View view(int id) {
        // Reads activity.fragment on every call, so ids resolve in whichever fragment is current,
        // not the one shown when the test began.
        return activity.fragment.rootView.findViewById(id);
    }

    ManualProvisionFragment openManual() {
        assertTrue(activity.fragment instanceof AddAccountFragment);
        // The click only schedules the fragment replacement; idle() commits it before the cast
        // below.
        activity.findViewById(R.id.tv_prov_manual).performClick();
        idle();
        return (ManualProvisionFragment) activity.fragment;
    }

    /**
     * Sets the text directly, without key events.
     */
    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void submit() {
        activity.findViewById(R.id.btn_submit).performClick();
        idle();
    }

    String toast() {
        // String.valueOf turns a missing toast into the text "null", so comparisons fail by
        // inequality instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    AlertDialog dialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the newest dialog is not the expected one, so the following button
        // click can't land on a stale dialog.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void enter(String userId, String code) {
        type(R.id.edt_prov_url, url);
        type(R.id.edt_user_id, userId);
        type(R.id.edt_activation_code, code);
        submit();
        // url is plain http, so the app first shows HTTPWARNING; the request goes out only after
        // its positive button is pressed.
        ok(dialog(R.string.HTTPWARNING));
    }

    void pin(String pin, String confirm) {
        type(R.id.edt_enter_pin, pin);
        type(R.id.edt_confirm_pin, confirm);
        submit();
    }

    void waitForAdded() throws Exception {
        // True only when the newest alert is both showing and carries MSG_CONGRATSCARDADDED, so an
        // earlier dismissed dialog can't satisfy it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(R.string.MSG_CONGRATSCARDADDED).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    AccountEntry[] accounts() {
        // Lambdas given to waitFor can't throw checked exceptions, so a failure from
        // getAllAccounts is rethrown as AssertionError.
        try {
            return activity.getHelper().getAllAccounts();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void scanned(String text) {
        // scan must already hold the intent captured from startActivityForResult; the result is
        // delivered against it as if the capture screen had returned text under SCAN_RESULT.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
        idle();
    }

    @Test
    public void manualProvisioningWithThePinStep() throws Exception {
        // The 4 passed here is the length the app demands later: "123" is refused with
        // PINLEN_ERROR followed by " 4".
        server.addUser("alice", "1234", 4);
        ManualProvisionFragment manual = openManual();
        enter("alice", "1234");
        waitFor(() -> manual.pinProvisioningLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, manual.provisioningLayout.getVisibility());
        // Three bad pairs are tried in order, empty, mismatched confirmation and too short, and
        // each is refused with its own toast before the valid pair is sent.
        pin("", "");
        assertEquals(activity.getString(R.string.ERR_PIN_EMPTY), toast());
        pin("1234", "1243");
        assertEquals(activity.getString(R.string.ERR_PINCONF_MISMATCH), toast());
        pin("123", "123");
        assertEquals(activity.getString(R.string.PINLEN_ERROR) + " 4", toast());
        pin("1234", "1234");
        waitForAdded();
        AccountEntry[] all = accounts();
        assertEquals(1, all.length);
        // The key joins user, org and the server host with "::", and the stored url gains
        // /otp/cprov beyond what was typed.
        assertEquals("alice::acme::127.0.0.1", all[0].getKey());
        assertEquals(url + "/otp/cprov", all[0].url);
        assertNotNull(all[0].getOtpRecord());
        assertNotNull(all[0].getAuthenticatorRecord());
        // After provisioning completes, alice is gone from the server's users, so her activation
        // code can't be used twice.
        assertFalse(server.users.containsKey("alice"));
        File dir = activity.getDir("CA_ACCOUNT_IMG_DIR", 0);
        // The account image is stored under HashUtils.hash of the account key plus .png.
        assertTrue(new File(dir, HashUtils.hash(all[0].getKey()) + ".png").exists());
        // the last URL is filled in next time, completed by normalizeUrl
        activity.replaceFragment(new ManualProvisionFragment(), "TAG_PROVISION_MANUAL");
        idle();
        assertEquals(url, ((EditText) view(R.id.edt_prov_url)).getText().toString());
    }

    @Test
    public void anEmptyFieldOrAWrongCodeIsRefused() throws Exception {
        // bob has PIN length 0, so in the scan test his correct code finishes without the PIN
        // step.
        server.addUser("bob", "999", 0);
        ManualProvisionFragment manual = openManual();
        type(R.id.edt_prov_url, url);
        submit();
        // Only the URL is filled, so the missing user id is reported in a dialog before any
        // request.
        ok(dialog(R.string.ERR_USER_ID_EMPTY));
        type(R.id.edt_prov_url, "htp://127.0.0.1"); // a mistyped scheme: refused once the wait shows
        type(R.id.edt_user_id, "bob");
        type(R.id.edt_activation_code, "999");
        submit();
        // The mistyped scheme ends in a toast, and the progress dialog is already gone when it
        // appears.
        assertEquals(activity.getString(R.string.ERROR_PROVISIONING), toast());
        assertNull(DialogUtils.progress);
        // A wrong activation code: nothing is stored, the form stays visible and bob remains on
        // the server for another try.
        enter("bob", "998");
        waitFor(() -> activity.getString(R.string.ERROR_PROVISIONING).equals(toast()));
        assertEquals(0, accounts().length);
        assertEquals(View.VISIBLE, manual.provisioningLayout.getVisibility());
        assertTrue(server.users.containsKey("bob"));
    }

    @Test
    public void scanAsksForTheCameraAndProvisionsFromTheCode() throws Exception {
        server.addUser("alice", "1234", 4);
        server.addUser("bob", "999", 0);
        activity.findViewById(R.id.btn_scan_qr).performClick();
        // Without the CAMERA grant the first click only asks for it; the denial is fed back
        // through onRequestPermissionsResult below.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.CAMERA_PERMISSION_DENIED), toast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_scan_qr).performClick();
        // Kept in scan because scanned() delivers each result against this intent.
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Text matching neither scan format is refused with INVALID_QR_CODE.
        scanned("no-code");
        assertEquals(activity.getString(R.string.INVALID_QR_CODE), toast());
        // The semicolon form url;user;code opens the manual fragment and, since alice needs a
        // 4-digit PIN, stops at the PIN step.
        scanned(url + ";alice;1234");
        ManualProvisionFragment manual = (ManualProvisionFragment) activity.fragment;
        waitFor(() -> manual.pinProvisioningLayout.getVisibility() == View.VISIBLE);
        String json = "{\"provisioningUrl\":\"" + url + "\",\"userName\":\"bob\",\"activationCode\":\"999\"}";
        // The other form is Base64 of a JSON object with provisioningUrl, userName and
        // activationCode; bob needs no PIN, so this ends in the congratulations dialog with bob's
        // account stored first.
        scanned(Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP));
        waitForAdded();
        assertEquals("bob::acme::127.0.0.1", accounts()[0].getKey());
    }

    @Test
    public void onARootedDeviceAMarkedUrlOnlyGoesBack() {
        // With the rooted flag set and the marker query in the URL, submitting shows rootedLayout
        // in place of the form, and the same button then leads back to AddAccountFragment.
        DomainUtil.getPreferences(activity).edit().putBoolean("key_device_is_rooted", true).commit();
        ManualProvisionFragment manual = new ManualProvisionFragment();
        activity.replaceFragment(manual, "TAG_PROVISION_MANUAL");
        idle();
        type(R.id.edt_prov_url, "https://127.0.0.1/?ZGVueV9yb290ZWRfamFpbGJyb2tlbl9kZXY9cHVzaA==");
        type(R.id.edt_user_id, "bob");
        type(R.id.edt_activation_code, "999");
        submit();
        assertEquals(View.VISIBLE, manual.rootedLayout.getVisibility());
        assertEquals(View.GONE, manual.provisioningLayout.getVisibility());
        submit();
        assertTrue(activity.fragment instanceof AddAccountFragment);
    }

    @Test
    public void deletingAPushAccountDeletesTheDeviceOnTheServer() throws Exception {
        server.addUser("bob", "999", 0);
        Hashtable request = new Hashtable();
        String[] fields = {"URL", url + "/otp/cprov", "USER_ID", "bob", "ACTIVATION_CODE", "999", "deviceId", "d1",
                "deviceToken", "t1", "deviceType", "Android Phone", "deviceOS", "ANDROID", "deviceName", "m1"};
        for (int i = 0; i < fields.length; i += 2) {
            request.put(fields[i], fields[i + 1]);
        }
        // uiCallback is static in DialogUtils and so outlives a single test; it is cleared before
        // provisionDevice is called directly.
        DialogUtils.uiCallback = null;
        activity.getHelper().provisionDevice(request);
        // Waits until the entry exists together with its OTP record.
        waitFor(() -> accounts().length == 1 && accounts()[0].getOtpRecord() != null);
        assertTrue(server.devices.containsKey("bob"));
        activity.showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
        idle();
        activity.onBackPressed();
        idle();
        ListView list = activity.findViewById(R.id.listview_accounts);
        // Robolectric lays out no real list, so populateItems creates the rows before the first
        // row's menu button is clicked.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.btn_account_menu).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rel_delete_account).performClick();
        idle();
        // Confirms the deletion; the screen returns to AddAccountFragment once no account remains,
        // and bob's device is gone from the server.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> activity.fragment instanceof AddAccountFragment);
        assertFalse(server.devices.containsKey("bob"));
        assertEquals(0, accounts().length);
        assertNull(DialogUtils.progress);
    }
}
