// Stands in for Firebase Cloud Messaging's RemoteMessage (a received push).
package support;

import java.util.Map;

import collection.MessageData;

public final class RemoteMessage {
    public final MessageData data;
    public final Notification notification;

    /** title and body both null: a message without a notification payload. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = new MessageData(data);
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public final MessageData getData() {
        return data;
    }

    public final Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        public final String title;
        public final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
