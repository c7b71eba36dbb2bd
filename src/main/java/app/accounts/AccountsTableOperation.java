/*
 * Runs one operation against the accounts table of an AccountStore's database, and kind decides
 * which. Kind 6 reads every row whose type column matches an AccountType and rebuilds an Account
 * from each row's data. Any other kind writes one Account as a row. The store and argument are
 * held, so run() can be called later; it returns an Account array for a read and null for a write.
 */
package app.accounts;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

import java.util.ArrayList;

import auth.accounts.Account;
import crypto.HashUtils;

/** One store operation on the accounts table: kind 6 all accounts of a type, kind 7 save (insert or replace the row). */
public final class AccountsTableOperation {
    public final AccountStore store;
    public final Object arg;
    public final int kind;

    public AccountsTableOperation(AccountStore store, Object arg, int kind) {
        this.store = store;
        this.arg = arg;
        this.kind = kind;
    }

    public Object run() {
        switch (kind) {
            case 6: {
                AccountType type = (AccountType) arg;
                ArrayList<Account> accounts = new ArrayList<>();
                // Index 1 of AccountStore.COLUMNS is parsed as the account and index 0 is only
                // logged, so that column order matters here.
                Cursor cursor = store.database.query("accounts", AccountStore.COLUMNS, "type=?", new String[]{type.label}, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        String data = cursor.getString(1);
                        try {
                            // OTP rows need their own deserializer. A row that throws a
                            // RuntimeException is logged and skipped, so one bad row does not lose
                            // the rest, and null results are dropped as well.
                            Account account = type == AccountType.OTP ? HashUtils.deserializeOtp(data) : HashUtils.deserialize(data);
                            if (account != null) {
                                accounts.add(account);
                            }
                        } catch (RuntimeException e) {
                            System.out.println("Skipping unreadable account " + cursor.getString(0) + ": " + e);
                        }
                    }
                } finally {
                    cursor.close();
                }
                return accounts.toArray(new Account[0]);
            }
            default: {
                Account account = (Account) arg;
                ContentValues values = new ContentValues(3);
                values.put("id", account.getAccountKey());
                values.put("data", HashUtils.serialize(account));
                values.put("type", account.type.label);
                // replace() is SQLite's insert-or-replace, so saving an account whose row already
                // conflicts on a unique key overwrites that row instead of failing.
                store.database.replace("accounts", null, values);
                return null;
            }
        }
    }
}
