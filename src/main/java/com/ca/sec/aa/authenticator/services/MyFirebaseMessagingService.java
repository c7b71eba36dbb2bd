/*
 * Opens NotificationActivity for each Firebase Cloud Messaging message it receives. It passes the
 * "data" payload entry when the message has data, and otherwise the notification body, as
 * MESSAGE_BODY.
 */
package com.ca.sec.aa.authenticator.services;

import android.content.Intent;

import com.ca.sec.aa.authenticator.activity.NotificationActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        String dataBody = null;
        String notifyBody;
        String notifyTitle;
        if (remoteMessage.getData().size() > 0) {
            // When the data map has no "data" key, this stays null and the activity receives a
            // null MESSAGE_BODY.
            dataBody = remoteMessage.getData().getOrDefault("data", null);
            if (remoteMessage.getNotification() != null) {
                notifyTitle = remoteMessage.getNotification().getTitle();
                notifyBody = remoteMessage.getNotification().getBody();
            }
            Intent i = new Intent(this,
                    NotificationActivity.class);

            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // NEW_TASK is required when a Service context starts an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("MESSAGE_BODY", dataBody);
            startActivity(i);
        } else {
            // A message with neither data nor a notification opens nothing.
            if (remoteMessage.getNotification() != null) {
                notifyTitle = remoteMessage.getNotification().getTitle();
                notifyBody = remoteMessage.getNotification().getBody();

                Intent i = new Intent(this,
                        NotificationActivity.class);

               i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("MESSAGE_BODY", notifyBody);
                startActivity(i);
            }
        }
    }
}
