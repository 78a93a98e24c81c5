/*
 * Stand-in for the restaurant's web server, which this project can't have: it takes the app's
 * POSTs to .../api/transactions and .../api/heartbeat and prints what it received.
 *
 * Run: java stubs/SyncServer.java <port> <api key>
 */

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class SyncServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], System.out::println);
        System.out.println("SyncServer listening on port " + args[0]);
    }

    /**
     * Each request logs its path, then its JSON body when the key is right, or the status and the
     * error body sent back when it is not.
     */
    public static HttpServer start(int port, String apiKey, Consumer<String> log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String reply = "{\"ok\":true}";
            if (!"POST".equals(exchange.getRequestMethod())
                    || !(path.endsWith("/api/transactions") || path.endsWith("/api/heartbeat"))) {
                status = 404;
                reply = "{\"error\":\"not found\"}";
            } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                status = 401;
                reply = "{\"error\":\"invalid api key\"}";
            }
            log.accept(path);
            log.accept(status == 200 ? body : status + " " + reply);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
