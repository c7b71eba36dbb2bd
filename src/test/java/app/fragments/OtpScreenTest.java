/*
 * Robolectric tests of the PIN and code screen, plus static helpers that AccountsScreenTest
 * imports. add provisions an account through AuthFacade from a query-style string carrying the
 * given store values, start clears the first-time flag and launches MainActivity, and submit types
 * a PIN, presses submit and reads the code shown. The tests cover HOTP, TOTP, card codes with
 * modes, expiry and the rooted-device block.
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.accounts.AccountType;
import app.auth.AuthFacade;
import auth.accounts.Account;
import domain.DomainUtil;

/** Issue 3, the screen side: the PIN screen and the code it shows. */
@RunWith(RobolectricTestRunner.class)
public class OtpScreenTest {
    /**
     * HOTP holds store values with counter 0 and an empty trailing MPL_=, which callers complete:
     * HOTP + 4 gives MPL_=4 and HOTP + 0 gives MPL_=0.
     */
    static final String URL = "https://auth.example.com/prov", SEED = "3132333435363738393031323334353637383930",
            HOTP = "TYPE=hotp::DIGS=6::CTR_=0000000000000000::UDK_=" + SEED + "::MPL_=";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Wraps the store in USER and ORG_ fields separated by :: and returns the new account's key.
     */
    static String add(String user, String store, String pin, String url) throws Exception {
        return new AuthFacade(app()).provisionAccount("ver=2.0&user=" + user + "&name=" + user + "&url=x&exp=0&rsup=false&roam=false&store=::USER="
                + user + "::ORG_=acme::" + store + "::", url, null, pin).getKey();
    }

    /**
     * HOTP account with MPL_=4 and PIN 1234, provisioned against URL.
     */
    static String hotp(String user) throws Exception {
        return add(user, HOTP + 4, "1234", URL);
    }

