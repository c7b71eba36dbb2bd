package communication;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.accounts.AccountType;
import app.auth.AuthFacade;
import app.fragments.DeleteAccountListener;
import auth.accounts.Account;
import auth.accounts.TokenException;
import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;
import dialogs.DialogUtils;
import domain.DomainUtil;
import parser.AuthUri;
import provisioning.ProvisioningUrl;
import store.TokenStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * kind 5: the communicator that talks to the authentication server (form POSTs, JSON answers; see
 * README "Server stand-in"); owner is the DialogUtils whose handler runs answers on the UI thread.
 * kind 8: the preferences helper; owner is the Context.
 */
public final class Communicator {
    public final int kind;
    public final AuthFacade facade;
    public Object owner;
    public String logTag;

    public Communicator(int kind, AuthFacade facade) {
        this.kind = kind;
        this.facade = facade;
    }

    public Communicator(Context context, int kind) {
        this.kind = kind;
        this.facade = null;
        this.owner = context;
        this.logTag = "Preferences";
    }

    /** The stored form of the last used account id. */
    public static String encodeAccountId(String id) throws Exception {
        return Base64.encodeToString(id.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Reads back what encodeAccountId stored; null stays null. */
    public static String decodeAccountId(String stored) throws Exception {
        return stored == null ? null : new String(Base64.decode(stored, Base64.URL_SAFE), "UTF-8");
    }

    /** Checks a provisioning session before its request is sent: an http(s) URL, a user and a code. */
    public final void checkProvisioning(String url, String user, String code, HttpURLConnection connection) throws AuthException {
        if (url == null || !url.toLowerCase().matches("https?://.+") || DomainUtil.hostOf(url) == null
                || user == null || code == null) {
            throw new AuthException(32, "Invalid provisioning URL, user or code");
        }
    }

    /** Sends the user's answer to a push request to the server of the account it names. */
    public final void authenticateUser(Hashtable request) throws Exception {
        String key = (request.get("userId") + "::" + request.get("orgId") + "::" + request.get("hostName")).toLowerCase();
        Account account = facade.getAccount(key, AccountType.Authenticator);
        if (account == null) {
            throw new AuthException(34, "No account " + key);
        }
        Hashtable form = new Hashtable();
        form.put("reqtype", "authenticateUser");
        form.put("uid", account.user);
        form.put("orgId", account.org);
        form.put("deviceId", account.expiry == null ? "" : account.expiry);
        form.put("credential", account.tokenData == null ? "" : account.tokenData);
        form.put("txnId", request.get("txnId"));
        form.put("serverData", request.get("serverData"));
        form.put("userResponse", request.get("userResponse"));
        send(account.url, form, failed -> {
            Context context = DialogUtils.owner;
            DialogUtils.hideProgress();
            if (failed) {
                Toast.makeText(context, R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
            } else if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Asks the server to delete this device; once it answered ok, the account's push and OTP records
     * are removed here. DialogUtils.tokenStore, when the menu asked for this account, hears the answer once;
     * else (a deep link) the screen of the facade's MainActivity is refreshed.
     */
    public final void deleteDevice(Hashtable device) {
        Hashtable form = new Hashtable();
        form.put("reqtype", "deleteDevice");
        form.put("uid", device.get("USER_ID"));
        form.put("orgId", device.get("orgName"));
        for (String name : new String[]{"deviceId", "deviceToken", "deviceType", "deviceOS", "deviceName"}) {
            form.put(name, device.get(name));
        }
        String key = (device.get("USER_ID") + "::" + device.get("orgName") + "::" + device.get("NS")).toLowerCase();
        TokenStore heard = DialogUtils.tokenStore;
        DialogUtils.tokenStore = null;
        send((String) device.get("URL"), form, failed -> {
            for (AccountType type : failed ? new AccountType[0] : new AccountType[]{AccountType.Authenticator, AccountType.OTP}) {
                try {
                    facade.store.deleteAccount(key, type);
                } catch (TokenException e) {
                    Log.i("Communicator", "No " + type + " record to delete: " + e);
                }
            }
            if (heard != null && key.equals(((DeleteAccountListener) heard.target).account.getKey())) {
                heard.failed = failed;
                heard.run();
            } else if (!failed && ((DialogUtils) owner).context instanceof MainActivity && ((MainActivity) ((DialogUtils) owner).context).fragment != null) {
                ((MainActivity) ((DialogUtils) owner).context).fragment.refresh();
            }
        });
    }

    /** Posts on a thread of its own; then hands to answered, on the UI thread, whether the request failed. */
    public final void send(String to, Hashtable form, Consumer<Boolean> answered) {
        new Thread(() -> {
            String failure = null;
            try {
                post(to, form, null);
            } catch (Exception e) {
                failure = e.getMessage();
                Log.i("Communicator", "Server request failed: " + failure);
            }
            boolean failed = failure != null;
            ((DialogUtils) owner).handler.post(() -> answered.accept(failed));
        }).start();
    }

    /** A form POST; the answer is a JSON object whose status is "ok", else AuthException. */
    public final JSONObject post(String to, Map form, HttpURLConnection given) throws Exception {
        HttpURLConnection c = given != null ? given : (HttpURLConnection) new URL(to).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        for (Object name : form.keySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode((String) name, "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(form.get(name)), "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
        } finally {
            c.disconnect();
        }
        JSONObject answer = new JSONObject(text.size() == 0 ? "{}" : text.toString("UTF-8"));
        if (!"ok".equals(answer.optString("status"))) {
            throw new AuthException(answer.optInt("code", 1), answer.optString("message", "HTTP " + status));
        }
        return answer;
    }

    /** Hands the answer to the screen waiting for it (DialogUtils.uiCallback). */
    public final void answer(Hashtable settings, String error) {
        if (settings != null) {
            DialogUtils.settings = settings;
        }
        DialogUtils.error = error;
        if (DialogUtils.uiCallback != null) {
            DialogUtils.uiCallback.run();
        }
    }

    /** Adds what the server issued (settings PUSH, XML_OTP, LOGO_URL), the OTP key kept under pin. */
    public final void addAccounts(Hashtable settings, String pin) throws Exception {
                String provisionUrl = (String) settings.get("URL");
        String logo = (String) settings.get("LOGO_URL");
        String push = (String) settings.get("PUSH");
        if (push != null) {
            facade.addAccount(push, provisionUrl, (String) settings.get("deviceToken"));
            AuthUri credential = new AuthUri(push);
            String org = credential.orgName == null || credential.orgName.trim().length() == 0 ? "defaultorg" : credential.orgName;
            saveLogo((credential.userId + "::" + org + "::" + new ProvisioningUrl(provisionUrl).namespace).toLowerCase(), logo);
        }
        if (settings.get("XML_OTP") != null) {
            saveLogo(facade.provisionAccount((String) settings.get("XML_OTP"), provisionUrl, null, pin).getKey(), logo);
        }
    }

    /** Remembers where the account's image comes from, on each of its records. */
    public final void saveLogo(String key, String logoUrl) {
        for (AccountType type : new AccountType[]{AccountType.OTP, AccountType.Authenticator}) {
            try {
                Account account = facade.getAccount(key, type);
                if (account != null && logoUrl != null && logoUrl.length() > 0) {
                    account.logoUrl = logoUrl;
                    facade.saveAccount(account);
                }
            } catch (Exception e) {
                Log.i("Communicator", "No logo saved: " + e);
            }
        }
    }
}
