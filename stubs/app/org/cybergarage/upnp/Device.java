// Part of the replacement for the UPnP library the app calls (that library is not served): a UPnP 1.0 device,
// either a remote one read from its description, or a local one (a subclass) that this process serves over HTTP,
// SOAP and SSDP on the network interface of its address.
package org.cybergarage.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Device {
    private String deviceType, friendlyName, udn, location;
    private final List<Icon> icons = new ArrayList<>();
    /** Control URLs by service type. */
    private final Map<String, String> controlURLs = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService workers;
    private MulticastSocket ssdp;
    private NetworkInterface nif;

    /** A local device of that type offering those services. */
    protected Device(String deviceType, String... serviceTypes) {
        this.deviceType = deviceType;
        for (String serviceType : serviceTypes) {
            controlURLs.put(serviceType, "/control/" + serviceName(serviceType));
        }
    }

    /** Reads a remote device from the description at its location. */
    public static Device load(String location) throws Exception {
        URLConnection connection = new URL(location).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        Document description;
        try (InputStream in = connection.getInputStream()) {
            description = UPnP.parse(in);
        }
        Device device = new Device(UPnP.text(description, "deviceType"));
        device.location = location;
        device.friendlyName = UPnP.text(description, "friendlyName");
        device.udn = UPnP.text(description, "UDN");
        for (Element icon : UPnP.elements(description, "icon")) {
            device.icons.add(new Icon(UPnP.text(icon, "url")));
        }
        String base = UPnP.text(description, "URLBase");
        for (Element service : UPnP.elements(description, "service")) {
            URL control = new URL(new URL(base == null || base.isEmpty() ? location : base), UPnP.text(service, "controlURL"));
            device.controlURLs.put(UPnP.text(service, "serviceType"), control.toString());
        }
        return device;
    }

    public String getLocation() {
        return location;
    }

    public boolean isDeviceType(String type) {
        return type.equals(deviceType);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String name) {
        friendlyName = name;
    }

    public String getUDN() {
        return udn;
    }

    public void setUDN(String udn) {
        this.udn = udn;
    }

    public List<Icon> getIconList() {
        return icons;
    }

    public Icon getIcon(int index) {
        return icons.get(index);
    }

    /** Calls an action of one of this remote device's services; null on a fault or when it can't be reached. */
    public Map<String, String> call(String serviceType, String action, String... args) {
        String controlURL = controlURLs.get(serviceType);
        return controlURL == null ? null : UPnP.soap(controlURL, serviceType, action, args);
    }

    /** Serves this local device at address:port (0 picks a free port) and announces it on that address's interface;
     * fails when no interface holds the address. */
    protected synchronized void start(String address, int port) throws IOException {
        nif = UPnP.interfaceOf(address);
        if (nif == null) {
            throw new IOException("No network interface holds " + address);
        }
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        location = "http://" + address + ":" + http.getAddress().getPort() + "/description.xml";
        workers = Executors.newCachedThreadPool();
        http.setExecutor(workers);
        http.createContext("/", this::serve);
        http.start();
        ssdp = UPnP.listen(nif);
        UPnP.receive(ssdp, this::answer);
        announce("ssdp:alive");
    }

    /** Says byebye and stops serving. */
    public synchronized void stop() {
        if (ssdp != null) {
            try {
                announce("ssdp:byebye");
            } catch (IOException e) {
                e.printStackTrace();
            }
            ssdp.close();
            ssdp = null;
        }
        if (http != null) {
            http.stop(0);
            workers.shutdownNow();
            http = null;
        }
    }

    /** More description elements of a local device. */
    protected String describe() {
        return "";
    }

    /** Runs a local device's action: its out arguments as name/value pairs; an exception answers a SOAP fault. */
    protected String[] action(String serviceType, String action, Map<String, String> args) throws Exception {
        throw new IllegalArgumentException("Invalid Action");
    }

    /** Answers a local device's GET other than its description. */
    protected void get(HttpExchange exchange, String path) throws IOException {
        UPnP.respond(exchange, 404, "text/plain", new byte[0]);
    }

    private static String serviceName(String serviceType) {
        String[] parts = serviceType.split(":");
        return parts[parts.length - 2];
    }

    private List<String> targets() {
        List<String> targets = new ArrayList<>(Arrays.asList("upnp:rootdevice", udn, deviceType));
        targets.addAll(controlURLs.keySet());
        return targets;
    }

    private String ssdpHeaders(String target) {
        return "CACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\nSERVER: Android/UPnP/1.0\r\nUSN: "
                + (target.equals(udn) ? udn : udn + "::" + target) + "\r\n";
    }

    private void announce(String nts) throws IOException {
        for (String target : targets()) {
            UPnP.multicast(ssdp, nif, "NOTIFY * HTTP/1.1\r\nHOST: " + UPnP.SSDP_ADDRESS + ":" + UPnP.SSDP_PORT + "\r\nNT: "
                    + target + "\r\nNTS: " + nts + "\r\n" + ssdpHeaders(target) + "\r\n");
        }
    }

    private void answer(DatagramPacket packet) {
        Map<String, String> headers = UPnP.headers(packet);
        String searched = headers.get("ST");
        if (!headers.get("").startsWith("M-SEARCH") || searched == null) {
            return;
        }
        try {
            for (String target : targets()) {
                if (searched.equals("ssdp:all") || searched.equals(target)) {
                    UPnP.send(ssdp, "HTTP/1.1 200 OK\r\nEXT:\r\nST: " + target + "\r\n" + ssdpHeaders(target) + "\r\n",
                            packet.getSocketAddress());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String description() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + deviceType + "</deviceType><friendlyName>" + UPnP.escape(friendlyName)
                + "</friendlyName><UDN>" + udn + "</UDN>" + describe() + "<serviceList>");
        for (Map.Entry<String, String> service : controlURLs.entrySet()) {
            xml.append("<service><serviceType>").append(service.getKey()).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
                    .append(serviceName(service.getKey())).append("</serviceId><controlURL>").append(service.getValue())
                    .append("</controlURL></service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/description.xml")) {
                UPnP.respond(exchange, 200, "text/xml; charset=\"utf-8\"", description().getBytes(UTF_8));
            } else if (exchange.getRequestMethod().equals("POST")) {
                control(exchange);
            } else {
                get(exchange, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String serviceType = soapAction.substring(0, Math.max(soapAction.indexOf('#'), 0));
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String body;
        int code = 200;
        try {
            Element call = UPnP.elements(UPnP.parse(exchange.getRequestBody()), action).get(0);
            body = "<u:" + action + "Response xmlns:u=\"" + serviceType + "\">"
                    + UPnP.arguments(action(serviceType, action, UPnP.children(call))) + "</u:" + action + "Response>";
        } catch (Exception e) {
            code = 500;
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>501</errorCode><errorDescription>"
                    + UPnP.escape(String.valueOf(e.getMessage())) + "</errorDescription></UPnPError></detail></s:Fault>";
        }
        UPnP.respond(exchange, code, "text/xml; charset=\"utf-8\"", (UPnP.SOAP_START + body + UPnP.SOAP_END).getBytes(UTF_8));
    }
}
