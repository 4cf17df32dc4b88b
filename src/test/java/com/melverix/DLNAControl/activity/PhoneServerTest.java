/*
 * Tests the phone's own media server, announced as My Phone while dlna runs, and the app's browser
 * for the device's storage. Before each test a shared folder under /sdcard gets a subfolder,
 * audio, video, image and text files, with a hidden entry beside it; only what was created is
 * recorded, and removed after the test. Tests look at My Phone from outside through a separate
 * MediaController and over HTTP on port 38520, and from inside through the helpers shared with
 * DlnaControlTest.
 */
package com.melverix.DLNAControl.activity;

import static com.melverix.DLNAControl.activity.DlnaControlTest.back;
import static com.melverix.DLNAControl.activity.DlnaControlTest.open;
import static com.melverix.DLNAControl.activity.DlnaControlTest.row;
import static com.melverix.DLNAControl.activity.DlnaControlTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melverix.DLNAControl.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone's own server "My Phone" sharing /sdcard/share/, and its file browser. */
public class PhoneServerTest extends AppTest {
    /**
     * Long enough for the browser to shorten: 38 characters show as the first 27, three dots and
     * the last 7.
     */
    static final String LONG_NAME = "a field recording with a long name.mp3";
    static final File SHARE = new File("/sdcard/share");
    /**
     * Each new path goes to the front, so deletion takes files before the folders that hold them.
     */
    private final List<File> made = new ArrayList<>();

    @Before
    public void storage() throws Exception {
        Peers.start();
        // /sdcard is made first when absent, since everything else goes inside it.
        make(new File("/sdcard"), null);
        // A one-byte file at the top of storage that the browser must leave out of its listing.
        make(new File("/sdcard/.hidden"), new byte[1]);
        make(SHARE, null);
        make(new File(SHARE, "Videos"), null);
        for (String name : new String[] {LONG_NAME, "clip.mp4", "notes.txt", "photo.jpg"}) {
            make(new File(SHARE, name), name.getBytes());
        }
        if (!new File(SHARE, "beep.wav").exists()) {
            // beep.wav gets real 10 s WAV data, unlike make's files, which hold their own names as
            // bytes.
            Peers.wav(new File(SHARE, "beep.wav"), 10);
            made.add(0, new File(SHARE, "beep.wav"));
        }
    }

    /** Makes a folder (no data) or a file that isn't there yet, to be removed after the test. */
    private void make(File file, byte[] data) throws Exception {
        // A path already there is left alone and not recorded, so it outlives the test.
        if (!file.exists()) {
            if (data == null) {
                assertTrue(file.mkdir());
            } else {
                Files.write(file.toPath(), data);
            }
            made.add(0, file);
        }
    }

    @After
    public void removeWhatWasMade() {
        for (File file : made) {
            file.delete();
        }
    }

    static String url(String name) throws Exception {
        // The phone's server takes the full path, URL-encoded, after filename=, so each slash in
        // it becomes %2F.
        return "http://127.0.0.1:38520/filename=" + URLEncoder.encode(new File(SHARE, name).getPath(), "UTF-8");
    }

    /** Fetches a URL and checks that it serves the file with that MIME type. */
    static void assertServes(String url, String name, String mimeType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The Content-Type header must match exactly and the body must equal the file on disk byte
        // for byte.
        assertEquals(mimeType, connection.getContentType());
        assertArrayEquals(Files.readAllBytes(new File(SHARE, name).toPath()), connection.getInputStream().readAllBytes());
    }

    static Device phone(MediaController client) {
        // Gives null until the client has found My Phone, which the waits rely on.
        for (Device device : client.getServerDeviceList()) {
            if (device.getFriendlyName().equals("My Phone")) {
                return device;
            }
        }
        return null;
    }

    static int icon(dlna activity, int position) {
        ListView list = activity.findViewById(R.id.lv_files);
        // Builds a fresh row view for that position and returns the resource id its icon was made
        // from.
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.img);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Opens My Phone's shared folder in the app's file browser. */
    static void openShare(dlna activity) {
        // Granted before the tap, so browsing goes on rather than stopping at the permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DlnaControlTest.openServer(activity, "My Phone");
        open(activity, "share");
    }

