/*
 * Stand-in for the attendance backend (no served package): a small HTTP server on 127.0.0.1 that
 * accepts the posts the app makes (punch, sync-offline-logs, location, location/batch), keeps each
 * body by path, prints what it got, and answers with how many bodies that path now holds. While
 * refusing it answers 500 and keeps nothing; stop() and start() take it down and up on one port.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendStub {
    private final Map<String, List<String>> received = new LinkedHashMap<>();
    private HttpServer server;
    private int port;
    public volatile boolean refusing;

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int code;
            String answer;
            if (refusing) {
                code = 500;
                answer = "{\"success\":false,\"message\":\"refused\"}";
            } else {
                code = 200;
                answer = "{\"success\":true,\"count\":" + keep(path, body) + "}";
            }
            System.out.println("[backend] " + exchange.getRequestMethod() + " /api/" + path + " -> " + code + " " + body);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        port = server.getAddress().getPort();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/api/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized int keep(String path, String body) {
        List<String> bodies = received.computeIfAbsent(path, p -> new ArrayList<>());
        bodies.add(body);
        return bodies.size();
    }

    /** Bodies received on the path, oldest first. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }
}
