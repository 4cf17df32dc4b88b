// Part of the replacement for the UPnP library the app calls (that library is not served): a format's attributes.
package org.cybergarage.xml;

import java.util.ArrayList;

public class AttributeList extends ArrayList<String> {
}
