// Part of the replacement for the UPnP library the app calls (that library is not served): the SSDP, XML, SOAP
// and HTTP plumbing that its control point and its local devices share.
package org.cybergarage.upnp;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UPnP {
    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final String SOAP_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    public static final String SOAP_END = "</s:Body></s:Envelope>";

    /** The network interface that holds the address, or null when none does. */
    public static NetworkInterface interfaceOf(String address) {
        try {
            return NetworkInterface.getByInetAddress(InetAddress.getByName(address));
        } catch (IOException e) {
            return null;
        }
    }

    /** A socket on the SSDP port that hears the SSDP group on that interface only. */
    public static MulticastSocket listen(NetworkInterface nif) throws IOException {
        MulticastSocket socket = new MulticastSocket(SSDP_PORT);
        socket.joinGroup(new InetSocketAddress(SSDP_ADDRESS, SSDP_PORT), nif);
        return socket;
    }

    public static void multicast(MulticastSocket socket, NetworkInterface nif, String message) throws IOException {
        socket.setNetworkInterface(nif);
        send(socket, message, new InetSocketAddress(SSDP_ADDRESS, SSDP_PORT));
    }

    public static void send(DatagramSocket socket, String message, java.net.SocketAddress to) throws IOException {
        byte[] data = message.getBytes(UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** Hands each datagram the socket receives to the handler, on a daemon thread, until the socket closes. */
    public static void receive(final DatagramSocket socket, final Consumer<DatagramPacket> handler) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    handler.accept(packet);
                } catch (IOException e) {
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, "ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    /** An SSDP message's headers by upper-case name, its start line under "". */
    public static Map<String, String> headers(DatagramPacket packet) {
        String[] lines = new String(packet.getData(), 0, packet.getLength(), UTF_8).split("\r?\n");
        Map<String, String> headers = new HashMap<>();
        headers.put("", lines[0].trim());
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    public static Document parse(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    public static Document parse(String xml) throws Exception {
        return parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
    }

    /** The name without its namespace prefix. */
    public static String local(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    /** The elements under the node, in document order, whose name without prefix is the given one. */
    public static List<Element> elements(Node node, String name) {
        NodeList all = node instanceof Document ? ((Document) node).getElementsByTagName("*")
                : ((Element) node).getElementsByTagName("*");
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            if (local(all.item(i).getNodeName()).equals(name)) {
                found.add((Element) all.item(i));
            }
        }
        return found;
    }

    /** The trimmed text of the first such element, or null. */
    public static String text(Node node, String name) {
        List<Element> found = elements(node, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The child elements' texts by name without prefix. */
    public static Map<String, String> children(Element element) {
        Map<String, String> values = new HashMap<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                values.put(local(child.getNodeName()), child.getTextContent());
            }
        }
        return values;
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The XML elements for name/value pairs. */
    public static String arguments(String... pairs) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</").append(pairs[i]).append('>');
        }
        return xml.toString();
    }

    /** Calls a SOAP action; the response's out arguments, or null on a fault or when the device can't be reached. */
    public static Map<String, String> soap(String controlURL, String serviceType, String action, String... args) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(controlURL).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((SOAP_START + "<u:" + action + " xmlns:u=\"" + serviceType + "\">" + arguments(args)
                        + "</u:" + action + ">" + SOAP_END).getBytes(UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return children(elements(parse(in), action + "Response").get(0));
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
