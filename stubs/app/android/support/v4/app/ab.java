// Stand-in for the support library's NotificationCompat (under its shortened name),
// built on the framework Notification.Builder with the "messages" channel.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ab {
    static final String CHANNEL_ID = "messages";

    /** Stand-in for NotificationCompat.Builder. */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) { builder = new Notification.Builder(context, CHANNEL_ID); }
        public d a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public d a(CharSequence title) { builder.setContentTitle(title); return this; }
        public d b(int defaults) { builder.setDefaults(defaults); return this; }
        public d a(c style) { builder.setStyle(style.style); return this; }
        public d a(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Notification a() { return builder.build(); }
    }

    /** Stand-in for NotificationCompat.BigTextStyle. */
    public static class c {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c a(CharSequence text) { style.bigText(text); return this; } // bigText(text)
    }
}
