/*
 * Switches the key and padding scheme by the stored CAPR profile, vis140 when unset. vis140 uses
 * pdka+pdkb directly as the key and pads with zeros only. cvn5 derives the key as
 * CryptogramBuilder does but from defaultPdk instead of un, and adds the 80 marker.
 */
package emv.cap;

import java.util.Hashtable;

import auth.accounts.ErrorFactory;
import codec.HexCodec;
import tokens.CvnKeyToken;

public final class CvnProfile extends CryptogramBuilder {
    public String profile;

    @Override
    public final String execute(Hashtable params) {
        return super.execute(params);
    }

    public CvnProfile(CvnKeyToken cvnKeyToken) {
        super(cvnKeyToken);
        String profilePref = lookup("CAPR");
        this.profile = profilePref;
        this.profile = profilePref != null ? profilePref : "vis140";
    }

    @Override
    public final void validateFields() {
        String mode = this.profile;
        requireNonEmpty(mode);
        // Any profile other than vis140 or cvn5 fails with error 37.
        if (!mode.equals("vis140")) {
            if (!mode.equals("cvn5")) {
                throw rethrow(ErrorFactory.create(37));
            }
        }
    }

    @Override
    public final String padMessage(String message) {
        if (this.profile.equals("cvn5")) {
            return super.padMessage(message);
        }
        return padToBlock(message);
    }

    @Override
    public final byte[] buildCryptogram() {
        return this.profile.equals("cvn5")
            ? CryptogramBuilder.encryptBlocks(HexCodec.decode(this.pdka + this.pdkb + this.pdka), HexCodec.decode(this.atc), HexCodec.decode(defaultPdk))
            : HexCodec.decode(this.pdka + this.pdkb);
    }
}
