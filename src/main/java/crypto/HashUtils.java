package crypto;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.accounts.AccountType;
import auth.accounts.Account;
import auth.accounts.ErrorFactory;
import auth.accounts.TokenException;
import session.TokenSession;
import store.TokenStore;
import tokens.CvnKeyToken;
import tokens.SingleKeyToken;
import tokens.TimeKeyToken;
import tokens.TransactionTokenStore;

/**
 * Token data, key protection, masks for logs, and the stored form of accounts: a JSON object of
 * Account's public fields by name (attributes as an object, store as its ::KEY=VALUE:: data).
 */
public final class HashUtils {
    /** ::KEY=VALUE:: data into the token class its TYPE names (see otp.ProvisioningUri). */
    public static TokenStore parseStore(String data) throws TokenException {
        if (data == null || !data.startsWith("::")) {
            throw ErrorFactory.create(42);
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (String part : data.split("::")) {
            int eq = part.indexOf('=');
            if (part.length() > 0 && eq <= 0) {
                throw ErrorFactory.create(42);
            }
            if (eq > 0) {
                values.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        String type = String.valueOf(values.get("TYPE")).toLowerCase();
        TokenStore store = type.equals("mc") ? (values.containsKey("CAPR") ? new CvnKeyToken() : new TransactionTokenStore())
                : type.equals("totp") ? new TimeKeyToken() : new SingleKeyToken();
        store.values.putAll(values);
        return store;
    }

    public static TokenSession openSession(TokenStore store) {
        return new TokenSession(store);
    }

    /** XOR with a SHA-256 keystream of the secret: the same call decrypts; a wrong secret gives other bytes. */
    public static byte[] encrypt(byte[] data, byte[] secret) {
        byte[] out = data.clone(), block = null;
        for (int i = 0; secret != null && i < out.length; i++) {
            if (i % 32 == 0) {
                byte[] seed = Arrays.copyOf(secret, secret.length + 1);
                seed[secret.length] = (byte) (i / 32);
                block = sha256(seed);
            }
            out[i] ^= block[i % 32];
        }
        return out;
    }

    /** A parsed copy of a token's values. */
    public static TokenStore parseKeys(TokenStore store) throws TokenException {
        return parseStore(store.serialize());
    }

    /** For logs: the first and last two characters only. */
    public static String mask(String s) {
        if (s == null) {
            return "null";
        }
        return s.length() <= 4 ? maskOf(s.length()) : overlay(s, maskOf(s.length() - 4), 2, s.length() - 2);
    }

    public static String maskOf(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    public static String overlay(String s, String with, int start, int end) {
        return s.substring(0, start) + with + s.substring(end);
    }

    /** SHA-256 as lower-case hex (the account image file name). */
    public static String hash(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String serialize(Account account) {
        JSONObject o = new JSONObject();
        try {
            for (Field f : Account.class.getFields()) {
                Object v = f.get(account);
                if (v != null && (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
                    o.put(f.getName(), v instanceof TokenStore ? ((TokenStore) v).serialize() : v instanceof Map ? new JSONObject((Map) v) : v);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    public static Account deserialize(String data) {
        return read(new Account(AccountType.Authenticator), data);
    }

    /** Null when the data holds no token (a push account's row). */
    public static Account deserializeOtp(String data) {
        Account account = read(new Account(AccountType.OTP), data);
        return account.store == null ? null : account;
    }

    /**
     * The older OTP app's account data: the same JSON, where "store" (the token data) is required and
     * user, org and accountType default to the token's USER, ORG_ and TYPE.
     */
    public static Account parseAccountData(String json) throws TokenException {
        try {
            return read(new Account(new JSONObject(json).getString("store")), json);
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(42, e);
        }
    }

    public static Account read(Account account, String data) {
        try {
            JSONObject o = new JSONObject(data);
            for (Field f : Account.class.getFields()) {
                String n = f.getName();
                Class t = f.getType();
                if (o.has(n) && (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
                    f.set(account, t == TokenStore.class ? parseStore(o.getString(n)) : t == Hashtable.class ? table(o.getJSONObject(n))
                            : t == long.class ? o.getLong(n) : t == int.class ? o.getInt(n) : t == boolean.class ? o.getBoolean(n) : o.getString(n));
                }
            }
            return account;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable account data", e);
        }
    }

    public static Hashtable table(JSONObject o) throws Exception {
        Hashtable table = new Hashtable();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            table.put(k, o.getString(k));
        }
        return table;
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
