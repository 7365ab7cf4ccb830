// Stand-in for the app's backend (a closed service): a small HTTP server on loopback that answers the
// app's JSON-RPC calls at /rpc and keeps image uploads at /upload, from state it holds in memory.
// Its fields are that state; tests set and read them. `main` runs it with the analytics stand-in.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    public static final int PORT = 8089;
    static final ObjectMapper JSON = new ObjectMapper();
    private static BackendServer instance;

    /** the code every request's token must match; null leaves the app open */
    public volatile String accessCode;
    public volatile int configVersion;
    public volatile int snapshotFetches;
    public volatile Map<String, Object> configData;
    public volatile int demoStatus;
    public final List<List<Object>> demoRequests = Collections.synchronizedList(new ArrayList<>());
    /** event id to its card: version and title */
    public final Map<String, Map<String, Object>> eventCards = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Object> profile = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> profileSettings = Collections.synchronizedMap(new HashMap<>());
    /** id, rev and attrs; null while the user has none */
    public volatile Map<String, Object> badge;
    public final List<Map<String, Object>> tags = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> hubSettings = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<>());
    public volatile boolean loggedIn;

    private BackendServer() throws IOException {
        reset();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/rpc", this::rpc);
        server.createContext("/upload", this::upload);
        server.createContext("/uploads/", exchange -> respond(exchange, 200,
                uploads.get(exchange.getRequestURI().getPath().substring("/uploads/".length()))));
        server.start();
    }

    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            instance = new BackendServer();
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        start();
        AnalyticsServer.start();
        System.out.println("backend on :" + PORT + ", analytics on :" + AnalyticsServer.PORT);
    }

    /** Back to a fresh hub: config version 2, an open app, a user with an email login and no badge. */
    public synchronized void reset() {
        accessCode = null;
        configVersion = 2;
        snapshotFetches = 0;
        configData = new HashMap<>(Map.of("type", "application", "appearance", Map.of("color", "#43a047")));
        demoStatus = 200;
        demoRequests.clear();
        eventCards.clear();
        profile.clear();
        profileSettings.clear();
        profile.put("settings", profileSettings);
        profile.put("social", new HashMap<>(Map.of("brivivel", "ada@company.example")));
        profile.put("precreated", false);
        badge = null;
        tags.clear();
        hubSettings.clear();
        uploads.clear();
        loggedIn = true;
    }

    @SuppressWarnings("unchecked")
    private synchronized void rpc(HttpExchange exchange) throws IOException {
        Map<String, Object> request = JSON.readValue(exchange.getRequestBody(), Map.class);
        List<Object> params = (List<Object>) request.get("params");
        String token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        if (exchange.getRequestHeaders().getFirst("X-Api-Key") == null) {
            respond(exchange, 401, Map.of("error", "No Api Key"));
        } else if (accessCode != null && !accessCode.equals(token)) {
            respond(exchange, 403, Map.of("error", "Invalid Access Code"));
        } else switch ((String) request.get("method")) {
            case "hub.snapshot.fetch":
                snapshotFetches++;
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                if (Arrays.asList(query.split("&")).contains("snapshot=" + configVersion)) {
                    respond(exchange, 304, null);
                } else {
                    respond(exchange, 200, Map.of("snapshot", configVersion, "data", configData, "settings", params.get(0)));
                }
                break;
            case "hub.snapshot.eventCard":
                Map<String, Object> cards = new HashMap<>();
                ((Map<String, Integer>) params.get(0)).forEach((id, version) -> {
                    Map<String, Object> card = eventCards.get(id);
                    if (card != null && (Integer) card.get("version") > version) {
                        cards.put(id, card);
                    }
                });
                respond(exchange, 200, cards);
                break;
            case "hub.requestDemo":
                demoRequests.add(params);
                respond(exchange, demoStatus, Map.of());
                break;
            case "hub.settings":
                respond(exchange, 200, hubSettings);
                break;
            case "profile.get":
                respond(exchange, 200, profile);
                break;
            case "profile.settings":
                profileSettings.put((String) params.get(0), String.valueOf(params.get(1)));
                respond(exchange, 200, String.valueOf(params.get(1)));
                break;
            case "profile.logout":
                loggedIn = false;
                respond(exchange, 200, "ok");
                break;
            case "social.badge.get":
                respond(exchange, 200, badge);
                break;
            case "social.badge.create":
                badge = new HashMap<>(Map.of("id", "badge-" + System.nanoTime(), "rev", "1", "attrs", params.get(0)));
                respond(exchange, 200, Arrays.asList(badge.get("id"), badge.get("rev")));
                break;
            case "social.badge.save":
                if (badge == null || !badge.get("id").equals(params.get(0)) || !badge.get("rev").equals(params.get(1))) {
                    respond(exchange, 409, Map.of("error", "Badge revision conflict"));
                    break;
                }
                badge.put("rev", String.valueOf(Integer.parseInt((String) params.get(1)) + 1));
                badge.put("attrs", params.get(2));
                respond(exchange, 200, Arrays.asList(badge.get("id"), badge.get("rev")));
                break;
            case "social.badge.tags":
                respond(exchange, 200, tags);
                break;
            default:
                respond(exchange, 404, Map.of("error", "Unknown method " + request.get("method")));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String id = "img-" + uploads.size();
        uploads.put(id, exchange.getRequestBody().readAllBytes());
        respond(exchange, 200, ("http://127.0.0.1:" + PORT + "/uploads/" + id).getBytes());
    }

    /** Answers bytes as they are, anything else as JSON; a 304 has no body. */
    static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = status == 304 ? null : body instanceof byte[] ? (byte[]) body : JSON.writeValueAsBytes(body);
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
    }
}
