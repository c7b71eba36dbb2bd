package security;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import crypto.CipherFactory;

/**
 * The database passphrase and the package lists the root checks look for.
 */
public final class SecurityConfig {
    public static final String[] rootManagementApps = {"com.noshufou.android.su",
        "com.noshufou.android.su.elite", "eu.chainfire.supersu", "com.koushikdutta.superuser",
        "com.thirdparty.superuser", "com.yellowes.su", "com.topjohnwu.magisk",
        "com.kingroot.kinguser", "com.kingo.root", "com.smedialink.oneclickroot",
        "com.zhiqupk.root.global", "com.alephzain.framaroot"};
    public static final String[] maliciousApps = {"com.koushikdutta.rommanager",
        "com.koushikdutta.rommanager.license", "com.dimonvideo.luckypatcher",
        "com.chelpus.lackypatch", "com.chelpus.luckypatcher", "com.ramdroid.appquarantine",
        "com.ramdroid.appquarantinepro", "com.android.vending.billing.InAppBillingService.COIN"};
    public static final String[] cloakingApps = {"com.devadvance.rootcloak",
        "com.devadvance.rootcloakplus", "de.robv.android.xposed.installer", "com.saurik.substrate",
        "com.zachspong.temprootremovejb", "com.amphoras.hidemyroot",
        "com.amphoras.hidemyrootadfree", "com.formyhm.hiderootPremium", "com.formyhm.hideroot"};

    /**
     * A random passphrase made on first use and kept in the app's private preferences, so the
     * database opens again on every start. Hex text: it may be quoted inside SQL.
     */
    public static synchronized String getKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("security", Context.MODE_PRIVATE);
        String key = prefs.getString("passphrase", null);
        if (key == null) {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : raw) {
                sb.append(String.format("%02x", b & 0xff));
            }
            key = sb.toString();
            prefs.edit().putString("passphrase", key).commit();
        }
        return key;
    }

    public static CipherFactory getCipherFactory(Context context) {
        return new CipherFactory(getKey(context));
    }
}
