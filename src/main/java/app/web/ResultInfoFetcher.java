package app.web;

import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import app.history.DatabaseUtil;

/**
 * Looks up more about a scanned result off the UI thread (load), then shows what was found in the
 * TextView as links and adds it to the item's history details.
 */
public abstract class ResultInfoFetcher extends AsyncTask {
    public final TextView textView;
    public final DatabaseUtil history;
    public final ArrayList<SpannableString> contents = new ArrayList<>();
    public final ArrayList<String[]> details = new ArrayList<>();

    public ResultInfoFetcher(TextView textView, DatabaseUtil history) {
        this.textView = textView;
        this.history = history;
    }

    public abstract void load() throws IOException;

    @Override
    public final Object doInBackground(Object[] params) {
        try {
            load();
        } catch (IOException e) {
            Log.w("ResultInfoFetcher", e);
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        for (SpannableString content : contents) {
            textView.append(content);
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (history != null) {
            for (String[] item : details) {
                history.addHistoryItemDetails(item[0], item[1]);
            }
        }
    }

    /** Keeps "source text1, text2" (a link to linkUrl if given) for itemId until the task ends. */
    public final void addInfo(String itemId, String source, String[] texts, String linkUrl) {
        StringBuilder builder = new StringBuilder();
        if (source != null) {
            builder.append(source).append(' ');
        }
        int start = builder.length();
        builder.append(String.join(", ", texts));
        String text = builder.toString();
        SpannableString content = new SpannableString(text + "\n\n");
        if (linkUrl != null) {
            content.setSpan(new URLSpan(linkUrl), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contents.add(content);
        details.add(new String[]{itemId, text});
    }
}
