package otp;

import java.net.URLDecoder;

/**
 * An OTP provisioning payload: '&'-separated name=value pairs, values URL-encoded (UTF-8): ver,
 * user, name (display name), url (provision URL), exp (expiry, epoch seconds, 0 = none), rsup and
 * roam (true/false), and last store, raw token data "::KEY=VALUE::...::" (VALUE without : & % +).
 * Token keys: USER user, ORG_ organisation, TYPE hotp | totp | ocra | mc (EMV CAP), DIGS digits
 * (hex digit, 6 or 8), UDK_ the seed as hex (UDKA/UDKB for mc), kept under the PIN (HashUtils.encrypt;
 * PDK_/PDKA/PDKB are the clear keys a session derives, never stored), CTR_ the HOTP counter as 16 hex
 * digits, TSTP the TOTP step in seconds and TVAR its T0 in seconds, UCTR codes made (totp), MPL_ the
 * minimum PIN length (0: no PIN), PTYP the PIN type, TITR how many TOTP codes follow each other,
 * CAPR the CAP profile (vis140 | cvn5), and the CAP card values as hex: AIP_, ATC_ (4 digits), CID_,
 * IAF_, IPB_ (bits of CID ATC cryptogram IAD that make the code), IAD_, PAN_, PANS, AO__, CVR_,
 * TD__, TECC, TT__, TVR_, AA__, TRCC, UN__. Account attributes (not in the token): DLTA, the clock
 * offset in ms (AuthFacade.updateOtpState), crossdomain, RSUP.
 */
public final class ProvisioningUri {
    public boolean valid;
    public String expiry;
    public String storeData;
    public String user;
    public String displayName;
    public String provisionUrl;
    public String version;
    public String rsup;
    public String message;

    public ProvisioningUri(String payload) {
        user = getParameter(payload, "user");
        displayName = getParameter(payload, "name");
        provisionUrl = getParameter(payload, "url");
        version = getParameter(payload, "ver");
        expiry = getParameter(payload, "exp");
        rsup = getParameter(payload, "rsup");
        storeData = getParameter(payload, "store");
        try {
            Long.parseLong(expiry == null ? "0" : expiry);
            valid = user != null && storeData != null && storeData.startsWith("::");
            message = valid ? null : "Provisioning data lacks user or store";
        } catch (NumberFormatException e) {
            message = "Invalid expiry: " + expiry;
        }
    }

    /** The URL-decoded value, store's raw to the end, or null. */
    public static String getParameter(String payload, String name) {
        if (payload == null) {
            return null;
        }
        for (int start = 0; start < payload.length(); ) {
            int end = payload.indexOf('&', start);
            if (payload.startsWith("store=", start) || end < 0) {
                end = payload.length();
            }
            if (payload.startsWith(name + "=", start)) {
                String value = payload.substring(start + name.length() + 1, end);
                try {
                    return name.equals("store") ? value : URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
            start = end + 1;
        }
        return null;
    }
}
