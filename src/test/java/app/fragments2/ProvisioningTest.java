package app.fragments2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import auth.accounts.AccountEntry;
import crypto.HashUtils;
import domain.DomainUtil;
import server.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    AuthServer server;
    MainActivity activity;
    String url;

    @Before
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new AuthServer(0);
        url = "http://127.0.0.1:" + server.port();
        Context app = RuntimeEnvironment.getApplication();
        DomainUtil.getPreferences(app).edit().putBoolean("key_is_first_time", false).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0fdeadbeef01");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        server.stop();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!done.getAsBoolean()) System.out.println("DEBUG err=" + dialogs.DialogUtils.error + " toast=" + ShadowToast.getTextOfLatestToast() + " settings=" + dialogs.DialogUtils.settings + " frag=" + activity.fragment);
        assertTrue(done.getAsBoolean());
    }

    View view(int id) {
        return activity.fragment.rootView.findViewById(id);
    }

    ManualProvisionFragment openManual() {
        assertTrue(activity.fragment instanceof AddAccountFragment);
        activity.findViewById(R.id.tv_prov_manual).performClick();
        idle();
        return (ManualProvisionFragment) activity.fragment;
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void submit() {
        activity.findViewById(R.id.btn_submit).performClick();
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    AlertDialog dialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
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
        ok(dialog(R.string.HTTPWARNING));
    }

    void pin(String pin, String confirm) {
        type(R.id.edt_enter_pin, pin);
        type(R.id.edt_confirm_pin, confirm);
        submit();
    }

    void waitForAdded() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(R.string.MSG_CONGRATSCARDADDED).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    AccountEntry[] accounts() throws Exception {
        return activity.getHelper().getAllAccounts();
    }

    @Test
    public void manualProvisioningWithThePinStep() throws Exception {
        server.addUser("alice", "1234", 4);
        ManualProvisionFragment manual = openManual();
        enter("alice", "1234");
        waitFor(() -> manual.pinProvisioningLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, manual.provisioningLayout.getVisibility());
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
        assertEquals("alice::acme::127.0.0.1", all[0].getKey());
        assertNotNull(all[0].getOtpRecord());
        assertNotNull(all[0].getAuthenticatorRecord());
        assertFalse(server.users.containsKey("alice"));
        File dir = activity.getDir("CA_ACCOUNT_IMG_DIR", 0);
        assertTrue(new File(dir, HashUtils.hash(all[0].getKey()) + ".png").exists());
        // the last URL is filled in next time, completed by normalizeUrl
        activity.replaceFragment(new ManualProvisionFragment(), "TAG_PROVISION_MANUAL");
        idle();
        assertEquals(url + "/otp/cprov", ((EditText) view(R.id.edt_prov_url)).getText().toString());
    }
}
