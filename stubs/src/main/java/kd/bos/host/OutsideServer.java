// Stand-in of the outside servers (tax platforms, invoice cloud, imac): one small HTTP server on 127.0.0.1; routes are added by the classes in stub.server.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpServer;

public final class OutsideServer {

    /** A route: the request (path, query and body) to the answer body. */
    public interface Route extends Function<Request, String> {
    }

    public static final class Request {
        public final String path;
        public final String query;
        public final String body;

        Request(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final String[] ROUTE_CLASSES = {"stub.server.ImacServer", "stub.server.InvoiceCloudServer", "stub.server.TaxInvoiceServer", "stub.server.MessageServer", "stub.server.BusinessSystemServer",
            "stub.server.ComponentServer", "stub.server.AllEleServer", "stub.server.LicenseServer", "stub.server.AwsFileServer",
            "stub.server.CustomsServer", "stub.server.PrintServer"};
    private static HttpServer server;

    private OutsideServer() {
    }

    public static void route(String pathPrefix, Route route) {
        ROUTES.put(pathPrefix, route);
    }

    /** Starts the server once; each start registers the routes again, which begins their kept state anew. */
    public static synchronized void start() {
        for (String name : ROUTE_CLASSES) {
            try {
                Class.forName(name).getMethod("register").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            Route route = null;
            String best = "";
            for (Map.Entry<String, Route> e : ROUTES.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                    best = e.getKey();
                    route = e.getValue();
                }
            }
            String answer;
            int status = 200;
            try {
                answer = route == null ? "{\"errcode\":\"404\",\"description\":\"no such service\"}"
                        : route.apply(new Request(path, exchange.getRequestURI().getRawQuery(), body));
                if (route == null) {
                    status = 404;
                }
            } catch (RuntimeException ex) {
                status = 500;
                answer = "{\"errcode\":\"500\",\"description\":\"" + ex.getMessage() + "\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers a request in-process with the route for its path (one stand-in server asking another without a second connection). */
    public static String call(String path, String body) {
        Route route = null;
        String best = "";
        for (Map.Entry<String, Route> e : ROUTES.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                best = e.getKey();
                route = e.getValue();
            }
        }
        if (route == null) {
            throw new IllegalStateException("no route for " + path);
        }
        return route.apply(new Request(path, null, body));
    }
}
