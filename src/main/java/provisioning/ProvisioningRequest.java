package provisioning;

import androidx.fragment.app.g_2;

import app.auth.AuthFacade;
import auth.accounts.AccountEntry;
import com.google.android.gms.internal.measurement.j3_2;
import parser.AuthUri;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * kind 0: the first provisioning request. The answer's settings go to the waiting screen; the push
 * credential (PUSH) is added at once, and the OTP payload (XML_OTP) too unless the server asks for
 * the PIN step (REQUESTTYPE).
 */
public final class ProvisioningRequest {
    public static final String[] SETTINGS = {"MINPINLENGTH", "PIN_TYPE", "XML_OTP", "REQUESTTYPE", "LOGO_URL"};
    public final j3_2 communicator;
    public final int kind;
    public final String url;
    public final Hashtable data;
    public final HttpURLConnection connection;

    public ProvisioningRequest(j3_2 communicator, int kind, String url, Hashtable data, HttpURLConnection connection) {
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
        AuthFacade facade = (AuthFacade) communicator.a;
        String logo = answer.optString("LOGO_URL", null);
        if (answer.has("PUSH")) {
            String push = answer.getString("PUSH");
            facade.addAccount(push, url, (String) data.get("deviceToken"));
            AuthUri credential = new AuthUri(push);
            String org = credential.orgName == null || credential.orgName.trim().length() == 0 ? "defaultorg" : credential.orgName;
            communicator.saveLogo((credential.userId + "::" + org + "::" + new g_2(url).b).toLowerCase(), logo);
        }
        if (answer.optString("REQUESTTYPE").trim().length() == 0 && answer.has("XML_OTP")) {
            AccountEntry entry = facade.provisionAccount(answer.getString("XML_OTP"), url, null, null);
            communicator.saveLogo(entry.getKey(), logo);
        }
        communicator.answer(settings, null);
    }
}
