/*
 * Holds one provisioned token account: its profile fields, a TokenStore parsed from serialized
 * data, and a Hashtable of local attributes that overrides store values on lookup. getAttribute
 * reads the attributes first and falls back to the store, except for amount, currency and
 * challenge, which it derives from the transaction store. setAttribute refuses names that belong
 * to profile or store fields. addDomain grows the comma-separated crossdomain attribute, and
 * matchesHost checks a host against that list, or against the domain field when there is no list.
 * getAccountKey builds the lowercase user::org::domain key that identifies the account.
 */
package auth.accounts;

import codec.HexCodec;
import emv.cap.Defaults;
import crypto.HashUtils;
import store.TokenStore;
import tokens.TransactionTokenStore;

import java.util.Date;
import java.util.Hashtable;

import app.accounts.AccountType;

public final class Account {
    /**
     * Stays false unless the serialized store sets DENY_ROOTED_JAILBROKEN_DEV to "true" or a
     * caller copies the flag in.
     */
    public boolean denyRootedJailbroken = false;
    public boolean enabled;
    public String accountType;
    public String displayName;
    public String domain;
    public long creationTime;
    public long expiryTime;
    public String org;
    public TokenStore store;
    public String provisionUrl;
    public String usesLeft;
    public int pinType;
    /**
     * Local values that take precedence over store values in getAttribute; setAttribute writes
     * only here and never into the store.
     */
    public Hashtable attributes;
    public int useCount;
    public boolean rsup;
    public String version;
    public String url;
    public String providerVersion;
    public String alias;
    public String logoUrl;
    public String expiry;
    public String user;
    public String profileName;
    public String ownerTag;
    public String serverRsup;
    public final AccountType type;
    public long lastUsedTime;
    public String tokenData;
    public String policy;
    public boolean secureMode;
    public boolean deleted;
    /**
     * Starts a blank account of the given type with empty attributes; creation and last-used times
     * share one timestamp, and expiry is one 365-day year (31,536,000,000 ms) later.
     */
    public Account(final AccountType type) {
        this.type = type;
        this.accountType = null;
        this.org = null;
        this.user = null;
        this.url = null;
        this.provisionUrl = null;
        this.domain = null;
        this.displayName = null;
        this.creationTime = (this.lastUsedTime = new Date().getTime());
        this.expiryTime = this.creationTime + 31536000000L;
        this.useCount = 0;
        if (AccountType.OTP == type) {
            this.pinType = 0;
        }
        this.attributes = new Hashtable();
    }

    /**
     * Rebuilds an OTP account from serialized store data and copies the USER, ORG_, TYPE and
     * deny-rooted entries out of the parsed store.
     */
    public Account(final String data) throws TokenException {
        this(AccountType.OTP);
        this.store = HashUtils.parseStore(data);
        this.user = this.store.getValue("USER");
        this.org = this.store.getValue("ORG_");
        this.accountType = this.store.getValue("TYPE");
        // Boolean.parseBoolean returns false for null, so a store without the entry leaves the
        // flag false.
        this.denyRootedJailbroken = Boolean.parseBoolean(this.store.getValue("DENY_ROOTED_JAILBROKEN_DEV"));
        try {
            this.pinType = Integer.parseInt(this.store.getValue("PTYP"));
        } catch (final Exception ex) {
            System.out.println("Warning: Can't retrieving PINTYPE for the account, reverting to default");
            this.pinType = 0;
        }
    }

    /**
     * Only OTP accounts keep a cross-domain list; for other types domains is "", the scan finds no
     * entry and nothing is written. Example: list "a.com,,b.com" with host "B.COM" skips the empty
     * entry, matches "b.com" and returns unchanged, while "c.com" makes it "a.com,,b.com,c.com".
     */
    public final void addDomain(String host) {
        try {
            host = host.toLowerCase();
            final String domains = (AccountType.OTP == this.type) ? this.getAttribute("crossdomain") : "";
            if (domains == null) {
                this.setAttribute("crossdomain", host);
                return;
            }
            int index = 0;
            while (true) {
                // next non-empty entry of the comma-separated list
                String substring = null;
                while (index < domains.length() && (substring == null || substring.length() == 0)) {
                    int index2 = domains.indexOf(",", index);
                    if (index2 == -1) {
                        index2 = domains.length();
                    }
                    substring = domains.substring(index, index2);
                    index = index2 + 1;
                }
                // The inner loop leaves substring null only once index has passed the end of the
                // list, so this ends the scan.
                if (substring == null) {
                    break;
                }
                if (substring.equals(host)) {
                    return;
                }
            }
            if (AccountType.OTP == this.type) {
                this.setAttribute("crossdomain", domains + "," + host);
            }
        } catch (Exception ex) {
            // Failures, including a null host or a rejected attribute, are printed and swallowed,
            // so callers never learn that the domain was not added.
            System.out.println("Error while adding domain" + ex);
        }
    }

