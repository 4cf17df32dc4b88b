/*
 * Drives the dlna activity against the peers that Peers starts: finding the media server, browsing
 * its folders, choosing where to play, the player screens, downloads and the hourly ad limit.
 * Static helpers read the server rows and the file titles, open a server or item by clicking, and
 * press back; PhoneServerTest reuses them. Every wait goes through waitFor, which runs the main
 * looper between checks, so UI callbacks and the app's network threads both move on. The renderer
 * choice lives in preferences, and AppTest resets the preference helper before each test.
 */
package com.melverix.DLNAControl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;
import com.melverix.DLNAControl.R;
import com.melverix.DLNAControl.globalapplication.rmapplication;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DlnaControlTest extends AppTest {
    @Before
    public void peers() throws Exception {
        // Peers.start only creates what is missing, so a test that stopped the server gets it
        // running again here.
        Peers.start();
    }

    /** The main list's rows. */
    static List<View> rows(dlna activity) {
        // Only laid-out children of the server list are visited, and only those holding a
        // tv_add_item label count as rows.
        ViewGroup list = activity.findViewById(R.id.server_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_add_item) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Matches the label text exactly and gives null when no row matches, which the waits use to
     * tell a row's presence from its absence.
     */
    static View row(dlna activity, String name) {
        for (View row : rows(activity)) {
            if (((TextView) row.findViewById(R.id.tv_add_item)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** The titles the open server or folder lists. */
    static List<String> titles(dlna activity) {
        ListView list = activity.findViewById(R.id.lv_files);
        List<String> titles = new ArrayList<>();
        // Each title comes from a fresh view built by the adapter, not from the children on
        // screen, so items past the visible area count too; a missing list or adapter gives an
        // empty list.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static void open(dlna activity, String title) {
        // The index is taken inside the wait's condition because the list can change while
        // waiting; the one-element array lets the lambda store it for the click.
        int[] position = {-1};
        waitFor(title, () -> (position[0] = titles(activity).indexOf(title)) >= 0);
        ((ListView) activity.findViewById(R.id.lv_files)).performItemClick(null, position[0], 0);
    }

    static void openServer(dlna activity, String name) {
        waitFor(name, () -> row(activity, name) != null);
        // The ll_rdp_item area is what opens a server; half a second on the looper lets the first
        // browse start.
        row(activity, name).findViewById(R.id.ll_rdp_item).performClick();
        run(500);
    }

    static void back(dlna activity) {
        // A back press is sent to onKeyDown directly, then the looper runs so the screen and any
        // browse it starts can catch up.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(500);
    }

    @Test
    public void discoveryListsServersAndForgetsThem() throws Exception {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        waitFor("the server", () -> row(activity, Peers.SERVER) != null);
        ImageView icon = row(activity, Peers.SERVER).findViewById(R.id.iv_icon);
        // The icon can be set after the row appears, so it has its own wait.
        waitFor("its icon", () -> icon.getDrawable() != null);

        // Stopping the minidlnad process must make its row go away, and starting it again must
        // bring the row back.
        Peers.stopServer();
        waitFor("the byebye", () -> row(activity, Peers.SERVER) == null);
        Peers.start();
        waitFor("the server again", () -> row(activity, Peers.SERVER) != null);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        long now = SystemClock.uptimeMillis();
        // A pull-down gesture: a down near the top, moves 190 and 390 pixels lower, and an up,
        // which makes the layout start refreshing.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 200, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(refresh.isRefreshing());
        RecyclerView list = activity.findViewById(R.id.server_list);
        // The refresh spinner advances only as the window is drawn, so each check draws a frame
        // before looking for the cleared list.
        waitFor("the list cleared", () -> drawn(activity) && list.getAdapter().getItemCount() == 0);
        // The search the refresh started must find the server again and then end the spinner.
        waitFor("the search again", () -> row(activity, Peers.SERVER) != null && !refresh.isRefreshing());
    }

    @Test
    public void browsingOpensFoldersAndGoesBack() throws Exception {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        openServer(activity, Peers.SERVER);
        // Opening a server shows the file container and puts the server's name in the title.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_container).getVisibility());
        assertEquals(Peers.SERVER, ((TextView) activity.findViewById(R.id.tv_main_title)).getText().toString());
        waitFor("the root", () -> titles(activity).contains("Browse Folders"));
        open(activity, "Browse Folders");
        open(activity, "Album");
        waitFor("the album", () -> titles(activity).contains("tone"));
        // The path line joins the folders opened from the root with slashes.
        assertEquals("Path: Browse Folders/Album", ((TextView) activity.findViewById(R.id.tv_path)).getText().toString());
        back(activity);
        waitFor("the folder", () -> titles(activity).contains("Album"));
        back(activity);
        waitFor("the root", () -> titles(activity).contains("Music"));
        // Each back goes up one folder; the third leaves the server and shows the server list with
        // the DLNA title.
        back(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_layout).getVisibility());
        assertEquals("DLNA", ((TextView) activity.findViewById(R.id.tv_main_title)).getText().toString());
        // A volume key on the server list is not handled as back, so the activity stays open.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());

        openServer(activity, Peers.SERVER);
        waitFor("the root", () -> titles(activity).contains("Browse Folders"));
        // The server is stopped after the root is listed, so opening a folder fails: the app shows
        // the browse-failed toast and keeps the root titles.
        Peers.stopServer();
        open(activity, "Browse Folders");
        waitFor("the failure", () -> activity.getString(R.string.dlna_browse_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(titles(activity).contains("Music"));
    }

    @Test
    public void playersWithNothingToPlayFinish() {
        // Started with no intent and no chosen items, each player screen finishes itself at once.
        assertTrue(start(LocalRenderActivity.class, null).get().isFinishing());
        assertTrue(start(MediaRenderActivity.class, null).get().isFinishing());
    }

    /** Opens the album and chooses a renderer row in the dialog: 0 plays locally, 1 on the renderer stand-in. */
    static void openAlbum(dlna activity, int renderer) {
        openServer(activity, Peers.SERVER);
        open(activity, "Browse Folders");
        open(activity, "Album");
        // ll_renderer opens the renderer chooser; row 1 is checked to be the renderer Peers
        // started before the given row is clicked.
        activity.findViewById(R.id.ll_renderer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Living Room TV", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(renderer);
        // Choosing a renderer reloads the folder, so waiting for an album item shows the list is
        // back.
        waitFor("the album", () -> titles(activity).contains("tone"));
    }

    @Test
    public void choosingTheRendererShowsThePlayButton() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        openAlbum(activity, 1);
        // Row 1 stores isLocalPlay as false and the renderer's UDN under renderUDN.
        assertFalse(prefs().getBoolean("isLocalPlay", true));
        assertEquals(Peers.renderer.getUDN(), prefs().getString("renderUDN", ""));
        // The play button is checked after a pause and resume, so it is the resumed screen's
        // reading of the stored choice that is tested.
        controller.pause().resume();
        View play = activity.findViewById(R.id.bt_play_render);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaRenderActivity.class.getName(), player.getComponent().getClassName());
        // The button opens MediaRenderActivity with autoPlay false, so the player opens without
        // starting playback.
        assertFalse(player.getBooleanExtra("autoPlay", true));
    }

    @Test
    public void localPlayViewsTheItem() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        openAlbum(activity, 0);
        open(activity, "tone");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertTrue(view.getDataString().matches("http://127\\.0\\.0\\.1:8200/MediaItems/\\d+\\.wav"));
        back(activity);
        open(activity, "picture");
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    /** Opens an album item with the renderer stand-in chosen, as the player the app starts for it. */
    ActivityController<MediaRenderActivity> player(dlna activity, String title) {
        // Opening an item with the renderer chosen only records an intent for MediaRenderActivity;
        // Robolectric does not launch it, so it is started here and closeAll finishes it.
        open(activity, title);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaRenderActivity.class.getName(), intent.getComponent().getClassName());
        return start(MediaRenderActivity.class, intent);
    }

    /**
     * Calls the listener in the order a finger drag would: start, a user-made change to that
     * percent, stop; the bar's own progress is never set.
     */
    static SeekBar drag(Activity activity, int id, int percent) {
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, percent, true);
        listener.onStopTrackingTouch(bar);
        return bar;
    }

    @Test
    public void playingOnTheRenderer() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        openAlbum(activity, 1);
        ActivityController<MediaRenderActivity> player = player(activity, "tone");
        MediaRenderActivity screen = player.get();
        ImageView play = screen.findViewById(R.id.iv_play);
        TextView time = screen.findViewById(R.id.tv_curtime);
        SeekBar progress = screen.findViewById(R.id.sb_play);
        // Needs the renderer in PLAYING, an elapsed time of 1 to 9 seconds, the bar at that time
        // as a percent of the 30 s length, and the pause icon; at 00:00:06 the bar must read 6 *
        // 100 / 30 = 20.
        waitFor("the 30 s WAV playing", () -> Peers.renderer.getState().equals("PLAYING") && time.getText().toString().matches("00:00:0[1-9]")
                && progress.getProgress() == Integer.parseInt(time.getText().toString().substring(6)) * 100 / 30
                && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_black_24dp);
        assertTrue(Peers.renderer.getURI().matches("http://127\\.0\\.0\\.1:8200/MediaItems/\\d+\\.wav"));
        assertEquals(50, ((SeekBar) screen.findViewById(R.id.sb_volume)).getProgress());

        // Tapping the icon pauses the renderer and shows the play icon; a second tap resumes.
        play.performClick();
        waitFor("paused", () -> Peers.renderer.getState().equals("PAUSED_PLAYBACK")
                && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow_black_24dp);
        play.performClick();
        waitFor("playing again", () -> Peers.renderer.getState().equals("PLAYING"));
        // 50% of 30 s is a seek to about 15 s; the range up to 20 allows for playback during the
        // wait.
        drag(screen, R.id.sb_play, 50);
        waitFor("the seek", () -> Peers.renderer.getPosition() >= 15 && Peers.renderer.getPosition() < 20);
        drag(screen, R.id.sb_volume, 30);
        waitFor("the volume", () -> Peers.renderer.getVolume() == 30);

        String tone = Peers.renderer.getURI();
        // Previous plays chime, the other album item, and shows its title; next comes back to
        // tone, each changing the renderer's URI.
        screen.findViewById(R.id.iv_previous).performClick();
        waitFor("the previous item", () -> !Peers.renderer.getURI().equals(tone) && Peers.renderer.getState().equals("PLAYING"));
        assertEquals("chime", ((TextView) screen.findViewById(R.id.tv_path)).getText().toString());
        screen.findViewById(R.id.iv_next).performClick();
        waitFor("the next item", () -> Peers.renderer.getURI().equals(tone));
        close(player);

        back(activity);
        screen = player(activity, "picture").get();
        waitFor("the picture", () -> Peers.renderer.getURI().endsWith(".jpg"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_image).getVisibility());
        // A picture is shown as an image, and the seek bar is made invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sb_play).getVisibility());

        // A clip the renderer gives no length for: a drag on the bar can't seek.
        ((rmapplication) app()).setContentNodes(List.of(new ItemNode("clip", "clip", "object.item.videoItem",
                new ResourceNode(Peers.renderer.getURI(), "http-get:*:video/mp4:*"))));
        ((rmapplication) app()).setCurrentIndex(0);
        // The app's item list and index were set by hand to one video item at the URI the renderer
        // already has, so a player started with a plain intent plays from that list.
        MediaRenderActivity clip = start(MediaRenderActivity.class, new Intent()).get();
        waitFor("the clip running", () -> Peers.renderer.getState().equals("PLAYING") && Peers.renderer.getPosition() >= 2);
        drag(clip, R.id.sb_play, 50);
        run(1000);
        // Position still at 2 s or later a second after the half-way drag means no seek was sent.
        assertTrue(Peers.renderer.getPosition() >= 2);
    }

    @Test
    public void downloadAndShare() {
        // With the storage permission held, the download button shows a notice dialog before
        // anything is queued.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        openAlbum(activity, 1);
        MediaRenderActivity screen = player(activity, "tone").get();
        screen.findViewById(R.id.bt_download).performClick();
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dlna_notice_content), shadowOf(notice).getMessage().toString());
        // Confirming queues one request: saved under Download as the title plus the extension of
        // the item's URI, here tone plus .wav, described by the renderer's name, Wi-Fi only,
        // fetching the URI the renderer plays.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getDestination().getPath().endsWith("/Download/tone.wav"));
        assertEquals("tone.wav", request.getTitle().toString());
        assertEquals("From Living Room TV", request.getDescription().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals(Peers.renderer.getURI(), request.getUri().toString());

        screen.findViewById(R.id.bt_download).performClick();
        // The second tap shows no new notice yet queues a second request, so the notice appears
        // only the first time.
        assertEquals(notice, ShadowAlertDialog.getLatestDialog());
        assertEquals(2, downloads.getRequestCount());
        screen.findViewById(R.id.bt_share).performClick();
        // Share opens the system's downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(screen).getNextStartedActivity().getAction());

        ((rmapplication) app()).setContentNodes(List.of(new ItemNode("22", "tone", "object.item.audioItem",
                new ResourceNode("http://127.0.0.1:8200/MediaItems/22", "http-get:*:audio/wav:*"))));
        ((rmapplication) app()).setCurrentIndex(0);
        // The item's URI has no extension, so the saved name is the bare title; autoPlay false
        // keeps this player from playing.
        start(MediaRenderActivity.class, new Intent().putExtra("autoPlay", false)).get().findViewById(R.id.bt_download).performClick();
        assertTrue(shadowOf(downloads.getRequest(2)).getDestination().getPath().endsWith("/Download/tone"));
    }

    @Test
    public void interstitialAtMostHourlyWhileAdsAreOn() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        openAlbum(activity, 1);
        // The time in whole minutes before the first player opens; lastshowad holds the same unit.
        long minutes = System.currentTimeMillis() / 1000 / 60;
        player(activity, "tone");
        // The first player logs one InterstitialAd line and stamps lastshowad; the second, within
        // the hour, logs nothing more.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(prefs().getLong("lastshowad", 0L) >= minutes);
        player(activity, "chime");
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        AppcoinsBillingStubHelper.setOwned("removeads");
        // The restore row is clicked while the billing helper reports removeads as owned;
        // ownership is then cleared so only the app's own record of the purchase is left.
        activity.findViewById(R.id.ll_restore).performClick();
        AppcoinsBillingStubHelper.setOwned();
        // Setting lastshowad 61 minutes back makes an ad due by time, so no new log shows the
        // purchase turns ads off, while lastshowad is still stamped again.
        prefs().putLong("lastshowad", minutes - 61);
        player(activity, "tone");
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(prefs().getLong("lastshowad", 0L) >= minutes);
    }
}
