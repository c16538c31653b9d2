/*
 * Runs a JDK HttpServer on a free loopback port and makes it the JVM's http proxy, so plain-http
 * requests to any host arrive here and are told apart by path alone. Tests store answers with
 * serve before the code under test fetches. The handler logs each path into requests and then
 * replies with the stored Answer, or an empty 404 for an unknown path. close stops the server and
 * clears the proxy properties, which is why the tests open it in try-with-resources.
 */
package com.mivorio.dev452380.app471218;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: an HTTP server on 127.0.0.1 that the JVM's http proxy setting points at, so the
 * app's example.com and example.org URLs reach it. Serves what a test puts under a path.
 */
public class LocalHttpServer implements AutoCloseable {

    /** One canned answer: status, content type and body. */
    public static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Concurrent because serve runs on the test thread while the handler reads from the server's
     * thread.
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /** Paths asked for, in order. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Answer answer = answers.get(path);
            // Unregistered paths answer 404, which PlaylistManagerTest relies on for a feed that
            // cannot be read.
            if (answer == null) {
                answer = new Answer(404, "text/plain", new byte[0]);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            // A length of -1 tells HttpServer there is no body. A length of 0 would mean a chunked
            // body of unknown length instead.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        server.start();
        // Set after start so the bound port is known. Only http.proxy properties are set, so only
        // plain http requests are routed here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * A later call for the same path replaces the earlier answer.
     */
    public LocalHttpServer serve(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Answer(status, contentType, body));
        return this;
    }

    public LocalHttpServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Clears the proxy settings so that later tests do not send requests to a stopped port.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
