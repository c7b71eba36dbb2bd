package androidx.fragment.app;

import java.net.URI;

/** A provisioning URL taken apart; b is its namespace, the host the accounts are kept under. */
public final class g_2 {
    public final String a;
    public final Object b;

    public g_2(String url) throws Exception {
        URI uri = new URI(url.trim());
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("Not a provisioning URL: " + url);
        }
        a = uri.getScheme();
        b = uri.getHost().toLowerCase();
    }
}
