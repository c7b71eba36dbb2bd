package provisioning;

import java.net.URI;

/** A provisioning URL taken apart; namespace is the host the accounts are kept under. */
public final class ProvisioningUrl {
    public final String scheme;
    public final String namespace;

    public ProvisioningUrl(String url) throws Exception {
        URI uri = new URI(url.trim());
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("Not a provisioning URL: " + url);
        }
        scheme = uri.getScheme();
        namespace = uri.getHost().toLowerCase();
    }
}
