// Stand-in for the analytics service (Keen IO): a small HTTP server on loopback that takes the events
// the Keen client posts to .../events/<collection> and keeps them, per collection, to be read back.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsServer {
    public static final int PORT = 8090;
    private static AnalyticsServer instance;

    private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();

    private AnalyticsServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String collection = path.substring(path.lastIndexOf('/') + 1);
            if ("POST".equals(exchange.getRequestMethod()) && path.contains("/events/")) {
                events(collection).add(BackendServer.JSON.readValue(exchange.getRequestBody(), Map.class));
                BackendServer.respond(exchange, 201, Map.of("created", true));
            } else {
                BackendServer.respond(exchange, 200, events(collection));
            }
        });
        server.start();
    }

    public static synchronized AnalyticsServer start() throws IOException {
        if (instance == null) {
            instance = new AnalyticsServer();
        }
        return instance;
    }

    /** the events posted to the collection, oldest first */
    public List<Map<String, Object>> events(String collection) {
        return events.computeIfAbsent(collection, name -> Collections.synchronizedList(new ArrayList<>()));
    }
}
