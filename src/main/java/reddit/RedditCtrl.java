package reddit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.background.HttpUtils;
import app.background.HttpUtils.HttpResponse;
import app.background.HttpUtils.ResultCallback;

import app.core.App;
import app.core.DebugLog;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import app.links.LinkUtils;

import ninja.sesame.app.edge.apps.reddit.RedditAuthActivity;
import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;

import app.util.PrefsUtils;
import app.util.SystemUtils;

public final class RedditCtrl {
    private static final String TAG = "RedditCtrl";

    /**
     * A failure to start the auth activity is only logged and never rethrown.
     */
    public static void openRedditAuth(final Activity act) {
        try {
            act.startActivity(new Intent(act, RedditAuthActivity.class));
        } catch (Throwable t) {
            DebugLog.logException(TAG, t);
        }
    }

    public static final class RedditSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override protected Boolean doInBackground(final Void... params) {
            return syncRedditLinks();
        }

        /**
         * syncRedditLinks returns a primitive boolean, so the boxed value is never null when
         * unboxed here.
         */
        @Override protected void onPostExecute(final Boolean shouldUpdate) {
            notifyUpdated(shouldUpdate);
        }

        protected void notifyUpdated(final boolean shouldUpdate) {
            /* Early exit. */
            if (!shouldUpdate) return;

            App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                .putExtra("ninja.sesame.app.extra.DATA", "Reddit links updated"));

