package actionmode;

/** A running action mode; finish() ends it through its callback. */
public class ActionModeInfo {
    public final ActionModeCallback callback;

    public ActionModeInfo(ActionModeCallback callback) {
        this.callback = callback;
    }

    public void finish() {
        callback.onDestroyActionMode(this);
    }
}
