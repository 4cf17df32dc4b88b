/*
 * Tests the message service against a local message server fed from a temporary JSON file. The
 * first fetch, made when the service is created, posts a notification and records the message in
 * preferences. Later fetches are triggered by screen-on broadcasts and allowed only once the last
 * fetch is over a day old. message rewrites the file between fetches to change the ID, the enable
 * flag or the link, and screenOnAfter backdates the last fetch so that each broadcast either
 * fetches or doesn't.
 */
package com.melverix.DLNAControl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melverix.DLNAControl.activity.AppTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import messages.MessageServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class MessageServiceTest extends AppTest {
    private static void message(File file, int id, String enable, String clickUrl) throws Exception {
        // Every field, ID and enable included, is written as a JSON string; icon and details stay
        // empty.
        Files.write(file.toPath(), ("{\"ID\":\"" + id + "\",\"title\":\"Hello\",\"content\":\"Now with renderers\","
                + "\"clickurl\":\"" + clickUrl + "\",\"iconurl\":\"\",\"enable\":\"" + enable + "\",\"details\":\"\"}").getBytes());
    }

    /** Turns the screen on once the last fetch is that many hours old, and waits for the fetches to reach a count. */
    private static void screenOnAfter(int hours, MessageServer server, int fetches) {
        // The stored time counts whole hours since the epoch, so subtracting hours backdates the
        // last fetch by that many; 23 must not cause a fetch and 25 must.
        prefs().putLong("lastmessagetime", System.currentTimeMillis() / 1000 / 60 / 60 - hours);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("a fetch", () -> server.getQueries().size() == fetches);
        // waitFor only sees the query arrive, so the extra half second gives the service time to
        // handle the reply before the caller checks notifications.
        run(500);
    }

    @Test
    public void postsEachNewMessageOnceAndFetchesAtMostDaily() throws Exception {
        // The fetch is expected to send the default locale as lang, so the locale is fixed to
        // match the en-US query asserted below.
        Locale.setDefault(Locale.US);
        File json = File.createTempFile("message", ".json");
        message(json, 7, "true", "http://127.0.0.1/news");
        MessageServer server = new MessageServer(json);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            ServiceController<messageService> service = Robolectric.buildService(messageService.class).create();
            waitFor("the notification", () -> shadowOf(notifications).size() == 1);
            assertEquals("lang=en-US", server.getQueries().get(0));
            Notification posted = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Now with renderers", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            assertEquals("http://127.0.0.1/news", shadowOf(posted.contentIntent).getSavedIntent().getDataString());
            assertEquals(7, prefs().getInt("messageID", 0));
            assertTrue(prefs().getBoolean("unreadmessage", false));
            assertTrue(prefs().getString("newmessage", "").startsWith("Hello|http://127.0.0.1/news|Now with renderers|"));
            notifications.cancelAll();

            // At 23 hours the count has to stay at the single fetch made on create; at 25 a second
            // fetch must happen, yet it posts nothing because ID 7 was already shown.
            screenOnAfter(23, server, 1);
            screenOnAfter(25, server, 2);
            assertEquals(0, shadowOf(notifications).size());
            // A disabled message with a new ID must post nothing and leave the stored ID at 7.
            message(json, 8, "false", "http://127.0.0.1/news");
            screenOnAfter(25, server, 3);
            assertEquals(0, shadowOf(notifications).size());
            assertEquals(7, prefs().getInt("messageID", 0));

            // An empty clickurl must still post, but with no content intent.
            message(json, 9, "true", "");
            screenOnAfter(25, server, 4);
            waitFor("the message without a link", () -> shadowOf(notifications).size() == 1);
            assertNull(shadowOf(notifications).getAllNotifications().get(0).contentIntent);
            service.destroy();
        } finally {
            // Runs even when an assertion fails, so the server is stopped and the temp file
            // removed.
            server.stop();
            json.delete();
        }
    }
}
