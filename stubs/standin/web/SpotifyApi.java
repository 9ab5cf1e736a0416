/*
 * Keeps a catalogue and per-user libraries in memory; each api.spotify.com route resolves the
 * bearer token to a user through oauth and auth, checks limit and offset with paging, copies the
 * wanted id list under this object's lock, then builds Spotify-shaped JSON from catalogue items
 * with itemJson. Unlike Spotify it never answers 429 and never checks a token's scopes.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for the Spotify Web API calls the
 * app makes (api.spotify.com/v1/me/albums, /v1/me/following?type=artist, /v1/me/playlists, paged
 * with limit and offset or after, and /v1/search), the cover images they link to (i.scdn.co) and
 * the app server's code exchange (POST auth-exchange.example and backend.example
 * /app/auth/spotify_exchange.php: code or refresh_token in, {access_token, refresh_token,
 * expires_in} or {error, error_description} out). The Spotify login itself is the host's part: a
 * test takes a code from {@link #oauth()}.issueCode(user) and returns it as the login's result.
 * Users, the catalogue and each user's library are filled by a test or the start example.
 */
public final class SpotifyApi implements WebStandIn.Module {

    /** A catalogue item: album, artist, playlist, track, show or episode. */
    public static final class Item {
        public final String type;
        public final String id;
        public final String name;
        /** For albums and tracks: the artist's name. */
        public final String artist;

        Item(String type, String id, String name, String artist) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.artist = artist;
        }

