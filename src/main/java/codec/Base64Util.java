package codec;

import android.util.Base64;

/** Base64 text codec; kind 1 is URL-safe, kind 28 the standard alphabet. */
public final class Base64Util {
    public final int kind;

    public Base64Util(int kind) {
        this.kind = kind;
    }

    public final String encode(byte[] data) {
        return Base64.encodeToString(data, (kind == 1 ? Base64.URL_SAFE : 0) | Base64.NO_WRAP);
    }

    /** Reads standard or URL-safe text, with or without padding. */
    public static byte[] decode(String text) {
        return Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }
}
