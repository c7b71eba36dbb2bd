/*
 * Static helpers for the account screens: pulling tag values out of XML strings, masking
 * identifiers for display and logs, formatting timestamps, turning a partly typed provisioning
 * address into a full URL, and loading and circle-cropping account images. normalizeUrl is the
 * only user of the shared publicSuffixes map, which it refills from the otpsuflist.txt asset on
 * every call. The XML and masking helpers catch every exception and return "" or "*".
 * loadAccountImage returns null on an I/O error, and isMplEnabled returns true on any failure.
 */
package app.authui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import auth.accounts.AccountEntry;

import crypto.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Scanner;

public abstract class AccountUtils
{
    /**
     * Suffix lines from otpsuflist.txt as keys, with every value 1. Only containsKey is used, and
     * entries accumulate across calls.
     */
    public static final HashMap publicSuffixes;

    static {
        publicSuffixes = new HashMap();
    }

    /**
     * Like extractXmlValue, but values of "aid" and "displayName" (tag compared
     * case-insensitively) come back through maskMiddle. The tag search itself is case-sensitive,
     * so "AID" is masked yet only matches "<AID>".
     */
    public static String extractXmlField(final String xml, final String tag) {
        boolean masked;
        if (tag.equalsIgnoreCase("aid") || tag.equalsIgnoreCase("displayName")) {
            masked = true;
        }
        else {
            masked = false;
        }
        final String openTag = "<" + tag + ">";
        final String closeTag = "</" + tag + ">";
        String value = "";
        try {
            final int start = xml.indexOf(openTag);
            if (start >= 0) {
                final String text = xml.substring(start + openTag.length(), xml.indexOf(closeTag));
                if (masked) {
                    value = maskMiddle(text);
                }
                else {
                    value = text;
                }
            }
        }
        catch (Exception ex) {}
        return value;
    }

    public static String extractXmlValue(final String xml, final String tag) {
        final String openTag = "<" + tag + ">";
        final String closeTag = "</" + tag + ">";
        String value = "";
        try {
            final int start = xml.indexOf(openTag);
            if (start >= 0) {
                // Exact-case match. A missing or earlier closing tag makes substring throw, giving
                // "" just as when the opening tag is absent.
                value = xml.substring(start + openTag.length(), xml.indexOf(closeTag));
            }
        }
        catch (Exception ex) {}
        return value;
    }

