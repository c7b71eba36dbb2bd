/*
 * Provides one entry point for device authentication, device registration and one-time-password
 * accounts, backed by an encrypted local account database and a network communication layer. The
 * constructor must run first: it stores an encrypted preference value, loads the database's native
 * libraries, fills shared DomainUtil settings and links the TokenStore, TokenEngine,
 * AccountManager and Communicator together. Authenticator accounts come from QR or URI data
 * through addAccount and provisionDevice, and OTP accounts through provisionAccount and the
 * TokenEngine tasks. Both kinds share one TokenStore and are matched by account key, so a single
 * AccountEntry can carry both records.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import app.accounts.AccountStore;
import app.accounts.AccountType;

import codec.Base64Util;

import communication.AuthException;
import communication.Communicator;
import communication.PinProvisionTask;
import communication.TaskRunner;

import crypto.CipherFactory;

import dialogs.DialogUtils;

import domain.DomainUtil;

import crypto.HashUtils;

import otp.TokenEngine;

import parser.AuthUri;

import provider.CryptoProvider;

import provisioning.AccountManager;
import provisioning.EventSource;
import provisioning.ProvisioningRequest;
import provisioning.ProvisioningUrl;

import store.TokenStore;

import auth.accounts.Account;
import auth.accounts.AccountEntry;
import auth.accounts.AccountListTask;
import auth.accounts.AccountProvisionTask;
import auth.accounts.AccountQueryTask;
import auth.accounts.ErrorFactory;
import auth.accounts.OtpGenerateTask;
import auth.accounts.TokenException;

import security.SecurityConfig;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Hashtable;

import javax.crypto.Cipher;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public final class AuthFacade {

    /**
     * Network layer for server calls. Every public server method checks it for null before use and
     * otherwise reports code 1.
     */
    public Communicator communicator = null;
    /**
     * Shared account database. The engine writes through this same instance, so saves made here
     * and by engine tasks land in one place.
     */
    public final TokenStore store;
    /**
     * Runs OTP tasks such as generation, queries, provisioning and key checks. It is wired to the
     * same store as this class.
     */
    public TokenEngine engine;
    /**
     * Keeps Authenticator accounts and supplies the Android context and device type that
     * addAccount records.
     */
    public AccountManager accountManager;

    /**
     * Setup order matters: the preference write comes first, then native libraries, then the
     * shared DomainUtil settings, and only then the objects that use them. Each new instance
     * replaces the static DomainUtil fields, so all instances share the latest values.
     */
    public AuthFacade(Context context) throws AuthException {

        EventSource eventManager = new EventSource();
        SharedPreferences.Editor editor = context.getSharedPreferences("Preference",
                Context.MODE_PRIVATE)
                .edit();
        // A null factory skips encryption, and a GeneralSecurityException is only logged. In both
        // cases null is written under "key".
        CipherFactory preference = SecurityConfig.getCipherFactory(context);
        String encryptedKey = null;
        if (preference != null) {
            try {
                // The ciphertext is stored as URL-safe Base64 so the raw bytes can be kept as a
                // preference string.
                encryptedKey = Base64.encodeToString(preference.getCipher(Cipher.ENCRYPT_MODE).doFinal("PLACEHOLDER_SECRET".getBytes()), Base64.URL_SAFE);
            } catch (GeneralSecurityException GSE) {
                Log.e("SecurityKey", "encrypt: " + GSE);
            }
        }
        editor.putString("key", encryptedKey);
        // commit writes synchronously, so the value is on disk before the database is opened
        // below.
        editor.commit();

        // SQLCipher needs its native libraries loaded before any encrypted database is opened, so
        // this must come before AccountStore is created.
        SQLiteDatabase.loadLibs(context);

        DomainUtil.eventSource = new EventSource("Authenticator");
        DomainUtil.codec = new Base64Util(28);
        DomainUtil.cryptoProvider = new CryptoProvider(1);
        store = new TokenStore(20, 0);
        store.database = new AccountStore(context);

        communicator = new Communicator(5, this);
        TokenEngine engine = new TokenEngine(context);
        AccountManager mgr = new AccountManager(context, eventManager);
        // Points the engine at the shared store rather than a store of its own, so OTP tasks and
        // this class see the same accounts.
        engine.accountStore = store;

        this.engine = engine;
        this.accountManager = mgr;

        // Dialogs get a main-looper Handler so UI work started from background communication
        // threads is posted to the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        DialogUtils dialog = new DialogUtils(context, handler);
        if (communicator != null) {
            communicator.owner = dialog;
        } else {
            throw new AuthException(1,
                    "No Communication layer implementation");
        }
    }


    /**
     * Builds the request table for authenticateUser. Every field except orgId must be present in
     * the JSON, because getString throws when a key is missing. Any failure, including a null user
     * response (Hashtable rejects null values), becomes AuthException code 1.
     */
    public static Hashtable parseAuthData(String qrCodeOutcome, String _userResp)
            throws AuthException {
        Hashtable datatable = new Hashtable();
        try {
            JSONObject jsonData;
            // Accepts two shapes. One is plain JSON. The other is a map-style dump whose first "="
            // is turned into ":", so "{data={...}}" becomes "{data:{...}}", which org.json's
            // lenient parser reads before the inner "data" object is taken.
            if (qrCodeOutcome.contains("{data=")) {
                String jsonAuthData = qrCodeOutcome.replaceFirst("=", ":");
                jsonData = new JSONObject(jsonAuthData).getJSONObject("data");
            } else {
                jsonData = new JSONObject(qrCodeOutcome);
            }

            String userID = jsonData.getString("userId");
            String orgId = jsonData.getString("orgId");
            String hostname = jsonData.getString("hostName");
            String txnId = jsonData.getString("txnId");
            String serverData = jsonData.getString("serverData");

            datatable.put("userId", userID);
            // An empty orgId falls back to "defaultorg", the same default that addAccount uses for
            // a blank org name.
            if (orgId == null || orgId.isEmpty()) {
                datatable.put("orgId", "defaultorg");
            } else {
                datatable.put("orgId", orgId);
            }
            datatable.put("hostName", hostname);
            datatable.put("txnId", txnId);
            datatable.put("serverData", serverData);
            datatable.put("userResponse", _userResp);
            // Marks the table as an authentication request for the communicator.
            datatable.put("REQUESTTYPE", "authenticateUser");
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new AuthException(1,
                    "Error while parsing " + "Authentication data");
        }
        return datatable;
    }

    /**
     * The outer catch also catches the AuthException thrown by the inner block, so every failure,
     * from parsing or from the network, reaches the caller as code 1 with the outer message.
     */
    public final void authenticateUser(String qrCodeOutcome, String _userResp) throws AuthException {
        Hashtable argobject = new Hashtable();
        try {
            argobject = parseAuthData(qrCodeOutcome, _userResp);
            try {
                if (communicator != null) {
                    communicator.authenticateUser(argobject);
                } else {
                    throw new AuthException(1,
                            "No Communication layer implementation");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AuthException(1,
                        "Error while authenticate User");
            }
        } catch (Exception ae) {
            ae.printStackTrace();
            throw new AuthException(1,
                    "Error while Authenticate User");
        }
    }

    /**
     * Sends a device deletion request built from a stored Authenticator account. A missing field
     * makes Hashtable.put throw, and that is reported as code 1 with the "device token" message.
     */
    public final void deleteDevice(Account account) throws AuthException {
        try {
            Hashtable deviceRegObj = new Hashtable();
            deviceRegObj.put("USER_ID", account.user);
            deviceRegObj.put("orgName", account.org);
            deviceRegObj.put("URL", account.url);
            deviceRegObj.put("NS", account.domain);
            // Device details travel in reused Account fields that addAccount fills. The expiry
            // field holds the uppercased android_id, profileName holds the device token, and
            // usesLeft, providerVersion and serverRsup hold the device type, OS and name.
            deviceRegObj.put("deviceId", account.expiry);
            deviceRegObj.put("deviceToken", account.profileName);
            deviceRegObj.put("deviceType", account.usesLeft);
            deviceRegObj.put("deviceOS", account.providerVersion);
            deviceRegObj.put("deviceName", account.serverRsup);
            try {
                if (communicator != null) {
                    communicator.deleteDevice(deviceRegObj);
                } else {
                    throw new AuthException(1,
                            "No Communication layer implementation");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AuthException(1,
                        "Error while deleting device");
            }
        } catch (Exception ae) {
            ae.printStackTrace();
            throw new AuthException(1,
                    "Error while deleting device token");
        }
    }

    /**
     * The supplied otpState table is handed to the task unchanged. TokenEngine.run executes the
     * task and returns its result, which for this task is the OTP string.
     */
    public final String generateOtp(String id, String pin, Hashtable otpState) throws TokenException {
        TokenEngine.log("Generating OTP for..." + HashUtils.mask(id));
        OtpGenerateTask task = new OtpGenerateTask(engine, id, pin);
        task.otpState = otpState;
        return (String) TokenEngine.run(task);
    }

    /**
     * OTP accounts are read through an engine query task (mode 1), while Authenticator accounts
     * are read straight from the AccountManager's store. Any other type returns null.
     */
    public final Account getAccount(String id, AccountType accountType) throws TokenException {
        if (accountType == AccountType.OTP) {
            TokenEngine.log("Getting account..." + HashUtils.mask(id));
            return (Account) TokenEngine.run(new AccountQueryTask(engine, id, 1));
        } else if (accountType == AccountType.Authenticator) {
            // A null id is rejected with code 34, the same code used for a null account elsewhere
            // in this class.
            if (id == null) {
                throw ErrorFactory.create(34);
            }
            return accountManager.tokenStore.getAccount(id, AccountType.Authenticator);
        }
        return null;
    }

    /**
     * Checked exceptions from the task pass through unchanged. Any other exception is wrapped as
     * code 1 before the outer catch rethrows it.
     */
    public final AccountEntry[] getAllAccounts() throws TokenException {
        try {
            TokenStore.log("Getting all accounts...");
            AccountListTask task = new AccountListTask(this);
            Object result;
            try {
                result = task.execute();
            } catch (TokenException e) {
                throw e;
            } catch (Exception e) {
                throw ErrorFactory.wrap(1, e);
            }
            return (AccountEntry[]) result;
        } catch (Throwable t) {
            // The caught Throwable, including a TokenException, propagates as-is.
            throw sneakyThrow(t);
        }
    }

    /**
     * Declares no checked exceptions, yet a TokenException from the query can still reach the
     * caller through sneakyThrow. Callers that need it must catch it explicitly.
     */
    public final AccountEntry[] getAllAccountsForNamespace(String namespace) {
        try {
            TokenStore.log("Getting all accounts for namespace..." + namespace);
            // Mode 2 makes AccountQueryTask list the accounts for one namespace. getAccount uses
            // mode 1 for a single account.
            AccountQueryTask task = new AccountQueryTask(this, namespace, 2);
            Object result;
            try {
                result = task.execute();
            } catch (TokenException e) {
                throw e;
            } catch (Exception e) {
                throw ErrorFactory.wrap(1, e);
            }
            return (AccountEntry[]) result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds XML with numbered tags. Two keys "a" and "b" give
     * "<keys><key1>a</key1><key2>b</key2></keys>". Keys are checked before and after they are
     * read, and a TokenException from a check reaches the caller unchanged.
     */
    public final String getKeysXml(Account account) throws TokenException {
        TokenEngine engine = this.engine;
        try {
            engine.keyStorage.verifyKeys(account.store);
            StringBuffer buffer = new StringBuffer("<keys>");
            try {
                String[] keys = HashUtils.parseKeys(account.store).getKeys();
                // Tag numbers start at 1, while the array index starts at 0, hence keys[i - 1].
                for (int i = 1; i <= keys.length; i++) {
                    String tag = "key" + i;
                    buffer.append("<" + tag + ">");
                    buffer.append(keys[i - 1]);
                    buffer.append("</" + tag + ">");
                }
            } catch (Exception e) {
                // Unreadable keys leave the list empty
            }
            StringBuffer result = buffer.append("</keys>");
            engine.keyStorage.verifyKeys(account.store);
            return result.toString();
        } catch (Exception e) {
            if (e instanceof TokenException) {
                throw (TokenException) e;
            }
            e.printStackTrace();
            throw ErrorFactory.create(1);
        }
    }

    /**
     * PIN and unlock code reach the task as char arrays, and a null stays null. After
     * provisioning, any stored Authenticator account with the same key is merged into the returned
     * entry.
     */
    public final AccountEntry provisionAccount(String qrData, String provisionUrl, String unlockCode,
                                               String pin)
            throws TokenException {
        char[] unlockCodeChars = unlockCode != null ? unlockCode.toCharArray() : null;
        char[] pinChars = pin != null ? pin.toCharArray() : null;
        TokenEngine.log("Provisioning Account...");
        Account account = (Account) TokenEngine.run(
                new AccountProvisionTask(engine, pinChars, provisionUrl, qrData, unlockCodeChars));
        Account linked = store.getAccount(account.getAccountKey(), AccountType.Authenticator);
        AccountEntry entry;
        if (linked == null) {
            entry = new AccountEntry(account);
        } else {
            entry = new AccountEntry(account);
            // Only the Authenticator record of the linked account is copied, so the entry holds
            // the new OTP account plus that record.
            entry.addRecord(new AccountEntry(linked).getAuthenticatorRecord());
        }
        return entry;
    }

    /**
     * Creates and saves an Authenticator account from an auth URI. Checks run in a fixed order:
     * blank provisioning URL (31), blank URI (32), unparsable URL (31), invalid URI (42 with the
     * parser's message), then expiry in the past (44).
     */
    public final void addAccount(String uri, String provisionUrl, String deviceToken) throws TokenException {
        AccountManager manager = accountManager;
        AccountManager.log("Provisioning Account...");
        boolean secureMode = true;
        // The provisioning URL is parsed by ProvisioningUrl and also stored as account.url. A blank
        // value and a parse failure both report code 31.
        if (!(provisionUrl != null && provisionUrl.trim().length() != 0)) {
            throw ErrorFactory.create(31);
        }
        if (!(uri != null && uri.trim().length() != 0)) {
            throw ErrorFactory.create(32);
        }
        ProvisioningUrl urlInfo;
        try {
            urlInfo = new ProvisioningUrl(provisionUrl);
        } catch (Exception e) {
            throw ErrorFactory.create(31);
        }
        AuthUri parsed = new AuthUri(uri);
        if (!parsed.valid) {
            throw new TokenException(42, parsed.error, null);
        }
        long now = new Date().getTime();
        String expiryValue = parsed.expiry;
        long expiryTime;
        if (expiryValue != null) {
            // The URI gives expiry in seconds, and it is converted to milliseconds. An expiry of
            // "100" gives 100000 ms, which is before now, so the check below rejects it with code
            // 44.
            expiryTime = Long.parseLong(expiryValue) * 1000L;
        } else {
            expiryTime = 0L;
        }
        // Both a missing expiry and an explicit zero get the default validity.
        if (expiryTime == 0L) {
            // Default validity of one year
            expiryTime = 31536000000L + now;
        }
        if (expiryTime - now < 0L) {
            throw ErrorFactory.create(44);
        }
        Account account = new Account(AccountType.Authenticator);
        String namespace = urlInfo.namespace;
        // The domain is resolved from the URL's namespace. The resolved value is set only when one
        // is found, while the raw namespace is always kept in account.domain.
        String resolvedDomain = DomainUtil.resolveDomain(namespace);
        if (resolvedDomain != null) {
            account.setResolvedDomain(resolvedDomain);
        }
        account.domain = namespace;
        String userId = parsed.userId;
        account.user = userId;
        String orgName = parsed.orgName;
        account.org = orgName;
        if (orgName == null || orgName.trim().length() == 0) {
            account.org = "defaultorg";
        }
        String displayName = parsed.displayName;
        // Without a display name, the user id is shown.
        account.displayName = displayName != null ? displayName : userId;
        account.url = provisionUrl;
        String tokenData = account.tokenData = parsed.tokenData;
        account.creationTime = now;
        account.lastUsedTime = now;
        account.expiryTime = expiryTime;
        account.useCount = 0;
        account.version = parsed.version;
        account.policy = parsed.policy;
        account.profileName = deviceToken;
        // The uppercased android_id is used as the device id, which deleteDevice later sends as
        // "deviceId".
        account.expiry = Settings.Secure.getString(manager.context.getContentResolver(),
                "android_id").toUpperCase();
        account.usesLeft = manager.deviceType;
        account.providerVersion = "Android";
        account.serverRsup = Build.DEVICE;
        account.tokenData = tokenData;
        String secureFlag;
        // Secure mode stays on only when the version is not "1.0" and the secure flag, after
        // trimming, is exactly "true". Version "2.0" with flag " true " keeps it on, while flag
        // "TRUE" or a missing flag turns it off.
        if ("1.0".equals(parsed.version) || (secureFlag = parsed.secureFlag) == null
                || !secureFlag.trim().equals("true")) {
            secureMode = false;
        }
        account.secureMode = secureMode;
        account.deleted = false;
        // Saved through the AccountManager's store, the same store getAccount reads for
        // Authenticator accounts.
        manager.tokenStore.saveAccount(account);
        Account linked = store.getAccount(account.getAccountKey(), AccountType.OTP);
        if (linked == null) {
            new AccountEntry(account);
        } else {
            new AccountEntry(account).addRecord(new AccountEntry(linked).getOtpRecord());
        }
    }


    /**
     * Reads the registration fields and runs a server check synchronously, then starts a
     * background thread and returns without waiting for it. A non-blank REQUESTTYPE other than
     * "null" chooses the PIN flow, and any other value chooses plain device provisioning.
     */
    public final void provisionDevice(Hashtable deviceRegObj) throws AuthException {
        if (communicator != null) {
            try {
                String pUrl = null,
                        pUserId = null,
                        pActCode = null,
                        dID = null,
                        dToken = null,
                        dType = null,
                        dOS = null,
                        dName = null;
                if (deviceRegObj.get("URL") != null) {
                    pUrl = (String) deviceRegObj.get("URL");
                }
                if (deviceRegObj.get("USER_ID") != null) {
                    pUserId = (String) deviceRegObj.get("USER_ID");
                }
                if (deviceRegObj.get("ACTIVATION_CODE") != null) {
                    pActCode = (String) deviceRegObj.get("ACTIVATION_CODE");
                }
                if (deviceRegObj.get("deviceId") != null) {
                    dID = (String) deviceRegObj.get("deviceId");
                }
                if (deviceRegObj.get("deviceToken") != null) {
                    dToken = (String) deviceRegObj.get("deviceToken");
                }
                if (deviceRegObj.get("deviceType") != null) {
                    dType = (String) deviceRegObj.get("deviceType");
                }
                if (deviceRegObj.get("deviceOS") != null) {
                    dOS = (String) deviceRegObj.get("deviceOS");
                }
                if (deviceRegObj.get("deviceName") != null) {
                    dName = (String) deviceRegObj.get("deviceName");
                }

                HttpURLConnection Connection = null;
                // A connection is used only when the table holds an HttpURLConnection under this
                // key, and otherwise it stays null.
                Object conObj = deviceRegObj.get("CONN_OBJEC");
                if (conObj instanceof HttpURLConnection) {
                    Connection = (HttpURLConnection) conObj;
                }
                String userIdForLogs = pUserId;
                if (userIdForLogs.length() > 4) {
                    userIdForLogs = pUserId.replaceAll("(?<!^.?).(?!.?$)", "*");
                }
                String actCodeForLog = pActCode;
                if (actCodeForLog.length() > 4) {
                    actCodeForLog = pActCode.replaceAll("(?<!^.?).(?!.?$)", "*");
                }
                // This check runs on the calling thread before either flow starts, so its failure
                // stops provisioning here.
                communicator.checkProvisioning(pUrl, pUserId, pActCode, Connection);
                Thread t = null;
                String userSelectedTemplate = (String) deviceRegObj.get("REQUESTTYPE");
                if (userSelectedTemplate != null && !userSelectedTemplate.equals("null") &&
                        userSelectedTemplate.trim().length() != 0) {
                    String enOtp = null;
                    StringBuffer pPinValue = null;
                    if (deviceRegObj.get("XML_OTP") != null) {
                        enOtp = (String) deviceRegObj.get("XML_OTP");
                    }
                    // The PIN flow needs an XML OTP value (else code 32), a PIN given as a
                    // StringBuffer (else 35) and a non-blank PIN type string (else 35).
                    if (enOtp == null || enOtp.trim().length() == 0) {
                        throw AuthException.fromCode(32);
                    }
                    if (deviceRegObj.get("PIN_VALUE") instanceof StringBuffer) {
                        // The PIN is copied into a new buffer, so the task gets its own instance.
                        pPinValue = new StringBuffer(deviceRegObj.get("PIN_VALUE").toString());
                    } else {
                        throw AuthException.fromCode(35);
                    }
                    if (!(deviceRegObj.get("PIN_TYPE") != null && deviceRegObj.get("PIN_TYPE") instanceof String && ((String) deviceRegObj.get("PIN_TYPE")).trim().length() != 0)) {
                        throw new AuthException(35,
                                " PINTYPE cannot be determined ");
                    }
                    // A missing or non-numeric MINPINLENGTH fails to parse and ends up as code 1.
                    // A negative value skips the length check. With minimum "4", the PIN "12 "
                    // trims to length 2 and is rejected.
                    int minLen = Integer.parseInt((String) deviceRegObj.get("MINPINLENGTH"));
                    if (minLen >= 0 && pPinValue.toString().trim().length() < minLen) {
                        throw new AuthException(35,
                                " Min PIN length is " + minLen);
                    }

                    PinProvisionTask runnable = new PinProvisionTask(communicator, enOtp, pUrl, pActCode, pPinValue, Connection, pUserId);
                    t = new Thread(runnable);


                } else {
                    Hashtable<String, String> requestData = new Hashtable<String, String>();

                    requestData.put("uid", pUserId);
                    requestData.put("deviceId", dID);
                    requestData.put("deviceToken", dToken);
                    requestData.put("deviceType", dType);
                    requestData.put("deviceOS", dOS);
                    requestData.put("deviceName", dName);
                    requestData.put("code", pActCode);
                    // The activation code is sent under both "code" and "act_code".
                    requestData.put("act_code", pActCode);
                    requestData.put("reqtype", "provisioning");
                    ProvisioningRequest request = new ProvisioningRequest(communicator, 0, pUrl, requestData, Connection);
                    t = new Thread(new TaskRunner(request, 0));


                }
                t.start();

            } catch (Exception ae) {
                // AuthExceptions keep their own code. Anything else, including runtime errors,
                // becomes code 1.
                if (ae instanceof AuthException) {
                    throw (AuthException) ae;
                }
                throw AuthException.fromCode(1);

            }
        } else {
            throw new AuthException(1,
                    "No Communication layer implementation");
        }
    }

    /**
     * Syncs an account's OTP state with server values, then saves it through the engine's store. A
     * null account gives code 34. Types other than totp and hotp change nothing but are still
     * saved.
     */
    public final void updateOtpState(Account account, String counter, String timeStr)
            throws TokenException {
        TokenEngine engine = this.engine;
        try {
            if (account == null) {
                throw ErrorFactory.create(34);
            }
            if ("totp".equalsIgnoreCase(account.accountType)) {
                // timeStr and counter are both in seconds. With counter "130" and timeStr "100",
                // delta = 130000 - 100000 = 30000 ms, which is stored under DLTA. A bad timeStr
                // parses outside the inner try and ends up as code 1, while a bad counter gives
                // code 38.
                long now = timeStr == null ? System.currentTimeMillis() : Long.parseLong(timeStr) * 1000L;
                try {
                    long serverTime = Long.parseLong(counter);
                    long delta = serverTime * 1000L - now;
                    account.setAttribute("DLTA", String.valueOf(delta));
                } catch (Exception e) {
                    throw ErrorFactory.create(38);
                }
            } else if ("hotp".equalsIgnoreCase(account.accountType)) {
                // The counter is left-padded to 16 characters, so "42" becomes "0000000000000042".
                // A longer counter keeps only its last 16 characters.
                String padded = "0000000000000000".concat(counter);
                account.store.setValue("CTR_", padded.substring(padded.length() - 16));
            }
            engine.accountStore.saveAccount(account);
        } catch (Exception e) {
            if (e instanceof TokenException) {
                throw (TokenException) e;
            }
            e.printStackTrace();
            throw ErrorFactory.create(1);
        }
    }

    public final void saveAccount(Account account) throws TokenException {
        // The log line is written before the null check, so a null account is logged as "null"
        // before code 34 is thrown.
        TokenStore.log(new StringBuilder("Saving account...")
                .append(account == null ? "null" : HashUtils.mask(account.getAccountKey())).toString());
        if (account == null) {
            throw ErrorFactory.create(34);
        }
        store.saveAccount(account);
    }


    /**
     * An entry with an Authenticator account first has its stored record sent through
     * deleteDevice. The local OTP account is removed only when an OTP account exists and no
     * Authenticator account with the same key is stored. Any failure becomes TokenException code
     * 1.
     */
    public final void deleteAccount(AccountEntry account) throws TokenException {
        try {
            Account a = account.toAuthenticatorAccount();
            if (a != null) {
                Account db_a = store.getAccount(account.getKey(), AccountType.Authenticator);
                deleteDevice(db_a);
            }

            a = store.getAccount(account.getKey(), AccountType.OTP);

            if (a != null) {
                Account db_a = store.getAccount(account.getKey(), AccountType.Authenticator);
                if (db_a == null) {
                    account.toOtpAccount();
                    engine.deleteAccount(account.getKey());
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new TokenException(1,
                    "unable to get all accounts", null);
        }

    }

    /**
     * Generic erasure turns the cast into a no-op, so the Throwable is rethrown as-is, checked or
     * not, without being declared. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
