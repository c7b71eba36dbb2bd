package androidx.activity.result;

/** String joins used by the parsers. */
public final class d_2 {
    public static String f(String a, String b) {
        return a + b;
    }

    public static String g(String a, String b, String c) {
        return a + b + c;
    }

    /** Reports an entry that can't be handled here. */
    public static void m(Object entry) {
        android.util.Log.w("d_2", "unexpected entry " + entry);
    }
}
