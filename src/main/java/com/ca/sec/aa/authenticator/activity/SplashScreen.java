/*
 * Launch screen that runs a chain of root checks and then forwards to the next screen. The result
 * is saved as key_device_is_rooted in DomainUtil preferences on every launch; isDeviceRooted reads
 * it back, and NotificationActivity uses it to choose its layout. If the launch extras carry a
 * "data" entry, that text opens NotificationActivity as MESSAGE_BODY right away. Otherwise
 * MainActivity opens after 1.5 seconds.
 */
package com.ca.sec.aa.authenticator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ca.sec.aa.authenticator.R;

import java.util.ArrayList;
import java.util.Arrays;

import domain.DomainUtil;

import security.SecurityConfig;

import rootcheck.RootDetector;

public class SplashScreen extends Activity {
    public String pushData = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        boolean isRooted = false;
        try {
            // The detector's static context is set before any check that reads it.
            RootDetector.context = this;
            // Each further check runs only while the earlier ones found nothing
            boolean hasRootApps;
            try {
                ArrayList list = new ArrayList<>();
                list.addAll(Arrays.asList(SecurityConfig.rootManagementApps));
                // An exception during the package lookup counts as no match, so the later checks
                // still run.
                hasRootApps = RootDetector.isAnyPackageInstalled(list);
            } catch (Exception e) {
                Log.d("isDeviceRooted", "Failed to detect root management applications");
                Log.e("isDeviceRooted", "Exception while trying to detect if device is rooted", e);
                hasRootApps = false;
            }
            if (!hasRootApps) {
                boolean hasMaliciousApps;
                try {
                    ArrayList list = new ArrayList<>();
                    list.addAll(Arrays.asList(SecurityConfig.maliciousApps));
                    hasMaliciousApps = RootDetector.isAnyPackageInstalled(list);
                } catch (Exception e) {
                    Log.d("ISDeviceRooted", "Failed to detect malicious apps ...");
                    Log.e("ISDeviceRooted", "Exception while trying to detect if device is rooted", e);
                    hasMaliciousApps = false;
                }
                // These conditions short-circuit in order: su binary, root properties, root paths
                // and root process. The first that is true skips the rest and marks the device
                // rooted.
                if (!hasMaliciousApps && !RootDetector.hasBinary("su") && !RootDetector.checkRootProperties()
                        && !RootDetector.checkRootPaths() && !RootDetector.checkRootProcess()) {
                    boolean hasTestKeys;
                    try {
                        String tags = Build.TAGS;
                        // For example, a TAGS value of "release-keys" gives false and "test-keys"
                        // gives true.
                        hasTestKeys = tags != null && tags.contains("test-keys");
                    } catch (Exception e) {
                        Log.d("isDeviceRooted", "Failed to build tags ...");
                        Log.e("isDeviceRooted", "Exception while trying to detect if device is rooted exc");
                        hasTestKeys = false;
                    }
                    if (!hasTestKeys && !RootDetector.checkRootProperties()) {
                        boolean hasCloakingApps;
                        try {
                            ArrayList list = new ArrayList<>();
                            list.addAll(Arrays.asList(SecurityConfig.cloakingApps));
                            hasCloakingApps = RootDetector.isAnyPackageInstalled(list);
                        } catch (Exception e) {
                            Log.d("ISDeviceRooted", "Failed to detect cloaking apps ...");
                            Log.e("ISDeviceRooted", "Exception while trying to detect if device is rooted", e);
                            hasCloakingApps = false;
                        }
                        // The last stage marks the device rooted when a cloaking app is installed,
                        // a root path is found or a magisk binary is found.
                        if (hasCloakingApps || RootDetector.checkRootPaths() || RootDetector.hasBinary("magisk")) {
                            isRooted = true;
                        }
                    } else {
                        isRooted = true;
                    }
                } else {
                    isRooted = true;
                }
            } else {
                isRooted = true;
            }
        }catch (Exception e){

        }
        SharedPreferences.Editor editor = DomainUtil.getPreferences(this).edit();
        editor.putBoolean("key_device_is_rooted", isRooted);
        // The flag is overwritten on every launch; apply writes it asynchronously.
        editor.apply();


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);

                // The key is matched ignoring case, and when several keys match, the last one read
                // wins.
                if (key.equalsIgnoreCase("data")) {
                    pushData = value.toString();
                }
            }
        }

        // An empty data string counts as no push, so the normal start path is taken.
        if (pushData != null && !pushData.isEmpty()) {
            Intent i = new Intent(SplashScreen.this, NotificationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("MESSAGE_BODY", pushData);
            startActivity(i);
            finish();
        } else {
            // A Handler created without a looper posts to this thread's looper, here the main one,
            // after 1500 ms.
            new Handler().postDelayed(() -> {
                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(i);
                finish();
            }, 1500);
        }
    }


    /**
     * Returns false until SplashScreen has stored a result.
     */
    public static boolean isDeviceRooted(Context context) {
        SharedPreferences sharedPref = DomainUtil.getPreferences(context);
        boolean isDeviceRooted = sharedPref.getBoolean("key_device_is_rooted", false);
        return isDeviceRooted;
    }

}
