/*
 * Opens the plain "ArcotOTP" database at version 6 so that its create or upgrade step runs, then
 * returns the typed "Accounts" database of a lazily created AccountsDatabaseHelper instead.
 * AccountStore opens it once to trigger the migration and closes it. It then calls the export on
 * the accountsDatabase field, so that field is still used after close.
 */
package app.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import auth.accounts.Account;

import crypto.HashUtils;

public final class LegacyDatabaseHelper extends SQLiteOpenHelper {
  public final AccountStore store;

  public final Context context;
  public AccountsDatabaseHelper accountsDatabase = null;


  public LegacyDatabaseHelper(AccountStore store, Context context) {
    super(context, "ArcotOTP", null, 6);
    this.store = store;
    this.context = context;
  }

  @Override
  public final synchronized void close() {
    // Expects accountsDatabase to be set, which either get method or onCreate ensures.
    accountsDatabase.close();
    super.close();
  }

  @Override
  public final SQLiteDatabase getReadableDatabase() {
    if (accountsDatabase == null) {
      accountsDatabase = new AccountsDatabaseHelper(context);
    }
    // The result is discarded: the call only opens "ArcotOTP" writable so that its onCreate or
    // onUpgrade runs before "Accounts" is returned.
    super.getWritableDatabase();
    return accountsDatabase.getReadableDatabase();
  }

  @Override
  public final SQLiteDatabase getWritableDatabase() {
    if (accountsDatabase == null) {
      accountsDatabase = new AccountsDatabaseHelper(context);
    }
    super.getWritableDatabase();
    return accountsDatabase.getWritableDatabase();
  }

  @Override
  public final void onCreate(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE accounts (id TEXT UNIQUE, data TEXT)");
    // Creates the helper here too, so close finds one even on a fresh install.
    accountsDatabase = new AccountsDatabaseHelper(context);
  }

  // Moves the legacy rows into the typed "Accounts" database: rows that parse as
  // OTP accounts are tagged OTP, all others Authenticator.
  @Override
  public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Versions below 5 have their table dropped and recreated empty, so their rows are not carried
    // over.
    if (oldVersion < 5) {
      database.execSQL("DROP TABLE IF EXISTS accounts");
      this.onCreate(database);
    } else {
      if (accountsDatabase == null) {
        accountsDatabase = new AccountsDatabaseHelper(context);
      }
      SQLiteDatabase writableDatabase = accountsDatabase.getWritableDatabase();

      String[] COLUMNS = AccountStore.COLUMNS;
      Cursor cursor = database.query("accounts",
          COLUMNS, null, null, null, null, null);

      if (cursor.moveToFirst()) {
        do {
          String id = cursor.getString(cursor.getColumnIndex(COLUMNS[0]));
          String dataString = cursor.getString(cursor.getColumnIndex(COLUMNS[1]));

          ContentValues values = new ContentValues(3);

          String[] ACCOUNTS_COLUMNS = AccountsDatabaseHelper.COLUMNS;
          values.put(ACCOUNTS_COLUMNS[0], id);
          values.put(ACCOUNTS_COLUMNS[1], dataString);

          Account account = null;
          try {
            account = HashUtils.deserializeOtp(dataString);
          } catch (Exception ignored) {
          }

          String key;
          String value;
          if (account == null) {
            key = ACCOUNTS_COLUMNS[2];
            value = "Authenticator";
          } else {
            key = ACCOUNTS_COLUMNS[2];
            value = "OTP";
          }
          values.put(key, value);

          // Android's insert returns -1 instead of throwing on a constraint failure, so a row
          // whose id and type already exist in "Accounts" is skipped and the loop goes on.
          writableDatabase.insert(
              "accounts", null, values);

        } while (cursor.moveToNext());
        // Legacy rows are cleared only after the loop ends, and only when there was at least one
        // row.
        database.delete("accounts", null, null);
      }
      cursor.close();
    }
  }
}
