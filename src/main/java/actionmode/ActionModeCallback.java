package actionmode;

import android.view.MenuItem;

import app.popup.MenuBuilder;

/** Callback of an action mode: builds, prepares and answers its menu, and hears when it ends. */
public interface ActionModeCallback {
    boolean onCreateActionMode(ActionModeInfo mode, MenuBuilder menu);

    boolean onPrepareActionMode(ActionModeInfo mode, MenuBuilder menu);

    boolean onActionItemClicked(ActionModeInfo mode, MenuItem item);

    void onDestroyActionMode(ActionModeInfo mode);
}
