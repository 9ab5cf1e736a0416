package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for the app's website icon service
 * (GET linkicons.example/app/update/websiteIcons?url=... gives {status, error, icons: [{url,
 * sizes}]}, smallest first) and serves the icons as PNG files. Which sites have icons of which
 * sizes is set by a test or the start example.
 */
public final class WebsiteIconsApi implements WebStandIn.Module {

    private final Map<String, int[]> sizesByHost = new LinkedHashMap<>();

    @Override
    public void install(WebStandIn server) {
        server.route("linkicons.example", "GET", "/app/update/websiteIcons", this::icons);
        server.route("linkicons.example", "GET", "/app/update/icons/*", this::icon);
    }

    /** The site at host (e.g. "example.org") has icons of these pixel sizes. */
    public synchronized void addSite(String host, int... sizes) {
        sizesByHost.put(host.toLowerCase(Locale.US), sizes.clone());
    }

    private void icons(Exchange ex) throws IOException {
        String url = ex.query("url");
        JsonObject reply = new JsonObject();
        String host = null;
        try {
            host = url == null ? null : new URI(url.contains("://") ? url : "http://" + url).getHost();
        } catch (Exception ignored) {
            // answered below as a bad url
        }
        if (host == null) {
            reply.addProperty("status", "error");
            reply.addProperty("error", "url is missing or not a web address");
            ex.sendJson(400, reply);
            return;
        }
        host = host.toLowerCase(Locale.US);
        if (host.startsWith("www.")) host = host.substring(4);
        int[] sizes;
        synchronized (this) {
            sizes = sizesByHost.get(host);
        }
        JsonArray icons = new JsonArray();
        if (sizes != null) {
            int[] sorted = sizes.clone();
            java.util.Arrays.sort(sorted);
            for (int s : sorted) {
                JsonObject icon = new JsonObject();
                icon.addProperty("url", "https://linkicons.example/app/update/icons/" + host + "/" + s + ".png");
                icon.addProperty("sizes", s + "x" + s);
                icons.add(icon);
            }
        }
        reply.addProperty("status", "ok");
        reply.addProperty("error", "");
        reply.add("icons", icons);
        ex.sendJson(200, reply);
    }

    private void icon(Exchange ex) throws IOException {
        String rest = ex.path().substring("/app/update/icons/".length());
        int slash = rest.lastIndexOf('/');
        int size;
        try {
            size = Integer.parseInt(rest.substring(slash + 1, rest.length() - ".png".length()));
        } catch (RuntimeException e) {
            ex.sendText(404, "no such icon");
            return;
        }
        String host = slash < 0 ? "" : rest.substring(0, slash);
        int[] sizes;
        synchronized (this) {
            sizes = sizesByHost.get(host);
        }
        boolean known = false;
        if (sizes != null) {
            for (int s : sizes) known |= s == size;
        }
        if (!known) {
            ex.sendText(404, "no such icon");
            return;
        }
        ex.send(200, "image/png", Images.png(size, size, Images.colourOf(host)));
    }
}
