package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad server, an outside service (not the real one): it answers the ad library's
 * plain HTTP protocol from the files of its folder, on 127.0.0.1.
 * GET /config: config.json; GET /ID.png: a creative; GET /click?...: records the click and prints
 * it; GET /go?to=ADDRESS: redirects to the address.
 * Run: java stubs/adserver/AdServer.java [port, 18089] [folder, stubs/adserver]
 */
public class AdServer {

    public final List<String> clicks = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final Path folder;

    public AdServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/config")) {
            send(exchange, 200, "application/json", Files.readAllBytes(folder.resolve("config.json")));
        } else if (path.matches("/\\d+\\.png") && Files.isRegularFile(folder.resolve(path.substring(1)))) {
            send(exchange, 200, "image/png", Files.readAllBytes(folder.resolve(path.substring(1))));
        } else if (path.equals("/click") && query != null) {
            clicks.add(query);
            System.out.println("click " + query);
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/go") && query != null && query.startsWith("to=")) {
            exchange.getResponseHeaders().set("Location", URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8));
            send(exchange, 302, "text/plain", new byte[0]);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/adserver");
        new AdServer(port, folder);
        System.out.println("ad server stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