            /* Store the persistent data once the link data is all set. */
            App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                .putExtra("ninja.sesame.app.extra.DATA", TAG));
        }
    }

    public static boolean isRedditPackage(final Context ctx, final String pkg) {
        /* Nothing to do. */
        if (pkg == null || StringsKt.isBlank(pkg)) return false;
        try {
            /* Fetch list of the Reddit apps currently installed. */
            final List<Link.AppMeta> redditAppMeta = findRedditAppMetas(ctx);

            /* Does sesame have a Reddit app meta-link with a key whose value matches the given package name? */
            for (final Link.AppMeta appMeta : redditAppMeta) {
                // The key is used as a package name, both here and as the target package of the
                // synthetic intents.
                final String key = LinkUtils.linkKey(appMeta);
                if (TextUtils.equals(key, pkg)) return true;
            }
        } catch (Throwable t) {
            DebugLog.logException(TAG, t);
        }
        return false;
    }

    /** I assume that a 'reddit app' is any APP_META that handles Reddit URLs, yet does not handle "http(s)://zombo.com" URLs.
     ** This naive check, it should be noted, is *very* vulnerable to false positives. */
    public static List<Link.AppMeta> findRedditAppMetas(final Context ctx) {
        final List<Link.AppMeta> ret = new ArrayList<>();

        try {
            final PackageManager pm = ctx.getPackageManager();

            /* Fetch intents which potentially can handle "http(s)://www.reddit.com/..." URLs. */
            final Intent redditIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/r/example/"));
            final List<ResolveInfo> redditRIs = pm.queryIntentActivities(redditIntent, 0);

            /* Accumulate a list of packages which can handle Reddit URLs. */
            final Set<String> exploredPackages = new TreeSet<>();
            // The TreeSet keeps one entry per package even when a package has several matching
            // activities. It also iterates in name order.
            for (final ResolveInfo ri : redditRIs) {
                exploredPackages.add(ri.activityInfo.packageName);
            }

            /* Fetch intents which potentially can handle "http(s)://zombo.com" URLs. */
            final Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://zombo.com"));
            final List<ResolveInfo> urlRIs = pm.queryIntentActivities(urlIntent, 0);

            /* Accumulate a list of packages which can handle non-Reddit URLs. */
            final Set<String> filteredPackages = new TreeSet<>();
            for (final ResolveInfo ri : urlRIs) {
                filteredPackages.add(ri.activityInfo.packageName);
            }

            /* Finally, prune the 'Reddit' package collection so that it excludes known-non-Reddit packages. */
            exploredPackages.removeAll(filteredPackages);

            /* Obtain app-meta links for the remaining Reddit packages. */
            for (final String redditPkg : exploredPackages) {
                final Link link = App.syncManager.get(redditPkg);
                // A package with no APP_META link in syncManager is skipped. An installed app only
                // counts once such a link exists.
                if (link == null || link.getType() != Link.Type.APP_META) continue;
                ret.add((Link.AppMeta)link);
            }
        } catch (Throwable t) {
            /* Catch anything thrown by the app scanner or query. */
            DebugLog.logException(TAG, t);
        }

        /* Sort the list of obtained (if any) app-meta links. */
        Collections.sort(ret, LinkUtils.labelOrder);
        return ret;
    }

    /**
     * Does blocking network work, so it must run off the main thread, as RedditSyncTask does from
     * doInBackground. Returns true only when every page was read and the per-app merge finished.
     * Failures before the per-app loop leave the stored links unchanged.
     */
    public static boolean syncRedditLinks() {
        try {
            /* Find the Reddit app instances currently installed on this device. */
            final List<Link.AppMeta> redditAppMetas = findRedditAppMetas(App.context);
            // This check comes before the network and token steps, so no token refresh or request
            // happens when no matching app is installed.
            if (redditAppMetas.isEmpty()) return false;

            /* No network, no sync. */
            if (!SystemUtils.isNetworkConnected()) return false;

            /* If a refresh token cannot be used to obtain a new set of OAuth 2 credentials,
             * then we have no choice but to postpone this sync.*/
            final String accessToken = INSTANCE.refreshAccessToken();
            if (accessToken == null || StringsKt.isBlank(accessToken)) return false;

            /* Obtain a list of URL API paths which we will query for subreddit data. */
            final LinkedList<String> subredditQueryURLs = new LinkedList<>(Arrays.asList(
                "https://oauth.reddit.com/subreddits/mine/subscriber",
                "https://oauth.reddit.com/subreddits/mine/contributor",
                "https://oauth.reddit.com/subreddits/mine/moderator"
            ));

            /* This will accumulate subreddit info from the endpoints specified by `subredditQueryURLs`. */
            final List<SubredditInfoPack> infoPacks = new ArrayList<>();

            /* Query each URL in the list of subreddit API paths. */
            while (!subredditQueryURLs.isEmpty()) {
                // Any exception on any page ends the whole sync with false. No link has been
                // changed yet, because links are only touched after this loop.
                try {
                    final String queryURL = subredditQueryURLs.removeFirst();

                    /* Query this API endpoint for `Subreddit` data. */
                    final HttpResponse http = HttpUtils.get(
                        queryURL,
                        /* limit: The maximum number of subreddit entries returned by this URL. */
                        new String[]{"limit", "100"},
                        new String[]{"Authorization", "Bearer " + accessToken,
                            "User-Agent", "android:ninja.sesame.app.edge:3.7.0 (by /u/example_dev)"}
                    );

                    /* Abort due to protocol-level errors. First failure aborts everything. */
                    if (http.failed) {
                        DebugLog.logException(TAG, http.error);
                        return false;
                    }

                    /* `response` is the `data` object of the listing: `children` holds the subreddit entries,
                     * `after` is set when there are more pages. */
                    final JsonObject response = JsonParser.parseString(http.body).getAsJsonObject().getAsJsonObject("data");
                    final JsonArray children = response.getAsJsonArray("children");

                    /* Read the subreddit path out of each child's `data.url` field. */
                    for (int i = 0, end = children.size(); i < end; ++i) {
                        final JsonElement childEl = children.get(i);
                        if (childEl.isJsonNull()) continue;
                        final JsonElement subredditDataEl = childEl.getAsJsonObject().get("data");
                        if (subredditDataEl.isJsonNull()) continue;
                        final JsonObject subredditData = subredditDataEl.getAsJsonObject();
                        final JsonElement nameEl = subredditData.get("url");
                        final String subredditName = nameEl.getAsString();
                        final SubredditInfoPack infoPack = new SubredditInfoPack();
                        infoPack.setSubredditPath(subredditName);
                        infoPack.setDisplayLabel(subredditName);
                        infoPack.setIconUrl(null);
                        infoPacks.add(infoPack);
                    }

                    /* If there are more results to page through, the `after` field will give us a token
                     * to do so (as a URL query-param for a follow-up query). */
                    if (response.has("after") && !response.get("after").isJsonNull()) {
                        final String afterToken = response.get("after").getAsString();
                        final Uri.Builder ub = Uri.parse(queryURL).buildUpon();
                        ub.clearQuery();
                        ub.appendQueryParameter("after", afterToken);
                        // The follow-up page goes to the front of the queue. All pages of one
                        // endpoint are read before the next endpoint starts.
                        subredditQueryURLs.addFirst(ub.build().toString());
                    }
                } catch (Throwable t) {
                    DebugLog.logException(TAG, t);
                    return false;
                }
            }

            /* Add `/r/all` as a special case. */
            infoPacks.add(new SubredditInfoPack("/r/all", "/r/all", null));

            /* Navigate each `appMeta` link…
             * and we'll populate (or modify) its list of derived `childIds` so that
             * it matches our subreddit list.
             */
            for (final Link.AppMeta appMeta : redditAppMetas) {
                final String appMetaKey = LinkUtils.linkKey(appMeta);
                if (appMetaKey == null || StringsKt.isBlank(appMetaKey)) continue;

                /* List of `DeepLink`s found as children of this `parent`. */
                final List<Link.DeepLink> childDeepLinks = new ArrayList<>();

                /* Traverse the `parent.childIds` list. */
                for (final String childId : appMeta.childIds) {
                    if (childId == null || StringsKt.isBlank(childId)) continue;
                    final List<String> segments = Uri.parse(childId).getPathSegments();
                    // Only ids with a "subreddit" path segment are collected, which matches the
                    // ids built by buildSubredditDeeplink. Other children of the app link never
                    // enter childDeepLinks, so the merge below cannot remove them.
                    final boolean isSubredditPath = segments != null && segments.contains("subreddit");
                    final Link link = App.syncManager.get(childId);
                    if (!isSubredditPath || link == null || !link.isDeepLink()) continue;
                    childDeepLinks.add((Link.DeepLink)link);
                }

                final List<Link.StaticIntentDeepLink> syntheticDeepLinks = new ArrayList<>();
                for (final SubredditInfoPack infoPack : infoPacks) {
                    /* Create the deep-link id for our synthetic `StaticIntentDeepLink`. */
                    final String infoPackKey = buildSubredditDeeplink(appMetaKey, infoPack.getSubredditPath());

                    /* Create a `StaticIntentDeepLink` from our `SubredditInfoPack` and target package-name. */
                    final Link.StaticIntentDeepLink synDeepLink = new Link.StaticIntentDeepLink(infoPackKey);

                    /* Set the platform-generated properties. */
                    synDeepLink.parentId = appMeta.getId();
                    synDeepLink.iconUri = (infoPack.getIconUrl() == null) ? null : Uri.parse(infoPack.getIconUrl());
                    synDeepLink.displayLabel = infoPack.getDisplayLabel();
                    synDeepLink.searchLabels = null;

                    /* Generate the actual `Intent` URI which this synthetic `DeepLink` will launch
                     * (should look like "https://www.reddit.com/r/SUBREDDIT_NAME_GOES_HERE). */
                    final Intent synIntent = new Intent(Intent.ACTION_VIEW);
                    synIntent.setData(Uri.parse("https://www.reddit.com" + infoPack.getSubredditPath()));
                    synIntent.setPackage(appMetaKey);
                    // With a package set, the "intent:" URI carries the action, data and target
                    // package. Launching it opens that app instead of any handler of the URL.
                    synDeepLink.intentUri = synIntent.toUri(Intent.URI_INTENT_SCHEME);

                    /* Accumulate this link. */
                    syntheticDeepLinks.add(synDeepLink);
                }

                /* Create staging collections for any additions/deletions from this sync operation. */
                final List<Link> toAdd = new ArrayList<>();
                final ArrayList<Link> toRemove = new ArrayList<>();

                /* Compare the new synthetic links with the existing child deep links and fill `toAdd` and `toRemove`. */
                LinkUtils.mergeLinks(syntheticDeepLinks, childDeepLinks, toAdd, toRemove);

                /* Add each of the newly created links to our local `Link` collection. */
                for (final Link synDeepLink : toAdd) {
                    appMeta.childIds.add(synDeepLink.getId());
                    App.syncManager.put(synDeepLink);
                }

                /* Remove each of the no-longer-necessary `DeepLinks` from the local `Link` collection. */
                App.syncManager.removeAll(toRemove);
            }
            return true;
        } catch (Throwable t) {
            DebugLog.logException(TAG, t);
            return false;
        }
    }

    private static final class SubredditInfoPack {

        /** Will look something like, "/r/subreddit", for which the full URL will be, "https://www.reddit.com/r/subreddit" */
        private String subredditPath, displayLabel, iconUrl;

        public SubredditInfoPack(final String subredditPath, final String displayLabel, final String iconUrl) {
            this.subredditPath = subredditPath;
            this.displayLabel = displayLabel;
            this.iconUrl = iconUrl;
        }

        public SubredditInfoPack() {
            this(null, null, null);
        }

        public String getDisplayLabel() {
            return displayLabel;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getSubredditPath() {
            return subredditPath;
        }

        public void setDisplayLabel(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setSubredditPath(String subredditPath) {
            this.subredditPath = subredditPath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubredditInfoPack)) return false;
            final SubredditInfoPack other = (SubredditInfoPack) o;
            return Objects.equals(subredditPath, other.subredditPath)
                && Objects.equals(displayLabel, other.displayLabel)
                && Objects.equals(iconUrl, other.iconUrl);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal packs hash equally. A
            // null field contributes 0, so a pack with all fields null hashes to 0.
            int result = subredditPath == null ? 0 : subredditPath.hashCode();
            result = result * 31 + (displayLabel == null ? 0 : displayLabel.hashCode());
            result = result * 31 + (iconUrl == null ? 0 : iconUrl.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SubredditInfoPack(subredditPath=" + subredditPath + ", displayLabel=" + displayLabel + ", iconUrl=" + iconUrl + ")";
        }
    }

    /**
     * The package becomes the authority, "subreddit" the only path segment, and the subreddit path
     * the fragment. For example, package "com.example.reader" with path "/r/android/" always
     * yields the same id. Repeated syncs therefore produce ids that can be matched against the
     * existing children.
     */
    private static String buildSubredditDeeplink(final String pkg, final String path) {
        /* Build the deep-link id for our synthetic `StaticIntentDeepLink`. */
        return new Uri.Builder()
            .scheme("deeplink")
            .authority(pkg)
            .path("subreddit")
            .fragment(path)
            .build().toString();
    }

    private static String refreshTokenOf(RedditCtrl instance) {
        return instance.loadRefreshToken();
    }

    private RedditCtrl() { }
    public static final RedditCtrl INSTANCE = new RedditCtrl();

    /**
     * Returns null when nothing is stored or the field is absent. JSON parse errors are not caught
     * here and reach the caller.
     */
    private String loadRefreshToken() {
        /* Load the raw Reddit auth data JSON. */
        String data = PrefsUtils.getStringDefault("reddit_auth_granted", null);
        if (data == null) return null;
        final JsonObject dataObj = JsonParser.parseString(data).getAsJsonObject();

        /* Load the refresh token. */
        String refreshToken = null;
        if (dataObj.has("refreshToken")) {
            if (!dataObj.get("refreshToken").isJsonNull()) {
                refreshToken = dataObj.get("refreshToken").getAsString();
            }
        }
        return refreshToken;
    }

    /**
     * Parses the token-exchange response and stores the access token, refresh token and expiry
     * under "reddit_auth_granted". It then broadcasts and posts the delegate to the main thread.
     * An empty result, an error response or an exception returns without running the delegate.
     */
    public static final class TokenExchangeCallback extends ResultCallback {
        private final String logTag = TAG + ".UpdateToken";
        private final ResultCallback callback;

        public TokenExchangeCallback(final ResultCallback withDelegate) {
            this.callback = withDelegate;
        }

        @Override public void run() {
            try {
                if (result == null || StringsKt.isBlank(result)) {
                    DebugLog.logError(logTag, "Failed to exchange Reddit auth code for access token: server returned null");
                    return;
                }

                final JsonObject properJSON = JsonParser.parseString(result).getAsJsonObject();

                /* Try and pick out the access info. */
                if (properJSON.has("error")) {
                    final String err = properJSON.get("error").getAsString();
                    final String errorTemplate = TAG + ".ExchangeToken: Failed to exchange Reddit auth code for access token: err='%s', desc='%s', details='%s'";
                    final String desc = JsonFormatter.getString(properJSON, "error_description", "N/A");
                    final String details = JsonFormatter.getString(properJSON, "error_detail", "N/A");
                    final String message = String.format(Locale.US, errorTemplate, err, desc, details);
                    final JsonObject data = new JsonObject();
                    data.addProperty("url", url);
                    data.addProperty("postParams", requestBody);
                    data.addProperty("respCode", responseCode);
                    data.add("serverResponse", properJSON);
                    DebugLog.dumpDebugData(logTag, message, null, data);
                    return;
                }

                String accessToken = null;
                if (properJSON.has("access_token")) {
                    accessToken = properJSON.get("access_token").getAsString();
                }

                /* NOTE: The server may not provide us with a new `refresh_token` parameter,
                 * in which case we're left to use the refresh token that is already stored. */
                String refreshToken = null;
                if (properJSON.has("refresh_token")) {
                    refreshToken = properJSON.get("refresh_token").getAsString();
                }

                /* `expires_in` is given in seconds. Let's convert it to milliseconds. */
                long expiresOn;
                if (properJSON.has("expires_in")) {
                    final long inSeconds = properJSON.get("expires_in").getAsLong();
                    expiresOn = 1000 * inSeconds;
                } else {
                    expiresOn = 0;
                }

                /* Shave a few minutes off this so that it will be re-queried before the access token really expires,
                 * just to be safe. */
                expiresOn += System.currentTimeMillis();
                // For example, expires_in 3600 gives now + 3,600,000 − 300,000 ms, which is 55
                // minutes ahead. Without expires_in the result is five minutes in the past, so the
                // next refreshAccessToken call treats the token as out of date.
                expiresOn -= 5 * 60 * 1000;

                /* Make sure we're putting a refresh token somewhere, even if the server doesn't provide a new one. */
                final String storedRefreshToken = refreshTokenOf(INSTANCE);
                if (refreshToken == null) {
                    refreshToken = storedRefreshToken;
                }

                /* Write this data. */
                PrefsUtils.putStringDefault("reddit_auth_granted", JsonFormatter.buildJson(
                    "accessToken", accessToken, "refreshToken", refreshToken, "expiresOn", expiresOn));

                /* Notify listeners that the token update is complete. */
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATE")
                    .putExtra("ninja.sesame.app.extra.DATA", "RedditTokenUpdateComplete"));

                /* Run any user-code specified to execute when this function exits. */
                if (callback != null) {
                    App.mainHandler.post(callback);
                }
            } catch (Throwable t) {
                final String msg = "General error";
                DebugLog.dumpDebugData(logTag, msg, t, result);
            }
        }
    }

    /**
     * Returns a usable access token or null. The three loads run outside the try block, so a parse
     * error in the stored JSON reaches the caller. A missing expiry loads as -1, which is always
     * before the current time, so the token counts as out of date.
     */
    public String refreshAccessToken() {
        final String oldToken = loadAccessToken();
        final String refreshToken = loadRefreshToken();
        final long expiresOn = loadExpiresOn();
        final boolean hasToken = !(oldToken == null || StringsKt.isBlank(oldToken));
        final boolean hasRefreshToken = !(refreshToken == null || StringsKt.isBlank(refreshToken));
        final boolean outOfDate = System.currentTimeMillis() > expiresOn;

        /* Lazily tries not to query the server. */
        if (hasToken && !outOfDate) {
            try {
                return loadAccessToken();
            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
                return null;
            }
        }

        try {
            if (!hasRefreshToken) {
                /* If we can't refresh and don't have a valid auth token currently, give up and forget the stored auth data. */
                PrefsUtils.putString2(App.context, "reddit_auth_granted", null);
                return null;
            }

            /* Query the auth server to do our token refresh. */
            final String[] postParams = new String[]{"refresh_token", refreshToken};
            final HttpResponse response = HttpUtils.postForm("https://auth.example/app/auth/reddit_exchange.php", null, null, postParams);

            final String refreshFailedMessage = "Failed to refresh access token: ";
            if (response.failed) {
                DebugLog.logException(TAG, response.error);
                return null;
            }

            /* Read the JSON data returned from the exchange server and report any error it sent. */
            final JsonObject errObj = JsonParser.parseString(response.body).getAsJsonObject();
            if (errObj.has("error")) {
                final String errMsg = errObj.get("error").getAsString();
                final int errCode = JsonFormatter.getInt(errObj, "error_code", -1);
                final String accessDeniedPrefix = "Access denied. ";
                final String errDetail = errCode == 400 ? accessDeniedPrefix : "";
                final String errTemplate = TAG + ".RefreshToken: " + refreshFailedMessage + errDetail + "errCode=%d, errMsg='%s'";
                final String errFinal = String.format(Locale.US, errTemplate, errCode, errMsg);
                final JsonObject errDump = new JsonObject();
                errDump.addProperty("url", response.url);
                // The refresh token is replaced by "<redacted>" so it never reaches the debug
                // dump.
                errDump.addProperty("postParams", TextUtils.join(", ", new String[]{postParams[0], "<redacted>"}));
                errDump.addProperty("respCode", response.statusCode);
                errDump.add("respObj", errObj);
                DebugLog.dumpDebugData(TAG, errFinal, null, errDump);

                /* If the server said the access was denied, we need to get rid of our old refresh token. */
                if (errCode == 400) {
                    PrefsUtils.putString2(App.context, "reddit_auth_granted", null);
                }
                return null;
            }

            /* Pick the new access data out of the server's response. */
            final String newToken = errObj.has("access_token") ? errObj.get("access_token").getAsString() : null;
            final String newRefreshToken = errObj.has("refresh_token") ? errObj.get("refresh_token").getAsString() : null;
            final long newExpiresOn;
            if (errObj.has("expires_in")) {
                final long inSeconds = errObj.get("expires_in").getAsLong();
                // For example, expires_in 3600 gives now + 3,600,000 − 300,000 ms: the same
                // five-minute margin as TokenExchangeCallback.
                newExpiresOn = System.currentTimeMillis() + (1000 * inSeconds) - 5 * 60 * 1000;
            } else {
                // The old expiry is kept. This path runs when that expiry has passed or no token
                // was stored, so usually the next call refreshes again.
                newExpiresOn = expiresOn;
            }

            /* Store our new access data. */
            PrefsUtils.putStringDefault("reddit_auth_granted", JsonFormatter.buildJson(
                "accessToken", newToken,
                "refreshToken", (newRefreshToken == null) ? refreshToken : newRefreshToken,
                "expiresOn", newExpiresOn));
        } catch (Throwable t) {
            DebugLog.logException(TAG, t);
            return null;
        }
        // Reads back what was just stored. The result is null when the response held no
        // access_token.
        return loadAccessToken();
    }

    private long loadExpiresOn() {
        /* Load the raw Reddit auth data JSON. */
        String data = PrefsUtils.getStringDefault("reddit_auth_granted", null);
        // -1 stands for no stored expiry. Any current time is greater, so refreshAccessToken
        // always treats it as expired.
        if (data == null) return -1L;
        final JsonObject dataObj = JsonParser.parseString(data).getAsJsonObject();

        /* Load the expiry time. */
        long expiresOn = -1L;
        if (dataObj.has("expiresOn")) {
            if (!dataObj.get("expiresOn").isJsonNull()) {
                expiresOn = dataObj.get("expiresOn").getAsLong();
            }
        }
        return expiresOn;
    }

    /**
     * Returns null when nothing is stored or the field is absent. Parse errors reach the caller.
     */
    private String loadAccessToken() {
        /* Load the raw Reddit auth data JSON. */
        String data = PrefsUtils.getStringDefault("reddit_auth_granted", null);
        if (data == null) return null;
        final JsonObject dataObj = JsonParser.parseString(data).getAsJsonObject();

        /* Load the access token. */
        String accessToken = null;
        if (dataObj.has("accessToken")) {
            if (!dataObj.get("accessToken").isJsonNull()) {
                accessToken = dataObj.get("accessToken").getAsString();
            }
        }
        return accessToken;
    }
}
