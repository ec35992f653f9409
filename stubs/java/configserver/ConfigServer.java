// Stand-in for the app's remote config host: a small static file server on 127.0.0.1 (JDK
// HttpServer). It answers GET and HEAD with the files under one folder, 404 when a file is
// absent, 405 for other methods. It does no caching, ranges or directory listings.
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Each request path is resolved against the absolute, normalized root; a path that leads outside
 * the root or does not name a regular file gets 404, and HEAD reads the whole file to report its
 * length but sends no body.
 */
public class ConfigServer {

    public static HttpServer start(int port, File dir) throws IOException {
        Path root = dir.toPath().toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(exchange, root);
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        String method = exchange.getRequestMethod();
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (name.endsWith(".png")) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/config");
        start(port, dir);
        System.out.println("Serving " + dir.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }
}
