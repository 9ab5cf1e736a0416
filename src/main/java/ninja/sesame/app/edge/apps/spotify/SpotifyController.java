/*
 * Connects the app to a user's Spotify account and turns the account's saved albums, followed
 * artists and playlists into deep links held by the sync manager. OAuth tokens live in one
 * preferences entry, "spotify_auth_granted", as a JSON object with accessToken, refreshToken and
 * expiresOn; the getters reread it on every call, and ensureAccessToken refreshes it through a
 * blocking POST when the token is missing or past its expiry. syncLibrary needs a valid token and
 * a registered app meta link, pages through the three Web API lists, and merges the result into
 * the stored links only after all three succeed. AuthCodeExchange stores tokens from an exchange
 * response and can start LibrarySyncTask or a retried ApiRequest, while SpotifyUpdateWorker runs
 * the same sync from WorkManager.
 */
package ninja.sesame.app.edge.apps.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.background.HttpUtils;
import app.core.App;
import app.core.DebugLog;
import app.links.LinkUtils;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;

import org.apache.commons.io.IOUtils;

/** Sync library data for Spotify */
public class SpotifyController {

    /**
     * One value serves as the installed-app check, the sync manager key of the app meta link, the
     * authority and parent id of every created link, and the package the view intents are bound
     * to.
     */
    private static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";

    /**
     * Returns false without opening anything when the Spotify app isn't installed. Otherwise it
     * launches the SDK login activity, and the outcome comes back to the activity's result handler
     * tagged with request_id. The CODE response type means the result carries an authorization
     * code rather than a token, which still has to be exchanged for tokens.
     */
    public static boolean authorize(Activity activity, int request_id) {
        if (!SystemUtils.isPackageInstalled(SPOTIFY_PACKAGE_NAME)) { return false; }

        // The same redirect URI is sent again as redirect_uri in both refresh-token exchanges
        // below.
        final AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
            "",
            AuthorizationResponse.Type.CODE,
            "sesame://com.spotify.music/callback/oauth2"
        );

        // Read-only scopes covering the saved library, followed artists and private or
        // collaborative playlists: the three lists that syncLibrary reads.
        final String[] scopes = new String[] {
            "playlist-read-private",
            "playlist-read-collaborative",
            "user-library-read",
            "user-follow-read"
        };
        builder.setScopes(scopes);

        final AuthorizationRequest request = builder.build();
        AuthorizationClient.openLoginActivity(activity, request_id, request);

