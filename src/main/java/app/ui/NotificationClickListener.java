/*
 * Button handler that answers the activity's current authentication request (its messageBody)
 * through NotificationActivity.sendAuthResponse. Action 2 sends "APPROVE"; 0, 1 and every other
 * value send "DENY".
 */
package app.ui;

import android.view.View;

import com.ca.sec.aa.authenticator.activity.NotificationActivity;

public final class NotificationClickListener implements View.OnClickListener {
    public final int action;
    public final NotificationActivity activity;

    public final void onClick(View view) {

        switch (this.action) {
            case 0:
                NotificationActivity.sendAuthResponse(this.activity, this.activity.messageBody, "DENY");
                return;
            case 1:
                NotificationActivity.sendAuthResponse(this.activity, this.activity.messageBody, "DENY");
                return;
            case 2:
                NotificationActivity.sendAuthResponse(this.activity, this.activity.messageBody, "APPROVE");
                return;
            default:
                NotificationActivity.sendAuthResponse(this.activity, this.activity.messageBody, "DENY");
                return;
        }
    }

    /**
     * Argument order is activity first, then action, the reverse of DialogClickListener.
     */
    public NotificationClickListener(NotificationActivity notificationActivity, int i) {
        this.action = i;
        this.activity = notificationActivity;
    }
}
