package tokens;

import store.TokenStore;

/** The values of a token with two protected keys UDKA and UDKB (EMV CAP). */
public class DualKeyToken extends TokenStore {
    public DualKeyToken() {
        super(20, null);
    }
}
