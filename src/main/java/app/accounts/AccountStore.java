/*
 * Implements auth.AccountStore over the encrypted "AccountsV2" database, migrating any plain
 * legacy databases first when it is constructed. Single-account reads and deletes go through
 * AccountOperation; saves and bulk reads go through AccountsTableOperation.
 */
package app.accounts;

import android.content.Context;

import java.io.File;

import auth.accounts.Account;

import security.SecurityConfig;

import net.sqlcipher.database.SQLiteDatabase;

public final class AccountStore implements auth.AccountStore {

  public static final String[] COLUMNS = {"id", "data"};
  public final SQLiteDatabase database;

  public AccountStore(Context context) {
    // Legacy databases are migrated only while the encrypted one does not exist yet.
    if (!context.getDatabasePath("AccountsV2").exists()) {
      File accountsDbPathOld = context.getDatabasePath("Accounts");
      File arcotOtpDbPathOld = context.getDatabasePath("ArcotOTP");

      if (accountsDbPathOld.exists() || arcotOtpDbPathOld.exists()) {
        // Opening the legacy helper runs its version upgrade, which copies "ArcotOTP" rows into
        // the typed "Accounts" database. The helper is closed before the export below reopens
        // "Accounts" on its own connection.
        LegacyDatabaseHelper legacy = new LegacyDatabaseHelper(this, context);
        legacy.getWritableDatabase();
        legacy.close();
        // Rows the legacy step copied after "Accounts" was upgraded (or into a new "Accounts") go too.
        legacy.accountsDatabase.onUpgrade(null, 6, 7);
      }
    }

    // The AccountsDatabase constructor deletes the legacy files, so it must come after the
    // migration; the database is opened with the key from SecurityConfig.
    AccountsDatabase db = new AccountsDatabase(context);
    this.database = db.getWritableDatabase(SecurityConfig.getKey(db.context));
  }

  @Override
  public final void save(Account account) {
    new AccountsTableOperation(this, account, 7).run();
  }

  @Override
  public final Account get(String id, AccountType type) {
    return (Account) new AccountOperation(this, type, id).execute();
  }

  @Override
  public final Account[] getAll(AccountType type) {
    return (Account[]) new AccountsTableOperation(this, type, 6).run();
  }

  @Override
  public final void remove(String id, AccountType type) throws Exception {
    Integer res = (Integer) new AccountOperation(this, id, type).execute();
    // Unboxes the count; zero rows matching the id and type label raise the exception.
    if (res == 0) {
      throw new Exception("Unable to find the specified account");
    }
  }
}
