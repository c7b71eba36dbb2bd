// Stands in for the ZXing Android app's scan history screen (historyManager: its history).
package com.google.zxing.client.android.history;

import android.app.Activity;
import android.os.Bundle;

import app.history.DatabaseUtil;

public class HistoryActivity extends Activity {
    public DatabaseUtil historyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        historyManager = new DatabaseUtil(this);
    }
}