    /**
     * time is epoch milliseconds. Zero or negative gives "NA"; otherwise it uses a medium date and
     * short time in the default locale.
     */
    public static String formatDate(final long time) {
        if (time <= 0L) {
            return "NA";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(time);
    }

    // Completes a partial address with scheme, host, port and path defaults; appends .com when
    // the domain is not in the bundled public suffix list
    public static String normalizeUrl(final Context context, final String url) {
        final AssetManager assets = context.getAssets();
        InputStream suffixList = null;
        try {
            suffixList = assets.open("otpsuflist.txt");
        } catch (IOException ex) {
            Log.e("Exception", "Error While Opening otpsuflist.txt" + ex);
        }
        // The list is reread on each call; repeated lines just overwrite the same key.
        final Scanner scanner = new Scanner(suffixList);
        while (scanner.hasNextLine()) {
            AccountUtils.publicSuffixes.put(scanner.nextLine(), 1);
        }
        scanner.close();
        int schemeEnd = url.indexOf("://");
        boolean hasScheme = false;
        int hostStart = 0;
        String scheme;
        // A scheme is recognised only when "://" comes after at least one character. Otherwise
        // https is assumed and may later become http.
        if (schemeEnd > 0) {
            scheme = url.substring(0, schemeEnd);
            hasScheme = true;
            hostStart = schemeEnd + 3;
        }
        else {
            scheme = "https";
        }
        String path = url.substring(hostStart);
        int slash;
        String hostPort;
        // A slash at index 0 is not taken as a path start, so the whole remainder becomes host
        // text. A bare "/" or no path becomes "/otp/cprov". Only the host and port are lowercased.
        if ((slash = path.indexOf('/')) > 0) {
            hostPort = path.substring(0, slash).toLowerCase();
            String pathPart = path.substring(slash);
            if (pathPart.equals("/")) {
                pathPart = "/otp/cprov";
            }
            path = pathPart;
        }
        else {
            hostPort = path.toLowerCase();
            path = "/otp/cprov";
        }
        String host;
        String port;
        if (hostPort.length() == 0) {
            host = "otp.provider.example";
            port = "";
        }
        else {
            final int colon = hostPort.indexOf(':');
            if (colon > 0) {
                port = hostPort.substring(colon);
                host = hostPort.substring(0, colon);
                // Any port ending in "80" (":80", ":8080", ":180") switches the default scheme to
                // http, but a scheme the user typed is never overridden.
                if (!hasScheme && port.endsWith("80")) {
                    scheme = "http";
                }
            }
            else {
                port = "";
                host = hostPort;
            }
        }
        final int dot = host.indexOf('.');
        String domain;
        if (dot > 0) {
            String suffix;
            // Strips the suffix one label at a time from the left until it is in the list or has
            // no dot left. Example: host "bank.co.uk" tries "co.uk", then "uk".
            for (suffix = host.substring(dot + 1); suffix.indexOf('.') != -1 && !AccountUtils.publicSuffixes.containsKey(suffix); suffix = suffix.substring(1 + suffix.indexOf('.'))) {}
            final int length = suffix.length();
            int i = 0;
            boolean allDigits = true;
            while (i < length) {
                final char c = suffix.charAt(i);
                if (c < '0' || c > '9') {
                    allDigits = false;
                    break;
                }
                ++i;
            }
            if (!allDigits && !AccountUtils.publicSuffixes.containsKey(suffix)) {
                Log.d("COM_ADDED_TO_DOMAIN", "Adding .com as Domain was not found in Public Suffix List.");
                domain = host.concat(".com");
            }
            else {
                domain = host;
            }
        }
        else {
            domain = host.concat(".com");
        }
        return scheme + "://" + domain + port + path;
    }

    public static boolean isMcAccount(final AccountEntry accountEntry) {
        // Null-safe: a null entry or type gives false, and type "mc" matches in any case.
        return accountEntry != null && accountEntry.accountType != null && accountEntry.accountType.equalsIgnoreCase("mc");
    }

    public static String maskAll(final String value) {
        String masked;
        try {
            // Overlays a mask the full length of value; a null value or a HashUtils failure gives
            // "*".
            masked = HashUtils.overlay(value, HashUtils.maskOf(value.length()), 0, value.length());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            masked = "*";
        }
        return masked;
    }

    public static String maskMiddle(final String value) {
        String masked = "*";
        try {
            if (value.length() >= 3) {
                // For "abcdef" (length 6) a mask of length 3 is overlaid on positions 3 to 6. A
                // 2-character value keeps its first character, and a value that is shorter, empty
                // or null gives "*".
                masked = HashUtils.overlay(value, HashUtils.maskOf(value.length() / 2), value.length() / 2, value.length());
            }
            else if (value.length() == 2) {
                masked = value.charAt(0) + "*";
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return masked;
    }

    public static Bitmap toCircleBitmap(final Bitmap bitmap) {
        // The output matches the input size and starts fully transparent. The circle is centred
        // with radius width/2, so a wide image is clipped top and bottom and a tall one leaves
        // transparent bands.
        final Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap2);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the source bitmap's pixels only where the circle was drawn, so the circle
        // acts purely as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return bitmap2;
    }

    // Loads the account image from the app-private directory, first moving a file named after
    // the raw identifier to its hashed name
    public static Bitmap loadAccountImage(final Context context, final String key) {
        try {
            // The raw-key file name keeps its original case, while the hashed name uses the
            // lowercased key. The rename result is ignored, so after a failed move only an already
            // existing hashed file is read.
            final File dir = new ContextWrapper(context).getDir("CA_ACCOUNT_IMG_DIR", Context.MODE_PRIVATE);
            final File file2 = new File(dir, key + ".png");
            final File file = new File(dir, HashUtils.hash(key.toLowerCase()) + ".png");
            if (file2.exists()) {
                file2.renameTo(file);
            }
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    // decodeStream may itself return null for undecodable data; try-with-resources
                    // closes the stream either way.
                    return BitmapFactory.decodeStream(in);
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isMplEnabled(final AccountEntry accountEntry) {
        try {
            // An MPL_ value other than 0 enables it. A null entry, a missing value or non-numeric
            // text falls into the catch and also returns true.
            return Integer.parseInt(accountEntry.getOtpRecord().getValue("MPL_")) != 0;
        }
        catch (Exception ex) {
            return true;
        }
    }
}
