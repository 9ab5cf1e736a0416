/*
 * Imitates Reddit sign-in and subreddit listings. install routes the authorize pages to the shared
 * OAuth object, and the app server's exchange turns a code or refresh token into a Grant. mine
 * maps the bearer token to a User and slices that user's list of the requested kind, starting from
 * the entry after the given fullname.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for Reddit's sign-in page
 * (www.reddit.com/api/v1/authorize and .compact), its API listings the app reads
 * (oauth.reddit.com/subreddits/mine/subscriber|contributor|moderator, paged with limit and after)
 * and the app server's token exchange (auth.example/app/auth/reddit_exchange.php: code or
 * refresh_token in, Reddit's token reply out). Users and their subreddits are filled by a test or
 * the start example.
 */
public final class RedditApi implements WebStandIn.Module {

    /** A Reddit account and the subreddits it subscribes to, contributes to and moderates. */
    public static final class User {
        public final String name;
        final Map<String, List<String>> where = new LinkedHashMap<>();

        User(String name) {
            this.name = name;
            where.put("subscriber", new ArrayList<>());
            where.put("contributor", new ArrayList<>());
            where.put("moderator", new ArrayList<>());
        }

        public synchronized User subscribe(String... subreddits) {
            for (String s : subreddits) where.get("subscriber").add(s);
            return this;
        }

        public synchronized User contribute(String... subreddits) {
            for (String s : subreddits) where.get("contributor").add(s);
            return this;
        }

        public synchronized User moderate(String... subreddits) {
            for (String s : subreddits) where.get("moderator").add(s);
            return this;
        }

        public synchronized void unsubscribe(String subreddit) {
            where.get("subscriber").remove(subreddit);
        }

        synchronized List<String> list(String kind) {
            return new ArrayList<>(where.get(kind));
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final OAuth oauth = new OAuth("rt-");

    @Override
    public void install(WebStandIn server) {
        // The duration parameter is ignored, so a code exchange always returns a refresh token,
        // whereas Reddit gives one only when duration=permanent was asked for.
        server.route("www.reddit.com", "GET", "/api/v1/authorize", ex -> oauth.authorizePage(ex, this::signInChoices));
        server.route("www.reddit.com", "GET", "/api/v1/authorize.compact", ex -> oauth.authorizePage(ex, this::signInChoices));
        server.route("auth.example", "POST", "/app/auth/reddit_exchange.php", this::exchange);
        server.route("oauth.reddit.com", "GET", "/subreddits/mine/*", this::mine);
    }

    /** The sign-in page and tokens; signedInUser is a user name. */
    public OAuth oauth() {
        return oauth;
    }

    public synchronized User addUser(String name) {
        User u = new User(name);
        users.put(name, u);
        return u;
    }

    private synchronized Map<String, String> signInChoices() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String n : users.keySet()) out.put(n, "u/" + n);
        return out;
    }

    /**
     * The app server's exchange: "code" or "refresh_token" in the form. Errors come back in a 200
     * reply, as the server relays them: {error, error_code, error_description}.
     */
    private void exchange(Exchange ex) throws IOException {
        String code = ex.form("code");
        String refresh = ex.form("refresh_token");
        OAuth.Grant g;
        if (code != null) {
            g = oauth.exchangeCode(code);
        } else if (refresh != null) {
            g = oauth.refresh(refresh);
        } else {
            JsonObject err = new JsonObject();
            err.addProperty("error", "unsupported_grant_type");
            err.addProperty("error_code", 422);
            err.addProperty("error_description", "code or refresh_token is required");
            ex.sendJson(200, err);
            return;
        }
        if (g == null) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "invalid_grant");
            err.addProperty("error_code", 400);
            err.addProperty("error_description", "the code or refresh token is not valid");
            ex.sendJson(200, err);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", g.accessToken);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", g.expiresInSeconds);
        reply.addProperty("scope", "mysubreddits");
        // Reddit sends the refresh token only with the first grant
        if (code != null) reply.addProperty("refresh_token", g.refreshToken);
        ex.sendJson(200, reply);
    }

    private void mine(Exchange ex) throws IOException {
        String kind = ex.path().substring("/subreddits/mine/".length());
        // The token's scope is never checked; Reddit requires the mysubreddits scope for these
        // listings.
        String name = oauth.userOf(ex.bearer());
        User u;
        synchronized (this) {
            u = name == null ? null : users.get(name);
        }
        if (u == null) {
            JsonObject err = new JsonObject();
            err.addProperty("message", "Unauthorized");
            err.addProperty("error", 401);
            ex.sendJson(401, err);
            return;
        }
        if (!u.where.containsKey(kind)) {
            JsonObject err = new JsonObject();
            err.addProperty("message", "Not Found");
            err.addProperty("error", 404);
            ex.sendJson(404, err);
            return;
        }
        List<String> subs = u.list(kind);
        int limit = 25;
        try {
            if (ex.query("limit") != null) limit = Math.max(1, Math.min(100, Integer.parseInt(ex.query("limit"))));
        } catch (NumberFormatException ignored) {
            // Reddit falls back to its default
        }
        int start = 0;
        String after = ex.query("after");
        if (after != null) {
            for (int i = 0; i < subs.size(); i++) {
                if (fullname(subs.get(i)).equals(after)) {
                    start = i + 1;
                    break;
                }
            }
        }
        int end = Math.min(subs.size(), start + limit);
        JsonArray children = new JsonArray();
        for (int i = start; i < end; i++) {
            String s = subs.get(i);
            JsonObject d = new JsonObject();
            d.addProperty("id", id(s));
            d.addProperty("name", fullname(s));
            d.addProperty("display_name", s);
            d.addProperty("display_name_prefixed", "r/" + s);
            d.addProperty("url", "/r/" + s + "/");
            d.addProperty("title", s);
            JsonObject child = new JsonObject();
            child.addProperty("kind", "t5");
            child.add("data", d);
            children.add(child);
        }
        JsonObject data = new JsonObject();
        data.add("children", children);
        if (end < subs.size()) {
            data.addProperty("after", fullname(subs.get(end - 1)));
        } else {
            data.add("after", JsonNull.INSTANCE);
        }
        data.add("before", start > 0 ? new com.google.gson.JsonPrimitive(fullname(subs.get(start))) : JsonNull.INSTANCE);
        data.addProperty("dist", children.size());
        JsonObject listing = new JsonObject();
        listing.addProperty("kind", "Listing");
        listing.add("data", data);
        ex.sendJson(200, listing);
    }

    private static String id(String subreddit) {
        // Ids come from the lower-cased name's hash in base 36, so they are stable per name but
        // can collide, unlike Reddit's assigned ids.
        return Integer.toString(subreddit.toLowerCase().hashCode() & 0x7fffffff, 36);
    }

    private static String fullname(String subreddit) {
        return "t5_" + id(subreddit);
    }
}
