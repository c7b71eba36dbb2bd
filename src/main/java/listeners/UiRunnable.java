package listeners;

/** A step to run once the server has answered. */
public interface UiRunnable {
    void run();
}
