/*
 * Serves workspaces held in memory: a token maps through oauth to "TEAM_ID:USER_ID", each API
 * method resolves it with auth, filters the team's channels or users under the team's lock, and
 * hands the list to page for cursor paging. Unlike Slack, no call is ever rate limited with a 429.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for Slack's sign-in page
 * (slack.com/oauth/authorize), its Web API methods the app calls (team.info, users.conversations,
 * users.list, and the older channels.list and groups.list), the icons it links to
 * (avatars.slack-edge.com), and the app server's code exchange (app.example/app/auth/slack, also
 * under auth.example). Workspaces, their users and channels are filled by a test or the start
 * example; a token belongs to one user of one workspace.
 */
public final class SlackApi implements WebStandIn.Module {

    /** A workspace. */
    public static final class Team {
        public final String id;
        public String name;
        public String domain;
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, Channel> channels = new LinkedHashMap<>();

        Team(String id, String name) {
            this.id = id;
            this.name = name;
            this.domain = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        }

        public User addUser(String id, String name) {
            User u = new User(id, name);
            synchronized (this) {
                users.put(id, u);
            }
            return u;
        }

        /** A channel whose members are the given user ids. */
        public Channel addChannel(String id, String name, boolean isPrivate, String... memberIds) {
            Channel c = new Channel(id, name, isPrivate);
            c.members.addAll(Arrays.asList(memberIds));
            synchronized (this) {
                channels.put(id, c);
            }
            return c;
        }

        public synchronized void removeChannel(String id) {
            channels.remove(id);
        }
    }

    /** A member of a workspace. */
    public static final class User {
        public final String id;
        public String name;
        public String realName;
        public boolean deleted;
        public boolean isBot;
        /** Slack sets this in the profile of always-on bots. */
        public boolean alwaysActive;

        User(String id, String name) {
            this.id = id;
            this.name = name;
            this.realName = name;
        }
    }

    /** A public or private channel. */
    public static final class Channel {
        public final String id;
        public String name;
        public final boolean isPrivate;
        public boolean archived;
        public final Set<String> members = new LinkedHashSet<>();

        Channel(String id, String name, boolean isPrivate) {
            this.id = id;
            this.name = name;
            this.isPrivate = isPrivate;
        }
    }

    private static final int[] ICON_SIZES = {34, 44, 68, 88, 102, 132, 230};

    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final OAuth oauth = new OAuth("xoxp-");
    /** Tokens revoked by a test, answered with token_revoked. */
    private final Set<String> revoked = new LinkedHashSet<>();

    public SlackApi() {
        // Slack user tokens do not expire
        oauth.lifetimeSeconds = 10 * 365 * 24 * 3600;
    }

    @Override
    public void install(WebStandIn server) {
        server.route("slack.com", "GET", "/oauth/authorize", ex -> oauth.authorizePage(ex, this::signInChoices));
        server.route("app.example", null, "/app/auth/slack", this::exchange);
        server.route("auth.example", null, "/app/auth/slack", this::exchange);
        server.route("slack.com", null, "/api/team.info", this::teamInfo);
        server.route("slack.com", null, "/api/users.conversations", this::usersConversations);
        server.route("slack.com", null, "/api/users.list", this::usersList);
        // Slack has retired channels.list and groups.list and answers them with an error, but this
        // stub still lists channels for them.
        server.route("slack.com", null, "/api/channels.list", ex -> legacyList(ex, false));
        server.route("slack.com", null, "/api/groups.list", ex -> legacyList(ex, true));
        // Every icon is a generated single-colour PNG whose side comes from the name, capped at
        // 512, where Slack's avatar host serves the image uploaded for the workspace.
        server.route("avatars.slack-edge.com", "GET", "/*", this::icon);
    }

    /** The sign-in page and exchange, whose signedInUser is "TEAM_ID:USER_ID". */
    public OAuth oauth() {
        return oauth;
    }

