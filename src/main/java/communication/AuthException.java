/*
 * A server failure that carries a numeric code. fromCode gives codes 32 and 35 their own messages.
 */
package communication;

/** A failure talking to the authentication server, with its code. */
public final class AuthException extends Exception {
    public final int code;

    public AuthException(int code, String message) {
        super(message);
        this.code = code;
    }

    public static AuthException fromCode(int code) {
        switch (code) {
            case 32:
                return new AuthException(code, "Invalid provisioning data");
            case 35:
                return new AuthException(code, "Invalid PIN");
            // Any other code, including 0 and negative codes, gets the generic message.
            default:
                return new AuthException(code, "Communication error");
        }
    }
}
