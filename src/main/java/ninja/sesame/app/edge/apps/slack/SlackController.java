/*
 * Keeps the set of authorized Slack teams as a JSON list in preferences and turns each team's
 * channels, members and private groups into static-intent deep links stored under the com.Slack
 * app link. Authorization ends in TokenCallback, which checks the token-exchange reply, fetches
 * team.info, saves the team through saveTeam and then starts TeamSyncTask. syncTeams, run by that
 * task or by SlackUpdateWorker, reloads all teams and calls four Slack Web API methods per team.
 * It then builds one link per chat target and hands the new and stored links to LinkMerger to
 * decide what to add and delete. The load, save and remove helpers share one preference key
 * guarded by LOCK.
 */
package ninja.sesame.app.edge.apps.slack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.work.Worker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.bg.Http;
import ninja.sesame.app.edge.json.JsonUtils;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.util.Connectivity;
import ninja.sesame.app.edge.util.Prefs;

public class SlackController {

    /**
     * Guards each read and write of the "slack_auth_granted" preference; it is held only for the
     * single Prefs call, not across the load and save that saveTeam and removeTeam perform.
     */
    private static final Object LOCK = new Object();

    // ==========================================================================================
    // Authorizing access to user's Slack teams

    public static void startAuthActivity(Context context) {
        // Any failure to start the activity is logged and swallowed, so callers never see an
        // exception from here.
        try {
            context.startActivity(new Intent(context, SlackAuthActivity.class));
        } catch (Throwable e) {
            AppLog.logError(e);
        }
    }

    /**
     * Returns teams keyed by teamId in a TreeMap, so iteration is in teamId order; if the stored
     * list holds two entries with the same teamId, the later one wins. With nothing stored, the
     * default "[]" yields an empty map, and any parse error is logged and also yields an empty
     * map.
     */
    public static Map<String, Team> loadTeams() {
        try {
            final String jsonList;
            synchronized (LOCK) {
                jsonList = Prefs.get("slack_auth_granted", "[]");
            }
            // The anonymous TypeToken subclass carries the full List<Team> type past erasure, so
            // Gson knows the element type to build.
            final Type type = new TypeToken<List<Team>>(){}.getType();
            final List<Team> list = JsonUtils.gson.fromJson(jsonList, type);
            final Map<String, Team> result = new TreeMap<>();
            for (Team c : list) {
                result.put(c.teamId, c);
            }
            return result;
        } catch (Throwable e) {
            AppLog.logError(e);
        }
        return new TreeMap<>();
    }

    /**
     * Read-modify-write: loads the current map, inserts or replaces the entry for team.teamId and
     * writes the whole list back, so this doubles as an update for an existing team.
     */
    public static void saveTeam(Team team) {
        final Map<String, Team> teams = loadTeams();
        teams.put(team.teamId, team);
        saveTeams(teams);
    }

    /**
     * Removal matches on teamId only; removing a team that is not stored still rewrites the list
     * unchanged.
     */
    public static void removeTeam(Team team) {
        final Map<String, Team> teams = loadTeams();
        teams.remove(team.teamId);
        saveTeams(teams);
    }

    /**
     * Only the map values are serialized, so the stored JSON is a plain list of Team objects in
     * teamId order, the same shape loadTeams parses.
     */
    private static void saveTeams(Map<String, Team> teamMap) {
        final Type type = new TypeToken<List<Team>>(){}.getType();
        final String jsonList = JsonUtils.gson.toJson(teamMap.values(), type);
        synchronized (LOCK) {
            Prefs.put("slack_auth_granted", jsonList);
        }
    }

    // ==========================================================================================
    // Building deeplinks to interact with Slack teams/channels

    // gets all of the Slack deeplinks which point to a specific team + channel
    public static List<Link.DeepLink> findTeamDeepLinks() {
        final List<Link.DeepLink> slackLinks = AppContainer.LinkStore.findDeepLinks("com.Slack");
        final List<Link.DeepLink> result = new ArrayList<>();
        for (Link.DeepLink link : slackLinks) {
            if (link.getType() != Link.Type.DEEP_LINK_STATIC_INTENT) continue;
            final Uri uri = Uri.parse(link.getId());
            final List<String> path = uri.getPathSegments();
            if (path == null || path.isEmpty()) continue;
            if (!path.contains("team")) continue;
            if (!path.contains("channel")) continue;
            result.add(link);
        }
        return result;
    }

