package parser;

import java.net.URLDecoder;

/**
 * A push credential: "&"-separated name=value pairs, values URL-encoded (UTF-8): ver, user, org,
 * name (display name), exp (expiry, epoch seconds, 0 = none), cred (the device credential the
 * server checks on each push answer), policy, secure (true/false). user and cred are required.
 */
public final class AuthUri {
    public boolean valid;
    public String error;
    public String version;
    public String userId;
    public String orgName;
    public String displayName;
    public String expiry;
    public String tokenData;
    public String policy;
    public String secureFlag;

    public AuthUri(String text) {
        try {
            for (String pair : text.trim().split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                switch (name) {
                    case "ver": version = value; break;
                    case "user": userId = value; break;
                    case "org": orgName = value; break;
                    case "name": displayName = value; break;
                    case "exp": expiry = value; break;
                    case "cred": tokenData = value; break;
                    case "policy": policy = value; break;
                    case "secure": secureFlag = value; break;
                    default: break;
                }
            }
        } catch (Exception e) {
            error = "Unreadable credential: " + e.getMessage();
            return;
        }
        valid = userId != null && userId.length() > 0 && tokenData != null && tokenData.length() > 0;
        if (!valid) {
            error = "The credential lacks user or cred";
        }
    }
}
