/*
 * Moves locale lists between LocaleListCompat, the process default and Configuration objects by
 * converting them through language-tag strings.
 */
package app.ui.compat;

import android.content.res.Configuration;
import android.os.LocaleList;

import compat.LocaleListCompat;
import compat.LocaleListUtils;

public abstract class LocaleHelper {
    public static void setAppLocales(final LocaleListCompat localeListCompat) {
        // The whole ordered list becomes the process default; for example, a list of en-US and fr
        // goes through the tag string "en-US,fr".
        LocaleList.setDefault(LocaleList.forLanguageTags(localeListCompat.impl.toLanguageTags()));
    }

    public static void applyLocales(final Configuration configuration, final LocaleListCompat localeListCompat) {
        configuration.setLocales(LocaleList.forLanguageTags(localeListCompat.impl.toLanguageTags()));
    }

    /**
     * The third configuration is changed only when the second one's locales differ from the first
     * one's. In that case it receives the second one's list and its primary locale field, so a
     * base of en with an update of fr leaves fr in the third.
     */
    public static void updateLocales(final Configuration configuration, final Configuration configuration2, final Configuration configuration3) {
        final LocaleList locales = configuration.getLocales();
        final LocaleList locales2 = configuration2.getLocales();
        if (!LocaleListUtils.areEqual(locales2, locales)) {
            configuration3.setLocales(locales2);
            configuration3.locale = configuration2.locale;
        }
    }

    public static LocaleListCompat getAppLocales(final Configuration configuration) {
        return LocaleListCompat.forLanguageTags(configuration.getLocales().toLanguageTags());
    }
}
