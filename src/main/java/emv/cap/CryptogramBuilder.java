/*
 * Produces a CAP code for a transaction: execute picks a mode, checks the stored fields, advances
 * and stores the ATC, then prepare derives the 16-byte session key and builds the padded message.
 * After that, finish in Defaults turns both into the decimal code. The mutable fields un, aa,
 * trcc, key and message carry state between these steps, so validateFields, incrementAtc, prepare
 * and finish must run in that order. In tds mode the message left by prepare is replaced by one
 * built from the data fields.
 */
package emv.cap;

import java.util.Hashtable;
import java.util.Vector;

import auth.accounts.ErrorFactory;
import auth.accounts.TokenException;
import codec.HexCodec;
import tokens.TransactionTokenStore;

public class CryptogramBuilder extends Defaults {
    public CryptogramBuilder(TransactionTokenStore tokenStore) {
        super(tokenStore);
    }

    public String execute(Hashtable params) {
        try {
            String modeParam = (String) params.get("mode");
            // A missing mode means identify; the mode is matched case-insensitively, and anything
            // other than the four names fails with error 52.
            String normalizedMode = modeParam == null ? "identify" : modeParam.toLowerCase();
            if (!normalizedMode.equals("sign") && !normalizedMode.equals("identify") && !normalizedMode.equals("respond") && !normalizedMode.equals("tds")) {
                throw ErrorFactory.create(52);
            }
            String challenge = null;
            String amount = null;
            String currencyCode = null;
            String dataBlock = null;
            if (normalizedMode.equals("sign")) {
                challenge = (String) params.get("challenge");
                amount = (String) params.get("amount");
                currencyCode = (String) params.get("currency");
                byte ato = HexCodec.decode(this.iaf)[0];
                byte atc2 = HexCodec.decode(this.iaf)[0];
            }
            if (normalizedMode.equals("respond")) {
                challenge = (String) params.get("challenge");
            }
            Vector vector = new Vector();
            if (normalizedMode.equals("tds")) {
                // Only data0 to data9 are read; absent keys are skipped, so a gap does not shift
                // later values.
                for (int i = 0; i < 10; i++) {
                    String s = (String) params.get("data" + i);
                    if (s != null) {
                        vector.addElement(s);
                    }
                }
            }
            if (normalizedMode.equals("tds")) {
                validateFields();
                // The ATC is advanced and stored before the data fields are checked, so a tds
                // request rejected with error 54 has still used up one ATC.
                incrementAtc();
                prepare(null, null, null);
                if (vector.size() > 10) {
                    throw ErrorFactory.create(54);
                }
                for (int i = 0; i < vector.size(); i++) {
                    String s = (String) vector.elementAt(i);
                    if (s.length() == 0 || s.length() > 10) {
                        throw ErrorFactory.create(54);
                    }
                    try {
                        Long.parseLong(s);
                    } catch (Exception ex) {
                        throw ErrorFactory.create(54);
                    }
                }
                // Example: data0 "123" and data1 "45" join as "123F45F"; the odd length drops the
                // last F to give "123F45", then "80" and zero padding make "123F458000000000".
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < vector.size(); i++) {
                    sb.append((String) vector.elementAt(i));
                    sb.append("F");
                }
                if (sb.length() % 2 == 1) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                dataBlock = sb.toString();
                this.message = padToBlock(dataBlock + "80");
                return finish();
            } else {
                validateFields();
                incrementAtc();
                prepare(challenge, amount, currencyCode);
                return finish();
            }
        } catch (Throwable thrown) {
            // Every error, including checked TokenExceptions, passes out unchanged and undeclared.
            throw rethrow(thrown);
        }
    }

    public static String validateField(int errorCode, String input, String template) throws TokenException {
        // Example: amount "150" against the 12-character template passes and comes back as
        // "000000000150"; an empty or over-long value throws the given code.
        if (input.length() == 0 || input.length() > template.length()) {
            throw ErrorFactory.create(errorCode);
        }
        return takeSuffix(input, template);
    }

    public final void prepare(String challenge, String amount, String currencyCode) throws TokenException {
        if (challenge != null) {
            String validatedChallenge = validateField(56, challenge, defaultPdk);
            this.un = validatedChallenge;
        }
        if (amount != null) {
            String validatedAmount = validateField(53, amount, defaultAa);
            this.aa = validatedAmount;
        }
        if (currencyCode != null) {
            String validatedCurrency = validateField(55, currencyCode, defaultTrcc);
            this.trcc = validatedCurrency;
        }
        // The key built here reads atc and un, so the incremented ATC and any new challenge must
        // already be in place.
        byte[] combined = buildCryptogram();
        byte[] plaintextBlocks = new byte[8];
        byte[] providerInput = new byte[8];
        System.arraycopy(combined, 0, plaintextBlocks, 0, 8);
        System.arraycopy(combined, 8, providerInput, 0, 8);
        // With default field lengths this is 78 hex digits (39 bytes); padMessage's "80" makes
        // exactly 40 bytes, so no zeros follow.
        String providerMessage = this.aa + this.ao + this.tecc + this.tvr + this.trcc + this.td + this.tt + this.un + this.aip + this.atc + this.cvr;
        this.key = combined;
        this.message = padMessage(providerMessage);
    }

    public byte[] buildCryptogram() {
        String composed = this.pdka + this.pdkb + this.pdka;
        byte[] masterKey = HexCodec.decode(composed);
        byte[] atcBytes = HexCodec.decode(this.atc);
        byte[] pdkBytes = HexCodec.decode(this.un);
        return encryptBlocks(masterKey, atcBytes, pdkBytes);
    }

    // Encrypts the block twice, with 0xF0 and then 0x0F in byte 2, and joins both results.
    public static byte[] encryptBlocks(byte[] key, byte[] input1, byte[] input2) {
        // Layout: ATC bytes in 0 to 1, the marker in byte 2, byte 3 left zero, the first four
        // bytes of input2 in 4 to 7; shorter inputs make arraycopy throw. Example: ATC 0001 and UN
        // 12345678 give 0001F00012345678.
        byte[] block = new byte[8];
        System.arraycopy(input1, 0, block, 0, 2);
        System.arraycopy(input2, 0, block, 4, 4);
        block[2] = -16;
        byte[] enc1 = desEdeEncrypt(key, block);
        block[2] = 15;
        byte[] enc2 = desEdeEncrypt(key, block);
        byte[] out = new byte[16];
        System.arraycopy(enc1, 0, out, 0, 8);
        System.arraycopy(enc2, 0, out, 8, 8);
        return out;
    }

    public String padMessage(String paddedMessage) {
        // The 80 byte marks where the data ends before padToBlock fills with zeros.
        return padToBlock(paddedMessage + "80");
    }
}
