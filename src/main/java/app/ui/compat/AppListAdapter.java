/*
 * Shows one label per row in the app picker layout and sets each row's icon from the app entry at
 * the same position in a second list, so the two lists must stay index-aligned.
 */
package app.ui.compat;

import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ca.sec.aa.authenticator.R;

import java.util.List;

import apps.AppInfo;
import apps.AppPickerHost;

public final class AppListAdapter extends ArrayAdapter<CharSequence> {
    public final Object owner;

    public final Object mApps;

    @Override
    public final View getView(final int n, View view, final ViewGroup viewGroup) {
        view = super.getView(n, view, viewGroup);
        // Position n must be valid in mApps as well as in the label list, or the get call throws;
        // a null icon leaves the row's image view as it is.
        final Drawable icon = ((AppInfo)((List)this.mApps).get(n)).icon;
        if (icon != null) {
            ((ImageView)view.findViewById(R.id.app_picker_list_item_icon)).setImageDrawable(icon);
        }
        return view;
    }

    public AppListAdapter(final AppPickerHost owner, final ListActivity listActivity, final List list, final List mApps) {
        // ArrayAdapter places each label into the label view of the app picker row layout.
        super(listActivity, R.layout.app_picker_list_item, R.id.app_picker_list_item_label, list);
        this.owner = owner;
        this.mApps = mApps;
    }
}
