package auth.push;

import app.accounts.AccountType;
import auth.accounts.BaseRecord;

/** The push (authenticator) part of an account entry. */
public final class AuthenticatorRecord extends BaseRecord {
    public AuthenticatorRecord() {
        type = AccountType.Authenticator;
    }
}
