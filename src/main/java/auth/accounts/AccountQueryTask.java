/*
 * Runs one of three account lookups chosen by operation on an untyped target. Operation 0 deletes
 * and operation 1 finds the OTP account stored under the given key through a TokenEngine. Any
 * other value lists every AccountEntry from an AuthFacade whose accounts accept the given host.
 */
package auth.accounts;

import otp.TokenEngine;

import java.util.Vector;

import app.accounts.AccountType;
import app.auth.AuthFacade;

public final class AccountQueryTask extends tasks.EngineTask {
    public final String domain;
    public final Object target;
    public final int operation;

    @Override
    public final Object execute() throws TokenException {
        // The delete and find operations act only on OTP accounts.
        AccountType accountType = AccountType.OTP;
        Object source = this.target;
        String host = this.domain;
        switch (this.operation) {
            // target must be a TokenEngine for operations 0 and 1 and an AuthFacade otherwise, or
            // the cast fails.
            case 0:
                if (host != null) {
                    ((TokenEngine) source).accountStore.deleteAccount(host, accountType);
                    return null;
                }
                // A null key fails with code 34; a blank host in the listing case fails with code
                // 31 instead.
                throw ErrorFactory.create(34);
            case 1:
                if (host != null) {
                    return ((TokenEngine) source).accountStore.findAccount(host, accountType);
                }
                throw ErrorFactory.create(34);
            default:
                if (host == null || host.trim().length() == 0) {
                    throw ErrorFactory.create(31);
                }
                AccountEntry[] accounts = ((AuthFacade) source).getAllAccounts();
                Vector matching = new Vector();
                int i = 0;
                for (int i2 = 0; i2 < accounts.length; i2++) {
                    Account authAccount = accounts[i2].toAuthenticatorAccount();
                    Account otpAccount = accounts[i2].toOtpAccount();
                    // A side with no record counts as matching, so an entry is kept when each
                    // record it has accepts the host.
                    boolean authMatches = authAccount == null || authAccount.matchesHost(host);
                    boolean otpMatches = otpAccount == null || otpAccount.matchesHost(host);
                    if (authMatches && otpMatches) {
                        matching.addElement(accounts[i2]);
                    }
                }
                int size = matching.size();
                AccountEntry[] matches = new AccountEntry[size];
                // Copies the matches into a typed array, keeping the order of getAllAccounts.
                while (i < size) {
                    matches[i] = (AccountEntry) matching.elementAt(i);
                    i++;
                }
                return matches;
        }
    }

    public AccountQueryTask(final Object o, final String domain, final int operation) {
        this.operation = operation;
        this.domain = domain;
        this.target = o;
    }
}
