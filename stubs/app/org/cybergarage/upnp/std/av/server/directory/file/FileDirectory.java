// Part of the replacement for the UPnP library the app calls (that library is not served): a folder a media
// server shares under a name.
package org.cybergarage.upnp.std.av.server.directory.file;

public class FileDirectory {
    private final String name, path;

    public FileDirectory(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