    /**
     * Returns false without touching links when the com.Slack app link is missing, the device is
     * offline, or an exception escapes the outer try. Returns true once the merge is applied, even
     * if some or all teams failed their requests. Per-team failures are logged or reported and
     * only drop that team from this run.
     */
    public static boolean syncTeams() {
        try {
            // the Slack app link, which holds the team/channel deeplinks as children
            final Link.AppMeta appLink = (Link.AppMeta) AppContainer.LinkStore.findAppMeta("com.Slack");
            if (appLink == null) {
                AppLog.warn("SlackCtrl: failed to find app link for com.Slack");
                return false;
            }

            // Being offline counts as a failed sync, so SlackUpdateWorker may retry it.
            if (!Connectivity.isOnline()) return false;

            // get all Slack teams + DMs/convos
            final Map<String, Team> teams = loadTeams();
            // Gets an entry for a team only when that team passes every request block without
            // hitting a continue; teams missing here get no new links in this run.
            final Map<String, List<ChatTarget>> chatTargetMap = new TreeMap<>();
            for (String teamId : teams.keySet()) {
                final Team team = teams.get(teamId);
                final List<ChatTarget> chatTargets = new ArrayList<>();
                try {
                    // get team info
                    final Http.Response response1 =
                            Http.post("https://slack.com/api/team.info?pretty=1", null, null, "token=" + team.token);
                    if (response1.failed) {
                        AppLog.logError(response1.exception);
                        continue;
                    }

                    final JsonObject jo1 = JsonUtils.parser.parse(response1.body).getAsJsonObject();
                    final boolean success1 = jo1.get("ok").getAsBoolean();
                    if (!success1) {
                        final String error =
                                jo1.has("error") ?
                                        jo1.get("error").getAsString() :
                                        null;
                        // These three error codes mean the stored token can no longer be used, so
                        // the team is deleted from preferences. removeTeam rewrites preferences
                        // but not the local teams map, so the loop keeps iterating its snapshot.
                        // Other errors are only reported, and the team stays for the next run.
                        if ("invalid_auth".equals(error) ||
                                "account_inactive".equals(error) ||
                                "token_revoked".equals(error)) {
                            AppLog.warn("SlackCtrl.teamInfo: removing team: " + error);
                            AppLog.ErrorReporter.report("SlackCtrl.teamInfo: removing team",
                                    null, response1.url, "responseCode=" + response1.responseCode,
                                    response1.body, team);
                            removeTeam(team);
                        } else {
                            AppLog.warn("SlackCtrl.teamInfo: Slack server returned error: " +
                                    error);
                            AppLog.ErrorReporter.report("SlackCtrl.teamInfo",
                                    null, response1.url, "responseCode=" + response1.responseCode,
                                    response1.body, team);
                        }
                        continue;
                    }

                    // The stored record is refreshed from team.info, so name and icon changes
                    // reach the link labels built below; saveTeam writes it right away, before the
                    // channel list is fetched.
                    final JsonObject team1 = jo1.get("team").getAsJsonObject();
                    team.teamId = team1.get("id").getAsString();
                    team.teamName = team1.get("name").getAsString();
                    team.iconUrl = largestIconUrl(team1.get("icon").getAsJsonObject());
                    saveTeam(team);

                    // get list of channels
                    final Http.Response response2 =
                            Http.post("https://slack.com/api/channels.list?pretty=1", null, null,
                                    "token=" + team.token + "&exclude_archived=true&exclude_members=true");
                    if (response2.failed) {
                        AppLog.logError(response2.exception);
                        continue;
                    }

                    final JsonObject jo2 = JsonUtils.parser.parse(response2.body).getAsJsonObject();
                    final boolean success2 = jo2.get("ok").getAsBoolean();
                    if (!success2) {
                        final String error =
                                jo2.has("error") ?
                                        jo2.get("error").getAsString() :
                                        null;
                        AppLog.warn("SlackCtrl.teamInfo: Slack server returned error: " + error);
                        AppLog.ErrorReporter.report("SlackCtrl.teamInfo",
                                null, response2.url, "responseCode=" + response2.responseCode,
                                response2.body, team);
                        continue;
                    }

                    final JsonArray channels = jo2.get("channels").getAsJsonArray();
                    for (int i = 0; i < channels.size(); i++) {
                        // Each channel is parsed in its own try, so a malformed entry (missing
                        // field, wrong type) is logged and skipped without losing the rest of the
                        // team.
                        try {
                            final JsonObject channel = channels.get(i).getAsJsonObject();
                            final boolean isArchived = channel.get("is_archived").getAsBoolean();
                            final boolean isMember =
                                    channel.get("is_member").getAsBoolean();
                            final String channelId =
                                    channel.get("id").getAsString();
                            // name_normalized is preferred when present, and the label gets a "#"
                            // prefix, e.g. "general" becomes "#general".
                            final String channelName =
                                    channel.has("name_normalized") ?
                                            channel.get("name_normalized").getAsString() :
                                            channel.get("name").getAsString();
                            if (isArchived) continue;
                            // Only channels the user is a member of become targets.
                            if (!isMember) continue;
                            if (TextUtils.isEmpty(channelId)) continue;
                            if (TextUtils.isEmpty(channelName)) continue;
                            final ChatTarget targ =
                                    new ChatTarget(channelId, "#" + channelName, true);
                            chatTargets.add(targ);
                        } catch (Throwable e) {
                            AppLog.logError(e);
                        }
                    }
                } catch (Throwable e) {
                    AppLog.logError(e);
                    continue;
                }

                // Members and groups each sit in their own try, so an exception in one does not
                // cost the team its channels. However, a failed HTTP call or ok=false here hits
                // continue, which skips chatTargetMap.put for this team entirely.
                try {
                    // get list of team members for direct messages
                    final Http.Response response3 =
                            Http.post("https://slack.com/api/users.list?pretty=1", null, null,
                                    "token=" + team.token + "&presence=false");
                    if (response3.failed) {
                        AppLog.logError(response3.exception);
                        continue;
                    }

                    final JsonObject jo3 = JsonUtils.parser.parse(response3.body).getAsJsonObject();
                    final boolean success3 = jo3.get("ok").getAsBoolean();
                    if (!success3) {
                        final String error =
                                jo3.has("error") ?
                                        jo3.get("error").getAsString() :
                                        null;
                        AppLog.warn("SlackCtrl.members: Slack server returned error: " + error);
                        AppLog.ErrorReporter.report("SlackCtrl.members",
                                null, response3.url, "responseCode=" + response3.responseCode,
                                response3.body, team);
                        continue;
                    }

                    final JsonArray members = jo3.get("members").getAsJsonArray();
                    for (int i = 0; i < members.size(); i++) {
                        try {
                            final JsonObject member = members.get(i).getAsJsonObject();
                            final boolean isDeleted = member.get("deleted").getAsBoolean();
                            final boolean isBot = member.get("is_bot").getAsBoolean();
                            // A profile with always_active set to true is skipped along with bots
                            // and deleted users; the flag is read only when present, so a missing
                            // key counts as false.
                            final boolean isSlackbot =
                                    member.get("profile").getAsJsonObject().has("always_active") &&
                                    member.get("profile").getAsJsonObject().get("always_active").getAsBoolean();
                            final String memberId =
                                    member.get("id").getAsString();
                            final String memberHandle =
                                    member.get("name").getAsString();
                            if (isDeleted) continue;
                            if (isBot) continue;
                            if (isSlackbot) continue;
                            if (TextUtils.isEmpty(memberId)) continue;
                            if (TextUtils.isEmpty(memberHandle)) continue;
                            // Members are direct-message targets, so isChannel is false and the
                            // label gets "@", e.g. handle "dev" becomes "@dev".
                            final ChatTarget targ =
                                    new ChatTarget(memberId, "@" + memberHandle, false);
                            chatTargets.add(targ);
                        } catch (Throwable e) {
                            AppLog.logError(e);
                        }
                    }
                } catch (Throwable e) {
                    AppLog.logError(e);
                }

                try {
                    // look for private channels/groups
                    final Http.Response response4 =
                            Http.post("https://slack.com/api/groups.list?pretty=1", null, null,
                                    "token=" + team.token + "&exclude_archived=true&exclude_members=false");
                    if (response4.failed) {
                        AppLog.logError(response4.exception);
                        continue;
                    }

                    final JsonObject jo4 = JsonUtils.parser.parse(response4.body).getAsJsonObject();
                    final boolean success4 = jo4.get("ok").getAsBoolean();
                    if (!success4) {
                        final String error =
                                jo4.has("error") ?
                                        jo4.get("error").getAsString() :
                                        null;
                        AppLog.warn("SlackCtrl.groups: Slack server returned error: " + error);
                        AppLog.ErrorReporter.report("SlackCtrl.groups",
                                null, response4.url, "responseCode=" + response4.responseCode,
                                response4.body, team);
                        continue;
                    }

                    final JsonArray groups = jo4.get("groups").getAsJsonArray();
                    for (int i = 0; i < groups.size(); i++) {
                        try {
                            final JsonObject group = groups.get(i).getAsJsonObject();
                            final boolean isArchived = group.get("is_archived").getAsBoolean();
                            final String groupId =
                                    group.get("id").getAsString();
                            final String groupName =
                                    group.get("name").getAsString();
                            if (isArchived) continue;
                            if (TextUtils.isEmpty(groupId)) continue;
                            if (TextUtils.isEmpty(groupName)) continue;
                            // Private groups get a fixed prefix (one surrogate pair) instead of
                            // "#" to set them apart in labels, and open as channels because
                            // isChannel is true.
                            final ChatTarget targ =
                                    new ChatTarget(groupId, "\uD83D\uDD12" + groupName, true);
                            chatTargets.add(targ);
                        } catch (Throwable e) {
                            AppLog.logError(e);
                        }
                    }
                } catch (Throwable e) {
                    AppLog.logError(e);
                }

                // Reached unless a continue fired. An exception caught in the member or group
                // block falls through to here, so the team still keeps whatever targets were
                // collected.
                chatTargetMap.put(teamId, chatTargets);
            }

            // A second pass over teams.keySet() keeps teamId order and builds one link per chat
            // target; teams absent from chatTargetMap are skipped.
            final List<Link> toCreate = new ArrayList<>();
            for (String teamId : teams.keySet()) {
                if (!chatTargetMap.containsKey(teamId)) continue;
                final Team team = teams.get(teamId);
                for (ChatTarget chatTarget : chatTargetMap.get(teamId)) {
                    final String newLinkUri =
                        new Uri.Builder()
                            .scheme("deeplink")
                            .authority("com.Slack")
                            .path("team")
                            .appendPath(team.teamId)
                            .appendPath("channel")
                            .appendPath(chatTarget.targetId)
                            .build()
                            .toString();
                    final Link.DeepLink newLink = new Link.StaticIntentDeepLink(newLinkUri);
                    // Parent is the Slack app id and the icon is the team icon, so every target of
                    // a team shares one icon; a team with no usable icon gets a null iconUri.
                    newLink.parentId = "com.Slack";
                    newLink.iconUri =
                            team.iconUrl == null ?
                            null :
                            Uri.parse(team.iconUrl);
                    // Label joins team name and target label, e.g. "Team A: #general";
                    // searchLabels is explicitly left null.
                    newLink.displayLabel = team.teamName + ": " + chatTarget.label;
                    newLink.searchLabels = null;
                    final Uri deepLinkUri =
                        new Uri.Builder()
                        .scheme("slack")
                        .authority(chatTarget.isChannel ? "channel" : "user")
                        .appendQueryParameter("team", team.teamId)
                        .appendQueryParameter("id", chatTarget.targetId)
                        .build();
                    final Intent appIntent = new Intent(Intent.ACTION_VIEW, deepLinkUri);
                    newLink.intentUri =
                        appIntent.toUri(
                        Intent.URI_INTENT_SCHEME);
                    toCreate.add(newLink);
                }
            }

            // check to see what needs to be added or removed
            final List<Link.DeepLink> toRemove = findTeamDeepLinks();
            final List<Link> toAdd = new ArrayList<>();
            final List<Link> toDelete = new ArrayList<>();
            LinkMerger.merge(toCreate, toRemove, toAdd, toDelete);

            // add new channels + group DMs
            for (Link c : toAdd) {
                // Each added link id is also attached to the app link's children, so the link sits
                // under Slack before being saved to the store.
                appLink.childIds.add(c.getId());
                AppContainer.LinkStore.saveLink(c);
            }

            // remove old channels and group DMs
            AppContainer.LinkStore.removeLinks(toDelete);

            return true;
        } catch (Throwable e) {
            AppLog.logError(e);
        }

        return false;
    }

