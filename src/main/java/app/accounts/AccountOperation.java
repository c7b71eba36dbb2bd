/*
 * Runs one delete or one load against the encrypted accounts table for an id and an account type,
 * and which one it runs is fixed by the constructor that built it. AccountStore creates one per
 * call and casts the untyped result of execute: an Integer row count for a delete, or a
 * deserialized account (or null) for a load.
 */
package app.accounts;

import net.sqlcipher.Cursor;

import crypto.HashUtils;

public final class AccountOperation {

  // 0 deletes the account, 1 loads it.
  public final int operation;
  public final AccountType type;
  public final String id;
  public final AccountStore store;

  /**
   * Only the argument order picks the mode: store, type, id loads.
   */
  public AccountOperation(AccountStore accountStore, AccountType accountType, String id) {
    this.operation = 1;
    this.type = accountType;
    this.id = id;
    this.store = accountStore;
  }

  /**
   * Store, id, type deletes.
   */
  public AccountOperation(AccountStore accountStore, String id, AccountType accountType) {
    this.operation = 0;
    this.id = id;
    this.type = accountType;
    this.store = accountStore;
  }

  public final Object execute() {
    switch (operation) {
      case 0: {
        String accountId = id;
        AccountType type = this.type;
        AccountStore store = this.store;

        // Matches on the type's label, so the count is 0 when no row has that id and type.
        int deletedRows = store.database.delete("accounts",
            "id=? AND type=?", new String[]{accountId, type.label});

        return Integer.valueOf(deletedRows);
      }
      case 1:
      // Any operation other than 0 loads. Types other than Authenticator and OTP run no query and
      // return null.
      default: {
        AccountType type = this.type;
        String accountId = id;
        AccountStore store = this.store;

        Object target = null;
        Cursor cursor = null;
        try {
          String[] COLUMNS = AccountStore.COLUMNS;
          if (AccountType.Authenticator == type) {
            cursor = store.database.query("accounts",
                COLUMNS, "id=? AND type=?", new String[]{accountId, "Authenticator"}, null, null, null);

            // Only the first row is read, and UNIQUE(id, type) allows at most one; an empty cursor
            // leaves target null.
            if (cursor.moveToFirst()) {
              String data = cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[1]));
              target = HashUtils.deserialize(data);
            }
          } else if (AccountType.OTP == type) {
            cursor = store.database.query("accounts",
                COLUMNS, "id=? AND type=?", new String[]{accountId, "OTP"}, null, null, null);

            if (cursor.moveToFirst()) {
              String data = cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[1]));
              target = HashUtils.deserializeOtp(data);
            }
          }
          return target;
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }
  }
}
