/*
 * Writes info-level Android log lines under a tag that defaults to "Provisioning".
 */
package provisioning;

import android.util.Log;

/** A named log source. */
public final class EventSource {
    public final String name;

    public EventSource() {
        this("Provisioning");
    }

    public EventSource(String name) {
        this.name = name;
    }

    public final void log(String msg) {
        Log.i(name, msg);
    }
}
