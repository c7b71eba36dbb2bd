package store;

import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;

import java.util.LinkedHashMap;
import java.util.Map;

import app.accounts.AccountStore;
import app.accounts.AccountType;
import app.fragments.DeleteAccountListener;
import auth.accounts.Account;
import auth.accounts.ErrorFactory;
import auth.accounts.TokenException;
import dialogs.DialogUtils;

/**
 * Kind 20: a token's values (::KEY=VALUE:: data, see otp.ProvisioningUri) and, over database, the
 * accounts. Kind 26: the answer to a device deletion (target: the DeleteAccountListener); run() on
 * the UI thread once the server answered hides the progress, then refreshes the list or, when the
 * deletion failed, shows ERROR.
 */
public class TokenStore implements Runnable {
    public final int kind;
    public final Object target;
    public AccountStore database;
    public final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    public boolean failed;

    public TokenStore(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public static void log(String s) {
        System.out.println("TokenStore: " + s);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getValue(String key) {
        return get(key);
    }

    public void setValue(String key, String value) {
        put(key, value);
    }

    public String[] getKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder("::");
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append("::");
        }
        return sb.toString();
    }

    /** Binds a token to secure storage: the clear keys a session derived with the PIN never stay in it. */
    public void bind(TokenStore token) throws TokenException {
        if (token == null) {
            throw ErrorFactory.create(37);
        }
        token.values.remove("PDK_");
        token.values.remove("PDKA");
        token.values.remove("PDKB");
    }

    /** A token must hold its protected key (UDK_, or UDKA and UDKB). */
    public void verifyKeys(TokenStore token) throws TokenException {
        if (token == null || token.get("UDK_") == null && (token.get("UDKA") == null || token.get("UDKB") == null)) {
            throw ErrorFactory.create(37);
        }
    }

    public void saveAccount(Account account) throws TokenException {
        try {
            database.save(account);
        } catch (RuntimeException e) {
            throw ErrorFactory.wrap(1, e);
        }
    }

    public Account getAccount(String id, AccountType type) throws TokenException {
        try {
            return database.get(id, type);
        } catch (RuntimeException e) {
            throw ErrorFactory.wrap(1, e);
        }
    }

    /** Account keys are kept in lower case. */
    public Account findAccount(String key, AccountType type) throws TokenException {
        return getAccount(key.toLowerCase(), type);
    }

    public void deleteAccount(String id, AccountType type) throws TokenException {
        try {
            database.remove(id, type);
        } catch (Exception e) {
            throw ErrorFactory.wrap(34, e);
        }
    }

    public Account[] getAccounts(AccountType type) throws TokenException {
        try {
            return database.getAll(type);
        } catch (RuntimeException e) {
            throw ErrorFactory.wrap(1, e);
        }
    }

    @Override
    public void run() {
        DeleteAccountListener listener = (DeleteAccountListener) target;
        DialogUtils.hideProgress();
        if (failed) {
            Toast.makeText(listener.owner.getActivity(), listener.owner.getResources().getString(R.string.ERROR), Toast.LENGTH_LONG).show();
        } else {
            listener.owner.refresh();
        }
    }
}
