// Stands in for androidx.appcompat's Toolbar (shrunken field name L kept: its expanded-item presenter).
package androidx.appcompat.widget;

import android.content.Context;

import widget.ExpandedMenuPresenter;

public class Toolbar extends android.widget.Toolbar {
    public ExpandedMenuPresenter L;

    public Toolbar(Context context) {
        super(context);
    }
}
