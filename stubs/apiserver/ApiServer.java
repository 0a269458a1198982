/*
 * Stand-in for the app's API server, which can't be had. It answers the one call the app makes,
 * GET /api/session/status?sessionId=..&gcmtoken=..&version=.., with
 * {"isValid":..,"userId":..,"isUpdateAvailable":..}: a session is valid when its sid is known
 * (sid -> userId), and an update is available when the app's version is older than the current
 * version the server was started with. It runs on the JDK's HTTP server, on loopback.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
    private final HttpServer server;
    private final String currentVersion;
    private final Map<String, String> sessions;

    /** Port 0 takes a free port; getPort() tells which. */
    public ApiServer(int port, String currentVersion, Map<String, String> sessions) throws IOException {
        this.currentVersion = currentVersion;
        this.sessions = sessions;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/session/status", this::sessionStatus);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void sessionStatus(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String userId = sessions.get(query.getOrDefault("sessionId", ""));
        boolean isUpdateAvailable = compareVersions(query.getOrDefault("version", ""), currentVersion) < 0;
        String body = "{\"isValid\":" + (userId != null)
                + ",\"userId\":\"" + (userId == null ? "" : userId.replace("\\", "\\\\").replace("\"", "\\\""))
                + "\",\"isUpdateAvailable\":" + isUpdateAvailable + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Compares dotted versions part by part as numbers, e.g. "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Arguments: port, current app version, then known sessions as sid=userId. */
    public static void main(String[] args) throws IOException {
        Map<String, String> sessions = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] session = args[i].split("=", 2);
            sessions.put(session[0], session.length > 1 ? session[1] : "");
        }
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), args[1], sessions);
        System.out.println("API server on http://127.0.0.1:" + server.getPort() + ", current version " + args[1]);
    }
}
