/*
 * Handles the two buttons of DeleteConfirmTask's dialog and wakes the thread blocked in
 * AccountHandler.confirmDelete. Action 0 records a cancel (status -1). Any other action deletes
 * the account through handler.store and records status 1 if that throws.
 */
package app.authui;

import android.content.DialogInterface;
import android.util.Log;

public final class ConfirmClickListener implements DialogInterface.OnClickListener
{
    public final int action;
    public final DeleteConfirmTask task;

    public ConfirmClickListener(final DeleteConfirmTask task, final int action) {
        this.action = action;
        this.task = task;
    }

    /**
     * Notifies whether or not deletion failed, so the waiting thread always resumes and reads
     * status 0 or 1.
     */
    private void deleteAccount() {
        try {
            this.task.handler.store.deleteAccount(this.task.account);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.task.status = 1;
            this.task.message = "Error in deleting account " + ex;
        }
        synchronized (this.task.handler.lock) {
            Log.i(this.task.handler.tag, "Before notifying ");
            this.task.handler.lock.notify();
        }
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (action) {
            case 0:
                this.task.status = -1;
                this.task.message = "Operation aborted by User ";
                // notify() must be called while holding lock, or it throws
                // IllegalMonitorStateException.
                synchronized (this.task.handler.lock) {
                    Log.i(this.task.handler.tag, "Before notifying ");
                    this.task.handler.lock.notify();
                }
                dialogInterface.dismiss();
                return;
            default:
                this.deleteAccount();
                return;
        }
    }
}
