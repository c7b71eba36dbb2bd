/*
 * Turns the engine's numeric error codes into TokenExceptions whose message comes from a fixed
 * code-to-text table. Both create and wrap read that table, and wrap also keeps a cause.
 */
package auth.accounts;

import java.util.Hashtable;

/** Builds the engine's TokenExceptions from their codes. */
public final class ErrorFactory {
    /**
     * Keys are autoboxed Integers, so an int code passed to get also boxes to an Integer and
     * matches.
     */
    public static final Hashtable messages = new Hashtable();

    static {
        messages.put(1, "Internal error");
        messages.put(31, "Invalid or missing provisioning URL");
        messages.put(32, "Invalid or missing account data");
        messages.put(34, "Account not found");
        messages.put(35, "PIN missing or invalid");
        messages.put(37, "Invalid token data");
        messages.put(38, "Invalid or reserved attribute");
        messages.put(42, "Invalid provisioning data");
        messages.put(44, "Account expired");
        messages.put(45, "Invalid challenge encoding");
        messages.put(52, "Invalid mode");
        messages.put(53, "Invalid amount");
        messages.put(54, "Invalid transaction data");
        messages.put(55, "Invalid currency");
        messages.put(56, "Invalid challenge");
        messages.put(71, "Transaction counter exhausted");
    }

    public static TokenException create(int code) {
        return wrap(code, null);
    }

    /**
     * A code missing from the table still gets a message: for example, 99 yields "Error 99".
     * Calling create is the same as calling wrap with a null cause.
     */
    public static TokenException wrap(int code, Exception e) {
        Object msg = messages.get(code);
        return new TokenException(code, msg != null ? (String) msg : "Error " + code, e);
    }
}
