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
    public static final HashMap publicSuffixes;

    static {
        publicSuffixes = new HashMap();
    }

    public static String extractXmlField(final String s, final String s2) {
        boolean b;
        if (s2.equalsIgnoreCase("aid") || s2.equalsIgnoreCase("displayName")) {
            b = true;
        }
        else {
            b = false;
        }
        final String string = "<" + s2 + ">";
        final String s3 = "</" + s2 + ">";
        String maskMiddle = "";
        try {
            final int indexOf = s.indexOf(string);
            if (indexOf >= 0) {
                final String substring = s.substring(indexOf + string.length(), s.indexOf(s3));
                if (b) {
                    maskMiddle = maskMiddle(substring);
                }
                else {
                    maskMiddle = substring;
                }
            }
        }
        catch (Exception ex) {}
        return maskMiddle;
    }

    public static String extractXmlValue(final String s, final String s2) {
        final String string = "<" + s2 + ">";
        final String s3 = "</" + s2 + ">";
        String substring = "";
        try {
            final int indexOf = s.indexOf(string);
            if (indexOf >= 0) {
                substring = s.substring(indexOf + string.length(), s.indexOf(s3));
            }
        }
        catch (Exception ex) {}
        return substring;
    }

    public static String formatDate(final long n) {
        if (n <= 0L) {
            return "NA";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(n);
    }

    // Completes a partial address with scheme, host, port and path defaults; appends .com when
    // the domain is not in the bundled public suffix list
    public static String normalizeUrl(final Context context, final String s) {
        final AssetManager assets = context.getAssets();
        InputStream open2 = null;
        try {
            open2 = assets.open("otpsuflist.txt");
        } catch (IOException ex) {
            Log.e("Exception", "Error While Opening otpsuflist.txt" + ex);
        }
        final Scanner scanner = new Scanner(open2);
        while (scanner.hasNextLine()) {
            AccountUtils.publicSuffixes.put(scanner.nextLine(), 1);
        }
        scanner.close();
        int n = s.indexOf("://");
        boolean b = false;
        int n2 = 0;
        String substring;
        if (n > 0) {
            substring = s.substring(0, n);
            b = true;
            n2 = n + 3;
        }
        else {
            substring = "https";
        }
        String substring2;
        final String s2 = substring2 = s.substring(n2);
        int indexOf;
        String substring3;
        if ((indexOf = substring2.indexOf('/')) > 0) {
            substring3 = substring2.substring(0, indexOf).toLowerCase();
            String s3 = substring2.substring(indexOf);
            if (s3.equals("/")) {
                s3 = "/otp/cprov";
            }
            substring2 = s3;
        }
        else {
            substring3 = substring2.toLowerCase();
            substring2 = "/otp/cprov";
        }
        String s4 = "";
        String substring5;
        String substring6;
        if (substring3.length() == 0) {
            substring5 = "otp.provider.example";
            substring6 = s4;
        }
        else {
            final int indexOf2 = substring3.indexOf(':');
            if (indexOf2 > 0) {
                substring6 = substring3.substring(indexOf2);
                substring5 = substring3.substring(0, indexOf2);
                if (!b && substring6.endsWith("80")) {
                    substring = "http";
                }
            }
            else {
                final String s5 = substring3;
                substring6 = s4;
                substring5 = s5;
            }
        }
        final int index = substring5.indexOf('.');
        String string;
        if (index > 0) {
            String str;
            for (str = substring5.substring(index + 1); str.indexOf('.') != -1 && !AccountUtils.publicSuffixes.containsKey(str); str = str.substring(1 + str.indexOf('.'))) {}
            final int length = str.length();
            int i = 0;
            boolean b2 = true;
            while (i < length) {
                final char char1 = str.charAt(i);
                if (char1 < '0' || char1 > '9') {
                    b2 = false;
                    break;
                }
                ++i;
            }
            if (!b2 && !AccountUtils.publicSuffixes.containsKey(str)) {
                Log.d("COM_ADDED_TO_DOMAIN", "Adding .com as Domain was not found in Public Suffix List.");
                string = substring5.concat(".com");
            }
            else {
                string = substring5;
            }
        }
        else {
            string = substring5.concat(".com");
        }
        return substring + "://" + string + substring6 + substring2;
    }

    public static boolean isMcAccount(final AccountEntry accountEntry) {
        return accountEntry != null && accountEntry.accountType != null && accountEntry.accountType.equalsIgnoreCase("mc");
    }

    public static String maskAll(final String s) {
        String s2;
        try {
            s2 = HashUtils.overlay(s, HashUtils.maskOf(s.length()), 0, s.length());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            s2 = "*";
        }
        return s2;
    }

    public static String maskMiddle(final String s) {
        String s2 = "*";
        try {
            if (s.length() >= 3) {
                s2 = HashUtils.overlay(s, HashUtils.maskOf(s.length() / 2), s.length() / 2, s.length());
            }
            else if (s.length() == 2) {
                s2 = s.charAt(0) + "*";
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return s2;
    }

    public static Bitmap toCircleBitmap(final Bitmap bitmap) {
        final Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap2);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return bitmap2;
    }

    // Loads the account image from the app-private directory, first moving a file named after
    // the raw identifier to its hashed name
    public static Bitmap loadAccountImage(final Context context, final String str) {
        try {
            final File dir = new ContextWrapper(context).getDir("CA_ACCOUNT_IMG_DIR", Context.MODE_PRIVATE);
            final File file2 = new File(dir, str + ".png");
            final File file = new File(dir, HashUtils.hash(str.toLowerCase()) + ".png");
            if (file2.exists()) {
                file2.renameTo(file);
            }
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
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
            return Integer.parseInt(accountEntry.getOtpRecord().getValue("MPL_")) != 0;
        }
        catch (Exception ex) {
            return true;
        }
    }
}
