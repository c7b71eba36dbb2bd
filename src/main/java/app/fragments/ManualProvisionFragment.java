/*
 * Drives manual account provisioning on one screen in two steps. The first step collects a server
 * URL, user ID and activation code. It saves the URL to preferences and warns before plain http.
 * It shows a rooted-device layout instead when the device is rooted and the URL carries a marker.
 * Otherwise it passes a parameter table with device identity to the AuthFacade. The second step
 * runs while the provisioning layout is not visible: it checks a PIN against the minimum length in
 * DialogUtils.settings and sends those settings plus the PIN through the same client. onCreateView
 * must run first, since it binds every view and fills the device fields.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.auth.AuthFacade;
import app.authui.AccountUtils;
import uri.HttpWarningListener;
import app.uri.OnTouchHandler;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;
import com.ca.sec.aa.authenticator.activity.SplashScreen;
import com.google.firebase.iid.FirebaseInstanceId;

import communication.AuthException;

import core.AppContextHolder;
import domain.DomainUtil;

import dialogs.DialogUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * Each step shows a progress dialog and sets DialogUtils.uiCallback before provisionDevice, so the
 * callback for the current step is the one in place when the client reports back.
 */
public class ManualProvisionFragment extends BaseFragment {

    public final String logTag = ManualProvisionFragment.class.getName();
    public ProgressTask requestHandler;

    public EditText urlInput;
    public EditText userIdInput;
    public EditText activationCodeInput;
    public Hashtable provisionParams = null;


    public LinearLayout provisioningLayout;
    public LinearLayout pinProvisioningLayout;
    public LinearLayout rootedLayout;
    public AuthFacade provisionClient;
    public EditText pinInput;
    public EditText confirmPinInput;
    public TextView headerText;
    public TextView rootedText;
    /**
     * deviceId and deviceName are filled in onCreateView. Hashtable rejects null values, so a null
     * here makes startProvisioning throw NullPointerException, which its generic catch reports as
     * a provisioning error.
     */
    public String deviceId = null;
    public String deviceName = null;
    public String deviceType = null;
    /**
     * Stays null until Firebase or DeviceTokenTask supplies a token; startProvisioning sends
     * "NO_TOKEN_FOUND" in that case.
     */
    public String deviceToken;
    public int retryCount = 3;
    public int pinLength;
    /**
     * When set, index 0 is the URL, 1 the user ID and 2 the activation code, matching the order
     * passed to startProvisioning in onCreateView.
     */
    public String[] savedArgs;
    public String prefilledUserId = null;
    /**
     * Set once a rooted device meets a marked URL; after that, Add Account only goes back and
     * never provisions.
     */
    public boolean rootedBlocked = false;

    public static final int defaultFlag = 0;


