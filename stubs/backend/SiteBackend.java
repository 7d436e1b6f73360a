// Replacement for the site's back end (app-backend.example), which can't be had here: a small HTTP server on
// 127.0.0.1 that records what androidapi/GPAY_v1_2 is sent and answers androidapi/check_pay from that record.
// Once started, requests for https://app-backend.example/... in this JVM go to http://127.0.0.1:PORT/...;
// no other host is touched.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiteBackend {
    public static final String HOST = "app-backend.example";
    private static volatile int port;
    private static boolean redirected;

    private final HttpServer server;
    private final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();

    public SiteBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/androidapi/GPAY_v1_2", exchange -> {
            Map<String, String> query = query(exchange);
            String token = query.get("token");
            boolean recorded = token != null && !token.isEmpty() && !token.equals("-");
            if (recorded) {
                payments.put(token, query);
            }
            answer(exchange, recorded ? "1" : "0");
        });
        server.createContext("/androidapi/check_pay", exchange -> {
            String token = query(exchange).get("token");
            answer(exchange, token != null && payments.containsKey(token) ? token : "0");
        });
        server.start();
        port = server.getAddress().getPort();
        redirect();
    }

    /** The payment that GPAY_v1_2 recorded for this token (its query's fields), or null. */
    public Map<String, String> payment(String token) {
        return payments.get(token);
    }

    public void stop() {
        server.stop(0);
    }

    private static synchronized void redirect() throws IOException {
        if (redirected) {
            return;
        }
        final URL standard = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost())) {
                    return new URL(standard, url.toExternalForm()).openConnection();
                }
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        redirected = true;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
