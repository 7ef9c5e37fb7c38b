/*
 * Stand-in for the congregation's server: a small local HTTP server that answers the app's API
 * with the congregation's data from a JSON file and prints what the app reports to it.
 *
 * Run: java stubs/server/congregation/CongregationServer.java [port] [data file]
 * (defaults: 8765, stubs/server/congregation.json)
 */
package congregation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CongregationServer {

    private final HttpServer server;
    private volatile String data;
    /** Each notification-opened report, as "uuid=...&url=..." form text. */
    public final List<String> openedReports = Collections.synchronizedList(new ArrayList<String>());

    public CongregationServer(int port, String data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String file = args.length > 1 ? args[1] : "stubs/server/congregation.json";
        CongregationServer server = new CongregationServer(port, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        server.start();
        System.out.println("Congregation server stand-in at " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's baseUrl setting points at, with its trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The congregation's data as JSON text; null makes the settings request fail. */
    public void setData(String data) {
        this.data = data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String current = data;
        if (path.equals("/api/settings.php") && current != null) {
            send(exchange, 200, "{\"data\": " + current + "}");
        } else if (path.equals("/api/settings.php")) {
            send(exchange, 500, "{\"error\": \"The congregation's settings are not available.\"}");
        } else if (path.equals("/api/notification_opened.php") && exchange.getRequestMethod().equals("POST")) {
            openedReports.add(body);
            System.out.println("Notification opened: " + URLDecoder.decode(body, "UTF-8"));
            send(exchange, 200, "{\"data\": {\"ok\": true}}");
        } else {
            send(exchange, 404, "{\"error\": \"No such request: " + path + "\"}");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
