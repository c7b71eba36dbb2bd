/*
 * Builds the account list: it loads every OTP and Authenticator account from the facade's store
 * and wraps each in an AccountEntry. An Authenticator entry whose key equals an entry already
 * listed is merged into it rather than added. The list is then sorted by an AccountComparator and
 * returned as an AccountEntry array.
 */
package auth.accounts;

import store.TokenStore;

import java.util.ArrayList;
import java.util.Collections;

import app.accounts.AccountType;
import app.auth.AuthFacade;

public final class AccountListTask extends tasks.EngineTask {
    public final AuthFacade accountStore;

    @Override
    public final Object execute() throws TokenException {
        TokenStore store = this.accountStore.store;
        Account[] otpAccounts = store.getAccounts(AccountType.OTP);
        Account[] authAccounts = store.getAccounts(AccountType.Authenticator);
        ArrayList<AccountEntry> accounts = new ArrayList<>();
        // OTP entries go in first, so an Authenticator account is merged into the OTP entry with
        // the same key when one exists.
        for (Account otpAccount : otpAccounts) accounts.add(new AccountEntry(otpAccount));
        for (Account otpAccount : authAccounts) {
            AccountEntry entry = new AccountEntry(otpAccount);

            AccountEntry match = null;
            for (AccountEntry account : accounts) {
                if (account.getKey().equals(entry.getKey())) {
                    match = account;
                    break;
                }
            }
            if (match == null) {
                accounts.add(entry);

            } else {
                // When merged, the Authenticator side's expiry, server rsup, provider version,
                // uses left and creation fields replace the OTP entry's values, and its record
                // fills the second slot.
                match.expiry = entry.expiry;
                match.serverRsup = entry.serverRsup;
                match.providerVersion = entry.providerVersion;
                match.usesLeft = entry.usesLeft;
                match.creationTime = entry.creationTime;
                match.addRecord(entry.getAuthenticatorRecord());
            }
        }
        Collections.sort(accounts, new sorting.AccountComparator(1, store));
        AccountEntry[] entryArr = new AccountEntry[accounts.size()];
        return accounts.toArray(entryArr);
    }

    public AccountListTask(AuthFacade companion) {
        this.accountStore = companion;
    }
}
