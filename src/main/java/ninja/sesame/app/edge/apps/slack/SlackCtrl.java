/*
 * Keeps the list of authorized Slack teams in a preference string and turns their channels and
 * users into deep links for the app's link store. An auth flow ends in AuthResponseHandler, which
 * trades the server's access token for team details, saves the team through upsertTeam and queues
 * a SyncTask. SyncTask runs syncLinks on the serial executor; syncLinks refreshes each team with
 * team.info, drops teams whose token is rejected, fetches conversations and users, builds one link
 * per result and merges them with the stored Slack links. Reads and writes of the stored teams go
 * through loadTeams and saveTeams, which share one lock.
 */
package ninja.sesame.app.edge.apps.slack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import app.background.HttpUtils;
import app.core.App;
import app.core.DebugLog;
import app.links.LinkUtils;
import app.util.PrefsUtils;
import app.util.SystemUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

import org.json.JSONArray;
import org.json.JSONObject;

// stores the authorized Slack teams and syncs their channels and users into deep links
public final class SlackCtrl {
    /**
     * Guards only the single preference read in loadTeams and the single write in saveTeams; a
     * load followed by a save, as in removeTeam and upsertTeam, is not held under it as one step.
     */
    private static final Object lock = new Object();

    private SlackCtrl() { }

    // invoke task to initiate auth flow
    public static void startAuth(Context ctx) {
        try {
            // Any Throwable from starting the activity is logged and swallowed, so callers get no
            // error signal.
            ctx.startActivity(new Intent(ctx, SlackAuthActivity.class));
        } catch (Throwable t) {
            DebugLog.logStackTrace("SlackCtrl", t);
        }
    }

    // returns the stored teams, migrating entries saved in the old format
    public static List<TeamData> loadTeams() {
        // Each failure below is caught at the end, so the caller gets whatever teams were parsed
        // before the failure, possibly an empty list, never an exception.
        ArrayList<TeamData> rv = new ArrayList<>();

        try {
            String s;
            synchronized (lock) {
                // With nothing stored the default "[]" yields an empty list.
                s = PrefsUtils.getStringDefault("slack_auth_granted", "[]");
            }

            JSONArray array = new JSONArray(s);
            int numTeams = array.length();

            boolean shouldMigrate = false;

            for (int i = 0; i < numTeams; i++) {
                JSONObject o = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped silently.
                if (o == null) continue;

                // An entry without a "token" key is treated as the older format, whose keys are
                // not known here; only the token can be recovered from it.
                if (!o.has("token")) {
                    // migrate old value to new kv data
                    String channelId = "";
                    String channelName = "";
                    String channelIcon = "";
                    String token = null;

                    // look for the value holding the user token
                    for (Iterator<String> iter = o.keys(); iter.hasNext();) {
                        String next = o.optString(iter.next());
                        if (next.startsWith("xoxp-")) {
                            token = next;
                            break;
                        }
                    }

                    if (token != null) {
                        shouldMigrate = true;
                        // The migrated team gets empty id, name and icon; the later sync fills
                        // them in, because upsertTeam matches it to the team.info result by token.
                        rv.add(new TeamData(channelId, channelName, channelIcon, token));
                    } else {
                        // An old entry with no token-like value is logged and dropped from the
                        // result, and it also vanishes from storage if another entry triggers the
                        // rewrite below.
                        DebugLog.dumpDebugData("SlackCtrl", "Failed to migrate teamObj", null, o);
                    }
                } else {
                    String id = o.optString("id", "");
                    String name = o.optString("name", "");
                    String icon = o.optString("icon", "");
                    String token = o.optString("token", "");
                    rv.add(new TeamData(id, name, icon, token));
                }
            }

            // Rewriting storage converts every entry to the new format, so the next load takes the
            // plain path; the queued SyncTask then fetches the real id, name and icon for migrated
            // teams.
            if (shouldMigrate) {
                saveTeams(rv);
                new SyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace("SlackCtrl", t);
        }

        return rv;
    }

    // attempt to remove the matching team from the datastore
    public static void removeTeam(TeamData teamToRm) {
        // Read-modify-write of the whole list; TeamData.equals matches on id or on token, so a
        // caller may pass a team whose other fields differ from the stored one.
        List<TeamData> data = loadTeams();
        for (Iterator<TeamData> iter = data.iterator(); iter.hasNext();) {
            TeamData toComp = iter.next();
            if (teamToRm.equals(toComp)) {
                iter.remove();
                // Only the first matching entry is removed.
                break;
            }
        }

        // Storage is rewritten even when nothing matched.
        saveTeams(data);
    }

    // overwrites the stored value with this input
    private static void saveTeams(Collection<TeamData> data) {
        JSONArray array = new JSONArray();
        // A team whose fields fail to serialize is logged and left out, so it disappears from
        // storage on this write.
        for (TeamData teamData : data) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", teamData.getId());
                o.put("name", teamData.getName());
                o.put("icon", teamData.getIcon());
                o.put("token", teamData.getToken());
                array.put(o);
            } catch (Throwable t) {
                DebugLog.logStackTrace("SlackCtrl", t);
            }
        }

