// Part of the replacement for the UPnP library the app calls (that library is not served): a list of devices.
package org.cybergarage.upnp;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device> {
    public Device getDevice(int index) {
        return get(index);
    }
}
