/*
 * Follows the redirect chain of a URI and records each hop as an info line with the localized
 * redirect label. An unparsable URI adds nothing, and IOExceptions from resolving pass out of
 * load.
 */
package app.web;

import android.content.Context;
import android.widget.TextView;

import com.ca.sec.aa.authenticator.R;
import com.google.zxing.client.result.URIParsedResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import app.history.DatabaseUtil;

// Check for redirects across URLs...
public final class RedirectFetcher extends ResultInfoFetcher {
    public final String redirectMessage;
    public final URIParsedResult request;

    @Override
    public final void load() throws IOException {
        URIParsedResult result = request;
        URI uri;
        try {
            uri = new URI(result.getURI());
        } catch (URISyntaxException e1) {
            return;
        }

        URI u = HttpUtil.resolveRedirect(uri);
        int i = 0;
        // Stops once resolving returns the same URI or after 5 hops; for example A to B to C to C
        // adds B and C.
        do {
            int i1 = i + 1;
            if (i >= 5 || uri.equals(u)) return;

            addInfo(result.getDisplayResult(), null, new String[] { redirectMessage + " : " + u }, u.toString());
            uri = u;
            u = HttpUtil.resolveRedirect(u);
            i = i1;
        } while (true);
    }

    public RedirectFetcher(TextView textView, URIParsedResult result, DatabaseUtil databaseUtil, Context context) {
        super(textView, databaseUtil);
        redirectMessage = context.getString(R.string.msg_redirect);
        request = result;
    }
}
