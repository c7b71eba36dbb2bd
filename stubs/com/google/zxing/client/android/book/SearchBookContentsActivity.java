// Stands in for the ZXing Android app's book search screen: a plain activity; launchSearch starts no search here.
package com.google.zxing.client.android.book;

import android.app.Activity;

public class SearchBookContentsActivity extends Activity {
    public void launchSearch() {
    }
}
