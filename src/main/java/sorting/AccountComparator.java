/*
 * Orders account entries by display name, falling back to user and then to the empty string,
 * ignoring case; ties are broken by key, compared case-sensitively.
 */
package sorting;

import java.util.Comparator;

import auth.accounts.AccountEntry;

/** Kind 1: account entries by display name (else user), ignoring case, then by key. */
public final class AccountComparator implements Comparator<AccountEntry> {
    public final int kind;
    public final Object store;

    public AccountComparator(int kind, Object store) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public int compare(AccountEntry a, AccountEntry b) {
        // For example, "alice" and "Alice" compare equal here, so their keys decide the order.
        int c = name(a).compareToIgnoreCase(name(b));
        return c != 0 ? c : a.getKey().compareTo(b.getKey());
    }

    public static String name(AccountEntry e) {
        return e.displayName != null ? e.displayName : e.user != null ? e.user : "";
    }
}
