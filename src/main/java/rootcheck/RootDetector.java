/*
 * Static probes that each report one sign of a rooted device: installed packages by name, su-like
 * binaries in known directories, debuggable or insecure build properties, read-write system mounts
 * in /proc/mounts, and running root daemons or manager apps. The package and process probes read
 * the static context, so it must be set before they run. The loops stop at the first match and
 * return false when nothing matches.
 */
package rootcheck;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import security.SecurityConfig;

/**
 * The probes SplashScreen runs to tell whether the device is rooted. context must be set first.
 */
public final class RootDetector {
    public static Context context;
    /** Where su and magisk binaries are looked for. */
    public static String[] binaryPaths = {"/data/local/", "/data/local/bin/", "/data/local/xbin/",
        "/sbin/", "/su/bin/", "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/",
        "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/xbin/", "/cache/", "/data/",
        "/dev/"};
    /** System mounts that are read-only on an untouched device. */
    public static final List<String> systemMounts = Arrays.asList("/system", "/system/bin",
        "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc");

    /**
     * Each element is cast to String. NameNotFoundException means the package is not installed, so
     * the first lookup that succeeds returns true; an empty list gives false.
     */
    public static boolean isAnyPackageInstalled(List packages) {
        PackageManager pm = context.getPackageManager();
        for (Object name : packages) {
            try {
                pm.getPackageInfo((String) name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    public static boolean hasBinary(String name) {
        for (String path : binaryPaths) {
            // Joins each directory with the name; for example "su" gives "/system/xbin/su".
            // Existence alone counts.
            if (new File(path, name).exists()) {
                return true;
            }
        }
        return false;
    }

    /** A debuggable or insecure build. */
    public static boolean checkRootProperties() {
        // Either property alone is enough; an unset property matches neither comparison.
        return "1".equals(SystemProperties.get("ro.debuggable"))
            || "0".equals(SystemProperties.get("ro.secure"));
    }

    /** A system path mounted read-write. */
    public static boolean checkRootPaths() {
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // A /proc/mounts line reads "device mountpoint type options ...", so f[1] is the
                // mount point and f[3] the comma-separated options; lines with fewer than four
                // fields are skipped.
                String[] f = line.split(" ");
                if (f.length > 3 && systemMounts.contains(f[1])
                    && Arrays.asList(f[3].split(",")).contains("rw")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no mount table: nothing found
        }
        return false;
    }

    /** A running su daemon or root manager. */
    public static boolean checkRootProcess() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        // The platform may return null here, which counts as no evidence.
        if (running == null) {
            return false;
        }
        List<String> roots = Arrays.asList(SecurityConfig.rootManagementApps);
        for (ActivityManager.RunningAppProcessInfo p : running) {
            String n = p.processName;
            // Matches a whole name from SecurityConfig.rootManagementApps, or any name containing
            // daemonsu or magiskd.
            if (n != null && (roots.contains(n) || n.contains("daemonsu") || n.contains("magiskd"))) {
                return true;
            }
        }
        return false;
    }
}
