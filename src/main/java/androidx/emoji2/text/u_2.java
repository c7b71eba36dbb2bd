package androidx.emoji2.text;

import android.util.Log;

/** A named log source. */
public final class u_2 {
    public final String name;

    public u_2() {
        this("Provisioning");
    }

    public u_2(String name) {
        this.name = name;
    }

    public final void log(String msg) {
        Log.i(name, msg);
    }
}
