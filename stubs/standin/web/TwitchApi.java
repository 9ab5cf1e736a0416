/*
 * Answers Twitch sign-in, Helix users and follows, profile pictures and the app's token exchange,
 * using the users and follows a test adds and the OAuth tokens this module issued. Follows pages
 * with a cursor that holds the Base64 of the next offset.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for Twitch's sign-in page
 * (id.twitch.tv/oauth2/authorize), the Helix API calls the app makes (api.twitch.tv/helix/users
 * and users/follows, paged with first and after), the profile pictures they link to
 * (static-cdn.jtvnw.net) and the app server's code exchange (POST acme.example/app/auth/twitch:
 * code or refresh_token in, {status, accessToken, refreshToken, expiresIn} out). Users and whom
 * they follow are filled by a test or the start example.
 */
public final class TwitchApi implements WebStandIn.Module {

    /** A Twitch account. */
    public static final class User {
        public final String id;
        public final String login;
        public String displayName;
        final List<String[]> follows = new ArrayList<>();

        User(String id, String login, String displayName) {
            this.id = id;
            this.login = login;
            this.displayName = displayName;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final OAuth oauth = new OAuth("tw-");

    @Override
    public void install(WebStandIn server) {
        server.route("id.twitch.tv", "GET", "/oauth2/authorize", ex -> oauth.authorizePage(ex, this::signInChoices));
        server.route("acme.example", "POST", "/app/auth/twitch", this::exchange);
        server.route("api.twitch.tv", "GET", "/helix/users", this::users);
        server.route("api.twitch.tv", "GET", "/helix/users/follows", this::follows);
        server.route("static-cdn.jtvnw.net", "GET", "/jtv_user_pictures/*", this::picture);
    }

    /** The sign-in page and tokens; signedInUser is a user id. */
    public OAuth oauth() {
        return oauth;
    }

    public synchronized User addUser(String id, String login, String displayName) {
        User u = new User(id, login, displayName);
        users.put(id, u);
        return u;
    }

    /** from follows to since the given time (ISO-8601, e.g. "2021-03-01T10:00:00Z"). */
    public synchronized void follow(String fromId, String toId, String followedAt) {
        users.get(fromId).follows.add(new String[] {toId, followedAt});
    }

    public synchronized void unfollow(String fromId, String toId) {
        users.get(fromId).follows.removeIf(f -> f[0].equals(toId));
    }

    private synchronized Map<String, String> signInChoices() {
        Map<String, String> out = new LinkedHashMap<>();
        for (User u : users.values()) out.put(u.id, u.displayName);
        return out;
    }

    private void exchange(Exchange ex) throws IOException {
        String code = ex.form("code");
        String refresh = ex.form("refresh_token");
        OAuth.Grant g = code != null ? oauth.exchangeCode(code) : refresh != null ? oauth.refresh(refresh) : null;
        JsonObject reply = new JsonObject();
        if (g == null) {
            reply.addProperty("status", "error");
            reply.addProperty("error", code == null && refresh == null ? "missing code or refresh_token" : "invalid grant");
            ex.sendJson(400, reply);
            return;
        }
        reply.addProperty("status", "ok");
        reply.addProperty("accessToken", g.accessToken);
        reply.addProperty("refreshToken", g.refreshToken);
        reply.addProperty("expiresIn", g.expiresInSeconds);
        ex.sendJson(200, reply);
    }

    /** The caller's user id, or null after a 401/400 reply. */
    private String auth(Exchange ex) throws IOException {
        // Only the header's presence is checked; Twitch also rejects a Client-ID that does not
        // belong to the token.
        if (ex.header("Client-ID") == null || ex.header("Client-ID").isEmpty()) {
            ex.sendJson(400, error(400, "Bad Request", "Client-ID header required"));
            return null;
        }
        String user = oauth.userOf(ex.bearer());
        if (user == null) {
            ex.sendJson(401, error(401, "Unauthorized", "Invalid OAuth token"));
        }
        return user;
    }

    private void users(Exchange ex) throws IOException {
        String me = auth(ex);
        if (me == null) return;
        List<String> ids = new ArrayList<>(ex.queryAll("id"));
        List<String> logins = ex.queryAll("login");
        if (ids.size() + logins.size() > 100) {
            ex.sendJson(400, error(400, "Bad Request", "at most 100 id and login parameters"));
            return;
        }
        JsonArray data = new JsonArray();
        synchronized (this) {
            if (ids.isEmpty() && logins.isEmpty()) ids.add(me);
            for (User u : users.values()) {
                if (ids.contains(u.id) || logins.contains(u.login)) data.add(userJson(u));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        ex.sendJson(200, reply);
    }

    private void follows(Exchange ex) throws IOException {
        if (auth(ex) == null) return;
        String fromId = ex.query("from_id");
        String toId = ex.query("to_id");
        if (fromId == null && toId == null) {
            ex.sendJson(400, error(400, "Bad Request", "from_id or to_id is required"));
            return;
        }
        int first = 20;
        int offset = 0;
        try {
            if (ex.query("first") != null) first = Integer.parseInt(ex.query("first"));
            if (ex.query("after") != null) {
                offset = Integer.parseInt(new String(Base64.getDecoder().decode(ex.query("after")), StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            ex.sendJson(400, error(400, "Bad Request", "invalid first or after"));
            return;
        }
        if (first < 1 || first > 100) {
            ex.sendJson(400, error(400, "Bad Request", "first must be 1 to 100"));
            return;
        }
        JsonArray all = new JsonArray();
        synchronized (this) {
            for (User from : users.values()) {
                if (fromId != null && !from.id.equals(fromId)) continue;
                for (String[] f : from.follows) {
                    if (toId != null && !f[0].equals(toId)) continue;
                    User to = users.get(f[0]);
                    if (to == null) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("from_id", from.id);
                    o.addProperty("from_login", from.login);
                    o.addProperty("from_name", from.displayName);
                    o.addProperty("to_id", to.id);
                    o.addProperty("to_login", to.login);
                    o.addProperty("to_name", to.displayName);
                    // A follow added without a time reports the moment of the request, so the
                    // value changes between calls; Twitch gives the real follow time.
                    o.addProperty("followed_at", f[1] == null ? Instant.now().toString() : f[1]);
                    all.add(o);
                }
            }
        }
        JsonArray data = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + first); i++) data.add(all.get(i));
        JsonObject pagination = new JsonObject();
        if (offset + first < all.size()) {
            pagination.addProperty("cursor",
                    Base64.getEncoder().encodeToString(Integer.toString(offset + first).getBytes(StandardCharsets.UTF_8)));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total", all.size());
        reply.add("data", data);
        reply.add("pagination", pagination);
        ex.sendJson(200, reply);
    }

    private void picture(Exchange ex) throws IOException {
        // Any file name under the path gets a 300x300 PNG coloured from that name, even one no
        // user links to; the real CDN serves only existing pictures.
        String name = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        ex.send(200, "image/png", Images.png(300, 300, Images.colourOf(name)));
    }

    private static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("login", u.login);
        o.addProperty("display_name", u.displayName);
        // Here type, broadcaster_type, description and the offline image are empty and the
        // creation time is fixed for every user, where Twitch gives each account's own.
        o.addProperty("type", "");
        o.addProperty("broadcaster_type", "");
        o.addProperty("description", "");
        o.addProperty("profile_image_url",
                "https://static-cdn.jtvnw.net/jtv_user_pictures/" + u.login + "-profile_image-300x300.png");
        o.addProperty("offline_image_url", "");
        o.addProperty("created_at", "2016-01-01T00:00:00Z");
        return o;
    }

    private static JsonObject error(int status, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }
}
