/*
 * Static wrappers that pass runtime-permission checks, rationale queries and requests straight to
 * the given Context or Activity, so callers share one entry point; requestPermission simply
 * forwards to requestPermissions.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/** Runtime permission calls, as the app's activities make them. */
public final class PermissionHelper {
    /**
     * Checks the permission for this process's own pid and uid, returning the platform's granted
     * or denied constant.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        requestPermissions(activity, permissions, requestCode);
    }
}
