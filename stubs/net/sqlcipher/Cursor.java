// Stand-in for SQLCipher's net.sqlcipher.Cursor: a plain android.database.Cursor.
package net.sqlcipher;

public class Cursor extends android.database.CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
