// Part of the replacement for the UPnP library the app calls (that library is not served): a UPnP AV control point.
// It finds media servers and renderers over SSDP on the interface of the phone's Wi-Fi address, browses servers'
// ContentDirectory and drives renderers' AVTransport and RenderingControl over SOAP.
package org.cybergarage.upnp.std.av.controller;

import android.util.Log;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.std.av.server.MediaServer;
import org.cybergarage.upnp.std.av.server.object.container.ContainerNode;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.util.HomeMediaUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaController {
    private static final String SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final List<DeviceChangeListener> listeners = new ArrayList<>();
    /** Known devices by UDN, in the order they were found. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> loading = new HashSet<>();
    private NetworkInterface nif;
    private MulticastSocket listenSocket, searchSocket;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /** Listens for announcements and answers on the interface that holds the Wi-Fi address, and searches; with no such
     * interface it sends nothing. */
    public void start() {
        String address = new HomeMediaUtils().wifiAddress();
        nif = UPnP.interfaceOf(address);
        if (nif == null) {
            return;
        }
        try {
            listenSocket = UPnP.listen(nif);
            searchSocket = new MulticastSocket(new InetSocketAddress(address, 0));
            UPnP.receive(listenSocket, this::heard);
            UPnP.receive(searchSocket, this::heard);
            search();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    public void stop() {
        if (listenSocket != null) {
            listenSocket.close();
        }
        if (searchSocket != null) {
            searchSocket.close();
        }
        listenSocket = searchSocket = null;
    }

    public void search() {
        MulticastSocket socket = searchSocket;
        if (socket == null) {
            return;
        }
        try {
            UPnP.multicast(socket, nif, "M-SEARCH * HTTP/1.1\r\nHOST: " + UPnP.SSDP_ADDRESS + ":" + UPnP.SSDP_PORT
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: upnp:rootdevice\r\n\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Forgets every device, so the next search finds and adds them anew. */
    public synchronized void clearDevices() {
        devices.clear();
    }

    public DeviceList getServerDeviceList() {
        return devicesOfType(SERVER);
    }

    public DeviceList getRendererDeviceList() {
        return devicesOfType(RENDERER);
    }

    private synchronized DeviceList devicesOfType(String type) {
        DeviceList list = new DeviceList();
        for (Device device : devices.values()) {
            if (device.isDeviceType(type)) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Devices leave the list only on an ssdp:byebye or through clearDevices; nothing here drops a
     * device whose announced max-age runs out, unlike CyberLink's control point, which disposes of
     * expired devices on its own.
     */
    private void heard(DatagramPacket packet) {
        Map<String, String> headers = UPnP.headers(packet);
        String usn = headers.get("USN"), nts = String.valueOf(headers.get("NTS"));
        boolean notify = headers.get("").startsWith("NOTIFY");
        if (usn == null || !(notify || headers.get("").startsWith("HTTP/1.1 200"))) {
            return;
        }
        String udn = usn.split("::")[0];
        if (notify && nts.equals("ssdp:byebye")) {
            Device gone;
            synchronized (this) {
                gone = devices.remove(udn);
            }
            if (gone != null) {
                for (DeviceChangeListener listener : listeners) {
                    listener.deviceRemoved(gone);
                }
            }
            return;
        }
        if (headers.get("LOCATION") == null || (notify && !nts.equals("ssdp:alive"))) {
            return;
        }
        synchronized (this) {
            if (devices.containsKey(udn) || !loading.add(udn)) {
                return;
            }
        }
        Device device = null;
        try {
            device = Device.load(headers.get("LOCATION"));
        } catch (Exception e) {
            Log.w("MediaController", "No description at " + headers.get("LOCATION") + ": " + e);
        }
        synchronized (this) {
            loading.remove(udn);
            if (device == null || !udn.equals(device.getUDN())) {
                return;
            }
            devices.put(udn, device);
        }
        for (DeviceChangeListener listener : listeners) {
            listener.deviceAdded(device);
        }
    }

    /** Browses a server's direct children of a container; null when the server can't be asked. */
    public ContainerNode browse(Device dev, String objectID, boolean browseMetadata) {
        Map<String, String> result = call(dev, CONTENT_DIRECTORY, "Browse", "ObjectID", objectID,
                "BrowseFlag", "BrowseDirectChildren", "Filter", "*", "StartingIndex", "0", "RequestedCount", "0",
                "SortCriteria", "");
        if (result == null) {
            return null;
        }
        ContainerNode container = new ContainerNode(objectID, "", "object.container");
        try {
            Element didl = UPnP.parse(result.get("Result")).getDocumentElement();
            for (Node node = didl.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element)) {
                    continue;
                }
                Element entry = (Element) node;
                String id = entry.getAttribute("id"), title = UPnP.text(entry, "title"), upnpClass = UPnP.text(entry, "class");
                if (entry.getNodeName().equals("container")) {
                    container.addContentNode(new ContainerNode(id, title, upnpClass));
                } else if (entry.getNodeName().equals("item")) {
                    List<Element> res = UPnP.elements(entry, "res");
                    ResourceNode resource = res.isEmpty() ? null
                            : new ResourceNode(res.get(0).getTextContent().trim(), res.get(0).getAttribute("protocolInfo"));
                    container.addContentNode(new ItemNode(id, title, upnpClass, resource));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return container;
    }

    /** Gives the renderer the URI to play: an http URL as it is, a file of this phone as its own server's URL. */
    public boolean msi_seturi(Device dev, String uri) {
        if (uri.startsWith("/")) {
            uri = MediaServer.fileURL(uri);
        }
        return call(dev, AV_TRANSPORT, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", uri,
                "CurrentURIMetaData", "") != null;
    }

    public boolean play(Device dev) {
        return call(dev, AV_TRANSPORT, "Play", "InstanceID", "0", "Speed", "1") != null;
    }

    public boolean pause(Device dev) {
        return call(dev, AV_TRANSPORT, "Pause", "InstanceID", "0") != null;
    }

    public boolean stop(Device dev) {
        return call(dev, AV_TRANSPORT, "Stop", "InstanceID", "0") != null;
    }

    /** Seeks to a time, "hh:mm:ss". */
    public boolean seek(Device dev, String time) {
        return call(dev, AV_TRANSPORT, "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", time) != null;
    }

    /** The track's duration, "hh:mm:ss"; "" when it can't be had. */
    public String getduration(Device dev) {
        return value(call(dev, AV_TRANSPORT, "GetPositionInfo", "InstanceID", "0"), "TrackDuration");
    }

    public String getplaycurtime(Device dev) {
        return value(call(dev, AV_TRANSPORT, "GetPositionInfo", "InstanceID", "0"), "RelTime");
    }

    /** The transport state, such as PLAYING or STOPPED; "" when it can't be had. */
    public String getTransport(Device dev) {
        return value(call(dev, AV_TRANSPORT, "GetTransportInfo", "InstanceID", "0"), "CurrentTransportState");
    }

    /** The Master volume; 0 when it can't be had. */
    public int getplayvolume(Device dev) {
        String volume = value(call(dev, RENDERING_CONTROL, "GetVolume", "InstanceID", "0", "Channel", "Master"), "CurrentVolume");
        return volume.isEmpty() ? 0 : Integer.parseInt(volume.trim());
    }

    public boolean setplayvolume(Device dev, int volume) {
        return call(dev, RENDERING_CONTROL, "SetVolume", "InstanceID", "0", "Channel", "Master",
                "DesiredVolume", String.valueOf(volume)) != null;
    }

    private static Map<String, String> call(Device dev, String serviceType, String action, String... args) {
        return dev == null ? null : dev.call(serviceType, action, args);
    }

    private static String value(Map<String, String> result, String name) {
        return result == null || result.get(name) == null ? "" : result.get(name);
    }
}
