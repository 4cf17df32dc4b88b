// Part of the replacement for the UPnP library the app calls (that library is not served): a media server plug-in
// that recognises files and gives their MIME type and UPnP class.
package org.cybergarage.upnp.std.av.server.object;

import java.io.File;

public interface Format {
    /** Whether the plug-in takes this file; the answers below then speak of it. */
    boolean equals(File file);

    FormatObject createObject(File file);

    String getMimeType();

    String getMediaClass();
}
