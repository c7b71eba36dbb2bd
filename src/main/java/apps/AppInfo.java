package apps;

import android.graphics.drawable.Drawable;

/** An installed app as the picker lists it. */
public final class AppInfo {
    public final Drawable icon;

    public AppInfo(Drawable icon) {
        this.icon = icon;
    }
}
