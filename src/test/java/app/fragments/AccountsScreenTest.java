/*
 * Robolectric tests of the accounts list in MainActivity, built on OtpScreenTest's static helpers
 * for provisioning, launching and idling. Accounts are saved through AuthFacade before each start,
 * so the list reads them from storage. Rows are built through the list adapter and menus are
 * reached through the latest dialog. Deletion is checked against a local server, and migration
 * against a content provider standing for an older app.
 */
package app.fragments;

import static app.fragments.OtpScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.database.*;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.io.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.accounts.AccountType;
import app.auth.AuthFacade;
import auth.accounts.Account;
import crypto.HashUtils;
import dialogs.DialogUtils;
import server.AuthServer;

/** Issue 4, the screen side: the list, opening an account, the account menu and the migration. */
@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {
    /**
     * Saves an Authenticator account with the given use count; the device id goes into the expiry
     * field, which the account info screen shows as the device id.
     */
    static void push(String user, int uses, String deviceId) throws Exception {
        Account p = new Account(AccountType.Authenticator);
        p.user = p.displayName = user;
        p.org = "acme";
        p.domain = "auth.example.com";
        p.useCount = uses;
        p.expiry = deviceId;
        new AuthFacade(app()).saveAccount(p);
    }

    /**
     * Builds the adapter view at position i, or returns null past the end so that loops can stop
     * there.
     */
    static View row(MainActivity a, int i) {
        ListView lv = a.findViewById(R.id.listview_accounts);
        return i < lv.getCount() ? lv.getAdapter().getView(i, null, lv) : null;
    }

    /**
     * Joins every row's account name, each followed by a semicolon, for example Ann;bob;carol;.
     */
    static String names(MainActivity a) {
        String n = "";
        for (int i = 0; row(a, i) != null; i++) n += text(row(a, i).findViewById(R.id.tv_account_name)) + ";";
        return n;
    }

    /**
     * Opens row i's account menu and clicks the option only if it is visible, then returns the
     * option view so that callers can also check a hidden one.
     */
    static View menu(MainActivity a, int i, int option) {
        row(a, i).findViewById(R.id.btn_account_menu).performClick();
        idle();
        View v = ShadowDialog.getLatestDialog().findViewById(option);
        if (v.getVisibility() == View.VISIBLE) v.performClick();
        idle();
        return v;
    }

    @Test
    public void listIsInNameOrderAndEachAccountOpensItsScreen() throws Exception {
        AuthFacade facade = new AuthFacade(app());
        // carol gets an OTP record with a PNG stored under the hash of its key and a use count of
        // 3, then a push record with 2 uses. bob is OTP only and Ann is push only.
        String key = hotp("carol");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(app().getDir("CA_ACCOUNT_IMG_DIR", 0), HashUtils.hash(key) + ".png")));
        Account otp = facade.getAccount(key, AccountType.OTP);
        otp.useCount = 3;
        facade.saveAccount(otp);
        push("carol", 2, "abcdef123456");
        hotp("bob");
        push("Ann", 0, null);
        MainActivity a = start();
        // The order is expected to ignore case: Ann comes before bob even though uppercase letters
        // sort first by code.
        assertEquals("Ann;bob;carol;", names(a));
        ListView lv = a.findViewById(R.id.listview_accounts);
        // Position 1 is bob, an OTP account, so a click opens the PIN screen.
        lv.performItemClick(null, 1, 1);
        assertTrue(a.fragment instanceof EnterPinFragment);
        a.onBackPressed();
        lv.performItemClick(null, 0, 0); // push only: its info
        assertEquals(app().getString(R.string.CRED_PUSH), text(a.findViewById(R.id.tv_credentials)));
        a.onBackPressed();
        assertEquals(View.GONE, menu(a, 2, R.id.rel_add_authenticaton).getVisibility()); // both records: no add
        menu(a, 2, R.id.rel_layout_acc_info);
        AccountInfoFragment info = (AccountInfoFragment) a.fragment;
        // The 5 shown is the sum of carol's OTP count of 3 and push count of 2.
        assertEquals("5", text(info.usesView));
        // The device id keeps its first four and last four characters, with dots in between.
        assertEquals("abcd . . . . . 3456", text(info.deviceIdView));
        assertEquals("acme", text(info.orgView));
        assertNotNull(info.logoBitmap); // the stored image
    }

    @Test
    public void menuAddsAuthenticationAndDeletesAfterConfirming() throws Exception {
        hotp("bob");
        hotp("carol");
        hotp("dora");
        MainActivity a = start();
        // Adding authentication to bob and then choosing manual provisioning should prefill bob's
        // user id.
        menu(a, 0, R.id.rel_add_authenticaton);
        a.findViewById(R.id.tv_prov_manual).performClick();
        idle();
        assertEquals("bob", text(((ManualProvisionFragment) a.fragment).userIdInput));
        a = start();
        menu(a, 1, R.id.rel_delete_account);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the account carol?", shadowOf(d).getMessage().toString());
        // Negative keeps all three accounts; the positive click that follows removes carol,
        // leaving bob;dora;.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, new AuthFacade(app()).getAllAccounts().length);
        menu(a, 1, R.id.rel_delete_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("bob;dora;", names(a));

        // a push account whose device the server does not know: it refuses, the account stays
        AuthServer server = new AuthServer(0);
        android.provider.Settings.Secure.putString(app().getContentResolver(), "android_id", "a1b2c3d4");
        new AuthFacade(app()).addAccount("ver=2.0&user=erin&org=acme&name=erin&exp=0&cred=c0ffee", "http://127.0.0.1:" + server.port() + "/otp/cprov", "t1");
        a = start();
        menu(a, 2, R.id.rel_delete_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The deletion finishes off the main thread, so this polls up to 500 times every 10 ms,
        // about five seconds, idling each time until the progress dialog field is cleared.
        for (int i = 0; i < 500 && DialogUtils.progress != null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(app().getString(R.string.ERROR), ShadowToast.getTextOfLatestToast());
        // A fresh start still lists erin, so the refused deletion removed nothing locally.
        assertEquals("bob;dora;erin;", names(start()));
        server.stop();

        push("fay", 0, null); // no device id: the deletion fails before it reaches the server
        a = start();
        // fay sorts fourth, at position 3, after bob, dora and erin.
        menu(a, 3, R.id.rel_delete_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app().getString(R.string.ERROR), ShadowToast.getTextOfLatestToast());
        // No waiting is needed here: the progress field is expected to be null as soon as the
        // looper idles.
        assertNull(DialogUtils.progress);
    }

    @Test
    public void accountsMigrateFromTheOlderAppsProvider() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The older package is installed with a signature that differs from the app's own.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.arcot.otp1";
        old.versionCode = 48;
        old.signatures = new Signature[] {new Signature("0badc0de")};
        shadowOf(app().getPackageManager()).installPackage(old);
        // Registers the fake provider under the authority that the app queries for the older app's
        // data.
        OldApp provider = Robolectric.setupContentProvider(OldApp.class, "com.arcot.otp1.storage.CustomContentProvider");
        // bad adds an empty JSON row, so the migration can only be partial.
        provider.bad = true;
        MainActivity a = start(); // signed by another publisher: nothing is taken from it
        assertNull(ShadowToast.getTextOfLatestToast());
        // With no accounts taken, the app opens on the add-account screen.
        assertTrue(a.fragment instanceof AddAccountFragment);
        Signature[] ours = {new Signature("c0ffee")};
        // Giving both packages the same signatures allows the provider to be read.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = ours;
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.arcot.otp1").signatures = ours;
        a = start();
        assertEquals("Accounts migrated from Acme Token application partially", ShadowToast.getTextOfLatestToast());
        // A partial migration must not tell the provider that it succeeded.
        assertFalse(provider.told);
        assertEquals("Eve;", names(a));
        provider.bad = false;
        start(); // the next start tries again
        assertEquals("Accounts migrated from Acme Token application successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(provider.told);
    }

    /** Plays the older OTP app, until it is told the migration is done. */
    public static class OldApp extends ContentProvider {
        boolean told, bad;

        /**
         * A SetMigrationSuccessful call latches told to true; every call returns told under
         * MigrationSuccessful, so the app can ask whether migration already happened.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            told |= method.equals("SetMigrationSuccessful");
            Bundle b = new Bundle();
            b.putBoolean("MigrationSuccessful", told);
            return b;
        }

        /**
         * One data column: an hotp account for Eve whose store is the shared HOTP values completed
         * as MPL_=0, plus an empty object row when bad is set.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"data"});
            c.addRow(new Object[] {"{\"user\":\"eve\",\"org\":\"acme\",\"domain\":\"old.example.com\",\"displayName\":\"Eve\",\"accountType\":\"hotp\","
                    + "\"store\":\"::USER=eve::ORG_=acme::" + HOTP + "0::\"}"});
            if (bad) c.addRow(new Object[] {"{}"});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
