/*
 * Provisions a new OTP account from a serial URL and a provisioning payload. It validates both
 * inputs, decides whether a PIN is needed, checks the expiry, parses the token store out of the
 * payload and, for non-roaming tokens, applies key material or PIN-encrypts the stored keys. It
 * then binds the store to the engine's secure store, builds an Account from the serialized store,
 * fills in profile and domain data, saves it through the engine's account store and returns it.
 */
package auth.accounts;

import codec.HexCodec;
import crypto.HashUtils;
import otp.TokenEngine;
import otp.ProvisioningUri;
import provisioning.ProvisioningUrl;
import session.TokenSession;
import store.TokenStore;
import tokens.DualKeyToken;
import tokens.SingleKeyToken;
import domain.DomainUtil;

import java.util.Date;

public final class AccountProvisionTask extends tasks.EngineTask {
    public final char[] keyMaterial;
    public final TokenEngine store;
    public final char[] encryptionKey;
    public final String serial;
    public final String payload;

    @Override
    public final Object execute() throws TokenException {
        String serialText = this.serial;
        if (serialText == null || serialText.trim().length() == 0) {
            throw ErrorFactory.create(31);
        }
        String payloadText = this.payload;
        if (payloadText == null || payloadText.trim().length() == 0) {
            throw ErrorFactory.create(32);
        }
        ProvisioningUrl parsedSerial;
        try {
            // Any parse failure of the serial is reported as error 31, the same code as a blank
            // serial.
            parsedSerial = new ProvisioningUrl(serialText);
        } catch (Exception e4) {
            throw ErrorFactory.create(31);
        }
        byte[] encKey;
        char[] pinValue = encryptionKey;
        {
            encKey = keyMaterial != null ? TokenEngine.toBytes(keyMaterial) : null;
            // roaming tokens and payloads with MPL_=0 use the built-in PIN
            boolean pinRequired = true;
            try {
                String roam = ProvisioningUri.getParameter(payload, "roam");
                if (roam != null && roam.equalsIgnoreCase("true")) {
                    pinRequired = false;
                } else {
                    // Example: for "...::MPL_=0::..." the value starts 7 characters after the
                    // match (the length of "::MPL_="), the text "0" parses to 0 and no PIN is
                    // needed. With no MPL_ entry or no closing "::", mpl becomes -1 and a PIN is
                    // required.
                    int mpl = payload.indexOf("::MPL_=");
                    int pos1 = mpl + 7;
                    int pos2 = payload.indexOf("::", pos1);
                    if (mpl < 0 || pos2 < 0) {
                        mpl = -1;
                    } else {
                        mpl = Integer.parseInt(payload.substring(pos1, pos2));
                    }
                    if (mpl == 0) {
                        pinRequired = false;
                    }
                }
            } catch (Exception ex) {
                // A non-numeric MPL_ value falls back to requiring a PIN.
                pinRequired = true;
            }
            // After this block pinValue is non-null: a required but missing PIN fails with code
            // 35, and a PIN that is not needed is replaced by a fixed literal even if the caller
            // supplied one.
            if (pinRequired && pinValue == null) {
                throw ErrorFactory.create(35);
            } else if (!pinRequired) {
                pinValue = "7356278".toCharArray();
            }
        }
        byte[] pinBytes;
        if (pinValue != null) {
            pinBytes = TokenEngine.toBytes(pinValue);
        } else {
            pinBytes = null;
        }
        ProvisioningUri provisioningUri = new ProvisioningUri(payload);
        boolean roaming = false;
        String roamValue = ProvisioningUri.getParameter(payload, "roam");
        if (roamValue != null && roamValue.equalsIgnoreCase("true")) {
            roaming = true;
        }
        if (provisioningUri.valid) {
            long timeInMillis = new Date().getTime();
            String expiryText = provisioningUri.expiry;
            // Expiry arrives in seconds and is converted to milliseconds. Absent or "0" means one
            // year from now, and a value already in the past, such as "5" (5000 ms), fails with
            // code 44.
            long access = expiryText != null ? Long.parseLong(expiryText) * 1000 : 0L;
            if (access == 0) {
                access = timeInMillis + 31536000000L;
            }
            if (access - timeInMillis < 0) {
                throw ErrorFactory.create(44);
            }
            TokenStore newStore = HashUtils.parseStore(provisioningUri.storeData);
            // Roaming stores are saved as delivered, with no key material or PIN applied.
            if (!roaming) {
                TokenSession newAuthSession = HashUtils.openSession(newStore);
                int storeKind = newAuthSession.storeKind;
                if (keyMaterial != null) {
                    // Both branches make the same calls, so every store kind gets the key material
                    // first and then the PIN.
                    switch (storeKind) {
                        case 0:
                            newAuthSession.applyKeyMaterial(encKey);
                            newAuthSession.applyPin(pinBytes);
                            break;
                        default:
                            newAuthSession.applyKeyMaterial(encKey);
                            newAuthSession.applyPin(pinBytes);
                            break;
                    }
                } else if (pinValue != null) {
                    // protect the stored keys with the PIN
                    TokenStore sessionStore = newAuthSession.store;
                    switch (storeKind) {
                        case 0: {
                            // Store kind 0 holds two keys, UDKA and UDKB, each replaced by its
                            // PIN-encrypted hex form; any other kind is treated as a single UDK_
                            // key.
                            DualKeyToken dualStore = (DualKeyToken) sessionStore;
                            byte[] keyA = HexCodec.decode(dualStore.getValue("UDKA"));
                            byte[] keyB = HexCodec.decode(dualStore.getValue("UDKB"));
                            byte[] encryptedA = HashUtils.encrypt(keyA, pinBytes);
                            byte[] encryptedB = HashUtils.encrypt(keyB, pinBytes);
                            dualStore.setValue("UDKA", HexCodec.encode(encryptedA));
                            dualStore.setValue("UDKB", HexCodec.encode(encryptedB));
                            break;
                        }
                        default: {
                            SingleKeyToken singleStore = (SingleKeyToken) sessionStore;
                            singleStore.setValue("UDK_", HexCodec.encode(HashUtils.encrypt(HexCodec.decode(singleStore.getValue("UDK_")), pinBytes)));
                            break;
                        }
                    }
                }
            }
            TokenEngine authStore = this.store;
            // Binding happens before serialize, so the Account is built from the store after its
            // keys have been changed.
            authStore.secureStore.bind(newStore);
            Account account = new Account(newStore.serialize());

            String path = parsedSerial.namespace;
            String host = DomainUtil.hostOf(path);
            if (host != null) {
                // A host extracted from the namespace is added to the crossdomain attribute;
                // domain itself is set afterwards from the full namespace.
                account.addDomain(host);
            }
            account.domain = path;
            account.user = provisioningUri.user;
            account.displayName = provisioningUri.displayName != null ? provisioningUri.displayName : provisioningUri.user;
            account.url = serial;
            account.provisionUrl = provisioningUri.provisionUrl;
            account.creationTime = timeInMillis;
            account.lastUsedTime = 0L;
            account.expiryTime = access;
            account.useCount = 0;
            account.version = provisioningUri.version;
            // rsup is true only when the version is not "1.0" and the payload's rsup value,
            // trimmed, equals "true".
            account.rsup = !"1.0".equals(account.version) && provisioningUri.rsup != null && provisioningUri.rsup.trim().equals("true");
            boolean rsup = account.rsup;
            // Written straight into attributes because setAttribute refuses RSUP for OTP accounts.
            account.attributes.put("RSUP", rsup ? "true" : "false");
            account.pinType = 0;

            authStore = this.store;
            TokenStore iStore = authStore.accountStore;
            iStore.saveAccount(account);
            return account;

        }
        // An invalid payload fails with code 42 and carries the message the URI parser produced.
        throw new TokenException(42, provisioningUri.message, null);
    }

    public AccountProvisionTask(TokenEngine companion, char[] encryptionKey, String serial, String payload,
                                char[] keyMaterial) {
        this.encryptionKey = encryptionKey;
        this.serial = serial;
        this.payload = payload;
        this.keyMaterial = keyMaterial;
        this.store = companion;
    }
}
