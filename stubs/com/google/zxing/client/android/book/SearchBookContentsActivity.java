// Stands in for the ZXing Android app's book search screen (static a: start a search for the typed query).
package com.google.zxing.client.android.book;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;

public class SearchBookContentsActivity extends Activity {
    public EditText queryTextView;
    public final ArrayList<String> searches = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queryTextView = new EditText(this);
        setContentView(queryTextView);
    }

    public static void a(SearchBookContentsActivity activity) {
        String query = activity.queryTextView.getText().toString().trim();
        if (!query.isEmpty()) {
            activity.searches.add(query);
        }
    }
}
