// Part of the replacement for the UPnP library the app calls (that library is not served): an item's resource,
// the URL it plays from, with the checks on a UPnP class.
package org.cybergarage.upnp.std.av.server.object.item;

public class ResourceNode {
    private final String url, protocolInfo;
    private String resType, resTitle;

    public ResourceNode(String url, String protocolInfo) {
        this.url = url;
        this.protocolInfo = protocolInfo;
    }

    public String getURL() {
        return url;
    }

    public void setResType(String type) {
        resType = type;
    }

    public void setResTitle(String title) {
        resTitle = title;
    }

    public boolean isImageClass(String upnpClass) {
        return upnpClass != null && upnpClass.startsWith("object.item.imageItem");
    }

    public boolean isAudioClass(String upnpClass) {
        return upnpClass != null && upnpClass.startsWith("object.item.audioItem");
    }

    public boolean isVideoClass(String upnpClass) {
        return upnpClass != null && upnpClass.startsWith("object.item.videoItem");
    }
}
