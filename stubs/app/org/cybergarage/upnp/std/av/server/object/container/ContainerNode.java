// Part of the replacement for the UPnP library the app calls (that library is not served): a container and the
// children a browse found in it.
package org.cybergarage.upnp.std.av.server.object.container;

import org.cybergarage.upnp.std.av.server.object.ContentNode;

import java.util.ArrayList;
import java.util.List;

public class ContainerNode extends ContentNode {
    private final List<ContentNode> children = new ArrayList<>();

    public ContainerNode(String id, String title, String upnpClass) {
        super(id, title, upnpClass);
    }

    @Override
    public boolean isContainerNode() {
        return true;
    }

    public void addContentNode(ContentNode node) {
        children.add(node);
    }

    public int getNContentNodes() {
        return children.size();
    }

    public ContentNode getContentNode(int index) {
        return children.get(index);
    }
}
