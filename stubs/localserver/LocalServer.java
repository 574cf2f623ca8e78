/*
 * Stand-in for the app's servers, which can't be had here: one small HTTP server on loopback
 * (the JDK's com.sun.net.httpserver) that answers the calls the app's code makes, keeping its
 * state in memory. Each area registers its own paths in register(); the app is pointed at it by
 * the setting PROPERTY (a base URL), which the config code reads.
 *
 * Run alone (port 8080): mvn -q compile exec:java -Dexec.mainClass=localserver.LocalServer -Dexec.classpathScope=compile
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LocalServer {
    /** The setting: base URL of the servers the app talks to, e.g. http://127.0.0.1:8080 */
    public static final String PROPERTY = "mpay.server.url";

    private static HttpServer server;
    private static String baseUrl;
    private static final Map<String, RestMethod> restMethods = new ConcurrentHashMap<>();

    /** One method of the platform's REST API (<base>/rest/?method=NAME&...). */
    public interface RestMethod {
        /**
         * @param query   the URL's parameters (method, version, locale, and the GET fields)
         * @param request the JSON body of a POST, or an empty object
         * @return the reply: JSON text, or plain text for the file methods
         */
        String call(Map<String, String> query, JSONObject request) throws Exception;
    }

    /** Registers a REST method; each area calls this from its register(HttpServer). */
    public static void rest(String method, RestMethod handler) {
        restMethods.put(method, handler);
    }

    private LocalServer() {
    }

    /** Starts the server once per process on a free loopback port, sets PROPERTY, returns the base URL. */
    public static synchronized String start() {
        return start(0);
    }

    public static synchronized String start(int port) {
        if (server != null) return baseUrl;
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpServer s = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            register(s);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "local-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            baseUrl = "http://" + loopback.getHostAddress() + ":" + s.getAddress().getPort();
            System.setProperty(PROPERTY, baseUrl);
            return baseUrl;
        } catch (IOException e) {
            throw new IllegalStateException("local server did not start", e);
        }
    }

    /** The base URL of the running server, or null before start(). */
    public static synchronized String baseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws InterruptedException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local server at " + url + " (run the app with -D" + PROPERTY + "=" + url + ")");
        Thread.currentThread().join();
    }

    /** Each area adds its paths here (and its REST methods through rest()). */
    private static void register(HttpServer s) {
        s.createContext("/rest/", LocalServer::handleRest);
        WebPages.register(s);
        BillApi.register(s);
        PushApi.register(s);
        CoreApi.register(s);
        RabbitApi.register(s);
        KycApi.register(s);
    }

    private static void handleRest(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        RestMethod method = restMethods.get(String.valueOf(query.get("method")));
        if (method == null) {
            send(exchange, 404, "application/json", "{\"status\":404,\"desc\":\"unknown method\"}");
            return;
        }
        try {
            String text = body(exchange).trim();
            String reply = method.call(query, text.isEmpty() ? new JSONObject() : new JSONObject(text));
            boolean json = reply.startsWith("{") || reply.startsWith("[");
            send(exchange, 200, json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", reply);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- helpers for the handlers ----

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The query string's parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Parameters of an application/x-www-form-urlencoded text (or a query string), decoded. */
    public static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json);
    }
}
