/*
 * Builds the store for push accounts over a database-backed AccountStore and records the device
 * type sent with them, picked from the isTablet resource; logging goes through the shared
 * DomainUtil.eventSource.
 */
package provisioning;

import android.content.Context;

import app.accounts.AccountStore;
import com.ca.sec.aa.authenticator.R;
import domain.DomainUtil;
import store.TokenStore;

/** Keeps the push (Authenticator) accounts: their store, and the device type they are sent with. */
public final class AccountManager {
    public final TokenStore tokenStore;
    public final Context context;
    public final String deviceType;
    public final EventSource events;

    public AccountManager(Context context, EventSource events) {
        this.context = context;
        this.events = events;
        // The database must be attached before any account call, since TokenStore's account
        // methods all go through it.
        TokenStore store = new TokenStore(20, 0);
        store.database = new AccountStore(context);
        this.tokenStore = store;
        this.deviceType = context.getResources().getBoolean(R.bool.isTablet) ? "Android Tablet" : "Android Phone";
    }

    /**
     * Falls back to a fresh source with the default tag when no shared source is set.
     */
    public static void log(String msg) {
        (DomainUtil.eventSource != null ? DomainUtil.eventSource : new EventSource()).log(msg);
    }
}
