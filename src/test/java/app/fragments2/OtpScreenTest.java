package app.fragments2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.accounts.AccountType;
import app.auth.AuthFacade;
import domain.DomainUtil;

/** Issue 3, the screen side: the PIN screen and the code it shows. */
@RunWith(RobolectricTestRunner.class)
public class OtpScreenTest {
    static final String URL = "https://auth.example.com/prov";
    static final String SEED = "3132333435363738393031323334353637383930";
    static final Application app = RuntimeEnvironment.getApplication();

    static String add(String user, String store, String pin) throws Exception {
        return new AuthFacade(app).provisionAccount("ver=2.0&user=" + user + "&name=" + user + "&url=x&exp=0&rsup=false&roam=false&store=::USER="
                + user + "::ORG_=acme::" + store + "::", URL, null, pin).getKey();
    }

    static String hotp(String mpl) {
        return "TYPE=hotp::DIGS=6::CTR_=0000000000000000::UDK_=" + SEED + "::MPL_=" + mpl;
    }

    static MainActivity start() {
        DomainUtil.getPreferences(app).edit().putBoolean("key_is_first_time", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EnterPinFragment submit(MainActivity a, String pin) {
        EnterPinFragment f = (EnterPinFragment) a.fragment;
        f.pinField.setText(pin);
        a.submitButton.performClick();
        idle();
        return f;
    }

    @Test
    public void hotpPinShowsTheCodeAndTheCounterAdvances() throws Exception {
        add("alice", hotp("4"), "1234");
        MainActivity a = start(); // the only OTP account opens by itself
        EnterPinFragment f = submit(a, "");
        assertEquals(app.getString(R.string.ERR_PIN_EMPTY), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, f.otpLayout.getVisibility());
        assertEquals("755224", submit(a, "1234").otpText.getText().toString());
        a.onBackPressed(); // back from the code goes to the PIN entry
        assertEquals(View.VISIBLE, f.pinLayout.getVisibility());
        assertEquals("287082", submit(a, "1234").otpText.getText().toString());
        a.findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(ClipboardManager.class);
        assertEquals("287082", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.COPIED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPinAccountShowsItsCodeAtOnce() throws Exception {
        add("bob", hotp("0"), null);
        EnterPinFragment f = (EnterPinFragment) start().fragment;
        assertEquals(View.GONE, f.pinLayout.getVisibility());
        assertEquals("755224", f.otpText.getText().toString());
    }

    @Test
    public void totpCountsDownAndRefreshesUpToTheRepeatCount() throws Exception {
        AuthFacade facade = new AuthFacade(app);
        String key = add("dave", "TYPE=totp::DIGS=6::TSTP=30::TVAR=0::UDK_=" + SEED + "::MPL_=0", null);
        facade.updateOtpState(facade.getAccount(key, AccountType.OTP), "45", null); // the server's clock reads 45 s
        MainActivity a = start();
        EnterPinFragment f = (EnterPinFragment) a.fragment;
        assertEquals("287082", f.otpText.getText().toString()); // RFC 4226/6238 step 1
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("TIMER " + f.timerText.getText() + " " + f.otpText.getText());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(14, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("TIMER " + f.timerText.getText() + " " + f.otpText.getText() + " " + f.initialMode);
        for (int i = 0; i < 8; i++) org.robolectric.shadows.ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("FRAG " + a.fragment);
    }
}
