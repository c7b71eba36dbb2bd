package otp;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import auth.accounts.AccountQueryTask;
import auth.accounts.ErrorFactory;
import auth.accounts.TokenException;
import store.TokenStore;
import tasks.EngineTask;

/**
 * The token engine: runs the account tasks over accountStore (the accounts, set by AuthFacade),
 * secureStore (binds tokens, dropping their clear keys) and keyStorage (checks tokens' keys).
 */
public final class TokenEngine {
    public final Context context;
    public TokenStore accountStore;
    public TokenStore secureStore;
    public TokenStore keyStorage;

    public TokenEngine(Context context) {
        this.context = context;
        this.secureStore = this.keyStorage = new TokenStore(20, context);
    }

    /** TokenExceptions pass unchanged, other failures become code 1. */
    public static Object run(EngineTask task) throws TokenException {
        try {
            return task.execute();
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(1, e);
        }
    }

    public static void log(String s) {
        System.out.println("Engine: " + s);
    }

    public static byte[] toBytes(char[] chars) {
        return new String(chars).getBytes(StandardCharsets.UTF_8);
    }

    /** Deletes the OTP account with this key. */
    public void deleteAccount(String key) throws TokenException {
        run(new AccountQueryTask(this, key, 0));
    }
}
