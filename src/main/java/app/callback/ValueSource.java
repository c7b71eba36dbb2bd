/*
 * Exposes a String through getValue, with refresh to update it.
 */
package app.callback;

public interface ValueSource {
    String getValue();

    void refresh();
}
