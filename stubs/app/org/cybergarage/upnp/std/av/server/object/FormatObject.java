// Part of the replacement for the UPnP library the app calls (that library is not served): what a format plug-in
// reads from one file.
package org.cybergarage.upnp.std.av.server.object;

import org.cybergarage.xml.AttributeList;

public interface FormatObject {
    String getTitle();

    String getCreator();

    AttributeList getAttributeList();
}
