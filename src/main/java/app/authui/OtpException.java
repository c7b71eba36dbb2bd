/*
 * Checked exception whose text is kept in its own message field, not passed to Exception.
 */
package app.authui;

public final class OtpException extends Exception
{
    public final int code;
    public final String message;

    public OtpException(final String message, final int code) {
        this.message = message;
        this.code = code;
    }
}
