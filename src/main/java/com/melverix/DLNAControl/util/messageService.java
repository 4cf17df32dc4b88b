/*
 * Runs as an unbound service that starts a background thread to fetch a JSON message from a server
 * and show it as a notification, both when the service is created and whenever the screen turns
 * on. scheduleFetch gates each fetch on an hour count stored as "lastmessagetime", and the thread
 * writes that count back only when the reply has a non-empty title. The thread records the message
 * ID, a "newmessage" string and an "unreadmessage" flag, and it posts a notification only when the
 * ID differs from the stored one.
 */
package com.melverix.DLNAControl.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.melverix.DLNAControl.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class messageService extends Service {
    private MessageFetchThread fetchThread;
    private Context context;
    private BroadcastReceiver screenReceiver;

    public messageService() {
        this.fetchThread = null;
        // The receiver is created in the constructor, so the same object is registered in onCreate
        // and unregistered in onDestroy. Unregistering a receiver that was never registered would
        // throw.
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    messageService.this.scheduleFetch();
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        Log.i("messageService", "onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.registerReceiver(this.screenReceiver, filter);
        this.scheduleFetch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.screenReceiver);
    }

    // fetches a new message at most once every 24 hours
    private void scheduleFetch() {
        // Time is counted in whole hours since the epoch, the same unit the thread stores, so the
        // two values compare directly.
        long nowHours = System.currentTimeMillis() / 1000 / 60 / 60;
        long lastHours = PreferenceHelper.getInstance(this.context).getLong("lastmessagetime", 0L);
        // For example, a last fetch recorded at hour 480000 allows the next one at hour 480024 or
        // later. Until a reply with a title arrives, the stored value does not change, so every
        // screen-on starts a new fetch.
        if ((nowHours >= lastHours + 24) || (lastHours == 0)) {
            if (this.fetchThread != null) {
                // cancel only sets a flag. The old thread keeps running its request, but it skips
                // the notification branch if the flag is set before it reaches that check.
                this.fetchThread.cancel();
            }

            this.fetchThread = new MessageFetchThread();
            this.fetchThread.start();
        }

    }

    public String readUrl(String url) throws Exception {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The body is read as UTF-8 line by line. readLine strips line endings, so a newline
            // is appended to every line, including the last.
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8"), 8192);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                builder.append(line + "\n");
            }

            reader.close();
        }
        finally {
            // The connection is disconnected even when reading throws, and the exception then
            // reaches the caller.
            connection.disconnect();
        }

        return builder.toString();
    }

    private class MessageFetchThread extends Thread {
        private volatile boolean cancelled = false;
        private String baseUrl = "http://messages.example/getmessage_dlna.php?";

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            Log.i("language", language + "-" + country);
            // The query carries the device locale as language-country, for example "en-US".
            String requestUrl = this.baseUrl + "lang=" + language + "-" + country;
            try {
                String response = messageService.this.readUrl(requestUrl);
                JSONObject json = new JSONObject(response);
                String iconUrl = json.getString("iconurl");
                String clickUrl = json.getString("clickurl");
                String content = json.getString("content");
                String title = json.getString("title");
                String enable = json.getString("enable");
                String details = json.getString("details");
                // Each getString throws if its key is missing, and parseInt throws on a
                // non-numeric ID. The empty catch at the end then drops the whole message without
                // notifying.
                int messageId = Integer.parseInt(json.getString("ID"));
                if (title.length() > 0) {
                    PreferenceHelper.getInstance(messageService.this.context)
                            .putLong("lastmessagetime", System.currentTimeMillis() / 1000 / 60 / 60);
                }
                // Empty fields are replaced by the text "null", so no part of the |-joined strings
                // below is empty.
                if (iconUrl.length() == 0) {
                    iconUrl = "null";
                }
                if (clickUrl.length() == 0) {
                    clickUrl = "null";
                }
                if (content.length() == 0) {
                    content = "null";
                }
                if (title.length() == 0) {
                    title = "null";
                }
                if (details.length() == 0) {
                    details = "null";
                }
                if (!enable.equals("false") && !this.cancelled) {
                    String summary = title + "|" + iconUrl + "|" + clickUrl + "|" + content + "|" + details;
                    // only notify once per message id
                    if (messageId != PreferenceHelper.getInstance(messageService.this.context).getInt("messageID", 0)) {
                        PreferenceHelper.getInstance(messageService.this.context).putInt("messageID", messageId);
                        // The date uses the fixed yyyy-MM-dd pattern and is stored with the title,
                        // click URL and content as the unread message.
                        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        PreferenceHelper.getInstance(messageService.this.context).putString("newmessage", title + "|" + clickUrl + "|" + content + "|" + date);
                        PreferenceHelper.getInstance(messageService.this.context).putBoolean("unreadmessage", true);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(clickUrl));
                        // The message comes over plain HTTP, so only a web page is opened from it, in a browser.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Only an http or https link gets a PendingIntent. For any other scheme
                        // the notification is posted with no content intent, so tapping it opens
                        // nothing.
                        String scheme = intent.getScheme();
                        PendingIntent pendingIntent = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                                ? PendingIntent.getActivity(messageService.this.context, 0, intent, 0) : null;
                        RemoteViews views = new RemoteViews(messageService.this.getPackageName(), R.layout.notification);
                        // Content longer than 90 characters is cut for the custom layout. For
                        // example, 120 characters become the first 90 plus "...", 93 in all.
                        views.setTextViewText(R.id.tv_content,
                                content.length() > 90 ? content.substring(0, 90) + "..." : content);
                        views.setTextViewText(R.id.tv_title, title);
                        views.setImageViewResource(R.id.iv_icon, R.mipmap.ic_launcher);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(messageService.this.context).setAutoCancel(true)
                                .setContentTitle(title).setDefaults(Notification.DEFAULT_ALL)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(content)).setContentIntent(pendingIntent);
                        // Because the notification ID is fixed at 1, a newer message replaces any
                        // earlier one still shown instead of stacking beside it.
                        NotificationManagerCompat.from(messageService.this.context).notify(1, builder.build());
                    }
                }
            } catch (Exception e) {}
        }
    }
}
