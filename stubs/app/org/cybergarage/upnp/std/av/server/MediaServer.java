// Part of the replacement for the UPnP library the app calls (that library is not served): a UPnP AV media server.
// It shares folders through its ContentDirectory and serves their files over HTTP, at the phone's Wi-Fi address on
// the port the app's URLs name, and announces itself over SSDP on that address's interface.
package org.cybergarage.upnp.std.av.server;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.std.av.server.directory.file.FileDirectory;
import org.cybergarage.upnp.std.av.server.object.Format;
import org.cybergarage.util.HomeMediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MediaServer extends Device {
    public static final int PORT = 38520;
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private final List<FileDirectory> directories = new ArrayList<>();
    private final List<Format> formats = new ArrayList<>();
    private boolean nmprMode;

    public MediaServer(Context context) {
        super("urn:schemas-upnp-org:device:MediaServer:1", CONTENT_DIRECTORY);
    }

    /** The URL at which this phone's server serves a file. */
    public static String fileURL(String path) {
        try {
            return "http://" + new HomeMediaUtils().wifiAddress() + ":" + PORT + "/filename=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addContentDirectory(FileDirectory directory) {
        directories.add(directory);
    }

    public void addPlugIn(Format format) {
        formats.add(format);
    }

    /** In NMPR mode the description declares the DLNA media server class, DMS-1.50. */
    public void setNMPRMode(boolean on) {
        nmprMode = on;
    }

    public boolean start() {
        try {
            start(new HomeMediaUtils().wifiAddress(), PORT);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected String describe() {
        return nmprMode ? "<dlna:X_DLNADOC xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">DMS-1.50</dlna:X_DLNADOC>" : "";
    }

    /** ContentDirectory Browse of direct children: "0" holds the shared folders; a folder's ID is its path. */
    @Override
    protected String[] action(String serviceType, String action, Map<String, String> args) throws Exception {
        if (!action.equals("Browse")) {
            return super.action(serviceType, action, args);
        }
        // BrowseFlag, StartingIndex, RequestedCount and Filter are never read, so a BrowseMetadata
        // request or a paged one still gets every direct child in one answer, unlike CyberLink's
        // ContentDirectory, which answers both kinds and honours the paging.
        String id = args.get("ObjectID");
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        int count = 0;
        if (id.equals("0")) {
            for (FileDirectory directory : directories) {
                container(didl, new File(directory.getPath()).getPath(), id, directory.getName());
                count++;
            }
        } else {
            File[] files = new File(id).listFiles();
            if (files == null) {
                throw new IllegalArgumentException("No such object");
            }
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    container(didl, file.getPath(), id, file.getName());
                } else {
                    String[] format = format(file);
                    didl.append("<item id=\"").append(UPnP.escape(file.getPath())).append("\" parentID=\"").append(UPnP.escape(id))
                            .append("\" restricted=\"1\"><dc:title>").append(UPnP.escape(file.getName()))
                            .append("</dc:title><upnp:class>").append(format[1]).append("</upnp:class><res protocolInfo=\"http-get:*:")
                            .append(format[0]).append(":*\" size=\"").append(file.length()).append("\">")
                            .append(UPnP.escape(fileURL(file.getPath()))).append("</res></item>");
                }
                count++;
            }
        }
        didl.append("</DIDL-Lite>");
        return new String[] {"Result", didl.toString(), "NumberReturned", String.valueOf(count),
                "TotalMatches", String.valueOf(count), "UpdateID", "1"};
    }

    /** GET /filename=<URL-encoded path> answers with that file. */
    @Override
    protected void get(HttpExchange exchange, String path) throws IOException {
        File file = path.startsWith("/filename=") ? new File(URLDecoder.decode(path.substring(10), "UTF-8")) : null;
        if (file == null || !file.isFile()) {
            super.get(exchange, path);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", format(file)[0]);
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void container(StringBuilder didl, String id, String parentId, String title) {
        didl.append("<container id=\"").append(UPnP.escape(id)).append("\" parentID=\"").append(UPnP.escape(parentId))
                .append("\" restricted=\"1\"><dc:title>").append(UPnP.escape(title))
                .append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
    }

    /** The MIME type and UPnP class the first plug-in that takes the file gives it. */
    private String[] format(File file) {
        for (Format format : formats) {
            synchronized (format) {
                if (format.equals(file)) {
                    return new String[] {format.getMimeType(), format.getMediaClass()};
                }
            }
        }
        return new String[] {"application/octet-stream", "object.item"};
    }
}
