package v4;

/** A scanned URI with its optional title. */
public final class UriResult {
    public final String uri;
    public final String title;

    public UriResult(String uri, String title) {
        this.uri = uri;
        this.title = title;
    }

    /** The title (when there is one) above the URI. */
    public String getDisplayResult() {
        return title == null || title.isEmpty() ? uri : title + "\n" + uri;
    }
}
