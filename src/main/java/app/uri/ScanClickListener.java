/*
 * Handles a tap on Add account's Scan button. If the camera permission is granted, scanning starts
 * at once. Otherwise the stored flag key_camera_asked and the platform's rationale answer separate
 * a first request from a permanent refusal. A permanent refusal only shows a toast; in any other
 * case the flag is stored and the permission is requested.
 */
package app.uri;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import app.fragments.AddAccountFragment;
import com.ca.sec.aa.authenticator.R;
import communication.Communicator;
import domain.DomainUtil;
import permissions.PermissionHelper;

/**
 * kind 2: Add account's Scan. With the camera permission the scanner starts; otherwise it is asked
 * for (request code 1, answered in AddAccountFragment.onRequestPermissionsResult), unless the user
 * has already refused it for good, which is told at once.
 */
public final class ScanClickListener implements View.OnClickListener {
    public final AddAccountFragment owner;
    public final int kind;
    public final Communicator prefs;

    public ScanClickListener(AddAccountFragment owner, int kind, Communicator prefs) {
        this.owner = owner;
        this.kind = kind;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default: {
                Activity activity = owner.getActivity();
                String camera = Manifest.permission.CAMERA;
                // A granted permission goes straight to scanning, so the flag is never read.
                if (PermissionHelper.checkPermission(activity, camera) == PackageManager.PERMISSION_GRANTED) {
                    owner.startScan();
                    return;
                }
                // prefs.owner must be a Context, since it is cast to read the preferences.
                SharedPreferences preferences = DomainUtil.getPreferences((Context) prefs.owner);
                // shouldShowRationale is false both before the first request and after a permanent
                // refusal, so the flag tells them apart. A false flag means a first request, and a
                // true flag with no rationale means the permission is refused for good.
                if (preferences.getBoolean("key_camera_asked", false) && !PermissionHelper.shouldShowRationale(activity, camera)) {
                    Toast.makeText(activity, R.string.CAMERA_PERMISSION_DENIED, Toast.LENGTH_LONG).show();
                    return;
                }
                // commit() writes synchronously, so the flag is stored before the system
                // permission dialog takes over.
                preferences.edit().putBoolean("key_camera_asked", true).commit();
                owner.requestPermissions(new String[]{camera}, 1);
            }
        }
    }
}
