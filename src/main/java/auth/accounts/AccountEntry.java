/*
 * Groups the records that share one user::org::domain key into a single list entry, holding up to
 * two BaseRecords, one OTP and one Authenticator. The constructor copies an Account's profile
 * fields and wraps its type-specific state in a record. addRecord places each record into one of
 * the two slots by type, and toOtpAccount and toAuthenticatorAccount rebuild an Account from the
 * profile plus the matching record. AccountListTask uses getKey and addRecord to merge OTP and
 * Authenticator accounts with the same key.
 */
package auth.accounts;

import auth.push.AuthenticatorRecord;
import auth.otp.OtpRecord;
import store.TokenStore;

import app.accounts.AccountType;

public final class AccountEntry {
    public String logoUrl;
    public boolean rsup;
    public boolean denyRootedJailbroken = false;
    public boolean enabled;
    public String url;
    public String serverRsup;
    public String expiry;
    public String creationTime;
    public String accountType;
    public String domain;
    /**
     * Two slots; each holds one record type at most, as long as records are added only through
     * addRecord.
     */
    public final BaseRecord[] records;
    public String provisionUrl;
    public String providerVersion;
    public String ownerTag;
    public String displayName;
    public String org;
    public String version;
    public String user;
    public String usesLeft;

    public AccountEntry(Account account) {
        BaseRecord baseRecord = null;
        this.records = new BaseRecord[]{null, null};
        this.domain = account.domain;
        this.accountType = account.accountType;
        this.user = account.user;
        this.org = account.org;
        this.displayName = account.displayName;
        this.url = account.url;
        this.provisionUrl = account.provisionUrl;
        this.version = account.version;
        this.logoUrl = account.logoUrl;
        // Copies profileName into creationTime; toOtpAccount and toAuthenticatorAccount copy it
        // back into profileName, so the value survives a round trip.
        this.creationTime = account.profileName;
        this.expiry = account.expiry;
        this.usesLeft = account.usesLeft;
        this.providerVersion = account.providerVersion;
        this.serverRsup = account.serverRsup;
        this.rsup = account.rsup;
        this.enabled = account.enabled;
        this.ownerTag = account.ownerTag;
        this.denyRootedJailbroken = account.denyRootedJailbroken;
        // Only the two known types produce a record; for any other type the entry keeps both slots
        // empty.
        if (AccountType.Authenticator == account.type) {
            baseRecord = new AuthenticatorRecord();
        } else if (AccountType.OTP == account.type) {
            OtpRecord otpRecord = new OtpRecord();
            baseRecord = otpRecord;
            // The record shares the account's store object rather than a copy, so changes through
            // either one are visible to both.
            TokenStore recordStore = otpRecord.store = account.store;
            try {
                otpRecord.pinType = Integer.parseInt(recordStore.getValue("PTYP"));
            } catch (Exception e) {
                System.out.println("Warning: Can't retrieving PINTYPE for the account, reverting to default");
                otpRecord.pinType = 0;
            }
            otpRecord.pinType = account.pinType;
        }
        if (baseRecord != null) {
            // The attributes Hashtable is shared by reference with the account, not duplicated.
            baseRecord.attributes = account.attributes;
            baseRecord.createdTime = account.creationTime;
            baseRecord.expiryTime = account.expiryTime;
            baseRecord.lastUsedTime = account.lastUsedTime;
            baseRecord.useCount = account.useCount;
            addRecord(baseRecord);
        }
    }

    /**
     * Slot 0 is taken when it is empty or holds the same type, in which case the record is
     * replaced. Otherwise slot 1 is overwritten. Example: adding OTP then Authenticator gives
     * [OTP, Authenticator], and adding a second OTP then replaces slot 0.
     */
    public final void addRecord(BaseRecord baseRecord) {
        BaseRecord[] baseRecordArr = this.records;
        if (baseRecordArr[0] == null || baseRecordArr[0].type == baseRecord.type) {
            baseRecordArr[0] = baseRecord;
        }
        else {
            baseRecordArr[1] = baseRecord;
        }
    }

