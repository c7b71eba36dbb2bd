package crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES ciphers under a key derived from the app's passphrase (security.SecurityConfig.getKey), so
 * what was encrypted on one start decrypts on the next. The IV is derived too: the same input
 * gives the same output.
 */
public final class CipherFactory {
    public final byte[] key;
    public final byte[] iv;

    public CipherFactory(String passphrase) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        key = Arrays.copyOfRange(digest, 0, 16);
        iv = Arrays.copyOfRange(digest, 16, 32);
    }

    /** mode 1 encrypts, 2 decrypts (Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE). */
    public final Cipher getCipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
