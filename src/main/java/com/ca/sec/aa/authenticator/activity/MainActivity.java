/*
 * Runs the authenticator's main screen. It picks the first fragment from the launch intent and
 * sends the shared toolbar buttons to whichever fragment is current. onCreate binds the toolbar
 * views, registers this activity as their click listener and calls showStartScreen. That method
 * shows a terms, accounts-list, logs or manual-provisioning fragment, or passes a deep-link URI to
 * a background task. A QR scan started with AddAccountFragment's request code comes back through
 * onActivityResult, which turns either a semicolon triple or Base64 JSON into three provisioning
 * values. The inherited fragment field holds the fragment on screen; onBackPressed and onClick
 * read it, and updateButtons sets which toolbar controls are visible.
 */
package com.ca.sec.aa.authenticator.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.authui.AccountUtils;
import app.fragments.AccountsFragment;
import app.fragments.AddAccountFragment;
import app.fragments.BaseFragment;
import app.fragments.EnterPinFragment;
import app.fragments.EulaFragment;
import app.fragments.LogsFragment;
import app.fragments.ManualProvisionFragment;
import app.ui.BaseFragmentActivity;
import app.uri.TaskRunnable;

import auth.accounts.TokenException;

import com.ca.sec.aa.authenticator.R;

import communication.Communicator;

import domain.DomainUtil;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.PermissionHelper;

