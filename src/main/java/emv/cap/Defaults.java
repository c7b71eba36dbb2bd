/*
 * Loads each CAP field from the TokenStore by a four-character key, falling back to zero-filled
 * defaults where one is defined, and provides the shared steps. validateFields checks that
 * required fields are present, incrementAtc advances and persists the 16-bit counter, and
 * padToBlock sizes messages for DES. finish computes the MAC over message with key and extracts
 * the code, so subclasses must set both fields before calling it.
 */
package emv.cap;

import java.math.BigInteger;

import auth.accounts.ErrorFactory;
import codec.HexCodec;
import tokens.DualKeyToken;

public class Defaults extends CryptoBase {
    public static final String defaultAip = zeros(4);
    public static final String defaultAtc = zeros(4);
    public static final String defaultCid = zeros(2);
    public static final String defaultIaf = zeros(2);
    public static final String defaultAo = zeros(12);
    public static final String defaultTd = zeros(6);
    public static final String defaultTecc = zeros(4);
    public static final String defaultTt = zeros(2);
    public static final String defaultTvr = "8" + zeros(9);
    public static final String defaultAa = zeros(12);
    public static final String defaultPdk = zeros(8);
    public static final String defaultTrcc = zeros(4);
    /**
     * Field initializers run after super(dualKey) has set store, so these lookups already see the
     * token's values.
     */
    public final String aip = lookupOrDefault("AIP_", defaultAip);
    public String atc = lookupOrDefault("ATC_", defaultAtc);
    public final String cid = lookupOrDefault("CID_", defaultCid);
    public final String iaf;
    public final String ipb;
    public final String iad;
    public final String pan;
    public final String pans;
    public final String pdka;
    public final String pdkb;
    public final String ao;
    public final String cvr;
    public final String td;
    public final String tecc;
    public final String tt;
    public final String tvr;
    public String aa;
    public String trcc;
    public String un;
    /** The padded message and the cryptogram key prepare() (or the tds branch) leaves for finish(). */
    public String message;
    public byte[] key;

    public Defaults(DualKeyToken dualKey) {
        super(dualKey);
        String fromStore = lookup("IAF_");
        String fromIpb = lookup("IPB_");
        // The built-in IAF and IPB pair is used only when both are missing; if just one is stored,
        // the other stays null and validateFields rejects it.
        if (fromStore == null && fromIpb == null) {
            fromStore = defaultIaf;
            fromIpb = "80007FFFFF00000000000000000020A9EE0000";
        }
        this.iaf = fromStore;
        this.ipb = fromIpb;
        this.iad = lookup("IAD_");
        this.pan = lookup("PAN_");
        this.pans = lookup("PANS");
        this.pdka = lookup("PDKA");
        this.pdkb = lookup("PDKB");
        this.ao = lookupOrDefault("AO__", defaultAo);
        this.cvr = lookupOrDefault("CVR_", "800001240000");
        this.td = lookupOrDefault("TD__", defaultTd);
        this.tecc = lookupOrDefault("TECC", defaultTecc);
        this.tt = lookupOrDefault("TT__", defaultTt);
        this.tvr = lookupOrDefault("TVR_", defaultTvr);
        this.aa = lookupOrDefault("AA__", defaultAa);
        this.trcc = lookupOrDefault("TRCC", defaultTrcc);
        this.un = lookupOrDefault("UN__", defaultPdk);
    }

    public final void incrementAtc() {
        // Example: "00ff" becomes 256, written as "100" and padded to "0100"; it is stored at
        // once, so it persists even if later steps fail, and 65535 stops further use with error
        // 71.
        int atch = Integer.parseInt(this.atc, 16);
        if (atch >= 65535) {
            throw rethrow(ErrorFactory.create(71));
        }
        this.atc = takeSuffix(Integer.toString(atch + 1, 16), defaultAtc);
        this.store.put("ATC_", this.atc);
    }

    /**
     * The CAP code: the cryptogram is ISO 9797-1 MAC algorithm 3 (DES-CBC under the key's left half,
     * the last block under both halves) over the padded message; the IPB's set bits pick bits of
     * CID, ATC, cryptogram and IAD, which read as one binary number give the decimal code.
     */
    public final String finish() {
        // K1K1K1 makes desEdeEncrypt act as single DES and K1K2K1 as two-key 3DES; key needs at
        // least 16 bytes.
        byte[] single = new byte[24];
        byte[] both = new byte[24];
        for (int i = 0; i < 24; i++) {
            single[i] = this.key[i % 8];
            both[i] = this.key[i < 16 ? i : i - 16];
        }
        byte[] data = HexCodec.decode(this.message);
        byte[] mac = new byte[8];
        // message must be a whole number of 8-byte blocks, which padToBlock provides; otherwise
        // data[i + j] runs past the end.
        for (int i = 0; i < data.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                mac[j] ^= data[i + j];
            }
            mac = desEdeEncrypt(i + 8 < data.length ? single : both, mac);
        }
        byte[] bits = HexCodec.decode(this.cid + this.atc + HexCodec.encode(mac) + (this.iad == null ? "" : this.iad));
        byte[] mask = HexCodec.decode(this.ipb);
        BigInteger code = BigInteger.ZERO;
        for (int i = 0; i < mask.length * 8; i++) {
            // Bits are taken most significant first, and mask bits beyond the end of bits add 0.
            // Example: IPB byte A0 over a first byte C0 selects bits 1 and 0, binary 10, so the
            // code is "2".
            if ((mask[i / 8] >> (7 - i % 8) & 1) != 0) {
                code = code.shiftLeft(1).add(BigInteger.valueOf(i / 8 < bits.length ? bits[i / 8] >> (7 - i % 8) & 1 : 0));
            }
        }
        return code.toString();
    }

    public void validateFields() {
        requireNonEmpty(this.aip);
        requireNonEmpty(this.atc);
        requireNonEmpty(this.cid);
        String iafLocal = this.iaf;
        requireNonEmpty(iafLocal);
        requireNonEmpty(this.ipb);
        requireNonEmpty(this.iad);
        requireNonEmpty(this.pan);
        // pans is required only when bit 0x40 of the first IAF byte is set.
        if ((HexCodec.decode(iafLocal)[0] & 64) != 0) {
            requireNonEmpty(this.pans);
        }
        requireNonEmpty(this.pdka);
        requireNonEmpty(this.pdkb);
        requireNonEmpty(this.ao);
        requireNonEmpty(this.cvr);
        requireNonEmpty(this.td);
        requireNonEmpty(this.tecc);
        requireNonEmpty(this.tt);
        requireNonEmpty(this.tvr);
        requireNonEmpty(this.aa);
        requireNonEmpty(this.un);
        requireNonEmpty(this.trcc);
    }

    // Pads a hex string to a whole number of 8-byte blocks.
    public static String padToBlock(String message) {
        int totalLength = message.length();
        StringBuffer sb = new StringBuffer();
        sb.append(message);
        if (totalLength % 2 == 1) {
            sb.append("0");
            totalLength++;
        }
        // Example: "ABC" becomes "ABC0" (2 bytes) and gets 6 zero bytes, 16 hex digits in all; a
        // length already on a block boundary gets none because of the outer % 8.
        int padding = ((8 - ((totalLength / 2) % 8)) % 8) * 2;
        sb.append(zeros(padding));
        return sb.toString();
    }
}
