package app.accounts;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import security.SecurityConfig;

public final class AccountsDatabaseHelper extends SQLiteOpenHelper {

  public static final String[] COLUMNS = {"id", "data", "type"};

  public final Context context;

  public AccountsDatabaseHelper(Context context) {
    // Version 7. An existing file at a lower version runs onUpgrade, which copies it into
    // "AccountsV2".
    super(context, "Accounts", null, 7);
    this.context = context;
    // WAL lets onUpgrade's own connection read the file while the upgrade transaction holds it.
    setWriteAheadLoggingEnabled(true);
  }

  @Override
  public final void onCreate(SQLiteDatabase database) {
    // UNIQUE(id, type) allows the same id once per account type.
    database.execSQL(
        "CREATE TABLE accounts (id TEXT, data TEXT, type TEXT, UNIQUE(id, type) )");
  }

  // Exports the plain "Accounts" database into the encrypted "AccountsV2" database.
  @Override
  public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    Context context = this.context;
    File dbOld = context.getDatabasePath("Accounts");
    File dbNew = context.getDatabasePath("AccountsV2");
    String key = SecurityConfig.getKey(context);

    net.sqlcipher.database.SQLiteDatabase sqliteDB = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(dbOld, "", null);
    try {
      String exportQuery = String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'",
          dbNew.getAbsolutePath(), key);

      sqliteDB.rawExecSQL(exportQuery);
      // sqlcipher_export copies the schema and rows of the main database into the attached one.
      sqliteDB.rawExecSQL("select sqlcipher_export('encrypted')");
      sqliteDB.rawExecSQL("DETACH DATABASE encrypted");
    } catch (Exception e) {
      Log.e("CommonDBHelper", "CommonDBHelper: " + e.getMessage());
      // A failed export must not pass for a done one: the half-written "AccountsV2" goes, and the
      // upgrade fails, so the plain databases (and their accounts) stay for the next start.
      SQLiteDatabase.deleteDatabase(dbNew);
      throw new SQLException("Unable to export the accounts into AccountsV2", e);
    } finally {
      sqliteDB.close();
    }
  }
}
