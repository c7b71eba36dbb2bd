package compat;

import android.os.LocaleList;

/** A list of locales in order of preference. */
public final class LocaleListCompat {
    public final LocaleList impl;

    public LocaleListCompat(LocaleList impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLanguageTags(String tags) {
        return new LocaleListCompat(LocaleList.forLanguageTags(tags));
    }
}
