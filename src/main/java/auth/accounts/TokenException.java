/*
 * Checked exception carrying a numeric error code along with an optional underlying exception,
 * which getCause returns.
 */
package auth.accounts;

public final class TokenException extends Exception {
    public int errorCode;
    public final Throwable cause;

    public TokenException(final int errorCode, final String message, final Exception ex) {
        super(message);
        this.errorCode = 0;
        this.errorCode = errorCode;
        this.cause = ex;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }
}