    @Test
    public void myPhoneIsFoundAndSaysByebye() {
        ActivityController<dlna> controller = launch();
        dlna activity = controller.get();
        waitFor("My Phone", () -> row(activity, "My Phone") != null);
        ImageView icon = row(activity, "My Phone").findViewById(R.id.iv_icon);
        // My Phone's row gets the phone icon rather than a fetched device icon.
        assertEquals(R.drawable.ic_phone_android_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        MediaController client = new MediaController();
        List<String> removed = new ArrayList<>();
        // Names of removed devices are recorded so the client can be seen to receive My Phone's
        // byebye once dlna closes.
        client.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device dev) {
            }

            public void deviceRemoved(Device dev) {
                removed.add(dev.getFriendlyName());
            }
        });
        client.start();
        waitFor("My Phone from a client", () -> phone(client) != null);
        close(controller);
        waitFor("the byebye", () -> removed.contains("My Phone"));
        client.stop();
    }

    @Test
    public void myPhoneSharesItsFolder() throws Exception {
        launch();
        MediaController client = new MediaController();
        client.start();
        waitFor("My Phone", () -> phone(client) != null);
        // The root holds one container; browsing it by its id lists the shared folder's six
        // entries, keyed here by title.
        ContainerNode root = client.browse(phone(client), "0", false);
        assertEquals(1, root.getNContentNodes());
        assertEquals("Browse it using Acme DLNA app", root.getContentNode(0).getTitle());
        ContainerNode share = client.browse(phone(client), root.getContentNode(0).getID(), false);
        Map<String, ContentNode> nodes = new HashMap<>();
        for (int i = 0; i < share.getNContentNodes(); i++) {
            nodes.put(share.getContentNode(i).getTitle(), share.getContentNode(i));
        }
        assertEquals(6, nodes.size());
        assertTrue(nodes.get("Videos").isContainerNode());
        // UPnP classes follow the file type: musicTrack for the WAV, videoItem, photo, and plain
        // object.item for text.
        assertEquals("object.item.audioItem.musicTrack", nodes.get("beep.wav").getUPnPClass());
        assertEquals("object.item.videoItem", nodes.get("clip.mp4").getUPnPClass());
        assertEquals("object.item.imageItem.photo", nodes.get("photo.jpg").getUPnPClass());
        assertEquals("object.item", nodes.get("notes.txt").getUPnPClass());
        // Each item's first resource URL is served over HTTP with a MIME type matching the file.
        assertServes(((ItemNode) nodes.get("beep.wav")).getFirstResource().getURL(), "beep.wav", "audio/x-wav");
        assertServes(((ItemNode) nodes.get("notes.txt")).getFirstResource().getURL(), "notes.txt", "text/plain");
        client.stop();
    }

    @Test
    public void tappingMyPhoneBrowsesTheStorage() {
        dlna activity = launch().get();
        waitFor("My Phone", () -> row(activity, "My Phone") != null);
        row(activity, "My Phone").findViewById(R.id.ll_rdp_item).performClick();
        // Without the storage permission, tapping My Phone only requests it with code 107 and the
        // file container stays hidden.
        assertEquals(107, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_container).getVisibility());

        openShare(activity);
        assertEquals("Path: /sdcard/share", ((TextView) activity.findViewById(R.id.tv_path)).getText().toString());
        // The long name is shortened as LONG_NAME's comment shows; Videos is listed first.
        assertEquals(List.of("Videos", "a field recording with a lo...ame.mp3", "beep.wav", "clip.mp4", "notes.txt", "photo.jpg"),
                titles(activity));
        // Icons by type: folder, audiotrack for the MP3, content_paste for the WAV and the text
        // file, movie for the MP4, panorama for the JPEG.
        int[] icons = {R.drawable.ic_folder_black_24dp, R.drawable.ic_audiotrack_black_24dp, R.drawable.ic_content_paste_black_24dp,
                R.drawable.ic_movie_black_24dp, R.drawable.ic_content_paste_black_24dp, R.drawable.ic_panorama_black_24dp};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], icon(activity, i));
        }
        // Back from share shows /sdcard, which lists share but not .hidden; a second back leaves
        // for the server list.
        back(activity);
        assertTrue(titles(activity).contains("share"));
        assertTrue(!titles(activity).contains(".hidden"));
        back(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_layout).getVisibility());
    }

    @Test
    public void localPlayViewsThePhonesFile() throws Exception {
        dlna activity = launch().get();
        openShare(activity);
        // Each file is found by the start of its shown title because the long name is cut; each
        // intent must be ACTION_VIEW with the listed type.
        String[][] played = {{LONG_NAME.substring(0, 27), "audio/*"}, {"photo.jpg", "image/*"}, {"clip.mp4", "video/*"}};
        Intent view = null;
        for (String[] file : played) {
            open(activity, titles(activity).stream().filter(title -> title.startsWith(file[0])).findFirst().get());
            view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(file[1], view.getType());
        }
        // The last intent, for clip.mp4, points at the phone's own HTTP server, which serves its
        // bytes as video/mp4.
        assertEquals(url("clip.mp4"), view.getDataString());
        assertServes(url("clip.mp4"), "clip.mp4", "video/mp4");
    }

    @Test
    public void playingThePhonesFilesOnTheRenderer() throws Exception {
        dlna activity = launch().get();
        openShare(activity);
        activity.findViewById(R.id.ll_renderer).performClick();
        // Row 1 of the chooser picks the renderer Peers started.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        open(activity, "beep.wav");
        // Files from the phone open LocalRenderActivity, started here from the recorded intent.
        ActivityController<LocalRenderActivity> player = start(LocalRenderActivity.class, shadowOf(activity).getNextStartedActivity());
        TextView time = player.get().findViewById(R.id.tv_curtime);
        SeekBar progress = player.get().findViewById(R.id.sb_play);
        String beep = url("beep.wav");
        // For the 10 s WAV, 00:00:05 must show the bar at 5 * 100 / 10 = 50.
        waitFor("the 10 s WAV playing", () -> Peers.renderer.getURI().equals(beep) && Peers.renderer.getState().equals("PLAYING")
                && time.getText().toString().matches("00:00:0[1-8]")
                && progress.getProgress() == Integer.parseInt(time.getText().toString().substring(6)) * 100 / 10);
        player.get().findViewById(R.id.iv_next).performClick();
        // Next plays clip.mp4, the file after beep.wav in the listing.
        waitFor("the next file", () -> Peers.renderer.getURI().endsWith("clip.mp4") && Peers.renderer.getPosition() >= 2);
        DlnaControlTest.drag(player.get(), R.id.sb_play, 50);
        // A second after the half-way drag, a position of 2 s or more shows no seek was sent.
        run(1000);
        assertTrue("no seek without a length", Peers.renderer.getPosition() >= 2);
        player.get().findViewById(R.id.iv_previous).performClick();
        waitFor("the previous file", () -> Peers.renderer.getURI().equals(beep));
        close(player);

        open(activity, "photo.jpg");
        LocalRenderActivity photo = start(LocalRenderActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        // A photo is shown as an image, with the seek bar made invisible.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_image).getVisibility());
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.sb_play).getVisibility());
        waitFor("the photo", () -> Peers.renderer.getURI().endsWith("photo.jpg"));
    }
}
