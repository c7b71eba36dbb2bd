package tokens;

/** The values of an EMV CAP token with its card values (mc). */
public class TransactionTokenStore extends DualKeyToken {
}
