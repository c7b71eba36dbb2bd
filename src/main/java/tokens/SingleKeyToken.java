package tokens;

import store.TokenStore;

/** The values of a token with one protected key UDK_ (hotp, ocra). */
public class SingleKeyToken extends TokenStore {
    public SingleKeyToken() {
        super(20, null);
    }
}
