package net.beltaza.textures;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Serves the pack over plain HTTP on a port of its own.
 */
final class PackServer {

    /**
     * The pack as it is served, and where it is served from.
     *
     * <p>One object, because the path and the bytes are only a pack when they belong to the same build.</p>
     */
    private record Content(String path, byte[] zip) {
    }

    private final Logger log;

    private HttpServer server;

    /** Two threads with a queue of 64; requests beyond that are refused and their connections closed. */
    private ExecutorService workers;

    /** What this server is listening on, or {@code null}. */
    private String boundTo;

    /**
     * Written by the build thread and read by the web threads.
     *
     * <p>Each build has its own path, so a request for an older build is answered 404.</p>
     */
    private volatile Content content;

    PackServer(Logger log) {
        this.log = log;
    }

    /** The {@code host:port} a listener is actually bound to, or {@code null} when none is. */
    String boundTo() {
        return boundTo;
    }

    /** @return whether a server is running afterwards - starting twice is fine. */
    boolean start(String host, int port) {
        // A blank host is normalised so the same settings count as the same binding and are not
        // rebound.
        String wanted = (host == null || host.isBlank() ? "0.0.0.0" : host.trim()) + ":" + port;
        if (server != null && wanted.equals(boundTo)) {
            return true;
        }
        // The old listener is closed before binding so the same port can be reused. If the new
        // bind fails, no server is left running.
        stop();
        try {
            HttpServer http = HttpServer.create(host == null || host.isBlank()
                    ? new InetSocketAddress(port) : new InetSocketAddress(host.trim(), port), 16);

            AtomicInteger counter = new AtomicInteger();
            // Two threads and a queue of 64; AbortPolicy refuses requests beyond that, and the server
            // then closes their connections.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(64),
                    task -> {
                        Thread thread = new Thread(task, "SKTextures-web-" + counter.incrementAndGet());
                        // Daemon threads don't keep the JVM running after the plugin is gone.
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());
            // Idle threads end after 30 seconds, so an unused server holds no threads.
            pool.allowCoreThreadTimeOut(true);
            http.setExecutor(pool);

            http.createContext("/", this::handle);
            http.start();
            server = http;
            workers = pool;
            boundTo = wanted;
            return true;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            log.severe("The pack web server could not open " + wanted + ": " + e.getMessage()
                    + ". Is the port used by something else? Change webserver.port in settings.yml. The pack is still built - see /textures url.");
            return false;
        }
    }

    /** Publishes a new build under {@code /pack/<version>.zip}. */
    void publish(byte[] zip, String version) {
        // One volatile write publishes the path and the bytes together.
        content = new Content("/pack/" + version + ".zip", zip);
    }

    /** The path currently offered - nothing is until the first build completes. */
    String path() {
        Content current = content;
        return current == null ? null : current.path();
    }

    void stop() {
        if (server != null) {
            // A delay of 0 doesn't wait for exchanges in progress; shutdownNow then interrupts the
            // workers.
            server.stop(0);
            server = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
        boundTo = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The exchange is closed on every return path.
        try (exchange) {
            // Read once, so the path check and the bytes served come from the same build.
            Content current = content;
            String method = exchange.getRequestMethod();
            boolean head = "HEAD".equalsIgnoreCase(method);
            if (!head && !"GET".equalsIgnoreCase(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }

            String requested = exchange.getRequestURI().getRawPath();
            // Only the exact raw path of the current build matches; any query string gets a 404.
            if (current == null || !current.path().equals(requested) || exchange.getRequestURI().getRawQuery() != null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            // The bytes at a given path never change, so clients and proxies may cache them
            // indefinitely.
            exchange.getResponseHeaders().set("Cache-Control", "public, max-age=31536000, immutable");

            if (head) {
                // A length of -1 sends no body, so the size is set by hand.
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(current.zip().length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }

            exchange.sendResponseHeaders(200, current.zip().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(current.zip());
            }
        } catch (IOException e) {
            // The connection broke off during the exchange.
            log.fine("Pack download aborted: " + e.getMessage());
        }
    }
}
