/*
 * Generates a one-time password for a stored OTP account. It finds the account by key, rejects a
 * missing or expired one, decides from the MPL_ attribute whether the caller's PIN is needed,
 * binds the account's store to the engine's secure store, and asks a session on that store for the
 * code. It then updates the use time and count, saves the account, and keeps the state table in
 * otpState for the caller.
 */
package auth.accounts;

import crypto.HashUtils;
import otp.TokenEngine;
import store.TokenStore;

import java.util.Date;
import java.util.Hashtable;

import app.accounts.AccountType;

public final class OtpGenerateTask extends tasks.EngineTask {
    public final String accountKey;
    /**
     * Starts null and is filled by execute with the state passed to generateOtp, so a caller can
     * read it after the task runs.
     */
    public Hashtable otpState;
    public final String pin;
    public final TokenEngine engine;

    @Override
    public final Object execute() throws TokenException {
        String key = this.accountKey;
        if (key == null) {
            throw ErrorFactory.create(34);
        }
        TokenEngine companion = this.engine;
        // A null key and an unknown key both fail with code 34.
        Account account = companion.accountStore.findAccount(key, AccountType.OTP);
        if (account == null) {
            throw ErrorFactory.create(34);
        } else if (account.expiryTime - new Date().getTime() < 0) {
            throw ErrorFactory.create(44);
        } else {
            // only MPL_=0 accounts work without a PIN
            boolean pinRequired;
            try {
                // A missing or non-numeric MPL_ attribute makes parseInt throw, and the code then
                // falls back to requiring a PIN.
                pinRequired = Integer.parseInt(account.getAttribute("MPL_")) != 0;
            } catch (Exception ex) {
                System.out.println("No MPL attrib set! ");
                pinRequired = true;
            }
            byte[] pinBytes;
            if (pinRequired) {
                if (pin == null) {
                    throw ErrorFactory.create(35);
                }
                char[] pinChars = pin.toCharArray();
                // An empty PIN string is refused with code 35, the same code as a null one.
                if (pinChars == null || pinChars.length == 0) {
                    throw ErrorFactory.create(35);
                }
                pinBytes = TokenEngine.toBytes(pin.toCharArray());
            } else {
                // Accounts with MPL_ equal to 0 use the same fixed literal that
                // AccountProvisionTask stores for them.
                pinBytes = TokenEngine.toBytes("7356278".toCharArray());
            }
            TokenStore tokenStore = account.store;
            companion.secureStore.bind(tokenStore);
            Hashtable state = otpState;
            if (state == null) {
                state = new Hashtable();
            }
            if (("totp").equalsIgnoreCase(account.accountType)) {
                try {
                    // Hashtable rejects a null value, so when DLTA is absent the put throws, the
                    // exception is swallowed and the state stays as it was.
                    state.put("DLTA", account.getAttribute("DLTA"));
                } catch (Exception ex) {
                }
            }
            String otp = HashUtils.openSession(tokenStore).generateOtp(pinBytes, state);
            // The store is bound again after generation and before saveAccount.
            companion.secureStore.bind(tokenStore);
            account.lastUsedTime = System.currentTimeMillis();
            ++account.useCount;
            companion.accountStore.saveAccount(account);
            this.otpState = state;
            return otp;
        }
    }

    public OtpGenerateTask(final TokenEngine companion, final String accountKey, final String pin) {
        this.accountKey = accountKey;
        this.pin = pin;
        this.engine = companion;
    }

}
