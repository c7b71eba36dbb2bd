/*
 * Holds a list of callbacks for a ViewModel, and expects that list to be empty when the ViewModel
 * is cleared.
 */
package app.viewmodel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import codec.Base64Util;
import app.collection.ObjectArray;

public final class ListenerViewModel extends ViewModel {
    public static final Base64Util factory = new Base64Util(1);
    public final ObjectArray callbacks = new ObjectArray();

    @Override
    public final void onCleared() {
        ObjectArray callbacks = this.callbacks;
        int count = callbacks.size;
        // A non-empty list logs its first entry and then throws. Throwing null raises a
        // NullPointerException, so the clearing below is skipped.
        if (count > 0) {
            reportUnexpected(callbacks.values[0]);
            throw null;
        }
        Object[] values = callbacks.values;
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        callbacks.size = 0;
    }

    /** Reports an entry that can't be handled here. */
    private static void reportUnexpected(Object entry) {
        Log.w("ListenerViewModel", "unexpected entry " + entry);
    }
}
