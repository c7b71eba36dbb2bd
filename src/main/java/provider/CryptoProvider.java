package provider;

/** The crypto provider the generators ask through DomainUtil.cryptoProvider: kind 26 is a proxy that
 * computes nothing here; any other kind means the local JCE. */
public final class CryptoProvider {
    public final int kind;

    public CryptoProvider(int kind) {
        this.kind = kind;
    }
}
