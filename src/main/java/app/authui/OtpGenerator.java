/*
 * Turns on-screen input into a one-time code for one account. generateCode reads the PIN when the
 * account needs one and builds a parameter table whose mode entry and extra entries depend on the
 * constructor's mode. It then gets the code from the activity's helper engine through generate,
 * and for TOTP accounts reads the remaining seconds and a repeat count. Callers must assign
 * pinField, assign challengeField for modes 1 and 3, and fill dataFields for mode 4 before calling
 * generateCode. secondsLeft and repeatCount are static, so every instance shares and overwrites
 * them.
 */
package app.authui;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.util.ArrayList;
import java.util.Hashtable;

import app.auth.AuthFacade;
import auth.accounts.AccountEntry;
import auth.accounts.TokenException;

/**
 * This class generates an OTP for an account from the values entered on screen.
 */
public final class OtpGenerator {
    /**
     * Selects the parameter set: 1 sign, 2 identify, 3 respond, 4 tds; any other value sends an
     * empty table.
     */
    public final int mode;
    public final AccountEntry account;
    public final AuthFacade codeEngine;

    // The time left until the current code expires...
    public static int secondsLeft = -1;
    /**
     * Static and shared, and reset only for TOTP accounts, so a non-TOTP result reports whatever
     * value the last TOTP generation left, or 5 at first.
     */
    public static int repeatCount = 5;

    public String timeLeft;
    public String otpCode;

    public final String logTag;
    public final MainActivity activity;
    public EditText pinField;
    public EditText challengeField;

    /**
     * EditText views that collectData reads in mode 4; the constructor starts the list empty.
     */
    public ArrayList dataFields;

    public OtpGenerator(MainActivity mainActivity, AccountEntry accountEntry, int mode) {
        logTag = OtpGenerator.class.getSimpleName();
        pinField = null;
        challengeField = null;
        dataFields = null;
        codeEngine = mainActivity.getHelper();
        account = accountEntry;
        activity = mainActivity;
        dataFields = new ArrayList();
        this.mode = mode;
    }

