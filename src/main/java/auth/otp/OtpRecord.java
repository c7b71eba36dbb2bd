package auth.otp;

import app.accounts.AccountType;
import auth.accounts.BaseRecord;
import store.TokenStore;

/** The OTP part of an account entry: its token and PIN type. */
public final class OtpRecord extends BaseRecord {
    public TokenStore store;
    public int pinType;

    public OtpRecord() {
        type = AccountType.OTP;
    }

    /** An attribute, else the token's value. */
    public String getValue(String name) {
        Object value = attributes == null ? null : attributes.get(name);
        return value != null ? (String) value : store == null ? null : store.getValue(name);
    }
}
