// Stand-in for a DLNA media renderer (a TV or speaker: a device, which is not rebuilt here). It is not part of the
// app: the tests and the start command run it beside the app. A MediaRenderer:1 built on the UPnP replacement's
// Device: it answers M-SEARCH, serves its description and AVTransport / RenderingControl control, and keeps real
// state. It fetches each URI it is given (a URL it can't fetch is refused); a WAV's duration is read from the
// stream, other media report 0:00:00; the position runs with real time while playing and is set by Seek.
package renderer;

import org.cybergarage.upnp.Device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public class Renderer extends Device {
    private String uri = "", state = "NO_MEDIA_PRESENT";
    private int volume = 50;
    private long durationMillis, positionMillis, playingSince;

    public Renderer(String friendlyName, String udn) {
        super("urn:schemas-upnp-org:device:MediaRenderer:1", "urn:schemas-upnp-org:service:AVTransport:1",
                "urn:schemas-upnp-org:service:RenderingControl:1");
        setFriendlyName(friendlyName);
        setUDN(udn);
    }

    /** Serves the renderer on a free port of the address and announces it. */
    public void start(String address) throws java.io.IOException {
        start(address, 0);
    }

    public synchronized String getURI() {
        return uri;
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** The playing position in seconds. */
    public synchronized long getPosition() {
        if (state.equals("PLAYING")) {
            positionMillis += System.currentTimeMillis() - playingSince;
            playingSince = System.currentTimeMillis();
            if (durationMillis > 0 && positionMillis >= durationMillis) {
                state = "STOPPED";
                positionMillis = 0;
            }
        }
        return positionMillis / 1000;
    }

    @Override
    protected synchronized String[] action(String serviceType, String action, Map<String, String> args) throws Exception {
        long position = getPosition();
        switch (action) {
            case "SetAVTransportURI":
                durationMillis = wavDuration(fetch(args.get("CurrentURI")));
                uri = args.get("CurrentURI");
                state = "STOPPED";
                positionMillis = 0;
                return new String[0];
            case "Play":
                if (uri.isEmpty()) {
                    throw new IllegalStateException("No media");
                }
                playingSince = System.currentTimeMillis();
                state = "PLAYING";
                return new String[0];
            case "Pause":
                state = state.equals("PLAYING") ? "PAUSED_PLAYBACK" : state;
                return new String[0];
            case "Stop":
                state = uri.isEmpty() ? state : "STOPPED";
                positionMillis = 0;
                return new String[0];
            case "Seek":
                positionMillis = seconds(args.get("Target")) * 1000;
                playingSince = System.currentTimeMillis();
                return new String[0];
            case "GetPositionInfo":
                return new String[] {"Track", "1", "TrackDuration", time(durationMillis / 1000), "TrackMetaData", "",
                        "TrackURI", uri, "RelTime", time(position), "AbsTime", time(position), "RelCount", "0", "AbsCount", "0"};
            case "GetTransportInfo":
                return new String[] {"CurrentTransportState", state, "CurrentTransportStatus", "OK", "CurrentSpeed", "1"};
            case "GetVolume":
                return new String[] {"CurrentVolume", String.valueOf(volume)};
            case "SetVolume":
                volume = Integer.parseInt(args.get("DesiredVolume").trim());
                return new String[0];
            default:
                return super.action(serviceType, action, args);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IllegalArgumentException("Can't fetch " + url + ": HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A RIFF WAVE stream's duration from its fmt byte rate and data size; 0 for anything else. */
    private static long wavDuration(byte[] data) {
        ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            return 0;
        }
        long byteRate = 0;
        for (int chunk = 12; chunk + 8 <= data.length; chunk += 8 + ((wav.getInt(chunk + 4) + 1) & ~1)) {
            if (wav.getInt(chunk) == 0x20746d66) {
                byteRate = wav.getInt(chunk + 16) & 0xffffffffL;
            } else if (wav.getInt(chunk) == 0x61746164 && byteRate > 0) {
                return (wav.getInt(chunk + 4) & 0xffffffffL) * 1000 / byteRate;
            }
        }
        return 0;
    }

    private static long seconds(String time) {
        String[] parts = time.split(":");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + (long) Double.parseDouble(parts[2]);
    }

    private static String time(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
