package listeners;

/** Told when a mode is picked in ModeSelectionDialog, so the screen can show or hide its fields */
public interface ModeListener {
    void refresh();
}
