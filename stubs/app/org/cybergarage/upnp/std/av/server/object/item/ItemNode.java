// Part of the replacement for the UPnP library the app calls (that library is not served): a media item.
package org.cybergarage.upnp.std.av.server.object.item;

import org.cybergarage.upnp.std.av.server.object.ContentNode;

public class ItemNode extends ContentNode {
    private final ResourceNode resource;

    public ItemNode(String id, String title, String upnpClass, ResourceNode resource) {
        super(id, title, upnpClass);
        this.resource = resource;
    }

    @Override
    public boolean isContainerNode() {
        return false;
    }

    /** The item's first res, or null when it has none. */
    public ResourceNode getFirstResource() {
        return resource;
    }
}
