/*
 * Opens the SQLCipher "AccountsV2" database at version 8, with one accounts table unique on id and
 * type. Every construction also deletes the plain "ArcotOTP" and "Accounts" files when they exist.
 */
package app.accounts;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public final class AccountsDatabase extends SQLiteOpenHelper {
  public final Context context;

  public AccountsDatabase(Context context) {
    super(context, "AccountsV2", null, 8);
    this.context = context;

    // Removes the legacy plain databases.
    File databasePathOtp = context.getDatabasePath("ArcotOTP");
    File databasePathAccounts = context.getDatabasePath("Accounts");
    if (databasePathOtp.exists()) {
      databasePathOtp.delete();
    }
    if (databasePathAccounts.exists()) {
      databasePathAccounts.delete();
    }
  }

  @Override
  public final void onCreate(SQLiteDatabase database) {
    // "if not exists" tolerates a table that the export from plain "Accounts" already copied in.
    database.execSQL("CREATE TABLE if not exists accounts (id TEXT, data TEXT, type TEXT, UNIQUE(id, type) )");
  }

  /**
   * Upgrades change nothing; the existing table is kept.
   */
  @Override
  public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
  }
}
