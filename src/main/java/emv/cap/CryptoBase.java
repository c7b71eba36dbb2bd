/*
 * Shared base for the token generators: it holds the TokenStore that subclasses read settings from
 * and write counters back to. It also supplies static helpers for left-padding, zero strings,
 * non-empty checks, two-key 3DES block encryption and throwing checked errors without declaring
 * them.
 */
package emv.cap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import auth.accounts.ErrorFactory;
import domain.DomainUtil;
import store.TokenStore;

public abstract class CryptoBase {
    public final TokenStore store;

    public CryptoBase(TokenStore tokenStore) {
        this.store = tokenStore;
    }

    // Keeps the last template.length() characters of the combined string.
    public static String takeSuffix(String padded, String template) {
        // Example: takeSuffix("5", "0000") gives "0005"; an input longer than the template keeps
        // only its rightmost characters.
        String combined = template + padded;
        return combined.substring(combined.length() - template.length());
    }

    public static void requireNonEmpty(String value) {
        if (value == null || value.length() == 0) {
            // An empty string fails just like null, with error 37.
            throw rethrow(ErrorFactory.create(37));
        }
    }

    public final String lookup(String key) {
        return this.store.get(key);
    }

    public final String lookupOrDefault(String key, String defaultValue) {
        String value = lookup(key);
        return value != null ? value : defaultValue;
    }

    public static String zeros(int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            buffer.append("0");
        }
        return buffer.toString();
    }

    public static byte[] desEdeEncrypt(byte[] key, byte[] block) {
        switch (DomainUtil.cryptoProvider.kind) {
            case 26:
                throw new RuntimeException("ProxyCryptoProvider: Unsupported method");
            default:
                try {
                    // DESedeKeySpec needs at least 24 key bytes, so callers pass K1K2K1 arrays;
                    // with NoPadding the block must be a multiple of 8 bytes, and any failure
                    // comes out as a RuntimeException.
                    DESedeKeySpec spec = new DESedeKeySpec(key);
                    SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(spec);
                    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                    cipher.init(1, secretKey);
                    return cipher.doFinal(block);
                } catch (Exception e) {
                    throw new RuntimeException("Error in DesEde", e);
                }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so no throws clause is needed; the
        // return type lets callers write throw rethrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }
}
