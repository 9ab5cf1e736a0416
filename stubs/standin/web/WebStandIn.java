/*
 * Routes every request on one loopback HTTP server to a module's handler. The host comes from the
 * forwarding headers, the Host header or the first path segment; failing those, the path is
 * matched across all hosts, and an exact path beats the longest wildcard. Modules register their
 * routes in install before listen and share the server's lock. Each request is logged before its
 * handler runs, and an uncaught error becomes a 500 text reply.
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for every web server the app calls: the account APIs (Slack, Reddit, Twitch, and
 * whatever other modules add), their sign-in pages and token exchanges, and the app's own hosts
 * (*.example: exchanges, reports, updates). One HTTP server on 127.0.0.1 at a free port; each
 * module keeps its own state, which a test or the start example fills, and answers from it.
 * <p>
 * The app keeps the URLs it names (https://slack.com/api/...); a setting maps those hosts to
 * {@link #address()}. A request finds its route by the host it was meant for, taken from, in
 * order: an X-Forwarded-Host / X-Original-Host header, the Host header when it is not this
 * machine's address, the first path segment when it names a served host
 * (http://127.0.0.1:port/slack.com/api/team.info), and else by the path alone (no two hosts serve
 * the same path with different handlers).
 * <p>
 * Adding endpoints: write a {@link Module} in this package (its own file) and add it to
 * {@link #MODULES}; its {@link Module#install} calls {@link #route}. Tests fetch a module's state
 * with {@link #module(Class)}.
 */
public final class WebStandIn {

    /** A group of endpoints with its own state. */
    public interface Module {
        void install(WebStandIn server);
    }

    /** Answers one request. */
    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    /** Every module {@link #start()} installs; one line each. */
    private static final Class<?>[] MODULES = {
            ReportsApi.class,
            SlackApi.class,
            RedditApi.class,
            TwitchApi.class,
            UpdatesApi.class,
            WebsiteIconsApi.class,
            SuggestionsApi.class,
            SpotifyApi.class,
            GoogleApi.class,
    };

    private static final class Route {
        final String host;
        final String method;
        final String path;
        final Handler handler;

        Route(String host, String method, String path, Handler handler) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.handler = handler;
        }

        /** A path ending in "/*" matches everything under it; any other path matches itself. */
        boolean matchesPath(String p) {
            if (path.endsWith("/*")) {
                return p.startsWith(path.substring(0, path.length() - 1));
            }
            return p.equals(path);
        }

