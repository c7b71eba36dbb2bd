// Stands in for the ZXing Android app's scan history screen (field a: its history manager).
package com.google.zxing.client.android.history;

import android.app.Activity;
import android.os.Bundle;

import app.history.DatabaseUtil;

public class HistoryActivity extends Activity {
    public DatabaseUtil a;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new DatabaseUtil(this);
    }
}
