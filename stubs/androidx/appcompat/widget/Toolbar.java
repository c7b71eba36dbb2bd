// Stands in for androidx.appcompat's Toolbar (its expanded-item presenter).
package androidx.appcompat.widget;

import android.content.Context;

import widget.ExpandedMenuPresenter;

public class Toolbar extends android.widget.Toolbar {
    public ExpandedMenuPresenter expandedMenuPresenter;

    public Toolbar(Context context) {
        super(context);
    }
}