    static MainActivity start() {
        // Marks the app as not first-run before every launch, and commit writes the flag
        // synchronously.
        DomainUtil.getPreferences(app()).edit().putBoolean("key_is_first_time", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the PIN, presses submit, idles, and returns the code text; the text is empty when no
     * code was produced.
     */
    static String submit(MainActivity a, String pin) {
        EnterPinFragment f = (EnterPinFragment) a.fragment;
        f.pinField.setText(pin);
        a.submitButton.performClick();
        idle();
        return text(f.otpText);
    }

    @Test
    public void hotpPinShowsTheCodeAndTheCounterAdvances() throws Exception {
        hotp("alice");
        MainActivity a = start(); // the only OTP account opens by itself
        // An empty PIN yields no code and the empty-PIN toast.
        assertEquals("", submit(a, ""));
        assertEquals(app().getString(R.string.ERR_PIN_EMPTY), ShadowToast.getTextOfLatestToast());
        // Counter 0 gives 755224; the counter then advances, so going back and entering the same
        // PIN gives 287082.
        assertEquals("755224", submit(a, "1234"));
        a.onBackPressed(); // back from the code: the PIN entry
        assertEquals("287082", submit(a, "1234"));
        a.findViewById(R.id.btn_copy).performClick();
        // Copy puts the shown code on the clipboard and confirms with a toast.
        assertEquals("287082", app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(app().getString(R.string.COPIED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void totpCountsDownAndRefreshesUpToTheRepeatCount() throws Exception {
        AuthFacade facade = new AuthFacade(app());
        // TOTP account with a 300 s step, MPL_=0 and no PIN.
        String key = add("dave", "TYPE=totp::DIGS=6::TSTP=300::TVAR=0::UDK_=" + SEED + "::MPL_=0", null, URL);
        facade.updateOtpState(facade.getAccount(key, AccountType.OTP), "1", null); // the server's clock reads 1 s: step 0
        MainActivity a = start();
        EnterPinFragment f = (EnterPinFragment) a.fragment;
        assertEquals(View.GONE, f.pinLayout.getVisibility()); // MPL_=0: no PIN step
        // With the same seed, step 0 gives the same code as HOTP counter 0.
        assertEquals("755224", text(f.otpText));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second in, the timer should read mm:ss between 00:00 and 04:59, inside the 300 s
        // step.
        assertTrue(text(f.timerText).matches("0[0-4]:[0-5][0-9]"));
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        // Passing the 300 s step produces a new code, after which initialMode is expected to be 2.
        assertEquals(2, f.initialMode); // a fresh code followed
        ShadowLooper.idleMainLooper(1500, TimeUnit.SECONDS); // the default repeat count, then the list
        assertTrue(a.fragment instanceof AccountsFragment);
    }

    @Test
    public void modesPickTheChallengeFieldAndCapCodesFollowTheAtc() throws Exception {
        // Card-based account with ATC_ 0001 and MPL_=4, so it asks for a PIN.
        String key = add("erin", "TYPE=mc::AIP_=1000::ATC_=0001::CID_=80::IAD_=06010A03A4000000::PAN_=5413330089010434"
                + "::UDKA=0123456789ABCDEF::UDKB=FEDCBA9876543210::MPL_=4", "1234", URL);
        MainActivity a = start();
        EnterPinFragment f = (EnterPinFragment) a.fragment;
        assertEquals(View.GONE, f.challengeField.getVisibility()); // identify
        pick(a, R.id.rel_layout_respond);
        f.challengeField.setText("1234"); // padded to 00001234
        assertTrue(submit(a, "1234").matches("[0-9]+"));
        // A successful code increments the stored ATC_ from 0001 to 0002.
        assertEquals("0002", new AuthFacade(app()).getAccount(key, AccountType.OTP).store.getValue("ATC_"));
        a.onBackPressed();
        // Transaction signing with a non-decimal challenge fails with the error toast, yet the
        // chosen mode 4 is still saved in preferences.
        pick(a, R.id.rel_layout_transsign);
        f.challengeField.setText("12x4"); // tds data must be decimal: error 54
        submit(a, "1234");
        assertEquals(app().getString(R.string.ERR_GEN_PASSCODE), ShadowToast.getTextOfLatestToast());
        assertEquals(4, DomainUtil.getPreferences(app()).getInt("key_selected_mode", 0));
        a.onBackPressed(); // to the list, and the same account again keeps its mode
        ((AccountsFragment) a.fragment).listView.performItemClick(null, 0, 0);
        assertEquals(4, ((EnterPinFragment) a.fragment).mode);
    }

    /**
     * Opens the mode dialog, clicks the given row, and checks that this mode shows the challenge
     * field.
     */
    static void pick(MainActivity a, int row) {
        a.modeButton.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        idle();
        assertEquals(View.VISIBLE, ((EnterPinFragment) a.fragment).challengeField.getVisibility());
    }

    @Test
    public void expiredAccountShowsTheRedWarningAndOkClosesIt() throws Exception {
        AuthFacade facade = new AuthFacade(app());
        Account acc = facade.getAccount(hotp("fred"), AccountType.OTP);
        // An expiryTime of 1000 is expected to count as expired when the app starts.
        acc.expiryTime = 1000;
        facade.saveAccount(acc);
        start();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d.findViewById(R.id.acc_expire_info);
        assertEquals(app().getString(R.string.ERR_ACCOUNT_EXPIRED), text(t));
        assertEquals(app().getColor(R.color.red), t.getCurrentTextColor());
        d.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void lockedAccountOnARootedDeviceIsBlocked() throws Exception {
        // The provisioning URL carries an m parameter; together with the rooted flag, this account
        // is expected to be blocked.
        add("gus", HOTP + 4, "1234", URL + "?m=ZGVueV9yb290ZWRfamFpbGJyb2tlbl9kZXY9bW90cA==");
        DomainUtil.getPreferences(app()).edit().putBoolean("key_device_is_rooted", true).commit();
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvRooted).getVisibility());
        assertEquals(app().getString(R.string.SECURITY_CODE_BLOCK), text(a.findViewById(R.id.textViewRooted)));
        // The PIN field is hidden with INVISIBLE, and submit then acts as OK, returning to the
        // list.
        assertEquals(View.INVISIBLE, ((EnterPinFragment) a.fragment).pinField.getVisibility());
        a.submitButton.performClick(); // OK leaves the screen
        idle();
        assertTrue(a.fragment instanceof AccountsFragment);
    }
}
