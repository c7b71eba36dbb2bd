package apps;

import android.graphics.drawable.Drawable;

/** An installed app as the picker lists it. */
public final class AppInfo {
    public final String packageName;
    public final CharSequence label;
    public final Drawable icon;

    public AppInfo(String packageName, CharSequence label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }
}
