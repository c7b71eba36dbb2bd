/*
 * Generates HMAC-SHA1 one-time passwords from a stored key (PDK_), a hex counter (CTR_) and a
 * digit count (DIGS). generateOtp can first reset the counter from atvalue, then hashes either the
 * counter alone or, with a challenge, an OCRA-style suite name, the counter and a padded
 * challenge. It truncates the digest to the requested digits and then calls incrementCounter,
 * which subclasses can override. The counter is kept as 16 hex digits and written back to the
 * store whenever it changes.
 */
package emv.cap;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import auth.accounts.ErrorFactory;
import codec.HexCodec;
import domain.DomainUtil;
import store.TokenStore;
import tokens.SingleKeyToken;

public class OcraGenerator extends CryptoBase {
    public static final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    public static final String zeroBlock = zeros(16);
    public final String pdk;
    public String counter;
    public final String digits;
    public final String suitePrefix = new String("OCRA-1:HOTP-SHA1-");
    public final String suiteSuffix = new String(":C-QA64");

    public OcraGenerator(SingleKeyToken tokenStore) {
        super(tokenStore);
        this.counter = tokenStore.get("CTR_");
        this.pdk = tokenStore.get("PDK_");
        this.digits = tokenStore.get("DIGS");
    }

    public String generateOtp(Hashtable params) {
        TokenStore tokenStore = this.store;
        String challenge = (String) params.get("challenge");
        String atvalue = (String) params.get("atvalue");
        // A parseable hex atvalue is reformatted to 16 digits and stored; a bad one is ignored,
        // and either way the counter is then re-read from the store.
        if (atvalue != null) {
            try {
                long c = Long.parseLong(atvalue, 16);
                this.counter = Long.toString(c, 16);
                this.counter = takeSuffix(this.counter, zeroBlock);
                this.store.put("CTR_", this.counter);
            } catch (Exception ex) {
            }
            this.counter = tokenStore.get("CTR_");
        }
        byte[] pdkKey = HexCodec.decode(this.pdk);
        byte[] ctrBytes = HexCodec.decode(this.counter);
        byte[] dataToHash = ctrBytes;
        String digitsStr = this.digits;
        // A null, empty or whitespace-only challenge falls back to hashing the counter bytes
        // alone.
        if (challenge != null && challenge.trim().length() > 0) {
            int digits = Integer.parseInt(digitsStr);
            String suiteName = this.suitePrefix + digits + this.suiteSuffix;
            System.out.println("OCRA suitename : " + suiteName);
            byte[] suiteBytes = suiteName.getBytes();
            byte[] challengeBytes = null;
            try {
                challengeBytes = challenge.getBytes("UTF-8");
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                System.out.println("Unable to UTF-8 decode the challenge string (OCRA handling) ! " + unsupportedEncodingException);
                unsupportedEncodingException.printStackTrace();
                throw rethrow(ErrorFactory.create(45));
            }
            byte[] paddedChallenge = new byte[128];
            // The challenge may be up to 128 UTF-8 bytes; longer input fails with error 56,
            // shorter input is zero-filled to 128.
            if (challengeBytes.length > paddedChallenge.length) {
                throw rethrow(ErrorFactory.create(56));
            }
            int i = 0;
            while (i < challengeBytes.length) {
                paddedChallenge[i] = challengeBytes[i];
                i++;
            }
            while (i < 128) {
                paddedChallenge[i] = 0;
                i++;
            }
            // Suite name, a zero separator, the counter and the zero-padded challenge.
            dataToHash = new byte[suiteName.length() + 1 + ctrBytes.length + 128];
            System.arraycopy(suiteBytes, 0, dataToHash, 0, suiteBytes.length);
            dataToHash[suiteBytes.length + 1] = 0;
            System.arraycopy(ctrBytes, 0, dataToHash, suiteBytes.length + 1, ctrBytes.length);
            System.arraycopy(paddedChallenge, 0, dataToHash, suiteBytes.length + 1 + ctrBytes.length, 128);
        }
        switch (DomainUtil.cryptoProvider.kind) {
            case 26:
                throw new RuntimeException("ProxyCryptoProvider: Unsupported method");
            default:
                {
                    SecretKeySpec signingKey = new SecretKeySpec(pdkKey, "HmacSHA1");
                    Mac mac;
                    try {
                        mac = Mac.getInstance("HmacSHA1");
                        mac.init(signingKey);
                    } catch (Exception ex) {
                        throw new RuntimeException("Error in HmacSha1", ex);
                    }
                    // The truncation offset is the low 4 bits of the last byte, 0 to 15, so the
                    // four bytes read stay inside the 20-byte digest. Example: a last byte 0x23
                    // gives offset 3, and bytes 81 00 00 2A with the top bit masked read as
                    // 16777258, which at 6 digits is 777258.
                    byte[] hmacHash = mac.doFinal(dataToHash);
                    // Dynamic truncation of the HMAC result.
                    int intVal = ((hmacHash[hmacHash.length - 1] & 15) + 1) - 1;
                    int parsedDigits = Integer.parseInt(digitsStr, 16);
                    // The digit count must index powersOfTen, so only 0 to 9 are accepted; others
                    // fail with error 37.
                    if (parsedDigits < 0 || parsedDigits >= powersOfTen.length) {
                        throw rethrow(ErrorFactory.create(37));
                    }
                    String result = Integer.toString((((((hmacHash[intVal] & Byte.MAX_VALUE) << 24) | ((hmacHash[intVal + 1] & 255) << 16)) | ((hmacHash[intVal + 2] & 255) << 8)) | (hmacHash[intVal + 3] & 255)) % powersOfTen[parsedDigits], 10);
                    // Restores leading zeros lost by the modulo, e.g. 4521 at 6 digits becomes
                    // 004521.
                    String leftPadded = zeros(parsedDigits - result.length()) + result;
                    // The counter advances only once a code has been produced.
                    incrementCounter();
                    return leftPadded;
                }
        }
    }

    public void incrementCounter() {
        // Example: "00000000000000ff" becomes "100", is padded to "0000000000000100" and is
        // stored.
        long c = Long.parseLong(this.counter, 16);
        this.counter = Long.toString(c + 1, 16);
        this.counter = takeSuffix(this.counter, zeroBlock);
        this.store.put("CTR_", this.counter);
    }
}
