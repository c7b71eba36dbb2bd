/*
 * Shows an incoming authentication request from a push message and lets the user answer it.
 * onCreate turns the MESSAGE_BODY string into the pushData table, wires four click listeners and
 * picks its layout from the rooted flag that SplashScreen stored. It then greets the user, shows
 * the push text and loads the account's stored image. sendAuthResponse shows a progress dialog,
 * hands the request data and the chosen action to the helper's authenticateUser, and reports
 * approval or failure with a toast.
 */
package com.ca.sec.aa.authenticator.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.authui.AccountUtils;
import app.ui.BaseFragmentActivity;
import app.ui.NotificationClickListener;
import app.ui.RootCheckTask;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.DialogUtils;

import crypto.HashUtils;

public class NotificationActivity extends BaseFragmentActivity {
    
    public String messageBody = null;
    /**
     * Always holds userId, hostName and orgId after a successful parse; INITIATED_TIME,
     * AUTH_INTERVAL_TIME and pushBodyMessage are present only when the message had them.
     */
    public Hashtable pushData;
    public Button cancelButton;
    public Button submitButton;
    public LinearLayout bottomLayout;
    public TextView rootedText;
    public TextView rootedInfoText;
    public ImageView backArrowImage;
    public ImageView calogoImage;
    public RelativeLayout allowAuthLayout;
    public RelativeLayout denyAuthLayout;
    public TextView userInfoText;
    public TextView authInfoText;

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_dialog);
        // The intent must carry MESSAGE_BODY, because a null value would throw at the contains
        // call below, outside the JSON error handling.
        messageBody = getIntent().getExtras().getString("MESSAGE_BODY");
        Hashtable<String, String> data = new Hashtable<String, String>();
        try {
            JSONObject pushjsonobj = null;
            if (messageBody.contains("{data=")) {
                // Only the first '=' becomes ':', which turns "{data={...}}" into "{data:{...}}";
                // the lenient org.json parser accepts the unquoted key, and any later '=' is left
                // alone.
                String messageData = messageBody.replaceFirst("=", ":");
                JSONObject jsonobject = new JSONObject(messageData);
                pushjsonobj = jsonobject.getJSONObject("data");
            } else {
                pushjsonobj = new JSONObject(messageBody);
            }
            // getString throws JSONException when userId, orgId or hostName is missing, which
            // leads to the error toast; the optional keys are checked with has first.
            String userId = pushjsonobj.getString("userId");
            if (pushjsonobj.has("serverTimeStamp")) {
                String initiatedTime = pushjsonobj.getString("serverTimeStamp");
                data.put("INITIATED_TIME", initiatedTime);
            }
            if (pushjsonobj.has("authInterval")) {
                String authInterval = pushjsonobj.getString("authInterval");
                data.put("AUTH_INTERVAL_TIME", authInterval);
            }
            if (pushjsonobj.has("pushBodyMessage")) {
                String pushBodyMessage = pushjsonobj.getString("pushBodyMessage");
                data.put("pushBodyMessage", pushBodyMessage);
            }

            String orgId = pushjsonobj.getString("orgId");
            String hostName = pushjsonobj.getString("hostName");
            data.put("userId", userId);
            data.put("hostName", hostName);
            // An empty or whitespace-only orgId is stored as defaultorg, so the account key below
            // always has an org part.
            if (orgId != null && !orgId.trim().isEmpty()) {
                data.put("orgId", orgId);
            } else {
                data.put("orgId", "defaultorg");
            }

        } catch (JSONException e) {
            // Without the request's user, org and host there is nothing to answer.
            e.printStackTrace();
            Toast.makeText(this, R.string.ERROR, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        pushData = data;

        bottomLayout = this.findViewById(R.id.bottomLayout);
        allowAuthLayout = this.findViewById(R.id.button_allow_auth);
        denyAuthLayout = this.findViewById(R.id.button_deny_auth);
        calogoImage = this.findViewById(R.id.calogocircle);
        backArrowImage = this.findViewById(R.id.imageViewBackArrow);
        userInfoText = this.findViewById(R.id.ca_auth_userinfo);
        authInfoText = this.findViewById(R.id.authinfotextView);
        rootedText = this.findViewById(R.id.tvRooted);
        rootedInfoText = this.findViewById(R.id.tvRootedInfo);
        cancelButton = this.findViewById(R.id.btn_cancel);
        submitButton = this.findViewById(R.id.btn_submit);

        // Each control gets its own listener code: 0 for cancel, 1 for submit, 2 for the allow
        // area and 3 for the deny area.
        cancelButton.setOnClickListener(new NotificationClickListener(this, 0));

        submitButton.setOnClickListener(new NotificationClickListener(this, 1));

        // For a device flagged as rooted, RootCheckTask takes over the screen. Otherwise the
        // request text and cancel stay visible, while the rooted warnings, submit and the back
        // arrow are hidden.
        if (SplashScreen.isDeviceRooted(this)) {
            RootCheckTask rootCheckTask = new RootCheckTask(this);
            rootCheckTask.execute();
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            userInfoText.setVisibility(View.VISIBLE);
            authInfoText.setVisibility(View.VISIBLE);
            rootedText.setVisibility(View.GONE);
            rootedInfoText.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            backArrowImage.setVisibility(View.GONE);
        }
        allowAuthLayout.setOnClickListener(new NotificationClickListener(this, 2));

        denyAuthLayout.setOnClickListener(new NotificationClickListener(this, 3));

        String userId = (String)pushData.get("userId");
        String orgId = (String)pushData.get("orgId");
        String hostName = (String)pushData.get("hostName");

        // Account key, lowercased. For example, "U1", "Org" and "Srv" give "u1::org::srv".
        String key = userId + "::" + orgId + "::" + hostName;
        key = key.toLowerCase();

        // After a successful parse this key is always present, so the greeting is always set.
        if (pushData.containsKey("userId")) {
            String userinfo = getResources().getString(R.string.HELLO_MSG);
            userInfoText.setText(userinfo + " " + userId);
        }
        if (pushData.containsKey("pushBodyMessage")) {
            String authinfo = (String)pushData.get("pushBodyMessage");
            authInfoText.setText(authinfo);
        }

        final String lowerKey = key.toLowerCase();
        Bitmap icon = null;
        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir("CA_ACCOUNT_IMG_DIR", Context.MODE_PRIVATE);
        // The image name is the hash of the lowercased account key plus ".png", inside the
        // app-private CA_ACCOUNT_IMG_DIR directory, so each account key maps to one file.
        File file = new File(directory, HashUtils.hash(lowerKey.toLowerCase()) + ".png");

        String imgPath = null;
        if (file.exists()) {
            imgPath = file.getAbsolutePath();
        }
        if (imgPath != null) {
            Log.i("IN iconsmall not null", "img path-> " + directory + "/" + HashUtils.hash(lowerKey.toLowerCase()) + ".png");
            try {
                // The same directory and file are rebuilt and checked again before decoding.
                File cw1 = new ContextWrapper(this).getDir("CA_ACCOUNT_IMG_DIR", Context.MODE_PRIVATE);
                File f1 = new File(cw1, HashUtils.hash(lowerKey.toLowerCase()) + ".png");
                if (f1.exists()) {
                    Log.i("Load from internal", "image exist in loadimage");
                    // The stream is closed by try-with-resources. decodeStream returns null for
                    // data it cannot decode, and the logo then keeps its layout image.
                    try (FileInputStream in = new FileInputStream(f1)) {
                        icon = BitmapFactory.decodeStream(in);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (icon != null) {
            Bitmap circularBitMap = AccountUtils.toCircleBitmap(icon);
            calogoImage.setImageBitmap(circularBitMap);
        }
    }

    /**
     * The progress dialog is hidden here only when the call throws. Any exception, and not just a
     * network one, ends in the provisioning error toast.
     */
    public static void sendAuthResponse(NotificationActivity activity, String requestData,
        String action) {
        DialogUtils.showProgress(activity,
            activity.getResources().getText(R.string.WAIT_MSG_DEFAULT).toString());

        try {
            activity.getHelper().authenticateUser(requestData, action);
            // Only a case-insensitive APPROVE gets a confirmation toast; other actions show
            // nothing here.
            if (action.equalsIgnoreCase("APPROVE")) {
                Toast.makeText(
                        activity,
                        activity.getResources().getString(
                            R.string.APPROVE_REQUEST),
                        Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            DialogUtils.hideProgress();
            Toast.makeText(activity, R.string.ERROR_PROVISIONING, Toast.LENGTH_LONG)
                    .show();
        }
    }

}
