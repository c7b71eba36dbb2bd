/*
 * Holds the usage and lifetime fields, the attributes table and the type shared by the per-type
 * records that AccountEntry stores in its two slots.
 */
package auth.accounts;

import java.util.Hashtable;

import app.accounts.AccountType;

public abstract class BaseRecord {
    public int useCount;
    public long expiryTime;
    public Hashtable attributes;
    public AccountType type;
    public long createdTime;
    public long lastUsedTime;
}
