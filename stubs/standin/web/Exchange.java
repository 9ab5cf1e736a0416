/*
 * Parses the raw query into an insertion-ordered map of name to all values when the object is
 * built, reads the request body once on first use and keeps it, and parses the form body lazily
 * from that kept text, so query, form, param and body work in any order. Every answer goes through
 * send, which passes -1 as the length for an empty body and then skips the body stream; redirect
 * answers 302 with only a Location header. A pair that URLDecoder rejects is kept undecoded.
 */
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the web stand-in (see {@link WebStandIn}): one request as a handler sees it, with the
 * host it was meant for, its query and form values, and the ways to answer.
 */
public final class Exchange {
    private final WebStandIn server;
    private final HttpExchange http;
    private final String host;
    private final String path;
    private final Map<String, List<String>> query;
    private byte[] body;
    private Map<String, List<String>> form;

    Exchange(WebStandIn server, HttpExchange http, String host, String path) {
        this.server = server;
        this.http = http;
        this.host = host;
        this.path = path;
        this.query = parse(http.getRequestURI().getRawQuery());
    }

    public WebStandIn server() {
        return server;
    }

    /** The host the app named (null when only the path told the route). */
    public String host() {
        return host;
    }

    public String path() {
        return path;
    }

    public String method() {
        return http.getRequestMethod();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public String bearer() {
        String a = header("Authorization");
        if (a == null) return null;
        a = a.trim();
        if (a.regionMatches(true, 0, "Bearer ", 0, 7)) return a.substring(7).trim();
        if (a.regionMatches(true, 0, "OAuth ", 0, 6)) return a.substring(6).trim();
        return null;
    }

    /** First value of a query parameter, or null. */
    public String query(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Every value of a repeated query parameter (id=1&id=2). */
    public List<String> queryAll(String name) {
        List<String> v = query.get(name);
        return v == null ? Collections.emptyList() : v;
    }

    /** First value of a form-encoded body field, or null. */
    public String form(String name) throws IOException {
        if (form == null) form = parse(bodyText());
        List<String> v = form.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** A value from the query, else from the form body. */
    public String param(String name) throws IOException {
        String v = query(name);
        return v != null ? v : form(name);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = http.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                body = out.toByteArray();
            }
        }
        return body;
    }

    public String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public void sendText(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void sendHtml(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public void sendJson(int status, JsonElement json) throws IOException {
        send(status, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    public void redirect(String location) throws IOException {
        http.getResponseHeaders().set("Location", location);
        http.sendResponseHeaders(302, -1);
    }

    private static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
