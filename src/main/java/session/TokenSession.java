package session;

import java.util.Hashtable;

import auth.accounts.TokenException;
import codec.HexCodec;
import crypto.HashUtils;
import emv.cap.CryptogramBuilder;
import emv.cap.CvnProfile;
import emv.cap.OcraGenerator;
import emv.cap.TimeOcraGenerator;
import store.TokenStore;
import tokens.CvnKeyToken;
import tokens.DualKeyToken;
import tokens.SingleKeyToken;
import tokens.TimeKeyToken;
import tokens.TransactionTokenStore;

/**
 * Works on one token's keys. storeKind 0: two keys UDKA/UDKB (EMV CAP), 1: one key UDK_. The stored
 * keys are the seeds under HashUtils.encrypt with the PIN; generateOtp derives the clear keys
 * (PDKA/PDKB or PDK_) that the generators read, which TokenStore.bind drops again before a save.
 */
public final class TokenSession {
    public final TokenStore store;
    public final int storeKind;
    public final String[] keys;

    public TokenSession(TokenStore store) {
        this.store = store;
        this.storeKind = store instanceof DualKeyToken ? 0 : 1;
        this.keys = storeKind == 0 ? new String[]{"UDKA", "UDKB"} : new String[]{"UDK_"};
    }

    /** Removes the protection the provisioning key material put on the keys. */
    public void applyKeyMaterial(byte[] material) {
        transform(keys, material);
    }

    /** Protects the keys with the PIN. */
    public void applyPin(byte[] pin) {
        transform(keys, pin);
    }

    public void transform(String[] into, byte[] secret) {
        for (int i = 0; i < keys.length; i++) {
            store.setValue(into[i], HexCodec.encode(HashUtils.encrypt(HexCodec.decode(store.getValue(keys[i])), secret)));
        }
    }

    /** A wrong PIN gives wrong clear keys and so a wrong code, not an error. */
    public String generateOtp(byte[] pin, Hashtable state) throws TokenException {
        transform(storeKind == 0 ? new String[]{"PDKA", "PDKB"} : new String[]{"PDK_"}, pin);
        if (store instanceof CvnKeyToken) {
            return new CvnProfile((CvnKeyToken) store).execute(state);
        }
        if (store instanceof TransactionTokenStore) {
            return new CryptogramBuilder((TransactionTokenStore) store).execute(state);
        }
        if (store instanceof TimeKeyToken) {
            return new TimeOcraGenerator((TimeKeyToken) store).generateOtp(state);
        }
        return new OcraGenerator((SingleKeyToken) store).generateOtp(state);
    }
}
