// Part of the replacement for the UPnP library the app calls (that library is not served): an entry of a
// ContentDirectory, a container or an item.
package org.cybergarage.upnp.std.av.server.object;

public abstract class ContentNode {
    private final String id, title, upnpClass;

    protected ContentNode(String id, String title, String upnpClass) {
        this.id = id;
        this.title = title;
        this.upnpClass = upnpClass;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUPnPClass() {
        return upnpClass;
    }

    public abstract boolean isContainerNode();

    public boolean isItemNode() {
        return !isContainerNode();
    }
}
