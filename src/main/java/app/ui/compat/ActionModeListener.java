package app.ui.compat;

/** Told by the delegate when its action mode has ended. */
public interface ActionModeListener {
    void onActionModeFinished();
}
