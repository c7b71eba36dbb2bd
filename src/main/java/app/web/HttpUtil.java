/*
 * Blocking HTTP helpers with 10-second connect and read timeouts. download fetches a page's text
 * up to a character limit, decoding it with the charset named in Content-Type or else UTF-8.
 * resolveRedirect sends a HEAD request without following redirects, to learn where a link points.
 * Both disconnect in finally, even when the request fails. Neither may run on Android's main
 * thread.
 */
package app.web;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Small HTTP GET and HEAD helpers for the result pages. */
public final class HttpUtil {
    /** Kind 1 asks for HTML. Reads at most maxChars characters of a 200 answer, in its charset. */
    public static StringBuilder download(String uri, int kind, int maxChars) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Kind 1 prefers HTML and XHTML but still accepts anything; every other kind accepts all
        // types equally.
        connection.setRequestProperty("Accept", kind == 1 ? "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8" : "*/*");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any answer other than 200, including an unfollowed redirect, becomes an IOException,
            // so callers never get the body of an error page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Bad HTTP response: " + connection.getResponseCode());
            }
            Charset charset = StandardCharsets.UTF_8;
            String type = connection.getContentType();
            // Example: for "text/html; charset=ISO-8859-1", substring(at + 8) gives "ISO-8859-1".
            // A name that Java does not know raises an IllegalArgumentException subclass, so UTF-8
            // is kept.
            int at = type == null ? -1 : type.indexOf("charset=");
            if (at >= 0) {
                try {
                    charset = Charset.forName(type.substring(at + 8).trim());
                } catch (IllegalArgumentException e) {
                    // unknown charset: keep UTF-8
                }
            }
            StringBuilder result = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), charset)) {
                char[] buffer = new char[1024];
                int n;
                // Example with maxChars 1500: the first read appends 1024 characters, and the
                // second appends min(1024, 476) = 476. The loop then stops without reading again.
                // It also stops when read returns -1 at the end of the stream.
                while (result.length() < maxChars && (n = in.read(buffer)) > 0) {
                    result.append(buffer, 0, Math.min(n, maxChars - result.length()));
                }
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /** Where a HEAD request for uri is sent on (resolved against uri), or uri itself if it is not redirected. */
    public static URI resolveRedirect(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("HEAD");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // 304 is not a redirect, and a 3xx answer with no Location header returns uri
            // unchanged.
            if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED
                    && location != null) {
                return uri.resolve(location);
            }
            return uri;
        } finally {
            connection.disconnect();
        }
    }
}
