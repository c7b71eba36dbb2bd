package communication;

import provisioning.ProvisioningRequest;

/** kind 0 sends a ProvisioningRequest; a failure is handed to the waiting screen as the error. */
public final class TaskRunner implements Runnable {
    public final Object task;
    public final int kind;

    public TaskRunner(Object task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                ProvisioningRequest request = (ProvisioningRequest) task;
                try {
                    request.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    request.communicator.answer(null, String.valueOf(e.getMessage()));
                }
            }
        }
    }
}