    /**
     * Same format as Account.getAccountKey, so AccountListTask's merge matches entries built from
     * either account type.
     */
    public final String getKey() {
        return (((this.user == null) ? "" : (this.user + "::")) + ((this.org == null) ? "" : (this.org + "::")) + ((this.domain != null) ? this.domain : "")).toLowerCase();
    }

    /**
     * Returns null when no OTP record is present. Otherwise it starts from a fresh OTP account,
     * whose constructor timestamps are then replaced by the record's times, use count, store and
     * PIN type.
     */
    public final Account toOtpAccount() {
        OtpRecord otpRecord = getOtpRecord();
        if (otpRecord != null) {
            Account account = new Account(AccountType.OTP);
            account.domain = this.domain;
            account.user = this.user;
            account.org = this.org;
            account.displayName = this.displayName;
            account.url = this.url;
            account.provisionUrl = this.provisionUrl;
            account.version = this.version;
            account.logoUrl = this.logoUrl;
            account.profileName = this.creationTime;
            account.expiry = this.expiry;
            account.usesLeft = this.usesLeft;
            account.providerVersion = this.providerVersion;
            account.serverRsup = this.serverRsup;
            account.denyRootedJailbroken = this.denyRootedJailbroken;
            account.rsup = this.rsup;
            account.enabled = this.enabled;
            account.ownerTag = this.ownerTag;
            account.attributes = otpRecord.attributes;
            account.creationTime = otpRecord.createdTime;
            account.expiryTime = otpRecord.expiryTime;
            account.lastUsedTime = otpRecord.lastUsedTime;
            account.useCount = otpRecord.useCount;
            account.accountType = this.accountType;

            account.store =otpRecord.store;
            account.pinType = otpRecord.pinType;

            return account;
        }
        return null;
    }

    /**
     * Returns null without an Authenticator record; only profile fields and the record's
     * attributes, times and use count are carried over.
     */
    public final Account toAuthenticatorAccount() {
        BaseRecord authenticatorRecord = getAuthenticatorRecord();
        if (authenticatorRecord != null) {
            Account account = new Account(AccountType.Authenticator);
            account.domain = this.domain;
            account.user = this.user;
            account.org = this.org;
            account.displayName = this.displayName;
            account.url = this.url;
            account.provisionUrl = this.provisionUrl;
            account.version = this.version;
            account.logoUrl = this.logoUrl;
            account.profileName = this.creationTime;
            account.expiry = this.expiry;
            account.usesLeft = this.usesLeft;
            account.providerVersion = this.providerVersion;
            account.serverRsup = this.serverRsup;
            account.denyRootedJailbroken = this.denyRootedJailbroken;
            account.rsup = this.rsup;
            account.enabled = this.enabled;
            account.ownerTag = this.ownerTag;
            account.attributes = authenticatorRecord.attributes;
            account.creationTime = authenticatorRecord.createdTime;
            account.expiryTime = authenticatorRecord.expiryTime;
            account.lastUsedTime = authenticatorRecord.lastUsedTime;
            account.useCount = authenticatorRecord.useCount;
            return account;
        }
        return null;
    }

    /**
     * Checks slot 0 before slot 1, so the order in which records were added does not matter.
     */
    public final OtpRecord getOtpRecord() {
        BaseRecord[] baseRecordArr = this.records;
        if (baseRecordArr[0] != null && baseRecordArr[0].type == AccountType.OTP) {
            return (OtpRecord) baseRecordArr[0];
        }
        if (baseRecordArr[1] == null || baseRecordArr[1].type != AccountType.OTP) {
            return null;
        }

        return (OtpRecord) baseRecordArr[1];
    }

    public final AuthenticatorRecord getAuthenticatorRecord() {
        BaseRecord[] baseRecordArr = this.records;
        if (baseRecordArr[0] != null && baseRecordArr[0].type == AccountType.Authenticator) {
            return (AuthenticatorRecord) baseRecordArr[0];
        }
        if (baseRecordArr[1] == null || baseRecordArr[1].type != AccountType.Authenticator) {
            return null;
        }

        return (AuthenticatorRecord) baseRecordArr[1];
    }
}