import codec.Base64Util;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    public final String tag = MainActivity.class.getName();
    /**
     * Created in onCreate on the thread running it and shared statically, so each newly created
     * instance replaces the previous one.
     */
    public static Handler handler;

    public Button cancelButton, modeButton, submitButton;
    public ImageButton backButton;
    public ImageButton helpButton;
    public TextView titleView;
    public ImageButton clearLogButton;

    @Override
    public final void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // The scan request with RESULT_OK is a scan result, and with RESULT_CANCELED a cancelled
        // scan.
        if (requestCode == AddAccountFragment.scanRequestCode && resultCode == RESULT_OK) {
            final String scanResult = data.getStringExtra("SCAN_RESULT");
            if (scanResult != null) {
                String[] provisionArgs = null;
                // Base64 text can end in '=' padding, so such a value skips the split and goes
                // straight to JSON decoding; a value such as "u;n;c" splits into three parts and
                // is used as is.
                if (!scanResult.endsWith("=")) {
                    provisionArgs = scanResult.trim().split(";");
                }
                // not a "u;n;c" triple: try Base64-encoded JSON
                if (provisionArgs == null || scanResult.trim().split(";").length != 3) {
                    String decoded;
                    String url;
                    String userName;
                    String activationCode = "";
                    try {
                        // A decode failure leaves decoded empty, which makes the JSONObject
                        // constructor below throw, so the scan ends with the invalid-QR toast
                        // after the provisioning-error toast.
                        decoded = new String(Base64Util.decode(scanResult));
                    } catch (Exception e) {
                        Log.d(this.tag, "Base64 Decode failed after QR Code scanning...");
                        Toast.makeText(this, R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        decoded = "";
                    }
                    try {
                        JSONObject jObj = new JSONObject(decoded);
                        // getString throws JSONException when a key is absent, which reaches the
                        // catch and rejects the whole scan; a present but blank value instead
                        // logs, toasts and falls back to an empty string, so the triple is still
                        // built.
                        if (jObj.getString("provisioningUrl") != null && jObj.getString("provisioningUrl").trim().length() != 0) {
                            Log.d(this.tag, "Got Provisioning URL : " + jObj.getString("provisioningUrl"));
                            // The URL is percent-decoded here and normalized only when the triple
                            // is built below.
                            url = URLDecoder.decode(jObj.getString("provisioningUrl"));
                        } else {
                            JSONException invalid = new JSONException("");
                            Log.d(this.tag, "Not valid QR Code, hence Account Provisioning Failed...");
                            Toast.makeText(this, R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
                            invalid.printStackTrace();
                            url = "";
                        }
                        if (jObj.getString("userName") != null && jObj.getString("userName").trim().length() != 0) {
                            // Only masked forms of the user name and activation code reach the
                            // log.
                            Log.d(this.tag, "Got User ID : " + AccountUtils.maskMiddle(jObj.getString("userName")));
                            userName = jObj.getString("userName");
                        } else {
                            JSONException invalid = new JSONException("");
                            Log.d(this.tag, "Not valid QR Code, hence Account Provisioning Failed...");
                            Toast.makeText(this, R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
                            invalid.printStackTrace();
                            userName = "";
                        }
                        if (jObj.getString("activationCode") != null && jObj.getString("activationCode").trim().length() != 0) {
                            Log.d(this.tag, "Got Activation Code : " + AccountUtils.maskAll(jObj.getString("activationCode")));
                            activationCode = jObj.getString("activationCode");
                        } else {
                            JSONException invalid = new JSONException("");
                            Log.d(this.tag, "Not valid QR Code, hence Account Provisioning Failed...");
                            Toast.makeText(this, R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG).show();
                            invalid.printStackTrace();
                        }
                        // The order is URL, user name, activation code, the same order
                        // showStartScreen uses when it builds ManualProvisionFragment arguments
                        // from a deep link.
                        provisionArgs = new String[]{AccountUtils.normalizeUrl(this.getApplicationContext(), url), userName, activationCode};
                    } catch (JSONException e) {
                        provisionArgs = null;
                    }
                }
                // Both the triple path and the JSON path arrive here with three entries; null
                // means the JSON could not be parsed.
                if (provisionArgs != null && provisionArgs.length == 3) {
                    final ManualProvisionFragment manualProvisionFragment = new ManualProvisionFragment();
                    manualProvisionFragment.savedArgs = provisionArgs;
                    this.replaceFragment(manualProvisionFragment, "TAG_PROVISION_MANUAL");
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.INVALID_QR_CODE), Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == AddAccountFragment.scanRequestCode && resultCode == RESULT_CANCELED) {
            Log.d("MainActivity", "RESULT_CANCELED");
        }
        // The superclass call runs for every request code, including results this method does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        int fragmentsSize = manager.getBackStackEntryCount();
        // With an empty back stack, the activity's default back handling runs.
        if (fragmentsSize == 0) {
            super.onBackPressed();
        } else {
            this.hideKeyboard();
            // On the add-account screen with no stored accounts there is nothing to go back to, so
            // the activity closes instead of popping; a TokenException while reading accounts
            // falls through to the normal pop.
            if (this.fragment.getTag().equals("TAG_ADD_ACCOUNT")) {
                try {
                    if (this.getHelper().getAllAccounts().length == 0) {
                        this.finish();
                        return;
                    }
                } catch (TokenException e) {
                    e.printStackTrace();
                }
            }

            // On the OTP screen, when the PIN layout is hidden and MPL is enabled for the account,
            // the fragment consumes back and the back stack is left unchanged.
            if (this.fragment.getTag().equals("TAG_OTP_GENERATOR")) {
                boolean b = false;

                EnterPinFragment pinFragment = (EnterPinFragment) this.fragment;
                if (pinFragment.pinLayout.getVisibility() != View.VISIBLE && AccountUtils.isMplEnabled(pinFragment.account)) {
                    b = true;
                }
                if (b) {
                    ((EnterPinFragment) this.fragment).releaseLCMReturnBtn();
                    return;
                }
            }
            // The pop runs immediately so that findFragmentById sees the restored fragment, which
            // then becomes the current fragment and is refreshed.
            getSupportFragmentManager().popBackStackImmediate();
            this.fragment = ((BaseFragment) manager.findFragmentById(R.id.frameLayout));
            this.fragment.refresh();
        }
    }

    @Override
    public void onClick(final android.view.View view) {
        // Clicks that arrive before any fragment is set are ignored.
        if (this.fragment != null) {
            if (view.getId() == R.id.btn_back) {
                // Back goes through the activity's onBackPressed so that it gets the same stack
                // handling as the system back key.
                this.fragment.getActivity().onBackPressed();
            } else if (view.getId() == R.id.btn_cancel) {
                this.fragment.onBack();
            } else if (view.getId() != R.id.btn_help && view.getId() != R.id.btn_mode && view.getId() != R.id.btn_clearlog) {
                if (view.getId() == R.id.btn_submit) {
                    this.fragment.onAddAccount();
                }
            } else {
                this.fragment.openHelp();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_activity);
        this.cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        this.backButton = (ImageButton) this.findViewById(R.id.btn_back);
        this.helpButton = (ImageButton) this.findViewById(R.id.btn_help);
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.submitButton = (Button) this.findViewById(R.id.btn_submit);
        this.modeButton = (Button) this.findViewById(R.id.btn_mode);
        this.clearLogButton = (ImageButton) this.findViewById(R.id.btn_clearlog);
        this.submitButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);
        this.modeButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.clearLogButton.setOnClickListener(this);
        // Handler() binds to the looper of the thread running onCreate.
        MainActivity.handler = new Handler();
        // The start screen is chosen last, after every toolbar view and listener is bound.
        this.showStartScreen();
    }

    public final void showStartScreen() {
        final ManualProvisionFragment manualProvisionFragment;
        // Filled only from the deep-link u, n and c query parameters.
        String[] provisionArgs = new String[3];
        boolean isHeadless = false;

        // Without URI data this is a normal launch. The first-run flag, read with a default of
        // true, decides between the terms screen and the accounts list.
        if (this.getIntent().getData() == null) {
            Communicator prefsHelper = new Communicator(this, 8);
            SharedPreferences preferences = DomainUtil.getPreferences((Context) prefsHelper.owner);
            Log.d(prefsHelper.logTag, "isFirstTime visited ()");
            if (preferences.getBoolean("key_is_first_time", true)) {
                EulaFragment eulaFragment = new EulaFragment();
                eulaFragment.termsOnly = false;
                this.showFragment(eulaFragment, "TAG_TERMS_AND_CONDITIONS");
            } else {
                // Notification permission is checked only after the first run. When a rationale is
                // due, only a toast is shown and no request is made; the accounts list appears
                // either way.
                if (PermissionHelper.checkPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    if (PermissionHelper.shouldShowRationale(this, "android.permission.POST_NOTIFICATIONS")) {
                        Toast.makeText(MainActivity.this, R.string.AUTHENTICATOR_NAME, Toast.LENGTH_LONG).show();
                    } else {
                        PermissionHelper.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                    }
                }
                this.showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
            }
            return;
        } else {
            Log.d(this.tag, "Headless Call initiated");

            // Only the hosts p, Viewlog, d, g and s, compared case-insensitively, count as
            // headless. A URI with no host makes getHost return null, and the exception from
            // equalsIgnoreCase is caught, so it is treated as a plain launch.
            isHeadless = false;
            try {
                Uri dataUri = this.getIntent().getData();
                if (dataUri != null) {
                    String host = dataUri.getHost();
                    if (host.equalsIgnoreCase("p")
                            || host.equalsIgnoreCase("Viewlog")
                            || host.equalsIgnoreCase("d")
                            || host.equalsIgnoreCase("g")
                            || host.equalsIgnoreCase("s")) {
                        isHeadless = true;
                    }
                }
            } catch (Exception e) {
                isHeadless = false;
            }
            if (!isHeadless) {
                this.showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
            } else {
                // Viewlog opens the logs directly. p either carries a p value for the background
                // task, or u, n and c values that open manual provisioning. d, g and s always go
                // to the background task, with the accounts list shown.
                String host = getIntent().getData().getHost();
                if (host.equalsIgnoreCase("Viewlog")) {
                    LogsFragment logsFragment = new LogsFragment();
                    this.showFragment(logsFragment, "TAG_LOGS");
                } else if (host.equalsIgnoreCase("p")) {

                    Uri uri = this.getIntent().getData();
                    String data = uri.getQueryParameter("p");

                    // For example, ?p=abc goes to the background task. ?u=x&n=y&c=z, with all
                    // three non-blank, skips that task and pre-fills manual provisioning; a
                    // missing or blank one among the three falls back to the background task.
                    if (data != null && !data.trim().equalsIgnoreCase("")) {
                        this.showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
                        this.handleHeadlessUri(uri);
                    } else {

                        String u = uri.getQueryParameter("u");
                        String n = uri.getQueryParameter("n");
                        String c = uri.getQueryParameter("c");
                        if (c != null && c.trim().length() > 0 && u != null && u.trim().length() > 0 && n != null && n.trim().length() > 0) {
                            // Same URL, user name, activation code order as the scan path in
                            // onActivityResult.
                            provisionArgs[0] = u;
                            provisionArgs[1] = n;
                            provisionArgs[2] = c;
                            manualProvisionFragment = new ManualProvisionFragment();
                            manualProvisionFragment.savedArgs = provisionArgs;
                            this.showFragment(manualProvisionFragment, "TAG_PROVISION_MANUAL");
                        } else {
                            this.showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
                            uri = this.getIntent().getData();
                            this.handleHeadlessUri(uri);
                        }
                    }
                } else {
                    this.showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
                    Uri uri = this.getIntent().getData();
                    this.handleHeadlessUri(uri);
                }
            }
        }
    }

    public final void handleHeadlessUri(final Uri uri) {
        // The URI is handed to TaskRunnable on a new thread, so the handling runs off the calling
        // thread and this method returns at once.
        new Thread(new TaskRunnable(MainActivity.this, 5, uri)).start();
    }

    public final void updateButtons(boolean enableBack, boolean enableCancel, String cancelText, String titleText, boolean enableMode,
                              String modeText, boolean enableSubmit, String submitText) {
        // Each flag maps to VISIBLE or GONE, so hidden buttons take no layout space.
        if (!enableBack) {
            this.backButton.setVisibility(View.GONE);
        } else {
            this.backButton.setVisibility(View.VISIBLE);
        }
        if (!enableCancel) {
            this.cancelButton.setVisibility(View.GONE);
        } else {
            this.cancelButton.setVisibility(View.VISIBLE);
            // cancelText is applied only when cancel is shown.
            this.cancelButton.setText(cancelText);
        }
        // Mode is a three-way choice. Disabled hides both help and mode; enabled with null or
        // empty modeText shows only help; otherwise only the mode button shows, with that text.
        if (!enableMode) {
            this.helpButton.setVisibility(View.GONE);
            this.modeButton.setVisibility(View.GONE);
        } else if (modeText == null || modeText.length() == 0) {
            this.helpButton.setVisibility(View.VISIBLE);
            this.modeButton.setVisibility(View.GONE);
        } else {
            this.helpButton.setVisibility(View.GONE);
            this.modeButton.setVisibility(View.VISIBLE);
            this.modeButton.setText(modeText);
        }
        // Disabling submit also hides clear-log. When submit is enabled, submitText must be
        // non-null, and the text "send logs", in any case, adds the clear-log button beside it.
        if (!enableSubmit) {
            this.submitButton.setVisibility(View.GONE);
            this.clearLogButton.setVisibility(View.GONE);
        } else {
            if (submitText.equalsIgnoreCase("send logs")) {
                this.clearLogButton.setVisibility(View.VISIBLE);
            } else {
                this.clearLogButton.setVisibility(View.GONE);
            }
            this.submitButton.setEnabled(true);
            this.submitButton.setVisibility(View.VISIBLE);
            this.submitButton.setText(submitText);
        }
        // The title is set on every call, whatever the flags.
        this.titleView.setText(titleText);
    }
}
