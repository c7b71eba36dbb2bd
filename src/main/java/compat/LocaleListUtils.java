package compat;

import android.os.LocaleList;

public final class LocaleListUtils {
    /** Same locales in the same order. */
    public static boolean areEqual(LocaleList a, LocaleList b) {
        return a == null ? b == null : a.equals(b);
    }
}
