/*
 * Exercises AuthFacade's token engine directly on Robolectric's application: HOTP, TOTP and a
 * numeric CAP code built from provisioning strings, PIN handling, persistence read back through a
 * second AuthFacade, and the carrying over of two older SQLite databases into the current store.
 * payload() and hotp() build the provisioning string, whose store part is a list of NAME=value
 * fields between "::" separators. Expected codes follow RFC 4226 and RFC 6238 for this seed.
 */
package auth;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.accounts.AccountType;
import app.auth.AuthFacade;
import auth.accounts.Account;
import auth.accounts.AccountEntry;
import auth.accounts.TokenException;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static final String URL = "https://auth.example.com/prov";
    static final String SEED = "3132333435363738393031323334353637383930"; // "12345678901234567890"
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The name ends in "+Smith", which reads back as "alice Smith", and rsup=true reappears as the
     * RSUP attribute.
     */
    static String payload(String user, String store) {
        return "ver=2.0&user=" + user + "&name=" + user + "+Smith&url=https%3A%2F%2Fauth.example.com&exp=0&rsup=true&roam=false&store=::USER="
                + user + "::ORG_=acme::" + store + "::";
    }

    static String hotp(String mpl) {
        return "TYPE=hotp::DIGS=6::CTR_=0000000000000000::UDK_=" + SEED + "::MPL_=" + mpl;
    }

    static int code(TokenException e) {
        return e.errorCode;
    }

    @Test
    public void hotpFollowsRfc4226UnderThePinAndSurvivesARestart() throws Exception {
        AuthFacade facade = new AuthFacade(app);
        // MPL_=4 makes the PIN required.
        String key = facade.provisionAccount(payload("alice", hotp("4")), URL, null, "1234").getKey();
        assertEquals("alice::acme::auth.example.com", key);
        // The first code, at counter 0, is 755224; the wrong PIN below still uses up counter 1, so
        // its result differs from 287082 without raising.
        assertEquals("755224", facade.generateOtp(key, "1234", null));
        assertNotEquals("287082", facade.generateOtp(key, "9999", null)); // wrong PIN: a wrong code, no error
        try {
            // An empty PIN raises 35 and does not advance the counter, so CTR_ reads 2 after these
            // three calls.
            facade.generateOtp(key, "", null);
            fail();
        } catch (TokenException e) {
            assertEquals(35, code(e));
        }

        // A second facade over the same storage shows that the state was persisted, not only held
        // in memory.
        AuthFacade restarted = new AuthFacade(app);
        AccountEntry entry = restarted.getAllAccounts()[0];
        assertEquals("alice Smith", entry.displayName);
        assertEquals("hotp", entry.accountType);
        assertEquals("true", entry.getOtpRecord().attributes.get("RSUP"));
        assertEquals("0000000000000002", entry.getOtpRecord().getValue("CTR_"));
        assertNull(entry.getOtpRecord().getValue("PDK_"));
        assertNotEquals(SEED, entry.getOtpRecord().getValue("UDK_")); // the seed is kept under the PIN
        // Counter 2 gives 359152, and useCount 3 counts the three codes generated, the wrong-PIN
        // one included.
        assertEquals("359152", restarted.generateOtp(key, "1234", null));
        assertEquals(3, restarted.getAccount(key, AccountType.OTP).useCount);
    }

    @Test
    public void noPinAccountAndKeysXml() throws Exception {
        AuthFacade facade = new AuthFacade(app);
        String key = facade.provisionAccount(payload("bob", hotp("0")), URL, null, null).getKey();
        // With MPL_=0 a null PIN is accepted and the same seed gives 755224.
        assertEquals("755224", facade.generateOtp(key, null, null));
        // getKeysXml lists the store's field names in their stored order, numbered from key1.
        assertEquals("<keys><key1>USER</key1><key2>ORG_</key2><key3>TYPE</key3><key4>DIGS</key4><key5>CTR_</key5><key6>UDK_</key6><key7>MPL_</key7></keys>",
                facade.getKeysXml(facade.getAccount(key, AccountType.OTP)));
        try {
            facade.provisionAccount(payload("carol", hotp("4")), URL, null, null);
            fail();
        } catch (TokenException e) {
            assertEquals(35, code(e)); // a PIN-protected token needs a PIN
        }
    }

    @Test
    public void totpTakesTheServerClockOffset() throws Exception {
        AuthFacade facade = new AuthFacade(app);
        // An 8-digit TOTP with a 30 s step.
        String key = facade.provisionAccount(payload("dave", "TYPE=totp::DIGS=8::TSTP=30::TVAR=0::UDK_=" + SEED + "::MPL_=4"), URL, null, "1234").getKey();
        facade.updateOtpState(facade.getAccount(key, AccountType.OTP), "45", null); // the server's clock reads 45 s
        Hashtable state = new Hashtable();
        // Worked numbers: 45 / 30 = 1 and 59 / 30 = 1, so both instants fall in step 1; TIMELEFT
        // is the 60 s end of that step minus 45, which is 15.
        assertEquals("94287082", facade.generateOtp(key, "1234", state)); // RFC 6238, T = 59 s, same step
        assertEquals("15", state.get("TIMELEFT"));
    }

    @Test
    public void capCodeIsNumericAndTheAtcAdvances() throws Exception {
        AuthFacade facade = new AuthFacade(app);
        // ATC_ starts at 0001 in the store.
        String key = facade.provisionAccount(payload("erin", "TYPE=mc::AIP_=1000::ATC_=0001::CID_=80::IAD_=06010A03A4000000::PAN_=5413330089010434"
                + "::UDKA=0123456789ABCDEF::UDKB=FEDCBA9876543210::MPL_=4"), URL, null, "1234").getKey();
        Hashtable identify = new Hashtable();
        identify.put("mode", "identify");
        String first = facade.generateOtp(key, "1234", identify);
        assertTrue(first, first.matches("[0-9]+"));
        // Each generated code advances ATC_ by one: 0002 after the first identify, 0003 after the
        // second, 0004 after the respond call.
        assertEquals("0002", facade.getAccount(key, AccountType.OTP).store.getValue("ATC_"));
        assertNotEquals(first, facade.generateOtp(key, "1234", identify));
        Hashtable respond = new Hashtable();
        respond.put("mode", "respond");
        respond.put("challenge", "00001234");
        assertTrue(facade.generateOtp(key, "1234", respond).matches("[0-9]+"));
        assertEquals("0004", facade.getAccount(key, AccountType.OTP).store.getValue("ATC_"));
        respond.put("challenge", "123456789");
        try {
            facade.generateOtp(key, "1234", respond);
            fail();
        } catch (TokenException e) {
            assertEquals(56, code(e)); // challenge longer than 8 digits
        }
    }

    @Test
    public void legacyDatabasesAreCarriedIntoTheEncryptedOne() throws Exception {
        // The parent directory is created first because openOrCreateDatabase does not create it.
        app.getDatabasePath("Accounts").getParentFile().mkdirs();
        SQLiteDatabase typed = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Accounts"), null);
        // The typed database has a type column and version 6; the other one has only id and data
        // and version 5.
        typed.execSQL("CREATE TABLE accounts (id TEXT, data TEXT, type TEXT, UNIQUE(id, type) )");
        typed.execSQL("INSERT INTO accounts VALUES (?, ?, ?)", new Object[]{"carol::acme::old.example.com",
                "{\"user\":\"carol\",\"org\":\"acme\",\"domain\":\"old.example.com\",\"displayName\":\"Carol\"}", "Authenticator"});
        typed.setVersion(6);
        typed.close();
        SQLiteDatabase otp = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ArcotOTP"), null);
        otp.execSQL("CREATE TABLE accounts (id TEXT UNIQUE, data TEXT)");
        otp.execSQL("INSERT INTO accounts VALUES (?, ?)", new Object[]{"bob::acme::old.example.com",
                "{\"user\":\"bob\",\"org\":\"acme\",\"domain\":\"old.example.com\",\"displayName\":\"Bob\",\"accountType\":\"hotp\",\"store\":\"::USER=bob::ORG_=acme::"
                        + hotp("0") + "::\"}"});
        otp.setVersion(5);
        otp.close();

        AuthFacade facade = new AuthFacade(app);
        // Opening AuthFacade merges both, with Bob's OTP entry first and Carol's authenticator
        // entry second, and removes both old database files.
        AccountEntry[] all = facade.getAllAccounts();
        assertEquals(2, all.length);
        assertEquals("Bob", all[0].displayName);
        assertNotNull(all[0].getOtpRecord());
        assertEquals("Carol", all[1].displayName);
        assertNotNull(all[1].getAuthenticatorRecord());
        assertFalse(app.getDatabasePath("Accounts").exists());
        assertFalse(app.getDatabasePath("ArcotOTP").exists());
    }
}
