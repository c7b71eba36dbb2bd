// Stand-in for SQLCipher's SQLiteDatabase over android.database.sqlite: encryption can't run on the JVM, so the passphrase is taken and not used; sqlcipher_export is carried out.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    public interface CursorFactory {
    }

    public final android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    /** ATTACH's KEY clause is dropped; "select sqlcipher_export('db')" copies main's tables and rows into db. */
    public void rawExecSQL(String sql) {
        Matcher m = Pattern.compile("(?i)select\\s+sqlcipher_export\\('(\\w+)'\\)").matcher(sql.trim());
        if (!m.matches()) {
            db.execSQL(sql.replaceAll("(?i)\\s+KEY\\s+'[^']*'\\s*$", ""));
            return;
        }
        String into = m.group(1);
        android.database.Cursor c = db.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        try {
            while (c.moveToNext()) {
                db.execSQL(c.getString(1).replaceFirst("(?i)^CREATE TABLE\\s+(if not exists\\s+)?", "CREATE TABLE IF NOT EXISTS " + into + "."));
                db.execSQL("INSERT OR IGNORE INTO " + into + "." + c.getString(0) + " SELECT * FROM main." + c.getString(0));
            }
        } finally {
            c.close();
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
        return new Cursor(db.query(table, columns, selection, args, groupBy, having, orderBy));
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public void close() {
        db.close();
    }
}
