package app.uri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import app.auth.AuthFacade;
import app.fragments.ManualProvisionFragment;
import auth.accounts.AccountEntry;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Base of every expected callback; the app appends ?status=... to it.
     */
    static final String CB = "https://cb.example.com/r";

    static String payload(String user, String url, String mpl) {
        // The store describes a 6-digit HOTP token at counter 0 with the seed EngineTest uses, so
        // its first code is 755224; mpl 0 lets it run without a PIN and 4 requires one. The url is
        // encoded because it sits as a value inside the &-separated payload.
        return "ver=2.0&user=" + user + "&name=" + user + "&url=" + URLEncoder.encode(url) + "&exp=0&rsup=false&roam=false&store=::USER="
                + user + "::ORG_=acme::TYPE=hotp::DIGS=6::CTR_=0000000000000000::UDK_=3132333435363738393031323334353637383930::MPL_=" + mpl + "::";
    }

    static AuthFacade facade() throws Exception {
        return new AuthFacade(RuntimeEnvironment.getApplication());
    }

    static MainActivity open(String query) {
        // The text before ? becomes the URI host, which selects the action.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("authapp://" + query))).setup().get();
    }

    /** Runs the UI thread until the link's worker thread has got what it waits for. */
    static <T> T await(Callable<T> what) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s; the looper is idled before each check so UI
        // posts from the worker are handled first.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            T t = what.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static String response() throws Exception {
        return await(() -> {
            // getNextStartedActivity removes the intent it returns, so each call sees the next
            // callback; a started intent that is not a VIEW is consumed and skipped.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i.getDataString() : null;
        });
    }

    static Dialog pinDialog() throws Exception {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The PIN dialog is told apart from other dialogs by containing bookOkBtn.
            return d != null && d.isShowing() && d.findViewById(R.id.bookOkBtn) != null ? d : null;
        });
    }

    static void enterPin(Dialog d, String pin, String confirm) {
        ((EditText) d.findViewById(R.id.edt_pin_for_otp)).setText(pin);
        ((EditText) d.findViewById(R.id.edt_confirm_pin_for_otp)).setText(confirm);
        d.findViewById(R.id.bookOkBtn).performClick();
    }

    static AlertDialog alert(String text) throws Exception {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A null text accepts any showing alert, such as the account chooser in the delete
            // test.
            return d instanceof AlertDialog && d.isShowing() && (text == null || String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) ? (AlertDialog) d : null;
        });
    }

    @Test
    public void pProvisionsFromThePayloadWithThePinAskedTwice() throws Exception {
        // The payload is encoded again because it is itself the value of p inside the link.
        open("p?u=" + CB + "&p=" + URLEncoder.encode(payload("alice", "https://auth.example.com/prov", "4")));
        Dialog d = pinDialog();
        // A mismatched confirmation keeps the same dialog open, so it is reused for the second
        // try.
        enterPin(d, "1234", "4321");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ERR_PINCONF_MISMATCH), ShadowToast.getTextOfLatestToast());
        enterPin(d, "1234", "1234");
        assertEquals(CB + "?status=ok", response());
        AuthFacade f = facade();
        // The first code of a fresh account under PIN 1234 is 755224, the counter-0 value for this
        // seed.
        assertEquals("755224", f.generateOtp(f.getAllAccounts()[0].getKey(), "1234", null));

        // an http provisioning URL asks first; cancelling answers ecode 82
        open("p?u=" + CB + "&p=" + URLEncoder.encode(payload("bob", "http://auth.example.com/prov", "4")));
        alert(RuntimeEnvironment.getApplication().getString(R.string.HTTPWARNING)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(CB + "?status=notok&ecode=82", response());
        // neither a payload nor u, n and c
        open("p?u=" + CB + "&n=bob");
        assertEquals(CB + "?status=notok&ecode=42", response());
        // u, n and c: the manual provisioning screen, filled in
        MainActivity a = open("p?u=http://localhost:9/prov&n=bob&c=123");
        assertEquals("TAG_PROVISION_MANUAL", a.fragment.getTag());
        // Here u is the provisioning URL itself, handed with n and c to ManualProvisionFragment as
        // savedArgs.
        assertArrayEquals(new String[] {"http://localhost:9/prov", "bob", "123"}, ((ManualProvisionFragment) a.fragment).savedArgs);
    }

    @Test
    public void gReturnsTheCodeAfterThePin() throws Exception {
        // Provisioned directly through AuthFacade, so the link finds alice without any dialog.
        facade().provisionAccount(payload("alice", "https://auth.example.com/prov", "4"), "https://auth.example.com/prov", null, "1234");
        open("g?u=" + CB + "&n=alice");
        Dialog d = pinDialog();
        // g asks for the PIN only once; the confirmation field is hidden.
        assertEquals(android.view.View.GONE, d.findViewById(R.id.edt_confirm_pin_for_otp).getVisibility());
        enterPin(d, "1234", "");
        assertEquals(CB + "?status=ok&otp=755224", response());

        open("g?u=" + CB + "&n=zed");
        // An unknown user name is answered with ecode 34 without showing any dialog.
        assertEquals(CB + "?status=notok&ecode=34", response());

        open("g?u=" + CB + "&n=alice");
        Dialog cancelled = pinDialog();
        cancelled.findViewById(R.id.bookReturnBtn).performClick();
        assertEquals(CB + "?status=notok&ecode=82", response());
        // Cancelling answers the callback and also dismisses the dialog.
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void dDeletesAfterConfirmationOrChoice() throws Exception {
        AuthFacade f = facade();
        // The two accounts for alice differ only by host, so their keys differ and d has to ask
        // which one.
        f.provisionAccount(payload("alice", "https://a.example.com/p", "0"), "https://a.example.com/p", null, null);
        f.provisionAccount(payload("alice", "https://b.example.com/p", "0"), "https://b.example.com/p", null, null);

        open("d?u=" + CB + "&n=alice");
        AlertDialog list = alert(null);
        assertEquals(2, list.getListView().getCount());
        // Picks the second row; with one alice left, the following d links show a yes/no alert
        // naming her instead of a list.
        shadowOf(list).clickOnItem(1);
        assertEquals(CB + "?status=ok", response());
        AccountEntry[] left = facade().getAllAccounts();
        assertEquals(1, left.length);

        open("d?u=" + CB + "&n=alice");
        alert("alice").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(CB + "?status=notok&ecode=82", response());
        assertEquals(1, facade().getAllAccounts().length);

        open("d?u=" + CB + "&n=alice");
        alert("alice").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(CB + "?status=ok", response());
        assertEquals(0, facade().getAllAccounts().length);

        // a push account, with an OTP record of the same key: both go once the server answered
        AuthServer server = new AuthServer(0);
        String url = "http://127.0.0.1:" + server.port() + "/otp/cprov";
        server.devices.put("carol", "c0ffee");
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2c3d4");
        f.addAccount("ver=2.0&user=carol&org=acme&name=Carol&exp=0&cred=c0ffee", url, "t1");
        f.provisionAccount(payload("carol", url, "0"), url, null, null);
        // dora's push account is the one that should remain, so the list can be checked to shrink
        // from 2 entries to 1.
        f.addAccount("ver=2.0&user=dora&org=acme&name=Dora&exp=0&cred=d00d", url, "t2");
        // the server answers only after the link's own refresh of the list has run
        CountDownLatch gate = new CountDownLatch(1);
        // Every request to the server now blocks on gate until countDown, so the app can be
        // inspected between its callback and the server's reply.
        server.http.removeContext("/");
        server.http.createContext("/", ex -> { try { gate.await(); } catch (InterruptedException e) { } server.handle(ex); });
        MainActivity a = open("d?u=" + CB + "&n=carol");
        alert("carol").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The callback is answered before the server has replied, and the list still shows two
        // entries.
        assertEquals(CB + "?status=ok", response());
        ListView shown = a.findViewById(R.id.listview_accounts);
        assertEquals(2, shown.getCount());
        gate.countDown();
        // Releasing the gate lets the delete reach the server; once the device is gone and one
        // account remains, the list has refreshed to dora alone.
        await(() -> server.devices.isEmpty() && f.getAllAccounts().length == 1 ? true : null);
        assertEquals(1, shown.getCount());
        assertEquals("dora", ((AccountEntry) shown.getAdapter().getItem(0)).user);
        server.stop();
    }

    @Test
    public void sAddsThePushCredential() throws Exception {
        // the device id that the push account keeps (a real device has one)
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2c3d4");
        // c is encoded so the credential's own & and = stay inside one parameter.
        String cred = URLEncoder.encode("ver=2.0&user=carol&org=acme&name=Carol&exp=0&cred=c0ffee&secure=true");
        open("s?u=" + CB + "&url=https://push.example.com/prov&c=" + cred);
        assertEquals(CB + "?status=ok", response());
        AccountEntry e = facade().getAllAccounts()[0];
        assertEquals("carol", e.user);
        assertNotNull(e.getAuthenticatorRecord());

        open("s?u=" + CB + "&url=https://push.example.com/prov&c=" + URLEncoder.encode("user=dan"));
        // A credential with only a user field is refused with ecode 42.
        assertEquals(CB + "?status=notok&ecode=42", response());
    }
}
