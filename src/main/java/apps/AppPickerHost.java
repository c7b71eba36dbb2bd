package apps;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import app.ui.compat.AppListAdapter;

/** Fills a ListActivity with the launchable apps, sorted by label. */
public final class AppPickerHost {
    public final ListActivity activity;

    public AppPickerHost(ListActivity activity) {
        this.activity = activity;
    }

    public void load() {
        PackageManager pm = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            apps.add(new AppInfo(info.activityInfo.packageName, info.loadLabel(pm), info.loadIcon(pm)));
        }
        apps.sort((a, b) -> a.label.toString().compareToIgnoreCase(b.label.toString()));
        List<CharSequence> labels = new ArrayList<>();
        for (AppInfo app : apps) {
            labels.add(app.label);
        }
        activity.setListAdapter(new AppListAdapter(this, activity, labels, apps));
    }
}
