// Stand-in of the ad server for runs and tests (not the real service): serves the config from a JSON
// file, takes the events and prints them, serves a plain "chsh" ad page, and answers "ok" elsewhere.
// Run: java stubs/server/adserver/AdServer.java <config.json> [port]   (tests: AdServer.start(0, file))
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts a loopback-only HTTP server whose one handler, on "/", sorts each request by exact path
 * under BASE. The config path returns the config file's bytes as JSON, the events path logs the
 * request body in place of the request line, the ad path returns AD_PAGE, and any other path gets
 * "ok". Every request is recorded in received and printed, then answered with status 200. start
 * binds and starts the server at once, so port and baseUrl are valid as soon as it returns.
 */
public class AdServer {

    private static final String BASE = "/api/v1.0/";
    // The page talks to the SDK through the JavaScript interface ChshProvider adds as "GarrevoAd".
    private static final String AD_PAGE = "<!DOCTYPE html><html><body style=\"margin:0\">"
            + "<div style=\"background:#2e7d32;color:#fff;padding:12px;font-family:sans-serif\">"
            + "<h3>Stand-in ad</h3>"
            + "<button onclick=\"GarrevoAd.clicked('{&quot;id&quot;:&quot;ad1&quot;}');"
            + "GarrevoAd.action('{&quot;url&quot;:&quot;https://example.com/&quot;}')\">Open</button> "
            + "<button onclick=\"GarrevoAd.close()\">Close</button></div>"
            + "<script>window.onload = function () {"
            + " GarrevoAd.onAdLoaded('{\"id\":\"ad1\"}');"
            + " GarrevoAd.sendEvent('com.example.advertised', '{\"id\":\"ad1\",\"ev\":\"view\"}'); };"
            + "</script></body></html>";

    private final HttpServer server;
    private final File config;
    /**
     * Handler threads add to this list while test code reads it, so it is synchronized; received()
     * hands out a copy that callers can iterate without locking.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private AdServer(int port, File config) throws IOException {
        this.config = config;
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(int port, File config) throws IOException {
        return new AdServer(port, config);
    }

    public int port() {
        // Gives the bound port, so after start(0, file) it reports the port the system chose.
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + BASE;
    }

    public List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The logged line keeps the query string, but matching below uses only the path, so
        // "/api/v1.0/config?x=1" still serves the config.
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        String type = "text/plain";
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        if (path.equals(BASE + "config")) {
            type = "application/json";
            // The file is read again on each request, so edits show up without a restart.
            answer = Files.readAllBytes(config.toPath());
        } else if (path.equals(BASE + "events")) {
            line = "event " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } else if (path.equals(BASE + "ad")) {
            type = "text/html; charset=utf-8";
            answer = AD_PAGE.getBytes(StandardCharsets.UTF_8);
        }
        received.add(line);
        System.out.println(line);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is known beforehand, so it is sent as a fixed length.
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        // args[0] is required, and the port defaults to 8080.
        AdServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, new File(args[0]));
        System.out.println("AdServer at " + server.baseUrl());
    }
}
