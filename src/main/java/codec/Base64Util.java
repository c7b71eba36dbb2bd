package codec;

import android.util.Base64;

/** Base64 text codec (built as kind 1 or 28 by its holders). */
public final class Base64Util {
    public final int kind;

    public Base64Util(int kind) {
        this.kind = kind;
    }

    /** Reads standard or URL-safe text, with or without padding. */
    public static byte[] decode(String text) {
        return Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }
}
