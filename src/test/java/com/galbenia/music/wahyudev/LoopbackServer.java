/*
 * Binds a single HTTP server to the loopback address, retrying while the port is still busy, and
 * installs one handler for every path. The handler looks each request's path up in a concurrent
 * map that serve fills, so answers can be added or replaced while the server runs; a path with no
 * entry gets a 404 and no body. Each requested path is appended to requests before it is answered,
 * and close stops the server without waiting.
 */
package com.galbenia.music.wahyudev;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Serves fixed bodies on localhost:8607, the port the sample arrays name; logs the paths asked. */
final class LoopbackServer implements AutoCloseable {
    static final int PORT = 8607;
    static final String BASE = "http://localhost:" + PORT;

    /**
     * Appended on the server's handler threads and read by the test thread, hence a copy-on-write
     * list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Maps each path to {status, content type, body}; put replaces any earlier answer for that
     * path.
     */
    private final Map<String, Object[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Created unbound so that the bind below can be retried.
        server = HttpServer.create();
        // A server closed a moment ago (an earlier test's) can hold the port for a little while.
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                break;
            } catch (BindException e) {
                // Up to 101 attempts 50 ms apart, about five seconds, before the BindException is
                // rethrown.
                if (tries == 100)
                    throw e;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Object[] body = bodies.get(path);
            int status = body == null ? 404 : (Integer) body[0];
            byte[] bytes = body == null ? new byte[0] : (byte[]) body[2];
            if (body != null) exchange.getResponseHeaders().set("Content-Type", (String) body[1]);
            // A length of -1 tells HttpExchange there is no body, as for an unknown path; 0 would
            // mean a chunked body of unknown size.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    LoopbackServer serve(String path, int status, String contentType, byte[] body) {
        bodies.put(path, new Object[] {status, contentType, body});
        return this;
    }

    LoopbackServer serve(String path, String contentType, String body) {
        // Text bodies are sent as UTF-8 with status 200.
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
