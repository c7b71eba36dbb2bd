// Stands in for the ZXing Android app's book search screen: a plain activity; a(...) starts no search here.
package com.google.zxing.client.android.book;

import android.app.Activity;

public class SearchBookContentsActivity extends Activity {
    public static void a(SearchBookContentsActivity activity) {
    }
}
