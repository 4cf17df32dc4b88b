// Replacement for the app's message server (it can't be had): serves the JSON in a given file at
// /getmessage_dlna.php over HTTP on 127.0.0.1, port 80, and keeps the query of each request. The tests point the
// message server's host name at 127.0.0.1 through the JVM's hosts file.
package messages;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageServer {
    private final HttpServer http;
    private final List<String> queries = new CopyOnWriteArrayList<>();

    public MessageServer(final File message) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/getmessage_dlna.php", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = Files.readAllBytes(message.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    /** The query strings of the requests served so far. */
    public List<String> getQueries() {
        return queries;
    }

    public void stop() {
        http.stop(0);
    }
}
