// Stand-in for the web gazette, the site polis posts its cries and personal lines to: a small HTTP server on this machine
// that keeps and prints what it is sent, and hands out and checks the codes that tie a web name to a player.
package webgazette;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WebGazette {
    private final HttpServer http;
    private final String key;
    private final SecureRandom random = new SecureRandom();
    /** Everything posted, in order: {"path": ..., "body": ...}. */
    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    /** Codes handed out and not yet used, with the web name each is for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Web names tied to player uuids. */
    private final Map<String, String> linked = new ConcurrentHashMap<>();

    private WebGazette(HttpServer http, String key) {
        this.http = http;
        this.key = key;
    }

    /** Starts on the loopback address at the port (0 for any free one), accepting posts that carry the key. */
    public static WebGazette start(int port, String key) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WebGazette gazette = new WebGazette(http, key);
        http.createContext("/", gazette::serve);
        http.start();
        return gazette;
    }

    /** The address polis is pointed at. */
    public String address() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
    }

    public String key() { return key; }

    /** A fresh code a web reader would be shown for their web name. */
    public String codeFor(String webName) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(code, webName);
        return code;
    }

    /** What was posted so far. */
    public List<JsonObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The web name tied to a player, or null. */
    public String linkedName(String uuid) { return linked.get(uuid); }

    public void stop() { http.stop(0); }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
            JsonObject body;
            try (InputStream in = exchange.getRequestBody()) {
                body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject kept = new JsonObject();
            kept.addProperty("path", path);
            kept.add("body", body);
            received.add(kept);
            System.out.println("[gazette] " + path + " " + body);
            int status = switch (path) {
                case "cry", "tell" -> 200;
                case "link" -> link(body) ? 200 : 403;
                default -> 404;
            };
            exchange.sendResponseHeaders(status, -1);
        }
    }

    /** A code is good once, for the web name it was handed out for. */
    private boolean link(JsonObject ask) {
        String webName = codes.remove(ask.get("code").getAsString());
        if (webName == null) return false;
        linked.put(ask.get("uuid").getAsString(), webName);
        System.out.println("[gazette] " + ask.get("name").getAsString() + " is now " + webName + " on the web");
        return true;
    }
}