    public synchronized Team addTeam(String id, String name) {
        Team t = new Team(id, name);
        teams.put(id, t);
        return t;
    }

    public synchronized Team team(String id) {
        return teams.get(id);
    }

    /** Issues a token to a user, as a finished sign-in would. */
    public String issueToken(String teamId, String userId) {
        return oauth.exchangeCode(oauth.issueCode(teamId + ":" + userId)).accessToken;
    }

    /** The user revoked the app's token: calls with it answer token_revoked. */
    public synchronized void revokeToken(String token) {
        revoked.add(token);
    }

    private synchronized Map<String, String> signInChoices() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Team t : teams.values()) {
            for (User u : t.users.values()) out.put(t.id + ":" + u.id, t.name + " / " + u.name);
        }
        return out;
    }

    /** The app server: GET ?code= gives {status, error, accessToken}. */
    private void exchange(Exchange ex) throws IOException {
        String code = ex.param("code");
        JsonObject reply = new JsonObject();
        OAuth.Grant g = oauth.exchangeCode(code);
        if (g == null) {
            reply.addProperty("status", "error");
            reply.addProperty("error", code == null ? "missing_code" : "invalid_code");
            ex.sendJson(400, reply);
            return;
        }
        reply.addProperty("status", "ok");
        reply.addProperty("error", "");
        reply.addProperty("accessToken", g.accessToken);
        ex.sendJson(200, reply);
    }

    /** The caller's team and user, or null after answering with Slack's error. */
    private synchronized Object[] auth(Exchange ex) throws IOException {
        String token = ex.param("token");
        if (token == null) token = ex.bearer();
        String error = null;
        Team team = null;
        User user = null;
        // No scope is checked here, so unlike Slack no method ever answers missing_scope, whatever
        // the token was granted.
        if (token == null || token.isEmpty()) {
            error = "not_authed";
        } else if (revoked.contains(token)) {
            error = "token_revoked";
        } else {
            String owner = oauth.userOf(token);
            if (owner == null) {
                error = "invalid_auth";
            } else {
                String[] ids = owner.split(":", 2);
                team = teams.get(ids[0]);
                user = team == null ? null : team.users.get(ids[1]);
                if (team == null || user == null || user.deleted) error = "account_inactive";
            }
        }
        if (error != null) {
            ex.sendJson(200, fail(error));
            return null;
        }
        return new Object[] {team, user};
    }

    private void teamInfo(Exchange ex) throws IOException {
        Object[] who = auth(ex);
        if (who == null) return;
        Team t = (Team) who[0];
        JsonObject team = new JsonObject();
        team.addProperty("id", t.id);
        team.addProperty("name", t.name);
        team.addProperty("domain", t.domain);
        JsonObject icon = new JsonObject();
        for (int size : ICON_SIZES) {
            icon.addProperty("image_" + size, "https://avatars.slack-edge.com/" + t.id + "/icon_" + size + ".png");
        }
        icon.addProperty("image_default", false);
        team.add("icon", icon);
        JsonObject reply = ok();
        reply.add("team", team);
        ex.sendJson(200, reply);
    }

    private void usersConversations(Exchange ex) throws IOException {
        Object[] who = auth(ex);
        if (who == null) return;
        Team t = (Team) who[0];
        User u = (User) who[1];
        String types = ex.param("types");
        // Only public_channel and private_channel ever match, so asking for im or mpim gives
        // nothing, where Slack would list direct and group messages too.
        List<String> wanted = Arrays.asList((types == null ? "public_channel" : types).split(","));
        boolean excludeArchived = "true".equals(ex.param("exclude_archived"));
        JsonArray all = new JsonArray();
        synchronized (t) {
            for (Channel c : t.channels.values()) {
                if (!c.members.contains(u.id)) continue;
                if (!wanted.contains(c.isPrivate ? "private_channel" : "public_channel")) continue;
                if (excludeArchived && c.archived) continue;
                all.add(channelJson(c, u));
            }
        }
        page(ex, "channels", all);
    }

    /** channels.list (public channels, each with is_member) and groups.list (the caller's private ones). */
    private void legacyList(Exchange ex, boolean groups) throws IOException {
        Object[] who = auth(ex);
        if (who == null) return;
        Team t = (Team) who[0];
        User u = (User) who[1];
        JsonArray all = new JsonArray();
        synchronized (t) {
            for (Channel c : t.channels.values()) {
                if (c.isPrivate != groups) continue;
                if (groups && !c.members.contains(u.id)) continue;
                if ("true".equals(ex.param("exclude_archived")) && c.archived) continue;
                all.add(channelJson(c, u));
            }
        }
        page(ex, groups ? "groups" : "channels", all);
    }

    private void usersList(Exchange ex) throws IOException {
        Object[] who = auth(ex);
        if (who == null) return;
        Team t = (Team) who[0];
        JsonArray all = new JsonArray();
        synchronized (t) {
            for (User m : t.users.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("team_id", t.id);
                o.addProperty("name", m.name);
                o.addProperty("real_name", m.realName);
                o.addProperty("deleted", m.deleted);
                o.addProperty("is_bot", m.isBot);
                JsonObject profile = new JsonObject();
                profile.addProperty("real_name", m.realName);
                profile.addProperty("display_name", m.name);
                profile.addProperty("image_72", "https://avatars.slack-edge.com/" + t.id + "/" + m.id + "_72.png");
                if (m.alwaysActive) profile.addProperty("always_active", true);
                o.add("profile", profile);
                all.add(o);
            }
        }
        page(ex, "members", all);
    }

    /** Serves a PNG of the named size in a colour of its own. */
    private void icon(Exchange ex) throws IOException {
        String name = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d+)\\.png$").matcher(name);
        if (!m.find()) {
            ex.sendText(404, "not found");
            return;
        }
        int size = Math.min(512, Integer.parseInt(m.group(1)));
        String owner = ex.path().substring(0, ex.path().lastIndexOf('/'));
        ex.send(200, "image/png", Images.png(size, size, Images.colourOf(owner + name.substring(0, m.start()))));
    }

    private static JsonObject channelJson(Channel c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("name_normalized", c.name.toLowerCase());
        o.addProperty("is_channel", !c.isPrivate);
        o.addProperty("is_group", c.isPrivate);
        o.addProperty("is_im", false);
        o.addProperty("is_private", c.isPrivate);
        o.addProperty("is_archived", c.archived);
        o.addProperty("is_member", c.members.contains(viewer.id));
        o.addProperty("num_members", c.members.size());
        return o;
    }

    /** Answers one page of items, with Slack's cursor paging (limit, cursor, next_cursor). */
    private static void page(Exchange ex, String key, JsonArray all) throws IOException {
        int limit = 100;
        int offset = 0;
        try {
            if (ex.param("limit") != null) limit = Math.max(1, Math.min(1000, Integer.parseInt(ex.param("limit"))));
            String cursor = ex.param("cursor");
            if (cursor != null && !cursor.isEmpty()) {
                String decoded = new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8);
                if (!decoded.startsWith("next:")) throw new IllegalArgumentException(cursor);
                offset = Integer.parseInt(decoded.substring(5));
            }
        } catch (RuntimeException e) {
            ex.sendJson(200, fail("invalid_cursor"));
            return;
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.add(all.get(i));
        JsonObject reply = ok();
        reply.add(key, items);
        JsonObject meta = new JsonObject();
        meta.addProperty("next_cursor", offset + limit < all.size()
                ? Base64.getEncoder().encodeToString(("next:" + (offset + limit)).getBytes(StandardCharsets.UTF_8))
                : "");
        reply.add("response_metadata", meta);
        ex.sendJson(200, reply);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", error);
        return o;
    }
}
