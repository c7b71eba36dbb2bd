package core;

import android.content.Context;

/** The application context, set by the Application class when the process starts. */
public final class AppContextHolder {
    public static Context context;

    public static Context get() { return context; }
}