        synchronized (lock) {
            // Replaces the whole stored array; any entry not in data is lost.
            PrefsUtils.putStringDefault("slack_auth_granted", array.toString());
        }
    }

    // call this from something like a background thread
    // this will use the Slack API to attempt any background operations necessary to make sure
    // we have the "full picture" for each linked team
    // returns true when the sync ran, false when offline or when it failed
    public static boolean syncLinks() {
        try {
            // check connection state first, it's not worth trying when the network isn't up
            if (!SystemUtils.isNetworkConnected()) return false;

            String tag = "SlackCtrl";

            // Holds each team's fetched channels and users keyed by team id, for the link-building
            // pass further down.
            TreeMap<String, List<ChannelData>> channelsByTeamId = new TreeMap<>();

            // ensure our team info is up-to-date
            for (TeamData team : loadTeams()) {
                try {
                    String tag2 = tag + ".teamInfo";

                    String tokenParam
                            = "token=" + team.getToken();

                    // Synchronous call, so this method must not run on the main thread; the token
                    // travels in the form body.
                    HttpUtils.HttpResponse httpResponse = HttpUtils.postBody("https://slack.com/api/team.info?pretty=1", null, null, tokenParam);

                    if (httpResponse.failed) {
                        DebugLog.logStackTrace(tag2, httpResponse.error);
                    } else {
                        JsonObject root = JsonParser.parseString(httpResponse.body).getAsJsonObject();

                        boolean okStatus = root.get("ok").getAsBoolean();
                        if (okStatus) {
                            JsonObject teamObj = root.get("team").getAsJsonObject();

                            String id = teamObj.get("id").getAsString();
                            String name = teamObj.get("name").getAsString();
                            JsonObject iconsObj = teamObj.get("icon").getAsJsonObject();
                            // The id and name come from the server, while the token is carried
                            // over from the stored team.
                            String iconUri = pickLargestIcon(iconsObj);

                            // update the auth record
                            upsertTeam(new TeamData(id, name, iconUri, team.getToken()));
                        } else {
                            String errorStr = root.has("error") ? root.get("error").getAsString() : null;
                            // Only these three error codes drop the team from storage; any other
                            // server error keeps it so a later sync can retry.
                            if ("account_inactive".equals(errorStr) || "invalid_auth".equals(errorStr) || "token_revoked".equals(errorStr)) {
                                DebugLog.logDebugFormatted(tag2, "Removing team: " + errorStr);
                                // we should remove this team
                                removeTeam(team);
                            } else {
                                // unknown server error
                                DebugLog.dumpDebugData(tag2, "Slack server returned error: " + errorStr, null,
                                        httpResponse.url, "responseCode=" + httpResponse.statusCode,
                                        httpResponse.body, team);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // A failure for one team is logged and the loop goes on to the next team.
                    DebugLog.logStackTrace(tag, t);
                }
            }

            // Reloaded so the link pass below sees the ids, names and icons just saved and skips
            // teams removed above.
            List<TeamData> teamData = loadTeams();

            // load all channel data for each team
            for (TeamData team : teamData) {
                ArrayList<ChannelData> channels = new ArrayList<>();

                // public/private channels
                {
                    String tokenParam
                            = "token=" + team.getToken()
                            + "&types=public_channel,private_channel";

                    try {
                        // perform sync http call
                        HttpUtils.HttpResponse httpResponse = HttpUtils.postBody("https://slack.com/api/users.conversations?pretty=1", null, null, tokenParam);

                        if (httpResponse.failed) {
                            DebugLog.logStackTrace(tag + ".conversations", httpResponse.error);
                        } else {
                            JsonObject root = JsonParser.parseString(httpResponse.body).getAsJsonObject();

                            boolean okStatus = root.get("ok").getAsBoolean();
                            if (okStatus) {
                                JsonArray channelsArray = root.get("channels").getAsJsonArray();
                                int numChannels = channelsArray.size();
                                for (int i = 0; i < numChannels; i++) {
                                    try {
                                        JsonObject channelObj = channelsArray.get(i).getAsJsonObject();

                                        // A channel object missing any of these fields throws
                                        // here, and the catch below skips only that channel.
                                        boolean isArchived = channelObj.get("is_archived").getAsBoolean();
                                        boolean isPrivate = channelObj.get("is_private").getAsBoolean();

                                        String channelId = channelObj.get("id").getAsString();

                                        // try grabbing normalized name first
                                        JsonElement nameObj = channelObj.get("name_normalized");
                                        // Example: name_normalized "general" is used as is; if the
                                        // key is absent the plain "name" field is used instead.
                                        String channelName = nameObj != null ? nameObj.getAsString() : null;
                                        if (channelName == null) {
                                            channelName = channelObj.get("name").getAsString();
                                        }


                                        // Checked after the fields are read, so a malformed
                                        // archived channel is still logged by the catch rather
                                        // than skipped quietly.
                                        if (isArchived) continue;
                                        if (isNullOrBlank(channelId)) continue;
                                        if (isNullOrBlank(channelName)) continue;

                                        // Private channels get a fixed symbol prefix and public
                                        // ones "#", so a label reads "#general" for a public
                                        // channel.
                                        String cName = isPrivate ? "\uD83D\uDD12" + channelName : "#" + channelName;
                                        // true marks a conversation, which later selects the
                                        // "channel" authority in the Slack intent URI.
                                        channels.add(new ChannelData(channelId, cName, true));
                                    } catch (Throwable t) {
                                        DebugLog.logStackTrace(tag + ".conversations", t);
                                    }
                                }
                            } else {
                                String errorStr = root.has("error") ? root.get("error").getAsString() : null;
                                DebugLog.dumpDebugData(tag + ".conversations", "Slack server returned error: " + errorStr, null,
                                        httpResponse.url, "responseCode=" + httpResponse.statusCode,
                                        httpResponse.body, team);
                            }
                        }
                    } catch (Throwable t) {
                        DebugLog.logStackTrace(tag, t);
                    }
                }

                // user dms
                {
                    String tokenParam
                            = "token=" + team.getToken();

                    try {
                        // perform sync http call
                        HttpUtils.HttpResponse httpResponse = HttpUtils.postBody("https://slack.com/api/users.list?pretty=1", null, null, tokenParam);

                        if (httpResponse.failed) {
                            DebugLog.logStackTrace(tag + ".users", httpResponse.error);
                        } else {
                            JsonObject root = JsonParser.parseString(httpResponse.body).getAsJsonObject();

                            boolean okStatus = root.get("ok").getAsBoolean();
                            if (okStatus) {
                                // Users are collected into the same list as the channels so both
                                // become links the same way.
                                JsonArray channelsArray = root.get("members").getAsJsonArray();
                                int numChannels = channelsArray.size();
                                for (int i = 0; i < numChannels; i++) {
                                    try {
                                        JsonObject channelObj = channelsArray.get(i).getAsJsonObject();

                                        boolean isDeleted = channelObj.get("deleted").getAsBoolean();
                                        boolean isBot = channelObj.get("is_bot").getAsBoolean();
                                        // users whose profile is marked always_active are skipped
                                        JsonObject profileObj = channelObj.get("profile").getAsJsonObject();
                                        // A profile without the always_active key counts as not
                                        // always active.
                                        boolean isSecondary = profileObj.has("always_active") && profileObj.get("always_active").getAsBoolean();

                                        String channelId = channelObj.get("id").getAsString();
                                        String channelName = channelObj.get("name").getAsString();

                                        if (isDeleted) continue;
                                        if (isBot) continue;
                                        if (isSecondary) continue;
                                        if (isNullOrBlank(channelId)) continue;
                                        if (isNullOrBlank(channelName)) continue;

                                        // false marks a user, giving a "user" authority in the
                                        // intent URI; the label becomes "@" plus the user name.
                                        channels.add(new ChannelData(channelId, "@" + channelName, false));
                                    } catch (Throwable t) {
                                        DebugLog.logStackTrace(tag + ".users", t);
                                    }
                                }
                            } else {
                                String errorStr = root.has("error") ? root.get("error").getAsString() : null;
                                DebugLog.dumpDebugData(tag + ".users", "Slack server returned error: " + errorStr, null,
                                        httpResponse.url, "responseCode=" + httpResponse.statusCode,
                                        httpResponse.body, team);
                            }
                        }
                    } catch (Throwable t) {
                        DebugLog.logStackTrace(tag, t);
                    }
                }

                // Stored even when both requests failed, so a team with no fetched items maps to
                // an empty list.
                channelsByTeamId.put(team.getId(), channels);
            }

            List<Link> slackLinks = new ArrayList<>();

            for (TeamData team : teamData) {
                // A null list means the team had no entry in the map, and it is skipped.
                List<ChannelData> channels = channelsByTeamId.get(team.getId());
                if (channels == null) continue;

                for (ChannelData c : channels) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("deeplink");
                    builder.authority("com.Slack");
                    builder.path("team");
                    builder.appendPath(team.getId());
                    builder.appendPath("channel");
                    builder.appendPath(c.getId());
                    String slackId = builder.build().toString();

                    Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(slackId);
                    link.parentId = "com.Slack";
                    // A team with no icon yields a link with no icon uri.
                    link.iconUri = team.getIcon() == null ? null : Uri.parse(team.getIcon());
                    // Example: team "Acme" and channel "#general" give the label "Acme: #general".
                    link.displayLabel = team.getName() + ": " + c.getLabel();
                    link.searchLabels = null; // let it auto-search for now
                    builder = new Uri.Builder();
                    builder.scheme("slack");
                    builder.authority(c.isChannel() ? "channel" : "user");
                    builder.appendQueryParameter("team", team.getId());
                    builder.appendQueryParameter("id", c.getId());
                    Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                    // The intent is stored as a string in the intent: URI form, which
                    // Intent.parseUri can turn back into an Intent.
                    link.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
                    slackLinks.add(link);
                }
            }

            Link.AppMeta appMeta = (Link.AppMeta) App.syncManager.get("com.Slack");
            // Without Slack's app entry nothing is stored, yet the sync still counts as run, so
            // the update broadcasts are still sent.
            if (appMeta == null) return true;

            List<Link.DeepLink> existing = getChannelDeepLinks();

            List<Link> toAdd = new ArrayList<>();
            List<Link> toRemove = new ArrayList<>();
            // The fresh links and the stored team/channel links go in; the lists of links to add
            // and links to drop come back filled.
            LinkUtils.mergeLinks(slackLinks, existing, toAdd, toRemove);

            // add any new links
            for (Link newLink : toAdd) {
                // Each new link is recorded as a child of the Slack app entry before the link
                // itself is stored.
                appMeta.childIds.add(newLink.getId());
                App.syncManager.put(newLink);
            }

            // cleanup old links
            App.syncManager.removeAll(toRemove);
            return true;
        } catch (Throwable t) {
            // Any failure after the connectivity check makes the whole sync report false.
            DebugLog.logStackTrace("SlackCtrl", t);
        }
        return false;
    }

    // returns the uri of the icon with the largest numeric size suffix, or null if there is none
    private static String pickLargestIcon(JsonObject icons) {
        String biggestUri = null;
        // Starts below any real size so the first parsable key always wins the first comparison.
        int biggestSize = -1;

        for (Map.Entry<String, JsonElement> entry : icons.entrySet()) {
            String key = entry.getKey();
            if (isNullOrBlank(key)) continue;

            try {
                // Keys without an underscore cannot carry a size suffix and are skipped.
                if (!key.contains("_")) continue;

                int usc = key.indexOf("_");

                // Only the text after the first underscore is parsed, so "image_230" gives "230".
                String iconSizeStr = key.substring(usc + 1);

                // example key:
                // "image_230"
                int currentSize = -1;
                try {
                    currentSize = Integer.parseInt(iconSizeStr);
                } catch (NumberFormatException ignored) { }

                // A suffix that is not a number, as in a key like "image_default", leaves -1 and
                // the key is skipped.
                if (currentSize == -1) continue;

                // Strictly greater, so on equal sizes the key seen first is kept. Example: keys
                // image_34, image_230 and image_default pick image_230.
                if (currentSize > biggestSize) {
                    biggestSize = currentSize;
                    biggestUri = key;
                }
            } catch (Throwable ignored) { }
        }

        // Returns the value stored under the winning key, not the key; with no sized key the
        // result is null.
        return isNullOrBlank(biggestUri)
                ? null
                : icons.get(biggestUri).getAsString();
    }

    // true for null, empty or whitespace-only strings
    private static boolean isNullOrBlank(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A char counts as blank if either test holds, so a non-breaking space, which is a
            // space char but not whitespace, counts as blank too.
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) return false;
        }
        return true;
    }

    // existing Slack deep links that point to a team channel
    public static List<Link.DeepLink> getChannelDeepLinks() {
        // Starts from every deep link stored under the Slack app and keeps only those this file
        // could have built.
        List<Link.DeepLink> existingLinks = App.syncManager.gatherDeepLinks("com.Slack");
        ArrayList<Link.DeepLink> rv = new ArrayList<>();

        for (Link.DeepLink deepLink : existingLinks) {
            if (deepLink.getType() != Link.Type.DEEP_LINK_STATIC_INTENT) continue;

            // Deep link ids are parsed as URIs; for ids built in syncLinks the segments are team,
            // <teamId>, channel, <itemId>.
            List<String> pathSegments = Uri.parse(deepLink.getId()).getPathSegments();
            if (pathSegments == null || pathSegments.isEmpty()) continue;
            // contains checks anywhere in the path, not fixed positions.
            if (!pathSegments.contains("team") || !pathSegments.contains("channel")) continue;

            rv.add(deepLink);
        }

        return rv;
    }

    // upsert this team (insert or update)
    private static void upsertTeam(TeamData team) {
        // Copied into a new list so it can be edited and then written back whole.
        List<TeamData> result = new ArrayList<>(loadTeams());

        boolean found = false;
        for (int i = 0, len = result.size(); i < len; i++) {
            TeamData existing = result.get(i);
            // Uses the id-or-token equality, so a team that changed its token but kept its id, or
            // kept its token while gaining an id, replaces the old entry in place.
            if (team.equals(existing)) {
                // Only the first match is replaced; a later entry equal by the other field stays
                // as it is.
                result.set(i, team);
                found = true;
                break;
            }
        }

        // New teams are appended at the end, so storage keeps insertion order, not the compareTo
        // order.
        if (!found) result.add(team);
        saveTeams(result);
    }

    /**
     * One authorized team; equality is deliberately loose (id or token) so that records from
     * different sources can be matched.
     */
    public static final class TeamData implements Comparable<TeamData> {
        private final String id;
        private final String name;
        private final String icon;
        private final String token;

        public TeamData(String id, String name, String icon, String token) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.token = token;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        // may be null!!
        public String getIcon() {
            return icon;
        }

        public String getToken() {
            return token;
        }

        @Override
        public String toString() {
            // The token is masked so that logging a team, as the debug dumps above do, does not
            // print it.
            return "TeamData(id=" + id + ", name=" + name + ", icon=" + icon + ", token=***)";
        }

        @Override
        public int compareTo(TeamData other) {
            // Sorting orders teams by display name; two teams of the same name are told apart by
            // id, so a sorted map keeps both.
            int byName = this.name.compareTo(other.name);
            return byName != 0 ? byName : this.id.compareTo(other.id);
        }

        @Override
        public int hashCode() {
            // equals matches on id or on token, so two equal teams may share neither field: only a
            // constant hash agrees with it (a user has few teams).
            return 0;
        }

        // teams are equal when the id matches or the token matches
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TeamData)) return false;
            TeamData team = (TeamData) obj;
            return TextUtils.equals(this.id, team.id)
                    || TextUtils.equals(this.token, team.token);
        }
    }

    /**
     * One sync result, either a conversation or a user; label already carries its "#",
     * private-channel or "@" prefix.
     */
    private static final class ChannelData implements Comparable<ChannelData> {
        private final String id;
        private final String label;
        private final boolean isChannel;

        public ChannelData(String id, String label, boolean isChannel) {
            this.id = id;
            this.label = label;
            this.isChannel = isChannel;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public boolean isChannel() {
            return isChannel;
        }

        // items are equal when the id matches
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ChannelData
                    && TextUtils.equals(((ChannelData) obj).id, this.id);
        }

        @Override
        public int hashCode() {
            // Consistent with equals, which compares only id.
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "ChannelData(id=" + id + ", label=" + label + ", isChannel=" + isChannel + ")";
        }

        @Override
        public int compareTo(ChannelData other) {
            // Orders by label alone, so two items with the same label compare equal even with
            // different ids.
            return label.compareTo(other.label);
        }
    }

    /**
     * Callback for the auth server's response; result, responseCode and url are read from the
     * inherited callback fields.
     */
    public static final class AuthResponseHandler extends HttpUtils.ResultCallback {
        private final String tag;

        public AuthResponseHandler() {
            tag = "SlackCtrl.OnTokenRcvd";
        }

        @Override
        public void run() {
            try {
                // An empty body shows the incomplete-auth toast and stops, so no team is saved and
                // no sync starts.
                if (isNullOrBlank(result)) {
                    DebugLog.dumpDebugData(tag, "received empty response", null,
                            "responseCode=" + responseCode, url);

                    Toast.makeText(App.context, R.string.slackAuthToken_incompleteErrorToast, Toast.LENGTH_LONG).show();
                    return;
                }

                JsonObject root = JsonParser.parseString(result).getAsJsonObject();

                String status = root.has("status") ? root.get("status").getAsString() : null;
                String error = root.has("error") ? root.get("error").getAsString() : null;
                // Each field is optional in the response; a missing one becomes null and fails the
                // checks below.
                String accessToken = root.has("accessToken") ? root.get("accessToken").getAsString() : null;

                boolean statusOk = "ok".equals(status);
                boolean errorOk = isNullOrBlank(error);
                boolean tokenOk = !isNullOrBlank(accessToken);
                // All three must hold: status exactly "ok", no error text, and a non-blank token.
                if (statusOk && errorOk && tokenOk) {
                    // at this point, we have the access token for this user
                    // we should perform another API call now that we have a token!

                    String tokenParam
                            = "token=" + accessToken;

                    // Runs asynchronously; the nested callback has its own result, url and
                    // responseCode, which shadow the outer ones inside it.
                    HttpUtils.PostBodyTask postBodyTask = new HttpUtils.PostBodyTask("https://slack.com/api/team.info?pretty=1", new HttpUtils.ResultCallback() {
                        @Override
                        public void run() {
                            String teamName = null;

                            try {
                                JsonObject root = JsonParser.parseString(result).getAsJsonObject();

                                boolean okStatus = root.get("ok").getAsBoolean();
                                if (okStatus) {
                                    JsonObject teamObj = root.get("team").getAsJsonObject();

                                    String teamId = teamObj.get("id").getAsString();
                                    String teamLabel = teamObj.get("name").getAsString();
                                    JsonObject iconsObj = teamObj.get("icon").getAsJsonObject();
                                    String iconUri = pickLargestIcon(iconsObj);

                                    // save this data to storage
                                    TeamData teamData = new TeamData(teamId, teamLabel, iconUri, accessToken);
                                    // Saved with the access token from the outer response, so a
                                    // re-auth of a known team replaces its stored record.
                                    SlackCtrl.upsertTeam(teamData);
                                    teamName = teamData.getName();
                                } else {
                                    // unexpected!
                                    String errorStr = root.has("error") ? root.get("error").getAsString() : null;
                                    DebugLog.dumpDebugData(tag, "Slack server returned error: " + errorStr, null,
                                            url, "responseCode=" + responseCode, result);
                                    // A non-ok team.info reply returns early, so no toast is shown
                                    // and no sync is queued.
                                    return;
                                }
                            } catch (Throwable t) {
                                // A parse failure only logs; control then falls through, so a sync
                                // is still queued but no toast appears.
                                DebugLog.dumpDebugData(tag, null, t, url, "responseCode=" + responseCode, result);
                            }

                            if (!isNullOrBlank(teamName)) {
                                Toast.makeText(App.context, App.context.getString(R.string.slackAuth_teamAddedToast, teamName), Toast.LENGTH_SHORT).show();
                            }

                            // lastly, refresh the Slack links
                            new SyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    });

                    // Sends the new token as the form body of the team.info request.
                    postBodyTask.execute(tokenParam);
                } else {
                    DebugLog.dumpDebugData(tag, "server error", null, result);
                    Toast.makeText(App.context,
                            App.context.getString(R.string.slackAuthToken_authErrorToast, error), Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
                DebugLog.dumpDebugData(tag, "failed to process server response", t,
                        url, "responseCode=" + responseCode, result);
                // Covers a malformed auth reply as well as any failure while starting the
                // team.info request.
                Toast.makeText(App.context, R.string.slackAuth_incompleteErrorToast, Toast.LENGTH_LONG).show();
            }
        }
    }


    // runs syncLinks() off the main thread
    public static final class SyncTask extends AsyncTask<Void, Void, Boolean> {
        // counts tasks between onPreExecute and the start of doInBackground
        // when more than one is pending, the sync is skipped
        private static int pendingTasks = 0;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A task with a later task still queued behind it returns false, leaving the sync to
            // that later task. It then sends no broadcasts.
            synchronized (SyncTask.class) {
                // Decrements and compares the old value: if more tasks were counted than this one,
                // this task skips. Example: three tasks queued on the serial executor give 3, then
                // the first sees 3 and skips, the second sees 2 and skips, and the third sees 1
                // and runs the sync, leaving 0.
                if (pendingTasks-- > 1) {
                    return Boolean.FALSE;
                }
            }

            // Runs on the background thread, which the blocking HTTP calls in syncLinks need.
            return SlackCtrl.syncLinks();
        }

        @Override
        protected void onPreExecute() {
            synchronized (SyncTask.class) {
                // Counted when the task is queued, before it waits its turn, so later queued tasks
                // are already counted when earlier ones start.
                pendingTasks++;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False covers both a skipped task and a sync that was offline or failed; both send
            // nothing.
            if (result) {
                // Tells listeners that link data changed; the second broadcast asks for the data
                // to be stored, naming this class as the source.
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                        .putExtra("ninja.sesame.app.extra.DATA", "Slack links updated"));
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                        .putExtra("ninja.sesame.app.extra.DATA", "SlackCtrl"));
            }
        }
    }
}