    /**
     * A null name fails with error code 38, the same code setAttribute uses for a reserved name.
     */
    public final String getAttribute(final String name) throws TokenException {
        if (name == null) {
            throw ErrorFactory.create(38);
        }
        // These three names never read the attributes table. They are computed from the IAF_ entry
        // and return null when the store is not a TransactionTokenStore.
        if (name.equals("amount") || name.equals("currency") || name.equals("challenge")) {
            final TokenStore store = this.store;
            if (store instanceof TransactionTokenStore) {
                TransactionTokenStore transactionBackend = (TransactionTokenStore)store;
                if (name.equals("amount")) {
                    String iaf = transactionBackend.getValue("IAF_");
                    if (iaf == null) {
                        iaf = Defaults.defaultIaf;
                    }
                    // Uses the first byte of IAF_, or of the default when IAF_ is absent: "true"
                    // when bit 0x80 is set. Example: first byte 0xA0 gives "true".
                    return (((HexCodec.decode(iaf)[0] & 0xFF) & 0x80) != 0x0) ? "true" : "false";
                }
                if (name.equals("currency")) {
                    String iaf2 = transactionBackend.getValue("IAF_");
                    if (iaf2 == null) {
                        iaf2 = Defaults.defaultIaf;
                    }
                    // Tests bit 0x20 of the same byte the other way round: "true" only when it is
                    // clear, so first byte 0xA0 gives "false" here.
                    return (((HexCodec.decode(iaf2)[0] & 0xFF) & 0x20) == 0x0) ? "true" : "false";
                }
                if (name.equals("challenge")) {
                    return "true";
                }
            }
            return null;
        }
        String value = (String)this.attributes.get(name);
        if (value == null && this.store != null) {
            value = this.store.getValue(name);
        }
        return value;
    }

    public final void setResolvedDomain(String resolved) {
        this.attributes.put("resolvedDomain", resolved);
    }

    /**
     * Example: user "U1", org "O1", domain "Site.NET" gives "u1::o1::site.net"; with user and org
     * null only "site.net" remains. AccountEntry.getKey builds the same format, so the two keys
     * can be compared.
     */
    public final String getAccountKey() {
        return (((this.user == null) ? "" : (this.user + "::")) + ((this.org == null) ? "" : (this.org + "::")) + ((this.domain != null) ? this.domain : "")).toLowerCase();
    }
    /**
     * Names are compared upper-cased against the reserved lists, but the value is stored under the
     * caller's original spelling.
     */
    public final void setAttribute(String s, final String value) throws TokenException {
        final String key = s;
        boolean b;
        // These four names are refused for every account type.
        if (s.equals("amount") || s.equals("currency") || s.equals("challenge") || s.equals("TITR")) {
            b = true;
        }
        else {
            s = s.toUpperCase();
            if (AccountType.OTP == this.type) {
                b = ((s == null || s.equals("USER") || s.equals("ORG_") || s.equals("TYPE") || s.equals("NAME") || s.equals("DOMAIN") || s.equals("PROVURL") || s.equals("LOGOURL") || s.equals("CREATION") || s.equals("EXPIRY") || s.equals("LAST") || s.equals("USES") || s.equals("RSUP") || s.equals("PVER")) || s.equals("ORG_") || s.equals("TYPE") || s.equals("USER") || s.equals("VER_") || s.equals("UDK_") || s.equals("UID_") || s.equals("UIDS") || s.equals("CTR_") || s.equals("DIGS") || s.equals("PDK_") || s.equals("TVAR") || s.equals("UCTR") || s.equals("TSTP") || s.equals("TVAR") || s.equals("UCTR") || s.equals("TSTP") || s.equals("AIP_") || s.equals("ATC_") || s.equals("CID_") || s.equals("IAF_") || s.equals("IPB_") || s.equals("IAD_") || s.equals("PAN_") || s.equals("PANS") || s.equals("PDKA") || s.equals("PDKB") || s.equals("UDKA") || s.equals("UDKB") || s.equals("AO__") || s.equals("CVR_") || s.equals("TD__") || s.equals("TECC") || s.equals("TT__") || s.equals("TVR_") || s.equals("AA__") || s.equals("TRCC") || s.equals("UN__"));
            }
            else b = (AccountType.Authenticator == this.type && (s == null || s.equals("USER") || s.equals("ORG_") || s.equals("TYPE") || s.equals("NAME") || s.equals("DOMAIN") || s.equals("PROVURL") || s.equals("LOGOURL") || s.equals("CREATION") || s.equals("EXPIRY") || s.equals("LAST") || s.equals("USES") || s.equals("PVER")));
        }
        // OTP accounts reserve profile names and token-store keys, Authenticator accounts only
        // profile names, and any other type reserves nothing; a reserved name fails with code 38.
        if (b) {
            throw ErrorFactory.create(38);
        }
        attributes.put(key, value);
    }

    /**
     * host must be non-null. When the crossdomain list is absent, which is always the case for
     * non-OTP accounts, domain must be non-null too.
     */
    public final boolean matchesHost(final String host) throws TokenException {
        System.out.println("doing Domain check for: " + getAccountKey() + " with host " + host);
        boolean b = false;
        final String domains = (AccountType.OTP == this.type) ? this.getAttribute("crossdomain") : null;
        final String lowerCase = host.toLowerCase();
        if (domains != null) {
            System.out.println(" crossdomain list : " + domains);
            text.TokenReader reader = new text.TokenReader(domains);
            for (String nextToken = reader.nextToken(); nextToken != null; nextToken = reader.nextToken()) {
                nextToken = nextToken.toLowerCase();
                // An entry with a leading dot covers the bare domain and its subdomains: ".ex.com"
                // matches "a.ex.com" and "ex.com". An entry without the dot needs an exact match.
                // The first match ends the scan.
                if (nextToken.startsWith(".")) {
                    b = lowerCase.endsWith(nextToken) || lowerCase.equals(nextToken.substring(1));
                }
                else {
                    b = lowerCase.equals(nextToken);
                }
                if (b) {
                    break;
                }
            }
        }
        else {
            System.out.println(" no crossdomain specified reverting to ns: " + this.domain);
            final String lowerCase2 = this.domain.toLowerCase();
            // Requiring the dot before the domain means domain "ex.com" accepts "a.ex.com" but
            // rejects "badex.com".
            if (lowerCase.equals(lowerCase2) || lowerCase.endsWith("." + lowerCase2)) {
                b = true;
            }
        }
        System.out.println(" result: " + b);
        return b;
    }
}
