/*
 * Imitates the Google Calendar and YouTube read endpoints over in-memory accounts. install routes
 * each path to a handler, and each handler first resolves the bearer token to an account through
 * auth, then reads the paging parameters, builds the whole item list under the account's lock and
 * hands it to page for slicing.
 */
package standin.web;

import com.google.android.gms.auth.api.signin.GoogleAccountsStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for the Google APIs the app reads
 * with an account's token (www.googleapis.com): Calendar v3 (users/me/calendarList,
 * calendars/{id}/events between timeMin and timeMax) and YouTube Data v3 (channels, playlistItems,
 * subscriptions, playlists), each paged with maxResults and pageToken, and the thumbnails they link
 * to (i.ytimg.com). Tokens are those the token service stand-in
 * ({@link GoogleAccountsStandIn}) issued; each API also needs its scope. The data of each account
 * (by email) is filled by a test or the start example.
 */
public final class GoogleApi implements WebStandIn.Module {

    /**
     * auth accepts only these exact scope strings, while Google also accepts broader scopes that
     * include them, such as the read-write calendar and youtube scopes.
     */
    public static final String CALENDAR_SCOPE = "https://www.googleapis.com/auth/calendar.readonly";
    public static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube.readonly";

    /** One calendar of an account. */
    public static final class Calendar {
        public final String id;
        public final String summary;
        public final String backgroundColor;
        final List<JsonObject> events = new ArrayList<>();

        Calendar(String id, String summary, String backgroundColor) {
            this.id = id;
            this.summary = summary;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Adds an event; start is an RFC 3339 date-time ("2030-01-05T14:30:00+01:00") or, for an
         * all-day event, a date ("2030-01-05"). recurringEventId is null for a single event.
         */
        public synchronized void addEvent(String id, String recurringEventId, String summary, String start) {
            JsonObject e = new JsonObject();
            e.addProperty("id", id);
            if (recurringEventId != null) e.addProperty("recurringEventId", recurringEventId);
            e.addProperty("summary", summary);
            // Every event gets the same fixed created and updated times, unlike Google, where they
            // follow the event's real edits.
            e.addProperty("created", "2024-01-01T10:00:00.000Z");
            e.addProperty("updated", "2024-01-02T10:00:00.000Z");
            e.addProperty("htmlLink", "https://www.google.com/calendar/event?eid=" + id);
            JsonObject s = new JsonObject();
            s.addProperty(start.contains("T") ? "dateTime" : "date", start);
            e.add("start", s);
            events.add(e);
        }
    }

    /** The Google data of one account. */
    public static final class Account {
        public final String email;
        final Map<String, Calendar> calendars = new LinkedHashMap<>();
        /** playlist id -> {videoId, title} */
        final Map<String, List<String[]>> playlistItems = new LinkedHashMap<>();
        /** {playlistId, title} of the account's own playlists */
        final List<String[]> playlists = new ArrayList<>();
        /** {channelId, title} */
        final List<String[]> subscriptions = new ArrayList<>();
        String likesId;
        String favoritesId;
        String uploadsId;
        boolean hasChannel;

        Account(String email) {
            this.email = email;
        }

        public synchronized Calendar addCalendar(String id, String summary, String backgroundColor) {
            Calendar c = new Calendar(id, summary, backgroundColor);
            calendars.put(id, c);
            return c;
        }

        public synchronized void removeCalendar(String id) {
            calendars.remove(id);
        }

        /** Gives the account a YouTube channel with its three special playlists. */
        public synchronized void setChannel(String likesId, String favoritesId, String uploadsId) {
            this.hasChannel = true;
            this.likesId = likesId;
            this.favoritesId = favoritesId;
            this.uploadsId = uploadsId;
        }

        public synchronized void addPlaylist(String id, String title) {
            playlists.add(new String[] {id, title});
        }

        public synchronized void addVideo(String playlistId, String videoId, String title) {
            playlistItems.computeIfAbsent(playlistId, k -> new ArrayList<>()).add(new String[] {videoId, title});
        }

