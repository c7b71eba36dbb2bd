package domain;

import android.content.Context;
import android.content.SharedPreferences;

import codec.Base64Util;
import provider.CryptoProvider;
import provisioning.EventSource;

/** The app's preferences and host names of provisioning URLs. */
public final class DomainUtil {
    public static EventSource eventSource;
    public static Base64Util codec;
    public static CryptoProvider cryptoProvider;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The host of a URL or of "host[:port][/path]", lower-cased; null when there is none. */
    public static String hostOf(String path) {
        if (path == null) {
            return null;
        }
        String s = path.contains("://") ? path.substring(path.indexOf("://") + 3) : path;
        int end = s.length();
        for (char c : new char[]{'/', ':', '?', '#'}) {
            if (s.indexOf(c) >= 0) {
                end = Math.min(end, s.indexOf(c));
            }
        }
        s = s.substring(0, end).trim().toLowerCase();
        return s.length() == 0 ? null : s;
    }

    /** The registrable domain of a host name (its last two labels); null for IP addresses. */
    public static String resolveDomain(String namespace) {
        String host = hostOf(namespace);
        if (host == null || host.matches("[0-9.]+") || host.indexOf('.') < 0) {
            return null;
        }
        int last = host.lastIndexOf('.');
        int prev = host.lastIndexOf('.', last - 1);
        return host.substring(prev + 1);
    }
}