    @Override
    public final void onAddAccount() {

        // Checked first so a blocked screen cannot reach either provisioning step.
        if (rootedBlocked) {
            getActivity().onBackPressed();
            return;
        }
        // A visible provisioning layout means the URL/user/code step; any other state is treated
        // as the PIN step.
        if (provisioningLayout.getVisibility() == View.VISIBLE) {
            FragmentActivity activity = getActivity();
            String lastEntry = urlInput.getText().toString().trim(); //URL that was entered
            SharedPreferences.Editor pEdit = DomainUtil.getPreferences(activity).edit();
            // The URL is stored before validation, so even an empty or rejected entry becomes the
            // prefill for the next visit; commit writes synchronously.
            pEdit.putString("key_last_prov_url", lastEntry);
            pEdit.commit();


            String url = urlInput.getText().toString().trim();
            String userId = userIdInput.getText().toString().trim();
            String activationCode = activationCodeInput.getText().toString().trim();


            // Fields are checked in order URL, user ID, activation code, and only the first empty
            // one is reported.
            String emptyPropErrorMsg = null;
            if (url.length() < 1) {
                emptyPropErrorMsg = getString(R.string.ERR_PROV_URL_EMPTY);
            } else if (userId.length() < 1) {
                emptyPropErrorMsg = getString(R.string.ERR_USER_ID_EMPTY);
            } else if (activationCode.length() < 1) {
                emptyPropErrorMsg = getString(R.string.ERR_ACT_CODE_EMPTY);
            }

            if (emptyPropErrorMsg != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(emptyPropErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok),
                                new DialogClickHandler(this, 0));
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                //As URL is http so showing warning dialog and on click of OK continue with provisioning
                if (url.toLowerCase().startsWith("http://")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(
                            getResources().getString(R.string.HTTPWARNING))
                            .setCancelable(false)
                            .setPositiveButton(
                                    getResources().getString(
                                            android.R.string.ok),
                                    new HttpWarningListener(
                                            this, url, userId, activationCode))
                            .setNegativeButton(
                                    getResources().getString(
                                            android.R.string.cancel),
                                    new DialogClickHandler(this, 1));

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    startProvisioning(url, userId, activationCode);
                }
            }
        } else {//PIN provisioning layout
            String LOGTAG = logTag;
            String pin = pinInput.getText().toString();
            DialogUtils.uiCallback = new UiCallback(this, 0);
            // The server settings from the first step are read from DialogUtils.settings, not from
            // the input fields.
            provisionParams = DialogUtils.settings;
            try {
                // Example: MINPINLENGTH "6" gives 6, "-1" becomes 1, and a missing or non-numeric
                // value lands in the catch and gives 0, so any non-empty PIN then passes the
                // length check.
                pinLength = Integer.parseInt((String) provisionParams.get("MINPINLENGTH"));
                pinLength = (pinLength == (-1)) ? 1 : pinLength;
                Log.i(LOGTAG, "pinLength specified " + pinLength);
            } catch (Exception e) {
                Log.i(LOGTAG, "No pinLength specified");
                pinLength = 0;
            }

            boolean errorFound = false;
            pin = pinInput.getText().toString().trim();
            String confirmPin = confirmPinInput.getText().toString().trim();
            // Checks run in order: empty PIN, empty confirmation, mismatch, then minimum length;
            // only the first failure is shown.
            if (pin.length() == 0) {
                Toast mytoast = Toast.makeText(getActivity(), getString(R.string.ERR_PIN_EMPTY), Toast.LENGTH_LONG);
                mytoast.setGravity(Gravity.CENTER, 0, 0);
                mytoast.show();
            } else if (confirmPin.length() == 0) {
                Toast mytoast = Toast.makeText(getActivity(), getString(R.string.ERR_CONFIRM_PIN_EMPTY), Toast.LENGTH_LONG);
                mytoast.setGravity(Gravity.CENTER, 0, 0);
                mytoast.show();
                confirmPinInput.requestFocus();
            } else if (!pin.equals(confirmPin)) {
                Toast mytoast = Toast.makeText(getActivity(), getString(R.string.ERR_PINCONF_MISMATCH), Toast.LENGTH_LONG);
                mytoast.setGravity(Gravity.CENTER, 0, 0);
                mytoast.show();
            } else {
                //Check for length
                if (pin.length() < pinLength) {
                    Toast mytoast = Toast.makeText(getActivity(), getString(R.string.PINLEN_ERROR) + " " + pinLength, Toast.LENGTH_LONG);
                    mytoast.setGravity(Gravity.CENTER, 0, 0);
                    mytoast.show();
                } else {
                    // Despite its name, this flag becomes true only when every check has passed,
                    // and it gates the provisioning call below.
                    errorFound = true;
                }
            }
            if (errorFound) {
                try {
                    // Copying keeps DialogUtils.settings unchanged when PIN_VALUE is added; a null
                    // provisionParams throws here and ends in the ERR_SAVING_ACCOUNT toast.
                    Hashtable provParams = new Hashtable(provisionParams);
                    // The value is the confirmation PIN as validated, trimmed, wrapped in a
                    // StringBuffer.
                    provParams.put("PIN_VALUE", new StringBuffer().append(confirmPin));
                    String msg = getResources().getText(R.string.WAIT_MSG_DEFAULT).toString();
                    DialogUtils.showProgress(getActivity(), msg);
                    provisionClient.provisionDevice(provParams);
                } catch (Exception e) {
                    // Any failure closes the progress dialog opened above, so the screen does not
                    // stay blocked.
                    DialogUtils.hideProgress();
                    Log.i(LOGTAG, "Error in Saving account" + e.getMessage());
                    Toast.makeText(getActivity(), getResources().getString(R.string.ERR_SAVING_ACCOUNT), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    public final void startProvisioning(String url, String userId, String activationCode) {
        boolean isRooted;
        String LOGTAG = logTag;
        isRooted = ManualProvisionFragment.isRootedUrl(url);

        // Both conditions must hold: a rooted device with an unmarked URL, or a marked URL on an
        // unrooted device, still provisions normally.
        if (SplashScreen.isDeviceRooted(getActivity()) && isRooted) {
            rootedBlocked = true;
            //Device rooted: show the rooted layout instead
            provisioningLayout.setVisibility(View.GONE);
            rootedLayout.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).updateButtons(false, true, getString(R.string.CANCEL),
                    null, false, null, true, getString(R.string.OK));
            return;
        }

        try {
            // If normalization throws, the URL is sent exactly as entered.
            url = AccountUtils.normalizeUrl(getActivity().getApplicationContext(), url);
        } catch (Exception ex) {
            Log.i(LOGTAG, "Something wrong with mapping the url");
        }
        try {
            Hashtable params = new Hashtable();
            params.put("USER_ID", userId);
            params.put("ACTIVATION_CODE", activationCode);
            params.put("URL", url);
            params.put("deviceId", deviceId);
            params.put("deviceToken", deviceToken == null ? "NO_TOKEN_FOUND" : deviceToken);
            params.put("deviceType", deviceType);
            params.put("deviceOS", "ANDROID");
            params.put("deviceName", deviceName);

            Log.i(LOGTAG, "Calling provisionRequest with : ");
            // deviceToken, deviceId and USER_ID are logged with their middle masked,
            // ACTIVATION_CODE fully masked, and the remaining entries in clear.
            for (Object entry : params.entrySet()) {
                if (((Map.Entry) entry).getKey().equals("deviceToken") ||
                        ((Map.Entry) entry).getKey().equals("deviceId") ||
                        ((Map.Entry) entry).getKey().equals("USER_ID")) {
                    Log.i(getClass() + "", ((Map.Entry) entry).getKey() + " = " + AccountUtils.maskMiddle(((Map.Entry) entry).getValue().toString()));
                } else if (((Map.Entry) entry).getKey().equals("ACTIVATION_CODE")) {
                    Log.i(getClass() + "", ((Map.Entry) entry).getKey() + " = " + AccountUtils.maskAll(((Map.Entry) entry).getValue().toString()));
                } else {
                    Log.i(getClass() + "", ((Map.Entry) entry).getKey() + " = " + ((Map.Entry) entry).getValue());
                }
            }
            String msg = getResources().getText(R.string.WAIT_MSG_DEFAULT).toString();
            DialogUtils.showProgress(getActivity(), msg);
            // The callback is set after showProgress and before provisionDevice, so it is in place
            // when the client responds.
            DialogUtils.uiCallback = new UiCallback(this, 1);
            provisionClient.provisionDevice(params);
        } catch (AuthException ex) {
            DialogUtils.hideProgress();
            Log.i(LOGTAG, "Unable to complete provisioning! " + ex.getMessage());
            Toast.makeText(getActivity(), R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            DialogUtils.hideProgress();
            Log.i(LOGTAG, "Unable to complete provisioning! " + e.getMessage());
            Toast.makeText(getActivity(), R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the URL contains any of three fixed marker strings anywhere, as a plain
     * substring match with no URL parsing.
     */
    public static boolean isRootedUrl(String url) {
        if (url.contains("ZGVueV9yb290ZWRfamFpbGJyb2tlbl9kZXY9bW90cA==")) {
            return true;
        } else if (url.contains("ZGVueV9yb290ZWRfamFpbGJyb2tlbl9kZXY9cHVzaA==")) {
            return true;
        } else if (url.contains("ZGVueV9yb290ZWRfamFpbGJyb2tlbl9kZXY9bW90cF9wdXNo")) {
            return true;
        }
        return false;
    }

    @Override
    public final void onBack() {
        ((MainActivity) getActivity()).onBackPressed();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.provision_manual_layout, container, false);
        // rootView must be set before the lookups below, because they all search it.
        rootView = view;
        ((MainActivity) getActivity()).updateButtons(true, false, null, getString(R.string.ADDACCOUNT),
                false, null, true, getString(R.string.SUBMIT));
        urlInput = (EditText) rootView.findViewById(R.id.edt_prov_url);
        userIdInput = (EditText) rootView.findViewById(R.id.edt_user_id);
        activationCodeInput = (EditText) rootView.findViewById(R.id.edt_activation_code);
        // The AuthFacade comes from MainActivity, so both steps share the activity's client.
        provisionClient = ((MainActivity) getActivity()).getHelper();
        provisioningLayout = (LinearLayout) rootView.findViewById(R.id.provisioning_layout);
        rootedLayout = (LinearLayout) rootView.findViewById(R.id.rootedLayout);
        pinProvisioningLayout = (LinearLayout) rootView.findViewById(R.id.pin_provisioning_layout);
        pinInput = (EditText) rootView.findViewById(R.id.edt_enter_pin);
        headerText = (TextView) rootView.findViewById(R.id.tv1);
        rootedText = (TextView) rootView.findViewById(R.id.tvRooted);
        confirmPinInput = (EditText) rootView.findViewById(R.id.edt_confirm_pin);


        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceName = Build.MODEL;
        // The isTablet resource value decides between the two type labels sent to the server.
        deviceType = getResources().getBoolean(R.bool.isTablet) ? "Android Tablet" : "Android Phone";

        rootView.setOnTouchListener(new OnTouchHandler(4, this));

        SharedPreferences prefs = DomainUtil.getPreferences(getActivity());

        String LastURLUsed = prefs.getString("key_last_prov_url", "");
        // Prefills the last stored URL, or an empty field on first use.
        urlInput.setText(LastURLUsed);
        if (prefilledUserId != null) {
            userIdInput.setText(prefilledUserId.trim());
        }
        String errMsg;
        boolean networkConn = false;
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Checks network connection availability
        if (networkInfo != null && networkInfo.isConnected()) {
            networkConn = true;
        } else {
            errMsg = getResources().getString(R.string.CHECK_NETWORK_CNX);
            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
        }
        // A token is requested only when a network is connected. If Firebase has none cached,
        // DeviceTokenTask fetches it in the background and deviceToken may stay null until then.
        if (networkConn) {
            deviceToken = FirebaseInstanceId.getInstance(AppContextHolder.get()).getToken();
            Log.i("fcmtockenrefresh", " token: " + AccountUtils.maskMiddle(deviceToken));

            if (deviceToken == null) {
                DeviceTokenTask deviceTokenTask = new DeviceTokenTask(0, this);
                deviceTokenTask.execute(getActivity());
            }
        }

        // With saved arguments, the entry form is skipped and provisioning starts at once from the
        // stored values. The same rooted check as startProvisioning runs here first.
        if (savedArgs != null) {
            provisioningLayout.setVisibility(View.GONE);
            boolean isRooted = isRootedUrl(savedArgs[0]);
            if (SplashScreen.isDeviceRooted(getActivity()) && isRooted) {
                rootedBlocked = true;
                //Device rooted: show the rooted layout instead
                rootedLayout.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).updateButtons(false, true, getString(R.string.CANCEL),
                        null, false, null, true, getString(R.string.OK));
            } else {
                rootedLayout.setVisibility(View.GONE);
                startProvisioning(savedArgs[0], savedArgs[1], savedArgs[2]);
                // Focus moves to the PIN field, since the PIN step is the expected next screen.
                pinInput.requestFocus();
                // inProgress is true when provisioning starts from saved arguments and false when
                // the form is shown.
                DialogUtils.inProgress = true;
            }
        } else {
            urlInput.requestFocus();
            //To open soft keyboard
            InputMethodManager inputMethodMngr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the soft keyboard for the focused URL field without waiting for a
            // tap.
            inputMethodMngr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            DialogUtils.inProgress = false;
        }

        return rootView;
    }


}
