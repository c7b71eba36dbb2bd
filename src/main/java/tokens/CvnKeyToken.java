package tokens;

/** The values of an EMV CAP token with a CAPR profile (vis140 or cvn5). */
public class CvnKeyToken extends TransactionTokenStore {
}
