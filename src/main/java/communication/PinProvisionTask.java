/*
 * Finishes the PIN step of provisioning. It posts a pinProvisioning form for the user and code,
 * adds the accounts the server issued with the OTP key kept under the PIN, and then tells the
 * waiting screen through Communicator.answer.
 */
package communication;

import dialogs.DialogUtils;

import java.net.HttpURLConnection;
import java.util.Hashtable;

/** The PIN step: the server finishes the activation, then the OTP payload is stored under the PIN. */
public final class PinProvisionTask implements Runnable {
    public final Communicator communicator;
    public final String payload;
    public final String url;
    public final String code;
    public final StringBuffer pin;
    public final HttpURLConnection connection;
    public final String user;

    public PinProvisionTask(Communicator communicator, String payload, String url, String code, StringBuffer pin,
                            HttpURLConnection connection, String user) {
        this.communicator = communicator;
        this.payload = payload;
        this.url = url;
        this.code = code;
        this.pin = pin;
        this.connection = connection;
        this.user = user;
    }

    @Override
    public final void run() {
        try {
            Hashtable form = new Hashtable();
            form.put("reqtype", "pinProvisioning");
            form.put("uid", user);
            form.put("code", code);
            // post throws when the answer's status is not "ok", so a refused activation skips
            // adding accounts and goes to the catch. The returned JSON is not used.
            communicator.post(url, form, connection);
            // Reads the shared DialogUtils.settings left by the earlier answer, not this post's
            // reply.
            communicator.addAccounts(DialogUtils.settings, pin.toString());
            communicator.answer(null, null);
        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null", so the screen still gets a non-null
            // error. Passing null settings leaves DialogUtils.settings unchanged.
            communicator.answer(null, String.valueOf(e.getMessage()));
        }
    }
}
