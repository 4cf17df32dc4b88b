// Part of the replacement for the UPnP library the app calls (that library is not served): a device icon.
package org.cybergarage.upnp;

public class Icon {
    private final String url;

    public Icon(String url) {
        this.url = url;
    }

    /** The URL as the description gives it, often relative to the device's host. */
    public String getURL() {
        return url;
    }
}
