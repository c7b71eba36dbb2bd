package tokens;

/** The values of a time-based token (totp: TVAR, TSTP). */
public class TimeKeyToken extends SingleKeyToken {
}
