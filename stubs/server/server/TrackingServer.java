// Stand-in for the servers mapsvc.example and alerts.example, which can't be had here: a small
// https server on 127.0.0.1:443, written from the app's requests. It keeps what it records in
// memory and prints each request it serves. The JVM that runs the app points both names at this
// machine (-Djdk.net.hosts.file) and trusts its certificate (-Djavax.net.ssl.trustStore, which
// also holds the server's key).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TrackingServer {

    /** The points that track321.php recorded, oldest first: each is its request's query. */
    public static final List<Map<String, String>> points = Collections.synchronizedList(new ArrayList<>());
    /** gcm_id by mac, from ber_gcm_register_2.php. */
    public static final Map<String, String> registrations = new ConcurrentHashMap<>();
    /** The pin of each alert that sos096.php got. */
    public static final List<String> alerts = Collections.synchronizedList(new ArrayList<>());

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", TrackingServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The points recorded under this pin, oldest first. */
    public static List<Map<String, String>> pointsOf(String pin) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (points) {
            for (Map<String, String> point : points) {
                if (pin.equals(point.get("pin"))) found.add(point);
            }
        }
        return found;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
        String answer;
        int status = 200;
        switch (host + exchange.getRequestURI().getPath()) {
            case "mapsvc.example/tracking/track321.php":
                if (query.containsKey("lat") && query.containsKey("lon")) {
                    points.add(query);
                    answer = "1";
                } else {
                    answer = "no point";
                }
                break;
            case "mapsvc.example/tracking/viewUser100.php":
                List<Map<String, String>> found = pointsOf(query.getOrDefault("pin", ""));
                if (found.isEmpty()) {
                    answer = "no data";
                } else {
                    Map<String, String> newest = found.get(found.size() - 1);
                    answer = newest.get("lat") + "|" + newest.get("lon");
                }
                break;
            case "mapsvc.example/ber_gcm_register_2.php":
                registrations.put(query.getOrDefault("mac", ""), query.getOrDefault("gcm_id", ""));
                answer = "1";
                break;
            case "alerts.example/tracking/sos096.php":
                alerts.add(query.getOrDefault("pin", ""));
                answer = "1";
                break;
            default:
                status = 404;
                answer = "not found";
        }
        System.out.println("TrackingServer: " + host + exchange.getRequestURI() + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
