package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The scan history: details found later are added to the newest entry for the same text. */
public final class DatabaseUtil {
    public final Context context;

    public DatabaseUtil(Context context) {
        this.context = context;
    }

    /** Appends details to the newest row for itemId (" : " between), or adds a row if there is none. */
    public void addHistoryItemDetails(String itemId, String details) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new HistoryDbHelper(context).getWritableDatabase();
            cursor = db.query("history", new String[]{"id", "details"}, "text=?", new String[]{itemId},
                    null, null, "timestamp DESC", "1");
            ContentValues values = new ContentValues();
            if (cursor.moveToNext()) {
                String old = cursor.getString(1);
                values.put("details", old == null || old.isEmpty() ? details : old + " : " + details);
                db.update("history", values, "id=?", new String[]{cursor.getString(0)});
            } else {
                values.put("text", itemId);
                values.put("display", itemId);
                values.put("timestamp", System.currentTimeMillis());
                values.put("details", details);
                db.insert("history", null, values);
            }
        } finally {
            closeDatabase(cursor, db);
        }
    }

    public static void closeDatabase(Cursor cursor, SQLiteDatabase db) {
        if (cursor != null) {
            cursor.close();
        }
        if (db != null) {
            db.close();
        }
    }
}
