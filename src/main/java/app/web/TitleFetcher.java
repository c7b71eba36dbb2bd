/*
 * Downloads a URL's page content and, when a title tag is found, records its text as info for that
 * URL. A download failure ends quietly with nothing added.
 */
package app.web;

import android.widget.TextView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.history.DatabaseUtil;

import com.google.zxing.client.result.URIParsedResult;

// Load the title from HTML content of a URL...
public final class TitleFetcher extends ResultInfoFetcher {
    /**
     * Case-sensitive, so it matches only a lowercase title tag; it captures text up to the next
     * '<', and only the first match is used.
     */
    public static final Pattern titlePattern = Pattern.compile("<title>([^<]+)");
    public final String url;

    public TitleFetcher(TextView textView, URIParsedResult result, DatabaseUtil databaseUtil) {
        super(textView, databaseUtil);
        url = result.getURI();
    }

    @Override
    public final void load() {
        String s = url;

        StringBuilder pageContent;
        try {
            pageContent = HttpUtil.download(s, 1, 4096);
        } catch (IOException e1) {
            return;
        }

        if (pageContent.length() > 0) {
            Matcher m = titlePattern.matcher(pageContent);
            if (m.find()) {
                String title = m.group(1);
                if (title != null && !title.isEmpty()) {
                    addInfo(s, null, new String[]{title}, s);
                }
            }
        }
    }
}
