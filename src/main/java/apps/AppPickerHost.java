package apps;

/** The app picker that owns an AppListAdapter. */
public final class AppPickerHost {
}