        boolean matchesMethod(String m) {
            return method == null || method.equalsIgnoreCase(m);
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Set<String> hosts = new LinkedHashSet<>();
    private final Map<Class<?>, Module> modules = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Starts a server with every module of {@link #MODULES} installed. */
    public static WebStandIn start() {
        WebStandIn s = new WebStandIn();
        for (Class<?> c : MODULES) {
            try {
                s.install((Module) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create module " + c.getName(), e);
            }
        }
        s.listen();
        return s;
    }

    /** A server with no module; call {@link #install} then {@link #listen}. */
    public WebStandIn() {
    }

    public synchronized WebStandIn install(Module module) {
        modules.put(module.getClass(), module);
        module.install(this);
        return this;
    }

    /** Opens the socket on 127.0.0.1 at a free port. */
    public synchronized WebStandIn listen() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the stand-in's socket", e);
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "web-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** "127.0.0.1:port", the address the app's hosts map to. */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port". */
    public String baseUrl() {
        return "http://" + address();
    }

    /** The hosts the installed modules serve, as the app names them. */
    public synchronized Set<String> hosts() {
        return new LinkedHashSet<>(hosts);
    }

    /**
     * The value of the app's host mapping setting: "host=127.0.0.1:port" for each served host,
     * joined by commas, and "*" for every other host, so no call leaves this machine.
     */
    public String hostMapping() {
        StringBuilder sb = new StringBuilder();
        for (String h : hosts()) {
            sb.append(h).append('=').append(address()).append(',');
        }
        return sb.append("*=").append(address()).toString();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Module> T module(Class<T> type) {
        Module m = modules.get(type);
        if (m == null) throw new IllegalArgumentException("module not installed: " + type.getName());
        return (T) m;
    }

    /** "METHOD host/path?query" of each request served so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    /**
     * Adds an endpoint. method null serves any method; a path ending in "/*" serves everything
     * under it.
     */
    public synchronized void route(String host, String method, String path, Handler handler) {
        host = host.toLowerCase(Locale.US);
        hosts.add(host);
        routes.add(new Route(host, method, path, handler));
    }

    /**
     * GETs a URL the app would open in a browser (such as a sign-in page), without following a
     * redirect, and returns the Location it redirects to, or null when it answers with a page.
     */
    public String browse(String url) throws IOException {
        java.net.URL u = new java.net.URL(url);
        String target = baseUrl() + "/" + u.getHost() + u.getFile();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(target).openConnection();
        c.setInstanceFollowRedirects(false);
        try {
            int code = c.getResponseCode();
            return (code / 100 == 3) ? c.getHeaderField("Location") : null;
        } finally {
            c.disconnect();
        }
    }

    private void dispatch(HttpExchange http) throws IOException {
        try {
            String path = http.getRequestURI().getRawPath();
            String host = requestedHost(http);
            if (host == null) {
                // the first path segment may name the host
                String first = firstSegment(path);
                if (first != null && servesHost(first)) {
                    host = first;
                    path = path.substring(first.length() + 1);
                    if (path.isEmpty()) path = "/";
                }
            }
            Route route = findRoute(host, http.getRequestMethod(), decode(path));
            Exchange ex = new Exchange(this, http, route == null ? host : route.host, decode(path));
            synchronized (this) {
                requestLog.add(http.getRequestMethod() + " " + ex.host() + ex.path()
                        + (http.getRequestURI().getRawQuery() == null ? "" : "?" + http.getRequestURI().getRawQuery()));
            }
            if (route == null) {
                ex.sendText(404, "no such endpoint: " + ex.host() + ex.path());
            } else {
                route.handler.handle(ex);
            }
        } catch (Throwable t) {
            byte[] b = ("stand-in error: " + t).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try {
                http.sendResponseHeaders(500, b.length);
                http.getResponseBody().write(b);
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            http.close();
        }
    }

    private synchronized boolean servesHost(String h) {
        return hosts.contains(h.toLowerCase(Locale.US));
    }

    private String requestedHost(HttpExchange http) {
        for (String name : new String[] {"X-Forwarded-Host", "X-Original-Host", "Host"}) {
            String v = http.getRequestHeaders().getFirst(name);
            if (v == null || v.isEmpty()) continue;
            v = v.toLowerCase(Locale.US);
            int colon = v.lastIndexOf(':');
            if (colon > 0 && v.indexOf(']') < colon) v = v.substring(0, colon);
            if (servesHost(v)) return v;
        }
        return null;
    }

    private static String firstSegment(String path) {
        if (path.length() < 2) return null;
        int end = path.indexOf('/', 1);
        return end < 0 ? path.substring(1) : path.substring(1, end);
    }

    /** The route for a request: of its host when known; an exact path beats the longest "/*" prefix. */
    private synchronized Route findRoute(String host, String method, String path) {
        Route best = null;
        for (Route r : routes) {
            if (!r.matchesPath(path) || !r.matchesMethod(method)) continue;
            if (host != null && !r.host.equals(host)) continue;
            if (best == null || specificity(r) > specificity(best)) best = r;
        }
        return best;
    }

    private static int specificity(Route r) {
        return r.path.endsWith("/*") ? r.path.length() : Integer.MAX_VALUE;
    }

    private static String decode(String s) {
        try {
            // URLDecoder would turn a plus into a space; escaping the plus first keeps it literal
            // in the path.
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
