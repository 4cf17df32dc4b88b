// Stand-in for the support library's NotificationManagerCompat (under its shortened name),
// built on the framework NotificationManager; creates the "messages" channel when needed.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class ak {
    private final Context context;

    private ak(Context context) { this.context = context; }
    public static ak a(Context context) { return new ak(context); } // from(context)

    public void a(int id, Notification notification) { // notify(id, notification)
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(ab.CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(ab.CHANNEL_ID, "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, notification);
    }
}