    // picks the icon whose key has the largest numeric size suffix, e.g. "image_132"
    private static String largestIconUrl(JsonObject icons) {
        String maxIconName = null;
        int maxIconSize = -1;
        for (Map.Entry<String, JsonElement> entry : icons.entrySet()) {
            try {
                final String iconName = entry.getKey();
                if (TextUtils.isEmpty(iconName)) continue;
                if (!iconName.contains("_")) continue;
                final String str = iconName.substring(iconName.indexOf("_") + 1);
                int size = -1;
                try {  // catch NumberFormatException
                    size = Integer.parseInt(str);
                } catch (NumberFormatException ignored) {}
                // -1 marks an unparsable suffix, so a key such as "image_-1" is skipped as well.
                if (size == -1) continue;
                if (size > maxIconSize) {
                    maxIconName = iconName;
                    maxIconSize = size;
                }
            } catch (Throwable ignored) {}
        }
        if (!TextUtils.isEmpty(maxIconName)) {
            // This lookup is outside the loop's try, so if the chosen value is not a JSON string
            // the exception reaches the caller.
            final String url = icons.get(maxIconName).getAsString();
            return url;
        }
        return null;
    }

    // ==========================================================================================

    public static class SlackUpdateWorker extends Worker {
        /**
         * Runs a full sync on the worker thread. A failed sync asks for a retry while
         * getRunAttemptCount() is 0, 1 or 2; a failure on attempt 3 or later returns SUCCESS, so
         * no further retries are scheduled.
         */
        @Override
        public Worker.Result doWork() {
            final boolean ok = syncTeams();
            final boolean retry = !ok && getRunAttemptCount() <= 2;
            return retry ? Result.RETRY : Result.SUCCESS;
        }
    }

