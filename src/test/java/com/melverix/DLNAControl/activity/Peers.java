/*
 * Runs the DLNA peers the activity tests talk to over loopback: a minidlnad process serving a
 * generated media folder under the name in SERVER, and a Renderer named Living Room TV. The first
 * start builds a temp folder with two silent WAVs, a JPEG and the config; every call then starts
 * minidlnad if it is not running, and the renderer if it was never made. stopServer lets tests
 * watch the server leave. A shutdown hook stops both and deletes the folder.
 */
package com.melverix.DLNAControl.activity;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Comparator;

import javax.imageio.ImageIO;

import renderer.Renderer;

/** The DLNA peers on 127.0.0.1: Debian's minidlna serving a small media folder as "Office NAS", and the renderer
 * stand-in "Living Room TV". Started once; stopped when the JVM ends. */
public class Peers {
    public static final String SERVER = "Office NAS";
    public static File dir;
    public static Renderer renderer;
    private static Process minidlna;

    /**
     * Synchronized with stopServer, so a start and a stop never interleave.
     */
    public static synchronized void start() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("peers").toFile();
            File album = new File(dir, "media/Album");
            assertTrue(album.mkdirs());
            wav(new File(album, "chime.wav"), 20);
            wav(new File(album, "tone.wav"), 30);
            BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            picture.getGraphics().fillRect(8, 8, 48, 32);
            ImageIO.write(picture, "jpg", new File(dir, "media/picture.jpg"));
            // The config serves the media folder on the lo interface at port 8200, which the
            // tests' item URIs use, keeps the database and log in the temp folder, and turns
            // inotify off.
            Files.write(new File(dir, "minidlna.conf").toPath(), ("media_dir=" + dir + "/media\nnetwork_interface=lo\nport=8200\n"
                    + "friendly_name=" + SERVER + "\ndb_dir=" + dir + "\nlog_dir=" + dir + "\ninotify=no\n").getBytes());
            Runtime.getRuntime().addShutdownHook(new Thread(Peers::stop));
        }
        if (minidlna == null) {
            minidlna = new ProcessBuilder("minidlnad", "-d", "-f", dir + "/minidlna.conf", "-P", dir + "/minidlna.pid")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "minidlna.out")).start();
            // Polls the root description every 100 ms up to 100 times, about 10 s, and fails the
            // test if the server never answers.
            for (int i = 0; !answers("http://127.0.0.1:8200/rootDesc.xml"); i++) {
                assertTrue("minidlna does not answer", i < 100);
                Thread.sleep(100);
            }
        }
        if (renderer == null) {
            renderer = new Renderer("Living Room TV", "uuid:5a3f1c2e-7b4d-4e8a-9c61-2d0b8e4f7a15");
            renderer.start("127.0.0.1");
        }
    }

    /** Stops minidlna, which says byebye. */
    public static synchronized void stopServer() throws InterruptedException {
        if (minidlna != null) {
            minidlna.destroy();
            // Waiting for the exit means the process is gone before the caller goes on; nulling
            // the field lets start launch a new one.
            minidlna.waitFor();
            minidlna = null;
        }
    }

    private static void stop() {
        try {
            stopServer();
            renderer.stop();
            // Reverse path order deletes each file before the folder that holds it.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean answers(String url) {
        try {
            new URL(url).openStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes a silent 8 kHz, 8-bit mono WAV of that many seconds. */
    public static void wav(File file, int seconds) throws IOException {
        // 8000 one-byte samples per second, so 30 s gives 240000 data bytes; the RIFF size is that
        // plus the 36 header bytes after the size field.
        int size = 8000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            byte[] silence = new byte[size];
            // Unsigned 8-bit PCM centres on 128, so every sample is silence.
            java.util.Arrays.fill(silence, (byte) 128);
            out.write(silence);
        }
    }
}
