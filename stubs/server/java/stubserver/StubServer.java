package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stub server for the app's servers, which cannot be reached here: it replaces the XML
 * "DeliveryQueue" service (activation, accounts, catalog, orders, library, ads, hot zones, radio)
 * and the licence and issue-file downloads. One process on 127.0.0.1, state in memory, seeded
 * from the data folder (stubs/server/data).
 *
 * Requests: a POST to any path ending in ".ashx" goes to {@link XmlService} (so the app's
 * debug server URL, reached through a JVM http proxy aimed at this server, arrives here in
 * absolute form); GETs go to {@link FileService} (licence, parts, thumbnails, images, radio, ads).
 * The JSON online services ({@link OnlineService}) answer under the online-view URL "/online/";
 * further handlers are added with {@link #addRoute}.
 *
 * Start: {@code java -cp <classes>:<gson.jar> stubserver.StubServer <port> [dataDir]}, or
 * in-process with {@link #start(int)} (port 0 picks a free port).
 */
public class StubServer implements AutoCloseable {

    /** A parsed request, handed to the handlers. */
    public static class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            this.path = uri.getRawPath() == null ? "/" : URLDecoder.decode(uri.getRawPath(), StandardCharsets.UTF_8);
            this.query = parseQuery(uri.getRawQuery());
            this.body = readAll(exchange.getRequestBody());
        }

        public String param(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The URL the client asked for: absolute when it came through a proxy. */
        public String requestUrl() {
            URI uri = exchange.getRequestURI();
            if (uri.isAbsolute()) {
                return uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
            }
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1") + uri.getRawPath();
        }
    }

    /** A handler for one path prefix; returns false to let the next handler try. */
    public interface Route {
        boolean handle(Request request) throws IOException;
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final State mState;
    private final String mBaseUrl;
    private final XmlService mXmlService;
    private final FileService mFiles;
    private final OnlineService mOnline;
    private final List<Object[]> mRoutes = new CopyOnWriteArrayList<>();

    private StubServer(int port, Path dataDir) throws IOException {
        mState = new State(dataDir, LocalDate.now());
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mFiles = new FileService(mState, mBaseUrl);
        mXmlService = new XmlService(mState, mBaseUrl);
        mOnline = new OnlineService(mState, mBaseUrl);
        addRoute(OnlineService.PREFIX, mOnline::handle);
        mExecutor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    /** Starts on the port (0 = any free port) with the data folder found by {@link #defaultDataDir()}. */
    public static StubServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        StubServer server = new StubServer(port, dataDir);
        server.mServer.start();
        return server;
    }

    /**
     * The system property stubserver.data, else stubs/server/data under the working directory,
     * else ../data beside the compiled classes' source root.
     */
    public static Path defaultDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null && !prop.isEmpty()) {
            return Paths.get(prop);
        }
        Path local = Paths.get("stubs", "server", "data");
        if (java.nio.file.Files.isDirectory(local)) {
            return local;
        }
        return Paths.get("data");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public State getState() {
        return mState;
    }

    /** The JSON online services (part 2) and, through getState(), their state. */
    public OnlineService getOnline() {
        return mOnline;
    }

    /** Adds a handler tried before the built-in ones for paths starting with the prefix. */
    public void addRoute(String pathPrefix, Route route) {
        mRoutes.add(new Object[]{pathPrefix, route});
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            for (Object[] route : mRoutes) {
                if (request.path.startsWith((String) route[0]) && ((Route) route[1]).handle(request)) {
                    return;
                }
            }
            if ("POST".equalsIgnoreCase(request.method) && request.path.toLowerCase().endsWith(".ashx")) {
                send(exchange, 200, "text/xml; charset=utf-8", mXmlService.handle(request));
                return;
            }
            if (("GET".equalsIgnoreCase(request.method) || "HEAD".equalsIgnoreCase(request.method)) && mFiles.handle(request)) {
                return;
            }
            send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + request.path).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the whole body with its length. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /**
     * Sends a file body, honouring "Range: bytes=N-" (206 with Content-Range; 416 past the end),
     * as the app's resuming downloads ask.
     */
    public static void sendRanged(Request request, String contentType, byte[] body) throws IOException {
        String range = request.header("Range");
        HttpExchange exchange = request.exchange;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            long from;
            try {
                from = Long.parseLong(range.substring(6, range.length() - 1).trim());
            } catch (NumberFormatException e) {
                from = 0;
            }
            if (from >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = java.util.Arrays.copyOfRange(body, (int) from, body.length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            send(exchange, 206, contentType, part);
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, 200, contentType, body);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                map.put(k, v);
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Command line: {@code <port> [dataDir]}. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path data = args.length > 1 ? Paths.get(args[1]) : defaultDataDir();
        StubServer server = start(port, data);
        System.out.println("Stub server listening on " + server.getBaseUrl() + " (data " + data.toAbsolutePath() + ")");
        System.out.println("Point the app at it: debug mode on, debug server \"test/dev2\", JVM -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
        Thread.currentThread().join();
    }
}