        String uri() {
            return "spotify:" + type + ":" + id;
        }
    }

    /** A Spotify account and its library: saved albums, followed artists, playlists. */
    public static final class User {
        public final String id;
        final List<String> albums = new ArrayList<>();
        final List<String> artists = new ArrayList<>();
        final List<String> playlists = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    private static final String API = "https://api.spotify.com";
    private static final String REDIRECT_URI = "sesame://com.spotify.music/callback/oauth2";

    private final Map<String, Item> catalogue = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final OAuth oauth = new OAuth("sp-");

    @Override
    public void install(WebStandIn server) {
        server.route("auth-exchange.example", "POST", "/app/auth/spotify_exchange.php", this::exchange);
        server.route("backend.example", "POST", "/app/auth/spotify_exchange.php", this::exchange);
        server.route("api.spotify.com", "GET", "/v1/me/albums", ex -> libraryPage(ex, "albums"));
        server.route("api.spotify.com", "GET", "/v1/me/following", this::following);
        server.route("api.spotify.com", "GET", "/v1/me/playlists", ex -> libraryPage(ex, "playlists"));
        server.route("api.spotify.com", "GET", "/v1/search", this::search);
        server.route("i.scdn.co", "GET", "/image/*", this::image);
    }

    /** Codes and tokens; issueCode(userId) gives the code a Spotify login returns. */
    public OAuth oauth() {
        return oauth;
    }

    public synchronized User addUser(String id) {
        User u = new User(id);
        users.put(id, u);
        return u;
    }

    /** Adds a catalogue item; artist is null for anything but albums and tracks. */
    public synchronized Item addItem(String type, String id, String name, String artist) {
        Item item = new Item(type, id, name, artist);
        catalogue.put(id, item);
        return item;
    }

    /** Puts catalogue items into a user's library (albums saved, artists followed, playlists). */
    public synchronized void addToLibrary(String userId, String... itemIds) {
        User u = users.get(userId);
        for (String id : itemIds) {
            Item item = catalogue.get(id);
            if ("album".equals(item.type)) u.albums.add(id);
            else if ("artist".equals(item.type)) u.artists.add(id);
            else if ("playlist".equals(item.type)) u.playlists.add(id);
            else throw new IllegalArgumentException("not a library item: " + item.type);
        }
    }

    public synchronized void removeFromLibrary(String userId, String itemId) {
        User u = users.get(userId);
        u.albums.remove(itemId);
        u.artists.remove(itemId);
        u.playlists.remove(itemId);
    }

    private void exchange(Exchange ex) throws IOException {
        String code = ex.form("code");
        String refresh = ex.form("refresh_token");
        JsonObject reply = new JsonObject();
        if (!REDIRECT_URI.equals(ex.form("redirect_uri"))) {
            reply.addProperty("error", "invalid_request");
            reply.addProperty("error_description", "redirect_uri does not match");
            ex.sendJson(400, reply);
            return;
        }
        OAuth.Grant g = code != null ? oauth.exchangeCode(code) : refresh != null ? oauth.refresh(refresh) : null;
        if (g == null) {
            reply.addProperty("error", "invalid_grant");
            reply.addProperty("error_description", code != null ? "Invalid authorization code" : "Invalid refresh token");
            ex.sendJson(400, reply);
            return;
        }
        reply.addProperty("access_token", g.accessToken);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("scope", "playlist-read-private playlist-read-collaborative user-library-read user-follow-read");
        reply.addProperty("expires_in", g.expiresInSeconds);
        if (code != null) reply.addProperty("refresh_token", g.refreshToken);
        ex.sendJson(200, reply);
    }

    /** The caller, or null after a 401 reply. */
    private User auth(Exchange ex) throws IOException {
        String userId = oauth.userOf(ex.bearer());
        User u;
        synchronized (this) {
            u = userId == null ? null : users.get(userId);
        }
        if (u == null) {
            JsonObject err = new JsonObject();
            err.addProperty("status", 401);
            err.addProperty("message", "Invalid access token");
            JsonObject reply = new JsonObject();
            reply.add("error", err);
            ex.sendJson(401, reply);
        }
        return u;
    }

    /** limit (1-50, default 20) and offset, or null after a 400 reply. */
    private int[] paging(Exchange ex) throws IOException {
        try {
            int limit = ex.query("limit") == null ? 20 : Integer.parseInt(ex.query("limit"));
            int offset = ex.query("offset") == null ? 0 : Integer.parseInt(ex.query("offset"));
            if (limit >= 1 && limit <= 50 && offset >= 0) return new int[] {limit, offset};
        } catch (NumberFormatException ignored) {
            // answered below
        }
        JsonObject err = new JsonObject();
        err.addProperty("status", 400);
        err.addProperty("message", "Invalid limit or offset");
        JsonObject reply = new JsonObject();
        reply.add("error", err);
        ex.sendJson(400, reply);
        return null;
    }

    private void libraryPage(Exchange ex, String kind) throws IOException {
        User u = auth(ex);
        if (u == null) return;
        int[] p = paging(ex);
        if (p == null) return;
        List<String> ids;
        synchronized (this) {
            ids = new ArrayList<>("albums".equals(kind) ? u.albums : u.playlists);
        }
        JsonArray items = new JsonArray();
        for (int i = p[1]; i < Math.min(ids.size(), p[1] + p[0]); i++) {
            JsonObject obj = itemJson(item(ids.get(i)));
            if ("albums".equals(kind)) {
                JsonObject saved = new JsonObject();
                // Every saved album gets the same fixed added_at, where Spotify gives the time
                // each album was saved.
                saved.addProperty("added_at", "2024-01-01T00:00:00Z");
                saved.add("album", obj);
                items.add(saved);
            } else {
                items.add(obj);
            }
        }
        String path = "/v1/me/" + kind;
        JsonObject reply = new JsonObject();
        reply.addProperty("href", API + path + "?offset=" + p[1] + "&limit=" + p[0]);
        reply.add("items", items);
        reply.addProperty("limit", p[0]);
        reply.addProperty("offset", p[1]);
        reply.addProperty("total", ids.size());
        // The reply carries next but no previous link, which Spotify's paging objects also
        // include.
        if (p[1] + p[0] < ids.size()) {
            reply.addProperty("next", API + path + "?offset=" + (p[1] + p[0]) + "&limit=" + p[0] + market(ex));
        } else {
            reply.add("next", null);
        }
        ex.sendJson(200, reply);
    }

    /** Followed artists, paged by the cursor "after" (the last artist id of the page before). */
    private void following(Exchange ex) throws IOException {
        User u = auth(ex);
        if (u == null) return;
        if (!"artist".equals(ex.query("type"))) {
            JsonObject err = new JsonObject();
            err.addProperty("status", 400);
            err.addProperty("message", "type must be artist");
            JsonObject reply = new JsonObject();
            reply.add("error", err);
            ex.sendJson(400, reply);
            return;
        }
        int[] p = paging(ex);
        if (p == null) return;
        List<String> ids;
        synchronized (this) {
            ids = new ArrayList<>(u.artists);
        }
        String after = ex.query("after");
        int start = after == null ? 0 : ids.indexOf(after) + 1;
        JsonArray items = new JsonArray();
        int end = Math.min(ids.size(), start + p[0]);
        for (int i = start; i < end; i++) items.add(itemJson(item(ids.get(i))));
        JsonObject artists = new JsonObject();
        artists.add("items", items);
        artists.addProperty("limit", p[0]);
        artists.addProperty("total", ids.size());
        JsonObject cursors = new JsonObject();
        if (end < ids.size()) {
            String last = ids.get(end - 1);
            cursors.addProperty("after", last);
            artists.addProperty("next", API + "/v1/me/following?type=artist&after=" + last + "&limit=" + p[0] + market(ex));
        } else {
            cursors.add("after", null);
            artists.add("next", null);
        }
        artists.add("cursors", cursors);
        JsonObject reply = new JsonObject();
        reply.add("artists", artists);
        ex.sendJson(200, reply);
    }

    /** Catalogue items whose name holds q (any case), per asked type, each type paged by limit. */
    private void search(Exchange ex) throws IOException {
        if (auth(ex) == null) return;
        String q = ex.query("q");
        String types = ex.query("type");
        int[] p = paging(ex);
        if (p == null) return;
        if (q == null || q.trim().isEmpty() || types == null) {
            JsonObject err = new JsonObject();
            err.addProperty("status", 400);
            err.addProperty("message", "q and type are required");
            JsonObject reply = new JsonObject();
            reply.add("error", err);
            ex.sendJson(400, reply);
            return;
        }
        String needle = q.trim().toLowerCase(Locale.ROOT);
        JsonObject reply = new JsonObject();
        // Each asked type is matched only as a substring of the item's own name, where Spotify
        // also matches other fields and ranks results. A type that no item has, even a misspelt
        // one, still gives an empty page under its plural key, where Spotify answers 400.
        for (String type : Arrays.asList(types.split(","))) {
            List<Item> found = new ArrayList<>();
            synchronized (this) {
                for (Item item : catalogue.values()) {
                    if (item.type.equals(type) && item.name.toLowerCase(Locale.ROOT).contains(needle)) found.add(item);
                }
            }
            JsonArray items = new JsonArray();
            for (int i = p[1]; i < Math.min(found.size(), p[1] + p[0]); i++) items.add(itemJson(found.get(i)));
            JsonObject page = new JsonObject();
            page.add("items", items);
            page.addProperty("limit", p[0]);
            page.addProperty("offset", p[1]);
            page.addProperty("total", found.size());
            reply.add(type + "s", page);
        }
        ex.sendJson(200, reply);
    }

    private void image(Exchange ex) throws IOException {
        String name = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        // Any image name, known to the catalogue or not, gets a 64 by 64 PNG in a colour of its
        // own, where Spotify's image host serves the real cover.
        ex.send(200, "image/png", Images.png(64, 64, Images.colourOf(name)));
    }

    private synchronized Item item(String id) {
        return catalogue.get(id);
    }

    private JsonObject itemJson(Item item) {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.id);
        o.addProperty("type", item.type);
        o.addProperty("name", item.name);
        o.addProperty("uri", item.uri());
        o.addProperty("href", API + "/v1/" + item.type + "s/" + item.id);
        JsonArray images = new JsonArray();
        if (!"track".equals(item.type)) {
            JsonObject img = new JsonObject();
            // Only one 64 by 64 image is listed, where Spotify usually lists the same cover in
            // several sizes.
            img.addProperty("url", "https://i.scdn.co/image/" + item.id);
            img.addProperty("width", 64);
            img.addProperty("height", 64);
            images.add(img);
            o.add("images", images);
        }
        if (item.artist != null) {
            JsonObject artist = new JsonObject();
            artist.addProperty("name", item.artist);
            artist.addProperty("type", "artist");
            JsonArray artists = new JsonArray();
            artists.add(artist);
            o.add("artists", artists);
        }
        if ("track".equals(item.type)) {
            // a track's pictures are its album's
            JsonObject album = new JsonObject();
            album.addProperty("name", item.name);
            JsonArray albumImages = new JsonArray();
            JsonObject img = new JsonObject();
            img.addProperty("url", "https://i.scdn.co/image/" + item.id);
            albumImages.add(img);
            album.add("images", albumImages);
            o.add("album", album);
        }
        return o;
    }

    private static String market(Exchange ex) {
        String m = ex.query("market");
        return m == null ? "" : "&market=" + OAuth.enc(m);
    }
}