    /**
     * Runs syncTeams off the main thread; onPostExecute then runs on the main thread and acts only
     * on success.
     */
    public static class TeamSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v ) {
            return syncTeams();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // result comes from syncTeams, which returns a primitive boolean, so unboxing never
            // sees null. On success it announces the link update locally, then broadcasts a
            // request to persist data.
            if (result) {
                final Intent intent =
                    new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                    .putExtra("ninja.sesame.app.extra.DATA", "Slack links updated");
                AppContainer.LocalBroadcaster.send(intent);
                AppContainer.AppContextHolder.sendBroadcast(
                    new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
            }
        }
    }

    /**
     * Handles the token-exchange reply using the body, responseCode and url fields inherited from
     * Http.HttpCallback; every failure ends in a toast and nothing is saved.
     */
    public static class TokenCallback extends Http.HttpCallback {
        @Override
        public void run() {
            try {
                // An empty body is logged, reported and shown as a generic error toast.
                if (TextUtils.isEmpty(this.body)) {
                    AppLog.warn("SlackCtrl.OnTokenRcvd: got empty response from server for token exchange: responseCode=%d", this.responseCode);
                    AppLog.ErrorReporter.report("SlackCtrl.OnTokenRcvd: received empty response", null, "responseCode=" + this.responseCode, this.url);
                    Toast.makeText(AppContainer.AppContextHolder, R.string.exceptionMsg, Toast.LENGTH_LONG).show();
                    return;
                }

                final JsonObject response = JsonUtils.parser.parse(this.body).getAsJsonObject();
                final String status =
                    response.has("status") ?
                    response.get("status").getAsString() :
                    null;
                final String error =
                    response.has("error") ?
                    response.get("error").getAsString() :
                    null;
                final String token =
                    response.has("accessToken") ?
                    response.get("accessToken").getAsString() :
                    null;
                // The reply is accepted only when status is exactly "ok", error is absent or
                // empty, and accessToken is non-empty; a missing key reads as null and fails the
                // check.
                if (!Objects.equals(status, "ok") || !TextUtils.isEmpty(error) || TextUtils.isEmpty(token)) {
                    AppLog.warn("SlackCtrl.OnTokenRcvd: server returned bad status=%s; error=%s", status, error);
                    AppLog.ErrorReporter.report("SlackCtrl.OnTokenRcvd: server error", null, this.body);
                    Toast.makeText(AppContainer.AppContextHolder, AppContainer.AppContextHolder.getString(R.string.err_slack_server, error), Toast.LENGTH_LONG).show();
                    return;
                }

                // get team info
                final Http.HttpRequest request =
                    new Http.HttpRequest("https://slack.com/api/team.info?pretty=1", new Http.HttpCallback() {
                        @Override
                        public void run() {
                            String rcvdTeamName = null;
                            try {
                                final JsonObject jo = JsonUtils.parser.parse(body).getAsJsonObject();
                                final boolean success = jo.get("ok").getAsBoolean();
                                if (!success) {
                                    final String error =
                                        jo.has("error") ?
                                        jo.get("error").getAsString() :
                                        null;
                                    AppLog.warn("SlackCtrl.OnTokenRcvd: Slack server returned error: " + error);
                                    AppLog.ErrorReporter.report("SlackCtrl.OnTokenRcvd", null, this.url, "responseCode=" + this.responseCode, this.body);
                                    return;
                                }

                                final JsonObject team = jo.get("team").getAsJsonObject();
                                final String teamId =
                                    team.get("id").getAsString();
                                final String teamName =
                                    team.get("name").getAsString();
                                final String teamIcon =
                                    largestIconUrl(team.get("icon").getAsJsonObject());
                                // A fresh Team holds the identity from team.info plus the new
                                // token; saveTeam replaces any stored team with the same id, so
                                // re-authorizing a team updates its token.
                                final Team teamData = new Team();
                                teamData.teamId = teamId;
                                teamData.teamName = teamName;
                                teamData.iconUrl = teamIcon;
                                teamData.token = token;
                                saveTeam(teamData);
                                rcvdTeamName = teamData.teamName;
                            } catch (Throwable e) {
                                AppLog.ErrorReporter.report("SlackCtrl.OnTokenRcvd", e, this.url, "responseCode=" + this.responseCode, this.body);
                                AppLog.logError(e);
                            }
                            // The success toast appears only when a team name was saved, but the
                            // sync below starts in either case. SERIAL_EXECUTOR runs it one at a
                            // time with other serially executed AsyncTasks.
                            if (!TextUtils.isEmpty(rcvdTeamName)) {
                                final String teamDesc =
                                    AppContainer.AppContextHolder.getString(R.string.msg_slack_success, rcvdTeamName);
                                Toast.makeText(AppContainer.AppContextHolder, teamDesc, Toast.LENGTH_SHORT).show();
                            }
                            new TeamSyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    });
                // Sends the form body "token=<value>"; the reply is handled by the anonymous
                // callback above.
                request.execute(new String[]{"token=" + token});
            } catch (Throwable e) {
                AppLog.warn("SlackCtrl.OnTokenReceived: failed to process server response");
                AppLog.logError(e);
                AppLog.ErrorReporter.report("SlackCtrl.OnTokenReceived: failed to process server response", e, this.url, "responseCode=" + this.responseCode, this.body);
                Toast.makeText(AppContainer.AppContextHolder, R.string.err_slack_misc, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Equality and hash use targetId only, while ordering compares label, so two targets with
     * equal labels compare as 0 yet stay unequal.
     */
    private static class ChatTarget implements Comparable {
        public final String targetId;
        public final String label;
        public final boolean isChannel;
        public int hashCode() { return this.targetId.hashCode(); }
        public boolean equals(Object o) { return (o instanceof ChatTarget) && Objects.equals(((ChatTarget)o).targetId, this.targetId); }
        public int compareTo(Object o) { return compareByLabel((ChatTarget)o); }
        public int compareByLabel(ChatTarget o) { return this.label.compareTo(o.label); }
        public ChatTarget(String targetId, String label, boolean isChannel) {
            this.targetId = targetId;
            this.label = label;
            this.isChannel = isChannel;
        }
    }

    /**
     * Stored by Gson in the preference list, token included. Equality and hashing use teamId alone
     * and ordering compares teamName, so those methods throw when the field they read is null.
     */
    public static class Team implements Comparable {
        public String teamId;
        public String teamName;
        public String iconUrl;
        public String token;
        public int hashCode() { return this.teamId.hashCode(); }
        public boolean equals(Object o) { return (o instanceof Team) && Objects.equals(((Team)o).teamId, this.teamId); }
        public int compareTo(Object o) { return compareByName((Team)o); }
        public int compareByName(Team o) { return this.teamName.compareTo(o.teamName); }
    }
}
