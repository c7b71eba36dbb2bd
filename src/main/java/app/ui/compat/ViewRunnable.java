/*
 * Refreshes a dialog's scroll indicators for a content view paired with two indicator views,
 * chosen by mode.
 */
package app.ui.compat;

import android.view.View;

public final class ViewRunnable implements Runnable {
    public final DialogController host;

    public final View targetView;

    public final View anchorView;

    public final int mode;

    public ViewRunnable(final DialogController host, final View targetView, final View anchorView, final int mode) {
        this.mode = mode;
        this.host = host;
        this.targetView = targetView;
        this.anchorView = anchorView;
    }

    @Override
    public final void run() {
        // Mode 0 uses the host's scroll view; any other value uses its list view.
        switch (this.mode) {
            case 0:
                DialogController.updateScrollIndicators(this.host.scrollView, this.targetView, this.anchorView);
                break;
            default:
                DialogController.updateScrollIndicators(this.host.listView, this.targetView, this.anchorView);
                break;
        }
    }
}