        public synchronized void subscribe(String channelId, String title) {
            subscriptions.add(new String[] {channelId, title});
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();

    @Override
    public void install(WebStandIn server) {
        server.route("www.googleapis.com", "GET", "/calendar/v3/users/me/calendarList", this::calendarList);
        server.route("www.googleapis.com", "GET", "/calendar/v3/calendars/*", this::events);
        server.route("www.googleapis.com", "GET", "/youtube/v3/channels", this::channels);
        server.route("www.googleapis.com", "GET", "/youtube/v3/playlistItems", this::playlistItems);
        server.route("www.googleapis.com", "GET", "/youtube/v3/subscriptions", this::subscriptions);
        server.route("www.googleapis.com", "GET", "/youtube/v3/playlists", this::playlists);
        server.route("i.ytimg.com", "GET", "/vi/*", this::thumbnail);
    }

    public synchronized Account account(String email) {
        return accounts.computeIfAbsent(email, Account::new);
    }

    /** The account of a valid token that holds the scope, or null after a 401/403 reply. */
    private Account auth(Exchange ex, String scope) throws IOException {
        GoogleAccountsStandIn.TokenInfo info = GoogleAccountsStandIn.tokenInfo(ex.bearer());
        if (info == null) {
            ex.sendJson(401, error(401, "Invalid Credentials"));
            return null;
        }
        if (!info.scopes.contains(scope)) {
            ex.sendJson(403, error(403, "Request had insufficient authentication scopes."));
            return null;
        }
        return account(info.email);
    }

    /** {offset, maxResults} from pageToken and maxResults, or null after a 400 reply. */
    private static int[] paging(Exchange ex, int defaultMax, int maxMax) throws IOException {
        try {
            int max = ex.query("maxResults") == null ? defaultMax : Integer.parseInt(ex.query("maxResults"));
            // The page token here is a one-character prefix followed by a decimal offset, so its
            // first character is dropped and the rest parsed; Google's tokens are opaque and
            // cannot be built by a client.
            int offset = ex.query("pageToken") == null ? 0 : Integer.parseInt(ex.query("pageToken").substring(1));
            if (max >= 1 && max <= maxMax && offset >= 0) return new int[] {offset, max};
        } catch (RuntimeException ignored) {
            // answered below
        }
        ex.sendJson(400, error(400, "Invalid maxResults or pageToken"));
        return null;
    }

    /** A page of items with nextPageToken when more follow. */
    private static JsonObject page(List<JsonObject> all, int[] p) {
        JsonArray items = new JsonArray();
        for (int i = p[0]; i < Math.min(all.size(), p[0] + p[1]); i++) items.add(all.get(i));
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        if (p[0] + p[1] < all.size()) reply.addProperty("nextPageToken", "p" + (p[0] + p[1]));
        return reply;
    }

    private void calendarList(Exchange ex) throws IOException {
        Account a = auth(ex, CALENDAR_SCOPE);
        if (a == null) return;
        int[] p = paging(ex, 100, 250);
        if (p == null) return;
        List<JsonObject> all = new ArrayList<>();
        synchronized (a) {
            for (Calendar c : a.calendars.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("summary", c.summary);
                o.addProperty("backgroundColor", c.backgroundColor);
                all.add(o);
            }
        }
        ex.sendJson(200, page(all, p));
    }

    private void events(Exchange ex) throws IOException {
        Account a = auth(ex, CALENDAR_SCOPE);
        if (a == null) return;
        String rest = ex.path().substring("/calendar/v3/calendars/".length());
        if (!rest.endsWith("/events")) {
            ex.sendJson(404, error(404, "Not Found"));
            return;
        }
        Calendar c;
        synchronized (a) {
            c = a.calendars.get(rest.substring(0, rest.length() - "/events".length()));
        }
        if (c == null) {
            ex.sendJson(404, error(404, "Not Found"));
            return;
        }
        int[] p = paging(ex, 250, 2500);
        if (p == null) return;
        OffsetDateTime min;
        OffsetDateTime max;
        try {
            min = ex.query("timeMin") == null ? null : parseTime(ex.query("timeMin"));
            max = ex.query("timeMax") == null ? null : parseTime(ex.query("timeMax"));
        } catch (RuntimeException e) {
            ex.sendJson(400, error(400, "Bad Request: timeMin or timeMax"));
            return;
        }
        List<JsonObject> all = new ArrayList<>();
        synchronized (c) {
            for (JsonObject e : c.events) {
                OffsetDateTime start = startOf(e);
                // Events are kept by start time only: start at or after timeMin and before
                // timeMax. Google instead keeps events whose end is after timeMin, so one that
                // began before timeMin but is still running is left out here.
                if (min != null && start.isBefore(min)) continue;
                if (max != null && !start.isBefore(max)) continue;
                all.add(e);
            }
        }
        // singleEvents is never read and recurring events are not expanded, and startTime ordering
        // is applied regardless, whereas Google rejects orderBy=startTime unless singleEvents is
        // true.
        if ("startTime".equals(ex.query("orderBy"))) all.sort((x, y) -> startOf(x).compareTo(startOf(y)));
        ex.sendJson(200, page(all, p));
    }

    /** RFC 3339; a "+hhmm" offset (what Java's "Z" pattern letter writes) is read as "+hh:mm". */
    private static OffsetDateTime parseTime(String s) {
        return OffsetDateTime.parse(s.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2"));
    }

    private static OffsetDateTime startOf(JsonObject event) {
        JsonObject s = event.getAsJsonObject("start");
        if (s.has("dateTime")) return OffsetDateTime.parse(s.get("dateTime").getAsString());
        return LocalDate.parse(s.get("date").getAsString()).atStartOfDay().atOffset(ZoneOffset.UTC);
    }

    private void channels(Exchange ex) throws IOException {
        Account a = auth(ex, YOUTUBE_SCOPE);
        if (a == null) return;
        List<JsonObject> all = new ArrayList<>();
        synchronized (a) {
            // Only mine=true yields a channel; a request by id or forUsername gets an empty list
            // here.
            if (a.hasChannel && "true".equals(ex.query("mine"))) {
                JsonObject related = new JsonObject();
                if (a.likesId != null) related.addProperty("likes", a.likesId);
                if (a.favoritesId != null) related.addProperty("favorites", a.favoritesId);
                if (a.uploadsId != null) related.addProperty("uploads", a.uploadsId);
                JsonObject details = new JsonObject();
                details.add("relatedPlaylists", related);
                JsonObject channel = new JsonObject();
                channel.addProperty("id", "UC" + Integer.toHexString(a.email.hashCode()));
                channel.add("contentDetails", details);
                all.add(channel);
            }
        }
        int[] p = paging(ex, 5, 50);
        if (p == null) return;
        ex.sendJson(200, page(all, p));
    }

    private void playlistItems(Exchange ex) throws IOException {
        Account a = auth(ex, YOUTUBE_SCOPE);
        if (a == null) return;
        String playlistId = ex.query("playlistId");
        List<String[]> videos;
        synchronized (a) {
            videos = playlistId == null ? null : a.playlistItems.get(playlistId);
            videos = videos == null ? null : new ArrayList<>(videos);
        }
        if (videos == null) {
            ex.sendJson(404, error(404, "playlistNotFound"));
            return;
        }
        int[] p = paging(ex, 5, 50);
        if (p == null) return;
        List<JsonObject> all = new ArrayList<>();
        for (String[] v : videos) {
            JsonObject resource = new JsonObject();
            resource.addProperty("kind", "youtube#video");
            resource.addProperty("videoId", v[0]);
            JsonObject snippet = snippet(v[1], v[0]);
            snippet.addProperty("playlistId", playlistId);
            snippet.add("resourceId", resource);
            JsonObject item = new JsonObject();
            item.addProperty("id", playlistId + "." + v[0]);
            item.add("snippet", snippet);
            all.add(item);
        }
        ex.sendJson(200, page(all, p));
    }

    private void subscriptions(Exchange ex) throws IOException {
        Account a = auth(ex, YOUTUBE_SCOPE);
        if (a == null) return;
        int[] p = paging(ex, 5, 50);
        if (p == null) return;
        List<JsonObject> all = new ArrayList<>();
        synchronized (a) {
            for (String[] s : a.subscriptions) {
                JsonObject resource = new JsonObject();
                resource.addProperty("kind", "youtube#channel");
                resource.addProperty("channelId", s[0]);
                JsonObject snippet = snippet(s[1], s[0]);
                snippet.add("resourceId", resource);
                JsonObject item = new JsonObject();
                item.addProperty("id", "sub-" + s[0]);
                item.add("snippet", snippet);
                all.add(item);
            }
        }
        ex.sendJson(200, page(all, p));
    }

    private void playlists(Exchange ex) throws IOException {
        Account a = auth(ex, YOUTUBE_SCOPE);
        if (a == null) return;
        int[] p = paging(ex, 5, 50);
        if (p == null) return;
        List<JsonObject> all = new ArrayList<>();
        synchronized (a) {
            for (String[] pl : a.playlists) {
                JsonObject item = new JsonObject();
                item.addProperty("id", pl[0]);
                item.add("snippet", snippet(pl[1], pl[0]));
                all.add(item);
            }
        }
        ex.sendJson(200, page(all, p));
    }

    private void thumbnail(Exchange ex) throws IOException {
        String[] parts = ex.path().split("/");
        // Answers with a PNG although the link asks for a .jpg, where the real thumbnail host
        // sends JPEG.
        ex.send(200, "image/png", Images.png(120, 90, Images.colourOf(parts.length > 2 ? parts[2] : ex.path())));
    }

    private static JsonObject snippet(String title, String thumbId) {
        JsonObject thumb = new JsonObject();
        thumb.addProperty("url", "https://i.ytimg.com/vi/" + thumbId + "/default.jpg");
        thumb.addProperty("width", 120);
        thumb.addProperty("height", 90);
        JsonObject thumbnails = new JsonObject();
        thumbnails.add("default", thumb);
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", title);
        snippet.add("thumbnails", thumbnails);
        return snippet;
    }

    private static JsonObject error(int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", err);
        return reply;
    }
}
