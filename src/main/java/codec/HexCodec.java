/*
 * Converts byte arrays to upper-case hexadecimal text and back.
 */
package codec;

/** Hex text <-> bytes, as the token store keeps its binary values. */
public final class HexCodec {
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two digits, high nibble first, so 0x3A becomes "3A".
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16))).append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
        }
        return sb.toString();
    }

    public static byte[] decode(String hex) {
        // With an odd length the last character is ignored, because length / 2 rounds down. Any
        // other character that is not a hex digit throws.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not hex: " + hex);
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }
}
