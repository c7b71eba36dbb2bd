/*
 * Runnable base whose status (0 until set) and message report the user's answer.
 */
package app.authui;

public abstract class DialogTask implements Runnable
{
    public String message;
    public int status;

    public DialogTask() {
        this.status = 0;
    }
}
