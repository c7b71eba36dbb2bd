package provisioning;

import communication.Communicator;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * kind 0: the first provisioning request. The answer's settings go to the waiting screen; the push
 * credential (PUSH) and the OTP payload (XML_OTP) are added at once unless the server asks for
 * the PIN step (REQUESTTYPE); then PinProvisionTask adds both.
 */
public final class ProvisioningRequest {
    public static final String[] SETTINGS = {"MINPINLENGTH", "PIN_TYPE", "XML_OTP", "REQUESTTYPE", "LOGO_URL", "PUSH"};
    public final Communicator communicator;
    public final int kind;
    public final String url;
    public final Hashtable data;
    public final HttpURLConnection connection;

    public ProvisioningRequest(Communicator communicator, int kind, String url, Hashtable data, HttpURLConnection connection) {
        this.communicator = communicator;
        this.kind = kind;
        this.url = url;
        this.data = data;
        this.connection = connection;
    }

    public final void execute() throws Exception {
        JSONObject answer = communicator.post(url, data, connection);
        Hashtable settings = new Hashtable();
        settings.put("URL", url);
        settings.put("USER_ID", data.get("uid"));
        settings.put("ACTIVATION_CODE", data.get("code"));
        for (String name : SETTINGS) {
            if (answer.has(name)) {
                settings.put(name, answer.getString(name));
            }
        }
        settings.put("deviceToken", data.get("deviceToken"));
        if (answer.optString("REQUESTTYPE").trim().length() == 0) {
            communicator.addAccounts(settings, null);
        }
        communicator.answer(settings, null);
    }
}
