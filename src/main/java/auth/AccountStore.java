package auth;

import app.accounts.AccountType;
import auth.accounts.Account;

/** Where accounts are kept, one row per key and type. */
public interface AccountStore {
    void save(Account account);

    Account get(String id, AccountType type);

    Account[] getAll(AccountType type);

    void remove(String id, AccountType type) throws Exception;
}