    /**
     * Generates the OTP for the account with the entered pin
     *
     * @return a hash table with the time left, repeat count, pin and code, or null on failure
     */
    public final Hashtable generateCode() {
        MainActivity mainActivity = this.activity;
        AccountEntry accountEntry = this.account;
        Hashtable hashtable = new Hashtable();
        Log.e(this.logTag, "*** One");
        String pin = null;
        try {
            // If the MPL check itself throws, the outer catch only logs and generation goes on
            // with pin still null. A failure reading pinField gives an empty pin instead, which
            // triggers the empty-PIN toast.
            if (AccountUtils.isMplEnabled(accountEntry)) {
                try {
                    pin = this.pinField.getText().toString().trim();
                } catch (Exception e) {
                    Log.e(this.logTag, "getPin was null: " + e);
                    pin = "";
                }
                if (pin.trim().length() == 0) {
                    /* Error: PIN cannot be empty. */
                    Toast.makeText(mainActivity, R.string.ERR_PIN_EMPTY, Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Problem determining pin or Account type: " + e);
        }

        // Any exception while this table is built replaces it with null, and generation is still
        // attempted with the null table.
        Hashtable<String, String> parameters = new Hashtable<>();
        try {
            String log = "mode selected: ";
            StringBuilder sb = new StringBuilder(log);
            String tag = this.logTag;
            Log.d(tag, sb.append(this.mode).toString());
            switch (this.mode) {
                case 1:
                    Log.d(tag, "in mode : 1");
                    String cv = this.challengeField.getText().toString().trim();
                    // A blank challenge adds no challenge entry. For MC accounts the challenge is
                    // left-padded to 8 characters, so 123 becomes 00000123.
                    if (cv.length() != 0) {
                        if (AccountUtils.isMcAccount(accountEntry))
                            cv = padChallenge(this.challengeField.getText().toString().trim());
                        parameters.put("challenge", cv);
                    }
                    parameters.put("mode", "sign");
                    break;

                case 2:
                    Log.d(tag, "in mode : 2");
                    parameters.put("mode", "identify");
                    break;

                case 3:
                    Log.d(tag, "in mode : 3");
                    String ch = this.challengeField.getText().toString().trim();
                    if (ch.length() != 0) {
                        if (AccountUtils.isMcAccount(accountEntry))
                            ch = padChallenge(this.challengeField.getText().toString().trim());
                        parameters.put("challenge", ch);
                    }
                    parameters.put("mode", "respond");
                    break;

                case 4:
                    Log.d(tag, "in mode : 4");
                    try {
                        // Blank fields are skipped, so the keys data0, data1, and so on number
                        // only the non-blank values.
                        ArrayList data = collectData();
                        Log.d(tag, "data.size() = " + data.size());
                        try {
                            int size = data.size();
                            String[] arr = new String[size];
                            data.toArray(arr);
                            parameters.put("mode", "tds");
                            int i = 0;
                            while (true) {
                                if (i < size) {
                                    parameters.put("data" + i, arr[i]);
                                    ++i;
                                } else break;
                            }
                        } catch (Exception e) {
                            Log.w(tag, "Can't generate otp" + e.toString());
                        }
                    } catch (Exception e) {
                        Log.e(tag, "Failed to build parameters for code generation: " + e.toString());
                        e.printStackTrace();
                        parameters = null;
                    }
                    break;

                default:
                        break;
            }

        } catch (Exception e) {
            Log.e(this.logTag, "Failed to build parameters for code generation: " + e.toString());
            e.printStackTrace();
            parameters = null;
        }
        try {
            this.otpCode = this.generate(accountEntry.getKey(), pin, parameters);
        } catch (Exception e) {
            Log.e(this.logTag, "Couldn't generate otp" + e.toString());
            // Error code 44 selects the account-expired message. Any other failure shows the
            // generic passcode error, and the method returns null.
            int message =  /* Error: Could not retrieve passcode. */ R.string.ERR_GEN_PASSCODE;
            // Map error codes to specific text messages...
            if (e instanceof TokenException && ((TokenException)e).errorCode == 44) {
                message = /* Account Expired */ R.string.ERR_ACCOUNT_EXPIRED;
            }
            Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
            return null;
        }

        // Figure out the time left for TOTPs...
        if (accountEntry.accountType.equalsIgnoreCase("totp")) {
            try {
                secondsLeft = Integer.parseInt(parameters.get("TIMELEFT").trim());

                try {
                    // TITR from the account's OTP record gives the repeat count; a missing,
                    // unparsable, zero or negative value falls back to 5.
                    repeatCount = Integer.parseInt(accountEntry.getOtpRecord().getValue("TITR"));

                    if (repeatCount <= 0) repeatCount = 5;
                } catch (Exception e) {
                    repeatCount = 5;
                }
                Log.d(this.logTag, "secLeft:- " + secondsLeft);
                Log.d(this.logTag, "repeat Count:- " + repeatCount);
            } catch (Exception e) {
                secondsLeft = -1;
            }
            this.timeLeft = Integer.toString(secondsLeft);
        } else {
            this.timeLeft = "-1";
        }

        // Setup the return value for this method...
        try {
            String repeatCountStr = Integer.toString(repeatCount);

            Log.i(this.logTag, "Passing values to Gen");

            // Hashtable rejects null values, so a null pinField or null code throws here. The
            // table is then returned holding only the entries put before the failure.
            hashtable.put("KEY_TIME_LEFT", this.timeLeft);
            hashtable.put("KEY_REPEAT_COUNT", repeatCountStr);
            hashtable.put("KEY_PIN", this.pinField.getText().toString().trim());
            hashtable.put("KEY_CODE", this.otpCode);
        } catch (Exception e) {
            Log.w(this.logTag, "Couldn't start Generator: " + e.getMessage());
            return hashtable;
        }
        return hashtable;
    }

    // Generate an OTP...
    public final String generate(String accountId, String pin, Hashtable parameters) throws TokenException {
        String tag = this.logTag;
        AccountEntry entry = this.account;

        String code;
        // The engine's TokenException is logged and rethrown so generateCode can choose the user
        // message; unchecked exceptions pass up uncaught.
        try {
            if (!AccountUtils.isMplEnabled(entry)) {
                Log.i(tag, "No Pin Required Account; set to default");
            }

            code = this.codeEngine.generateOtp(accountId, pin, parameters);

            AccountUtils.isMcAccount(entry);
        } catch (TokenException te) {
            // Log an error and pass up the exception to be reported to the user...
            Log.wtf(tag, "Couldn't generate OTP " + te.getMessage());
            throw te;
        }
        return code;
    }

    /**
     * Prepends twelve zeros and keeps the last eight characters: "123" gives "00000123", while
     * "1234567890" keeps only "34567890".
     */
    public static String padChallenge(String challenge) {
        String c = "000000000000" + challenge;
        c = c.substring(c.length() - 8);
        return c;
    }

    /**
     * Returns the non-empty text fields data as ArrayList object
     */
    public final ArrayList collectData() {
        ArrayList data = new ArrayList();
        Log.d(this.logTag, "mDataArrayEditText.size() = " + this.dataFields.size());
        // Text is trimmed before both the blank test and storing, so whitespace-only fields are
        // dropped.
        for (int i = 0; i < this.dataFields.size(); i++) {
            if (((EditText)this.dataFields.get(i)).getText().toString().trim().equals("")) {
                Log.i(this.logTag, "EditText was null, not adding data to params");
                continue;
            }
            data.add(((EditText)this.dataFields.get(i)).getText().toString().trim());
        }
        return data;
    }
}