        return true;
    }

    /**
     * Sync the user's albums, followed artists and playlists from Spotify.
     *
     * WARNING: BLOCKING METHOD, uses the current thread for HTTP communication
     *
     * @return True if successful, False otherwise
     */
    public static boolean syncLibrary() {
        // The outer catch turns any unexpected exception into false, so the worker and
        // LibrarySyncTask only ever see a boolean.
        try {
            final Context c = App.context;

            // The app meta link must already be registered; at the end, the id of each newly added
            // link is appended to its childIds.
            final Link.AppMeta app_meta = (Link.AppMeta) App.syncManager.get(SPOTIFY_PACKAGE_NAME);
            if (app_meta == null) {
                DebugLog.logInfo("SpotifyCtrl: failed to get app meta link for %s", SPOTIFY_PACKAGE_NAME);
                return false;
            }

            if (!SystemUtils.isNetworkConnected()) {
                DebugLog.logInfo("SpotifyCtrl: no connection for Spotify API update");
                return false;
            }

            // May block on a refresh POST. A null or empty token means there is no usable
            // authorization, and in the no-refresh-token case the stored auth has already been
            // cleared.
            final String token = ensureAccessToken(c);
            if (TextUtils.isEmpty(token)) { return false; }

            // Links from all three sections collect here, and nothing is written to the sync
            // manager until every section has finished. A failure in any section returns false and
            // leaves the existing links unchanged.
            final List<Link> added_links = new ArrayList<>();

            // Fetch a user's albums
            try {
                // Follows each page's "next" URL until it is absent or null. For example, 120
                // saved albums at a limit of 50 take three requests.
                String next_uri = "https://api.spotify.com/v1/me/albums";
                while (next_uri != null) {
                    final Uri.Builder uri_b = Uri.parse(next_uri).buildUpon();

                    // If the URL already defines a market and limit, keep those
                    // Otherwise, provide suitable defaults
                    final Uri next_uri_u = uri_b.build();
                    // Later pages come from the server's "next" URL and already carry their
                    // parameters. Without this check, Uri.Builder would append a second market and
                    // limit to every page after the first.
                    final Set<String> query_params = next_uri_u.getQueryParameterNames();

                    if (!query_params.contains("market")) {
                        uri_b.appendQueryParameter("market", Locale.getDefault().getCountry());
                    }
                    if (!query_params.contains("limit")) {
                        uri_b.appendQueryParameter("limit", "50");
                    }

                    final String url = uri_b.build().toString();

                    // The bearer token obtained once at the start is reused for every page of all
                    // three sections.
                    final HttpUtils.HttpResponse response = HttpUtils.get(
                        url,
                        null,
                        new String[] { "Authorization", "Bearer " + token }
                    );
                    // A single failed page aborts the whole sync and drops whatever links were
                    // gathered so far.
                    if (response.failed) {
                        DebugLog.logInfo("SpotifyCtrl: URL error: %d : %s", response.statusCode, response.body);
                        DebugLog.logException("SpotifyCtrl", response.error);
                        return false;
                    }

                    // An empty body counts as a failure too, because there would be nothing to
                    // parse or page through.
                    if (TextUtils.isEmpty(response.body)) {
                        DebugLog.logInfo("WARN: unable to contact Spotify server to get user's albums");
                        return false;
                    }

                    // A body that isn't a JSON object, or lacks an "items" array, throws here or
                    // at the loop. The section catch then reports false.
                    final JsonObject root = new JsonParser().parse(response.body).getAsJsonObject();
                    final JsonArray items = root.getAsJsonArray("items");

                    // Only UnsupportedOperationException and JsonParseException are logged and
                    // skipped per item. Any other exception from an item goes to the section's
                    // catch and ends the sync with false.
                    for (int i = 0; i < items.size(); i++) {
                        try {
                            final JsonElement item = items.get(i);
                            if (item.isJsonNull()) { continue; }
                            final JsonObject item_o = item.getAsJsonObject();

                            // Each saved item wraps the album object
                            final JsonObject album = item_o.get("album").getAsJsonObject();
                            final JsonArray artists_a = album.get("artists").getAsJsonArray();
                            final String name = album.get("name").getAsString();

                            final Link.StaticIntentDeepLink l = createDeepLink(
                                "album",
                                false,
                                name,
                                album.get("uri").getAsString(),
                                c.getString(R.string.spotify_album_label, name, artists_a.get(0).getAsJsonObject().get("name").getAsString()),
                                findImageUrl(album.get("images").getAsJsonArray())
                            );

                            added_links.add(l);
                        } catch (UnsupportedOperationException | JsonParseException e) {
                            DebugLog.logInfo("SpotifyCtrl: failed to parse Spotify album item");
                            DebugLog.logException("SpotifyCtrl", e);
                        }
                    }

                    // Get the next page URL, if present
                    final JsonElement next_item = root.get("next");
                    // The last page may omit "next" or set it to JSON null; either one ends the
                    // loop.
                    if (next_item == null || next_item.isJsonNull()) {
                        next_uri = null;
                    } else {
                        next_uri = next_item.getAsString();
                    }
                }
            } catch (Throwable e) {
                DebugLog.logException("SpotifyCtrl", e);
                return false;
            }

            // Get the user's followed artists
            try {
                // Unlike albums and playlists, this response nests the page inside an "artists"
                // object, so both items and next are read from that wrapper.
                String next_uri = "https://api.spotify.com/v1/me/following?type=artist";
                while (next_uri != null) {
                    final Uri.Builder uri_b = Uri.parse(next_uri).buildUpon();

                    final Uri next_uri_u = uri_b.build();
                    final Set<String> query_params = next_uri_u.getQueryParameterNames();

                    if (!query_params.contains("market")) {
                        uri_b.appendQueryParameter("market", Locale.getDefault().getCountry());
                    }
                    if (!query_params.contains("limit")) {
                        uri_b.appendQueryParameter("limit", "50");
                    }

                    final String url = uri_b.build().toString();

                    final HttpUtils.HttpResponse response = HttpUtils.get(
                        url,
                        null,
                        new String[] { "Authorization", "Bearer " + token }
                    );
                    if (response.failed) {
                        DebugLog.logInfo("SpotifyCtrl: URL error: %d : %s", response.statusCode, response.body);
                        DebugLog.logException("SpotifyCtrl", response.error);
                        return false;
                    }

                    if (TextUtils.isEmpty(response.body)) {
                        DebugLog.logInfo("WARN: unable to contact Spotify server to get user's artists");
                        return false;
                    }

                    final JsonObject root = new JsonParser().parse(response.body).getAsJsonObject();
                    final JsonObject artist_wrapper = root.get("artists").getAsJsonObject();
                    final JsonArray items = artist_wrapper.getAsJsonArray("items");

                    for (int i = 0; i < items.size(); i++) {
                        try {
                            final JsonElement item = items.get(i);
                            if (item.isJsonNull()) { continue; }
                            final JsonObject artist = item.getAsJsonObject();

                            final String name = artist.get("name").getAsString();

                            // Artists and playlists use their own name as the display label, with
                            // no extra formatting.
                            final Link.StaticIntentDeepLink l = createDeepLink(
                                "artist",
                                false,
                                name,
                                artist.get("uri").getAsString(),
                                name,
                                findImageUrl(artist.get("images").getAsJsonArray())
                            );

                            added_links.add(l);
                        } catch (UnsupportedOperationException  |  JsonParseException e) {
                            DebugLog.logInfo("SpotifyCtrl: failed to parse Spotify artist item");
                            DebugLog.logException("SpotifyCtrl", e);
                        }
                    }

                    // Get the next page URL, if present
                    final JsonElement next_item = artist_wrapper.get("next");
                    if (next_item == null || next_item.isJsonNull()) {
                        next_uri = null;
                    } else {
                        next_uri = next_item.getAsString();
                    }
                }
            } catch (Throwable e) {
                DebugLog.logException("SpotifyCtrl", e);
                return false;
            }

            // Get the user's playlists
            try {
                // Same paging and per-item handling as the album section, reading playlist objects
                // straight from "items".
                String next_uri = "https://api.spotify.com/v1/me/playlists";
                while (next_uri != null) {
                    final Uri.Builder uri_b = Uri.parse(next_uri).buildUpon();

                    final Uri next_uri_u = uri_b.build();
                    final Set<String> query_params = next_uri_u.getQueryParameterNames();

                    if (!query_params.contains("market")) {
                        uri_b.appendQueryParameter("market", Locale.getDefault().getCountry());
                    }
                    if (!query_params.contains("limit")) {
                        uri_b.appendQueryParameter("limit", "50");
                    }

                    final String url = uri_b.build().toString();

                    final HttpUtils.HttpResponse response = HttpUtils.get(
                        url,
                        null,
                        new String[] { "Authorization", "Bearer " + token }
                    );
                    if (response.failed) {
                        DebugLog.logInfo("SpotifyCtrl: URL error: %d : %s", response.statusCode, response.body);
                        DebugLog.logException("SpotifyCtrl", response.error);
                        return false;
                    }

                    if (TextUtils.isEmpty(response.body)) {
                        DebugLog.logInfo("WARN: unable to contact Spotify server to get user's playlists");
                        return false;
                    }

                    final JsonObject root = new JsonParser().parse(response.body).getAsJsonObject();
                    final JsonArray items = root.getAsJsonArray("items");

                    for (int i = 0; i < items.size(); i++) {
                        try {
                            final JsonElement item = items.get(i);
                            if (item.isJsonNull()) { continue; }
                            final JsonObject playlist = item.getAsJsonObject();

                            final String name = playlist.get("name").getAsString();

                            final Link.StaticIntentDeepLink l = createDeepLink(
                                "playlist",
                                false,
                                name,
                                playlist.get("uri").getAsString(),
                                name,
                                findImageUrl(playlist.get("images").getAsJsonArray())
                            );

                            added_links.add(l);
                        } catch (UnsupportedOperationException  |  JsonParseException e) {
                            DebugLog.logInfo("SpotifyCtrl: failed to parse Spotify playlist item");
                            DebugLog.logException("SpotifyCtrl", e);
                        }
                    }

                    // Get the next page URL, if present
                    final JsonElement next_item = root.get("next");
                    if (next_item == null || next_item.isJsonNull()) {
                        next_uri = null;
                    } else {
                        next_uri = next_item.getAsString();
                    }
                }
            } catch (Throwable e) {
                DebugLog.logException("SpotifyCtrl", e);
                return false;
            }

            // These are the deep links currently stored under the Spotify package, the other side
            // of the merge.
            final List<Link.DeepLink> current_links = App.syncManager.gatherDeepLinks(SPOTIFY_PACKAGE_NAME);

            // Leave app components and user links out of the merge
            final Iterator<Link.DeepLink> i = current_links.iterator();
            while (i.hasNext()) {
                final Link.DeepLink l = i.next();
                final boolean is_app_component = l.getType() == Link.Type.APP_COMPONENT;
                final boolean is_user = LinkUtils.isUserLink(l);
                // Links that are neither kind stay in the list and take part in the merge.
                if (!is_app_component && !is_user) { continue; }

                i.remove();
            }

            final List<Link> to_add = new ArrayList<>();
            final List<Link> to_remove = new ArrayList<>();

            // Merge the fetched links with the existing ones
            LinkUtils.mergeLinks(
                added_links,
                current_links,
                to_add,
                to_remove
            );

            // Each link in to_add is stored and its id registered as a child of the app meta link.
            // The links in to_remove are removed in one call afterwards.
            for (final Link l : to_add) {
                app_meta.childIds.add(l.getId());
                App.syncManager.put(l);
            }
            App.syncManager.removeAll(to_remove);

            return true;
        } catch (Throwable e) {
            DebugLog.logException("SpotifyCtrl", e);
            return false;
        }
    }

    /** Return the URL of the last "image" object in the array that has a non-empty URL, or null */
    public static String findImageUrl(final JsonArray images) {
        // A null array gives null, so callers can pass an absent "images" straight through.
        if (images == null) { return null; }

        // The scan runs from the end, so the last usable entry wins. For [{url:"a"}, {url:""}] it
        // skips the empty one and returns "a". Non-object entries and missing, null or empty urls
        // are skipped.
        for (int i = images.size() - 1; i >= 0; i--) {
            final JsonElement img = images.get(i);
            if (img == null || !img.isJsonObject()) { continue; }
            final JsonObject img_o = img.getAsJsonObject();

            if (!img_o.has("url")) { continue; }

            // has() is true for an explicit JSON null. This check keeps getAsString from throwing
            // on it.
            if (img_o.get("url") == null || img_o.get("url").isJsonNull()) { continue; }
            final String img_url = img_o.get("url").getAsString();
            if (!TextUtils.isEmpty(img_url)) { return img_url; }
        }

        return null;
    }

    /** Create a DeepLink for a Spotify resource with the given metadata */
    public static Link.StaticIntentDeepLink createDeepLink(
        final String path_type,
        final boolean is_user,
        final String name,
        final String uri,
        final String label,
        final String icon_url
    ) {
        final Uri deep_link_uri = new Uri.Builder()
            .scheme("deeplink")
            .authority(SPOTIFY_PACKAGE_NAME)
            .encodedPath(is_user ? "user" : "content")
            .appendEncodedPath(path_type)
            // URL-encode name
            .appendEncodedPath(Uri.encode(name))
            .encodedFragment(uri)
            .build();

        // The URI string built above is passed to the link constructor, which is how equal
        // resources produce equal links on each sync.
        final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(deep_link_uri.toString());
        link.parentId = SPOTIFY_PACKAGE_NAME;
        // A null or empty icon_url leaves the link without an icon, instead of holding an empty
        // Uri.
        link.iconUri = TextUtils.isEmpty(icon_url) ? null : Uri.parse(icon_url);
        link.displayLabel = label;
        link.searchLabels = null;
        // Stored as an intent: scheme string that views the spotify: URI and is bound to the
        // Spotify package, so opening the link goes to that app.
        link.intentUri = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(uri)
        )
            .setPackage(SPOTIFY_PACKAGE_NAME)
            .toUri(Intent.URI_INTENT_SCHEME);

        return link;
    }

    /** Get the refreshToken string out of OAuth info */
    private static String getRefreshToken() {
        // Any parse failure, missing key or JSON null gives null, so callers only have to check
        // for empty.
        try {
            final String json = PrefsUtils.getStringDefault("spotify_auth_granted", null);
            if (json == null) { return null; }

            final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("refreshToken")) { return null; }
            if (root.get("refreshToken").isJsonNull()) { return null; }

            return root.get("refreshToken").getAsString();
        } catch (Throwable e) {
            DebugLog.logException("SpotifyCtrl", e);
            return null;
        }
    }

    /** Get the accessToken string out of OAuth info */
    private static String getAccessToken() {
        try {
            final String json = PrefsUtils.getStringDefault("spotify_auth_granted", null);
            if (json == null) { return null; }

            final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("accessToken")) { return null; }
            if (root.get("accessToken").isJsonNull()) { return null; }

            return root.get("accessToken").getAsString();
        } catch (Throwable e) {
            DebugLog.logException("SpotifyCtrl", e);
            return null;
        }
    }

    /** Get the timestamp when the OAuth token expires */
    private static long getTokenExpiry() {
        // Returns -1 when there is no usable expiry. Since the current time is always greater,
        // ensureAccessToken then treats the token as expired and refreshes.
        try {
            final String json = PrefsUtils.getStringDefault("spotify_auth_granted", null);
            if (json == null) { return -1; }

            final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("expiresOn")) { return -1; }
            if (root.get("expiresOn").isJsonNull()) { return -1; }

            return root.get("expiresOn").getAsLong();
        } catch (Throwable e) {
            DebugLog.logException("SpotifyCtrl", e);
            return -1;
        }
    }

    /** Ensure the Spotify access token is accessible and updated */
    public static String ensureAccessToken(final Context c) {
        // Reads the stored token, refresh token and expiry, then refreshes when the access token
        // is empty or expired. It returns the access token as stored afterwards, or null on any
        // failure.
        final String access_token = getAccessToken();
        final String refresh_token = getRefreshToken();
        final long expiry = getTokenExpiry();

        final boolean at_invalid = TextUtils.isEmpty(access_token);
        final boolean rt_invalid = TextUtils.isEmpty(refresh_token);
        final boolean expired = System.currentTimeMillis() > expiry;

        // If the access token is no longer valid, try to update it with the refresh token
        // (use current thread)
        if (at_invalid || expired) {
            try {
                // Without a refresh token the stored authorization can't be renewed, so the whole
                // entry is cleared and the user must authorize again.
                if (rt_invalid) {
                    // There is no refresh token, so remove the auth storage
                    PrefsUtils.putString2(c, "spotify_auth_granted", null);
                    return null;
                }

                // Blocking POST to the app's token-exchange endpoint on the calling thread, which
                // is why syncLibrary and performRequest must not run on the main thread.
                final HttpUtils.HttpResponse response = HttpUtils.postForm(
                    "https://backend.example/app/auth/spotify_exchange.php", null, null,
                    new String[] {
                        "refresh_token", refresh_token,
                        "redirect_uri", "sesame://com.spotify.music/callback/oauth2"
                    }
                );
                // On a failed request the stored auth is kept unchanged, so the next call tries
                // the refresh again.
                if (response.failed) {
                    DebugLog.logException("SpotifyCtrl", response.error);
                    return null;
                }

                // An empty or non-JSON body throws here and is caught below, returning null with
                // the stored auth unchanged.
                final JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
                final String new_access_token = json.has("access_token") ? json.get("access_token").getAsString() : null;
                // The server may leave out refresh_token. In that case the previous one is reread
                // from preferences before the entry is overwritten, so it isn't lost.
                final String new_refresh_token = json.has("refresh_token") ? json.get("refresh_token").getAsString() : null;

                // API returns number of *seconds* the token is valid for
                final long expires_in_ms = json.has("expires_in") ? (json.get("expires_in").getAsLong() * 1000L) : 0;
                // Subtract a 5 minute buffer from the expiry time
                final long expires_on = System.currentTimeMillis() + expires_in_ms - (5  * 60 * 1000);

                PrefsUtils.putString2(
                    c,
                    "spotify_auth_granted",
                    JsonFormatter.buildJson(
                        "accessToken", new_access_token,
                        "refreshToken", new_refresh_token != null ? new_refresh_token : getRefreshToken(),
                        "expiresOn", expires_on
                    )
                );
            } catch (Throwable e) {
                DebugLog.logException("SpotifyCtrl", e);
                return null;
            }
        }

        // Rereads from preferences, so the returned token is whatever the refresh stored.
        return getAccessToken();
    }

    /** Makes requests to Spotify servers, follows access token refresh requests as necessary */
    public static class ApiRequest extends HttpUtils.BaseTask {

        private String[] args = null;
        private HttpUtils.ResultCallback callback = null;
        private boolean deliver_result = true;

        private boolean refresh_after = false;
        private String access_token = null;
        private String refresh_token = null;

        /**
         * Runs on the AsyncTask background thread, where the blocking token check and connection
         * in performRequest are allowed. onPostExecute then hands the body to onResult on the main
         * thread.
         */
        @Override
        protected String doInBackground(String... params) {
            return performRequest(params);
        }

        @Override
        protected void onPostExecute(String o) {
            onResult(o);
        }

        /**
         * The callback is kept here as well as in the base task so that a retried request can be
         * built with the same recipient.
         */
        public ApiRequest(HttpUtils.ResultCallback callback) {
            super(callback);
            this.callback = callback;
        }

        /**
         * params[0] is the base URL and the rest are name/value pairs, for example (url, "q", "x",
         * "type", "album"). An odd count indexes past the end, and the catch below turns that into
         * a null result.
         */
        protected String performRequest(final String... params) {
            // This method must be blocking.

            HttpURLConnection c = null;
            InputStream in = null;

            // Ensure there is a current access token, using the current thread
            access_token = ensureAccessToken(App.context);
            // If we don't have an access token, we can't build the request
            if (TextUtils.isEmpty(access_token)) {
                // Returning null before the try means no connection is opened when there is no
                // token.
                return null;
            }

            try {
                final Uri.Builder uri_b = Uri.parse(params[0]).buildUpon();
                // Add whatever parameters were provided
                for (int i = 1; i < params.length; i += 2) {
                    uri_b.appendQueryParameter(params[i], params[i + 1]);
                }

                // If the URL already defines a market and limit, keep those
                // Otherwise, provide suitable defaults
                final Uri next_uri_u = uri_b.build();
                final Set<String> query_params = next_uri_u.getQueryParameterNames();
                if (!query_params.contains("market")) {
                    // The market is added only when the default locale's country is made of
                    // letters only. A numeric region such as "419" or an empty country gives no
                    // market parameter, which leaves the server to use its own default.
                    String country = Locale.getDefault().getCountry();
                    final boolean non_alpha_found = !org.apache.commons.lang3.StringUtils.isAlpha(country);
                    if (!TextUtils.isEmpty(country) && !non_alpha_found) {
                        uri_b.appendQueryParameter("market", country);
                    }
                }
                if (!query_params.contains("limit")) {
                    uri_b.appendQueryParameter("limit", "50");
                }

                // Also records the final URL in the base task's url field.
                final String url = this.url = uri_b.build().toString();
                final URL u = new URL(HttpUtils.mapAddress(url));
                c = (HttpURLConnection) u.openConnection();

                if (access_token != null) {
                    c.setRequestProperty("Authorization", "Bearer " + access_token);
                }

                // getInputStream() throws an IOException for error status codes,
                // in that case read the error response from the error stream
                try {
                    in = c.getInputStream();
                    responseCode = c.getResponseCode();
                } catch (IOException e) {
                    in = c.getErrorStream();
                    responseCode = c.getResponseCode();
                }

                return StringUtils.readStream(in);
            } catch (Throwable e) {
                DebugLog.logInfo("SpotifyCtrl.ApiRequest: Failed to communicate with Spotify server");
                DebugLog.logException("SpotifyCtrl", e);
            } finally {
                IOUtils.closeQuietly(in);
                if (c != null) { c.disconnect(); }
            }

            return null;
        }

        /**
         * When refresh_after is set, this posts a refresh-token exchange. Its AuthCodeExchange
         * stores the new tokens and then posts a RetryRequestTask, which repeats the request with
         * the same arguments and callback. deliver_result decides separately whether this response
         * reaches the callback.
         */
        protected void onResult(final String response) {
            if (refresh_after) {
                // Get a new access token, then retry the request with the same arguments
                final HttpUtils.ResultCallback new_async_task = new RetryRequestTask(
                    args,
                    callback
                );
                new HttpUtils.PostParamsTask(new AuthCodeExchange(false, new_async_task))
                    .execute(new String[] {
                        "https://backend.example/app/auth/spotify_exchange.php",
                        "refresh_token", refresh_token,
                        "redirect_uri", "sesame://com.spotify.music/callback/oauth2"
                    });
            }

            if (deliver_result) {
                super.onPostExecute(response);
            }
        }

        /**
         * Holds the arguments and callback needed to run the same request again once the exchange
         * has stored new tokens.
         */
        private class RetryRequestTask extends HttpUtils.ResultCallback {
            private String[] args = null;
            private HttpUtils.ResultCallback callback = null;

            public RetryRequestTask(final String[] request_args, final HttpUtils.ResultCallback to_call_back) {
                args = request_args;
                callback = to_call_back;
            }

            @Override
            public void run() {
                // A new task is needed because an AsyncTask can execute only once. The new request
                // calls ensureAccessToken itself and picks up the freshly stored token.
                new ApiRequest(callback).execute(args);
            }
        }
    }

    /**
     * Handles a token-exchange response held in the inherited result field. On success it stores
     * the tokens, announces the change, and can start a library sync or a follow-up callback.
     */
    public static class AuthCodeExchange extends HttpUtils.ResultCallback {

        private boolean syncLibrary;
        private HttpUtils.ResultCallback callback;

        /**
         * With this constructor no follow-up callback runs after the tokens are stored.
         */
        public AuthCodeExchange(final boolean sync_library_after) {
            syncLibrary = sync_library_after;
            callback = null;
        }

        public AuthCodeExchange(final boolean sync_library_after, final HttpUtils.ResultCallback to_call_back) {
            syncLibrary = sync_library_after;
            callback = to_call_back;
        }

        @Override
        public void run() {
            try {
                // The response is empty if the exchange failed
                if (TextUtils.isEmpty(result)) {
                    DebugLog.logInfo("ERROR: could not exchange Spotify auth code for access token: server returned null");
                    return;
                }

                final JsonObject root = JsonParser.parseString(result).getAsJsonObject();
                // An error response is logged with its description and detail, and nothing is
                // stored. The follow-up callback and library sync don't run either.
                if (root.has("error")) {
                    DebugLog.logInfo(
                        "ERROR: could not exchange spotify auth code for access token: err='%s', desc='%s', details='%s'",
                        root.get("error").getAsString(),
                        JsonFormatter.getString(root, "error_description", ""),
                        JsonFormatter.getString(root, "error_detail", "")
                    );
                    return;
                }

                final String access_token = root.has("access_token") ? root.get("access_token").getAsString() : null;
                final String refresh_token = root.has("refresh_token") ? root.get("refresh_token").getAsString() : null;

                // API returns number of seconds access_token is valid for
                final long expires_in_ms = root.has("expires_in") ? (root.get("expires_in").getAsLong() * 1000L) : 0;
                // Subtract a 5 minute buffer from the expiry time
                final long expires_on = System.currentTimeMillis() + expires_in_ms - (5  * 60 * 1000);

                // Read before the entry is overwritten, so an exchange that returns no
                // refresh_token keeps the earlier one.
                final String existing_refresh_token = getRefreshToken();

                PrefsUtils.putStringDefault(
                    "spotify_auth_granted",
                    JsonFormatter.buildJson(
                        "accessToken", access_token,
                        "refreshToken", refresh_token != null ? refresh_token : existing_refresh_token,
                        "expiresOn", expires_on
                    )
                );

                // A local broadcast that lets listeners react once new tokens are stored.
                App.broadcastManager.sendBroadcast(
                    new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATE")
                        .putExtra("ninja.sesame.app.extra.DATA", "SpotifyTokenRefreshComplete")
                );

                if (syncLibrary) {
                    // The serial executor runs this sync one after another with other serially
                    // executed AsyncTasks, not in parallel with them.
                    new LibrarySyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }

                if (callback != null) {
                    // The callback is posted to the main thread and only after the tokens are
                    // saved. For a RetryRequestTask, that is what launches the retried request.
                    App.mainHandler.post(callback);
                }
            } catch (Throwable ex) {
                DebugLog.logException("SpotifyCtrl", ex);
            }
        }
    }

    public static class SpotifyUpdateWorker extends Worker {
        public SpotifyUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            // Runs the blocking sync on WorkManager's background thread. A failed sync asks for a
            // retry. From the fourth run on, the attempt count passes 2 and success is reported
            // regardless, so the work stops.
            if (syncLibrary() || getRunAttemptCount() > 2) {
                return Result.success();
            } else {
                return Result.retry();
            }
        }
    }

    public static class LibrarySyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... in) {
            return fetchLibrary(in);
        }

        @Override
        protected void onPostExecute(Boolean r) {
            handleLibraryResult(r);
        }

        /**
         * The fetch and result steps are separate protected methods so that subclasses can change
         * either one without overriding the AsyncTask callbacks.
         */
        protected Boolean fetchLibrary(Void... in) {
            // Time to get the user's Spotify library
            return syncLibrary();
        }

        protected void handleLibraryResult(Boolean result) {
            // A successful sync sends a local broadcast that link data changed, plus an app-wide
            // broadcast asking for the data to be stored persistently. A failure is only logged.
            if (result) {
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "Spotify links updated"));
                App.context.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
            } else {
                DebugLog.logInfo("SpotifyCtrl: failed to fetch user library from Spotify API");
            }
        }
    }

    /** The URL with the given name/value pairs appended as query parameters */
    public static String buildRequestUrl(final String url, final String... params) {
        // A trailing name without a value is dropped by the i + 1 check. For example, (url, "q",
        // "x", "type") gives only q=x. Uri.Builder encodes each name and value.
        final Uri.Builder uri_b = Uri.parse(url).buildUpon();
        for (int i = 0; i + 1 < params.length; i += 2) {
            uri_b.appendQueryParameter(params[i], params[i + 1]);
        }
        return uri_b.build().toString();
    }

    /**
     * Parse a Web API search response: each result type ("albums", "artists", ...) holds a page
     * of items. Items that can't be read are skipped.
     */
    public static ArrayList<SearchResult> parseSearchResults(final String json) {
        final ArrayList<SearchResult> results = new ArrayList<>();
        // A body that isn't a JSON object throws here to the caller. After that, each top-level
        // key is tried as a result page, and non-object values or pages without "items" are
        // skipped.
        final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        for (final String key : root.keySet()) {
            final JsonElement page = root.get(key);
            if (page == null || !page.isJsonObject() || !page.getAsJsonObject().has("items")) { continue; }
            final JsonArray items = page.getAsJsonObject().getAsJsonArray("items");
            for (int i = 0; i < items.size(); i++) {
                try {
                    final JsonElement item = items.get(i);
                    if (item == null || !item.isJsonObject()) { continue; }
                    final JsonObject item_o = item.getAsJsonObject();

                    // tracks have no images of their own, their album does
                    JsonArray images = item_o.has("images") && item_o.get("images").isJsonArray() ? item_o.getAsJsonArray("images") : null;
                    // Falls back to the album's images when the item has none of its own. If
                    // neither has any, the icon is null.
                    if (images == null && item_o.has("album") && item_o.get("album").isJsonObject()) {
                        final JsonObject album = item_o.getAsJsonObject("album");
                        images = album.has("images") && album.get("images").isJsonArray() ? album.getAsJsonArray("images") : null;
                    }

                    results.add(new SearchResult(
                        item_o.get("type").getAsString(),
                        item_o.get("name").getAsString(),
                        item_o.get("uri").getAsString(),
                        findImageUrl(images)
                    ));
                } catch (UnsupportedOperationException | IllegalStateException | NullPointerException e) {
                    DebugLog.logException("SpotifyCtrl", e);
                }
            }
        }
        return results;
    }

    /** One item of a Web API search */
    public static class SearchResult {
        /**
         * Plain immutable values: all four fields are set once in the constructor and only read
         * through getters.
         */
        private final String type;
        private final String name;
        private final String contentUri;
        private final String iconUrl;

        public SearchResult(final String type, final String name, final String contentUri, final String iconUrl) {
            this.type = type;
            this.name = name;
            this.contentUri = contentUri;
            this.iconUrl = iconUrl;
        }

        /** "album", "artist", "playlist", "track", "show" or "episode" */
        public String getType() { return type; }

        public String getName() { return name; }

        /** The spotify: URI of the item */
        public String getContentUri() { return contentUri; }

        public String getIconUrl() { return iconUrl; }
    }
}
