package ninja.sesame.app.edge.apps.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.work.r;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.p;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.bg.Http;
import ninja.sesame.app.edge.utils.Connectivity;
import ninja.sesame.app.edge.utils.Prefs;
import ninja.sesame.app.edge.utils.TextFormat;
import ninja.sesame.app.edge.json.JsonUtils;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.models.Link;

import org.apache.commons.b.g;
import org.apache.commons.io.IOUtils;

/** Sync library data for Spotify */
public class SpotifyController {

    private static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";

    public static boolean authorize(Activity activity, int request_id) {
        if (!Connectivity.isPackageInstalled(SPOTIFY_PACKAGE_NAME)) { return false; }

        final AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(
            "",
            AuthenticationResponse.Type.CODE,
            "sesame://com.spotify.music/callback/oauth2"
        );

        final String[] scopes = new String[] {
            "playlist-read-private",
            "playlist-read-collaborative",
            "user-library-read",
            "user-follow-read"
        };
        builder.setScopes(scopes);

        final AuthenticationRequest request = builder.build();
        AuthenticationClient.openLoginActivity(activity, request_id, request);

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
        try {
            final Context c = AppContainer.AppContextHolder;

            final Link.AppMeta app_meta = (Link.AppMeta) AppContainer.LinkStore.getLink(SPOTIFY_PACKAGE_NAME);
            if (app_meta == null) {
                AppLog.log("SpotifyCtrl: failed to get app meta link for %s", SPOTIFY_PACKAGE_NAME);
                return false;
            }

            if (!Connectivity.isConnected()) {
                AppLog.log("SpotifyCtrl: no connection for Spotify API update", SPOTIFY_PACKAGE_NAME);
                return false;
            }

            final String token = ensureAccessToken(c);
            if (TextUtils.isEmpty(token)) { return false; }

            final List<Link> added_links = new ArrayList<>();

            // Fetch a user's albums
            try {
                String next_uri = "https://api.spotify.com/v1/me/albums";
                while (next_uri != null) {
                    final Uri.Builder uri_b = Uri.parse(next_uri).buildUpon();

                    // If the URL already defines a market and limit, keep those
                    // Otherwise, provide suitable defaults
                    final Uri next_uri_u = uri_b.build();
                    final Set<String> query_params = next_uri_u.getQueryParameterNames();

                    if (!query_params.contains("market")) {
                        uri_b.appendQueryParameter("market", Locale.getDefault().getCountry());
                    }
                    if (!query_params.contains("limit")) {
                        uri_b.appendQueryParameter("limit", "50");
                    }

                    final String url = uri_b.build().toString();

                    final Http.HttpResponse response = Http.get(
                        url,
                        null,
                        new String[] { "Authorization", "Bearer " + token }
                    );
                    if (response.hasError) {
                        AppLog.log("SpotifyCtrl: URL error: %d : %s", response.responseCode, response.body);
                        AppLog.logException(response.error);
                        return false;
                    }

                    if (TextUtils.isEmpty(response.body)) {
                        AppLog.log("WARN: unable to contact Spotify server to get user's albums");
                        return false;
                    }

                    final JsonObject root = new JsonParser().parse(response.body).getAsJsonObject();
                    final JsonArray items = root.getAsJsonArray("items");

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
                        } catch (UnsupportedOperationException | p e) {
                            AppLog.log("SpotifyCtrl: failed to parse Spotify album item");
                            AppLog.logException(e);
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
                AppLog.logException(e);
                return false;
            }

            // Get the user's followed artists
            try {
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

                    final Http.HttpResponse response = Http.get(
                        url,
                        null,
                        new String[] { "Authorization", "Bearer " + token }
                    );
                    if (response.hasError) {
                        AppLog.log("SpotifyCtrl: URL error: %d : %s", response.responseCode, response.body);
                        AppLog.logException(response.error);
                        return false;
                    }

                    if (TextUtils.isEmpty(response.body)) {
                        AppLog.log("WARN: unable to contact Spotify server to get user's artists");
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

                            final Link.StaticIntentDeepLink l = createDeepLink(
                                "artist",
                                false,
                                name,
                                artist.get("uri").getAsString(),
                                name,
                                findImageUrl(artist.get("images").getAsJsonArray())
                            );

                            added_links.add(l);
                        } catch (UnsupportedOperationException  |  p e) {
                            AppLog.log("SpotifyCtrl: failed to parse Spotify artist item");
                            AppLog.logException(e);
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
                AppLog.logException(e);
                return false;
            }

            // Get the user's playlists
            try {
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

                    final Http.HttpResponse response = Http.get(
                        url,
                        null,
                        new String[] { "Authorization", "Bearer " + token }
                    );
                    if (response.hasError) {
                        AppLog.log("SpotifyCtrl: URL error: %d : %s", response.responseCode, response.body);
                        AppLog.logException(response.error);
                        return false;
                    }

                    if (TextUtils.isEmpty(response.body)) {
                        AppLog.log("WARN: unable to contact Spotify server to get user's playlists");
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
                        } catch (UnsupportedOperationException  |  p e) {
                            AppLog.log("SpotifyCtrlfailed to parse Spotify playlist item");
                            AppLog.logException(e);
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
                AppLog.logException(e);
                return false;
            }

            final List<Link.DeepLink> current_links = AppContainer.LinkStore.getChildDeepLinks(SPOTIFY_PACKAGE_NAME);

            // Leave app components and the other checked link kinds out of the merge
            final Iterator<Link.DeepLink> i = current_links.iterator();
            while (i.hasNext()) {
                final Link.DeepLink l = i.next();
                final boolean is_app_component = l.getType() == Link.Type.APP_COMPONENT;
                final boolean is_user = LinkMerger.isUserLink(l);
                final boolean is_artist = LinkMerger.isArtistLink(l);
                final boolean is_playlist = LinkMerger.isPlaylistLink(l);
                if (!is_app_component && !is_user && !is_artist && !is_playlist) { continue; }

                i.remove();
            }

            final List<Link> to_add = new ArrayList<>();
            final List<Link> to_remove = new ArrayList<>();

            // Merge the fetched links with the existing ones
            LinkMerger.merge(
                added_links,
                current_links,
                to_add,
                to_remove
            );

            for (final Link l : to_add) {
                app_meta.childIds.add(l.getId());
                AppContainer.LinkStore.addLink(l);
            }
            AppContainer.LinkStore.removeLinks(to_remove);

            return true;
        } catch (Throwable e) {
            AppLog.logException(e);
            return false;
        }
    }

    /** Return the URL of the last "image" object in the array that has a non-empty URL, or null */
    public static String findImageUrl(final JsonArray images) {
        if (images == null) { return null; }

        for (int i = images.size() - 1; i >= 0; i--) {
            final JsonElement img = images.get(i);
            if (img == null || !img.isJsonObject()) { continue; }
            final JsonObject img_o = img.getAsJsonObject();

            if (!img_o.has("url")) { continue; }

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
            .appendEncodedPath(TextFormat.urlEncode(name))
            .encodedFragment(uri)
            .build();

        final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(deep_link_uri.toString());
        link.parentId = SPOTIFY_PACKAGE_NAME;
        link.iconUri = TextUtils.isEmpty(icon_url) ? null : Uri.parse(icon_url);
        link.displayLabel = label;
        link.searchLabels = null;
        link.intentUri = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(uri)
        )
            .setPackage(SPOTIFY_PACKAGE_NAME)
            .toUri(Intent.URI_INTENT_SCHEME);

        link.updateUsage();

        return link;
    }

    /** Get the refreshToken string out of OAuth info */
    private static String getRefreshToken() {
        try {
            final String json = Prefs.getString("spotify_auth_granted", null);
            if (json == null) { return null; }

            final JsonObject root = JsonUtils.JsonReader.parse(json).getAsJsonObject();
            if (!root.has("refreshToken")) { return null; }
            if (root.get("refreshToken").isJsonNull()) { return null; }

            return root.get("refreshToken").getAsString();
        } catch (Throwable e) {
            AppLog.logException(e);
            return null;
        }
    }

    /** Get the accessToken string out of OAuth info */
    private static String getAccessToken() {
        try {
            final String json = Prefs.getString("spotify_auth_granted", null);
            if (json == null) { return null; }

            final JsonObject root = JsonUtils.JsonReader.parse(json).getAsJsonObject();
            if (!root.has("accessToken")) { return null; }
            if (root.get("accessToken").isJsonNull()) { return null; }

            return root.get("accessToken").getAsString();
        } catch (Throwable e) {
            AppLog.logException(e);
            return null;
        }
    }

    /** Get the timestamp when the OAuth token expires */
    private static long getTokenExpiry() {
        try {
            final String json = Prefs.getString("spotify_auth_granted", null);
            if (json == null) { return -1; }

            final JsonObject root = JsonUtils.JsonReader.parse(json).getAsJsonObject();
            if (!root.has("expiresOn")) { return -1; }
            if (root.get("expiresOn").isJsonNull()) { return -1; }

            return root.get("expiresOn").getAsLong();
        } catch (Throwable e) {
            AppLog.logException(e);
            return -1;
        }
    }

    /** Ensure the Spotify access token is accessible and updated */
    public static String ensureAccessToken(final Context c) {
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
                if (rt_invalid) {
                    // There is no refresh token, so remove the auth storage
                    Prefs.putString(c, "spotify_auth_granted", null);
                    return null;
                }

                final Http.HttpResponse response = Http.post(
                    "https://backend.example/app/auth/spotify_exchange.php", null, null,
                    new String[] {
                        "refresh_token", refresh_token,
                        "redirect_uri", "sesame://com.spotify.music/callback/oauth2"
                    }
                );
                if (response.hasError) {
                    AppLog.logException(response.error);
                    return null;
                }

                final JsonObject json = JsonUtils.JsonReader.parse(response.body).getAsJsonObject();
                final String new_access_token = json.has("access_token") ? json.get("access_token").getAsString() : null;
                final String new_refresh_token = json.has("refresh_token") ? json.get("refresh_token").getAsString() : null;

                // API returns number of *seconds* the token is valid for
                final long expires_in_ms = json.has("expires_in") ? (json.get("expires_in").getAsLong() * 1000L) : 0;
                // Subtract a 5 minute buffer from the expiry time
                final long expires_on = System.currentTimeMillis() + expires_in_ms - (5  * 60 * 1000);

                Prefs.putString(
                    c,
                    "spotify_auth_granted",
                    JsonUtils.toJsonString(
                        "accessToken", new_access_token,
                        "refreshToken", new_refresh_token != null ? new_refresh_token : getRefreshToken(),
                        "expiresOn", expires_on
                    )
                );
            } catch (Throwable e) {
                AppLog.logException(e);
                return null;
            }
        }

        return getAccessToken();
    }

    /** Makes requests to Spotify servers, follows access token refresh requests as necessary */
    public static class ApiRequest extends Http.RequestTask {

        private String[] args = null;
        private Http.HttpCallback callback = null;
        private boolean deliver_result = true;

        private boolean refresh_after = false;
        private String access_token = null;
        private String refresh_token = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return performRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((String) o);
        }

        public ApiRequest(Http.HttpCallback callback) {
            super(callback);
        }

        protected String performRequest(final String... params) {
            // This method must be blocking.

            HttpURLConnection c = null;
            InputStream in = null;

            // Ensure there is a current access token, using the current thread
            access_token = ensureAccessToken(AppContainer.AppContextHolder);
            // If we don't have an access token, we can't build the request
            if (TextUtils.isEmpty(access_token)) {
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
                    String country = Locale.getDefault().getCountry();
                    final boolean non_alpha_found = g.a(
                        country,
                        "", "",
                        ""
                    );
                    if (!TextUtils.isEmpty(country) && !non_alpha_found) {
                        uri_b.appendQueryParameter("market", country);
                    }
                }
                if (!query_params.contains("limit")) {
                    uri_b.appendQueryParameter("limit", "50");
                }

                final String url = requestUrl = uri_b.build().toString();
                final URL u = new URL(url);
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

                return TextFormat.readStream(in);
            } catch (Throwable e) {
                AppLog.log("SpotifyCtrl.ApiRequest: Failed to communicate with Spotify server");
                AppLog.logException(e);
            } finally {
                IOUtils.closeQuietly(in);
                if (c != null) { c.disconnect(); }
            }

            return null;
        }

        @Override
        protected void onResult(final String response) {
            if (refresh_after) {
                // Get a new access token, then retry the request with the same arguments
                final Http.HttpCallback new_async_task = new RetryRequestTask(
                    args,
                    callback
                );
                new Http.RequestWithParams(new AuthCodeExchange(false, new_async_task))
                    .execute(new String[] {
                        "https://backend.example/app/auth/spotify_exchange.php",
                        "refresh_token", refresh_token,
                        "redirect_uri", "sesame://com.spotify.music/callback/oauth2"
                    });
            }

            if (deliver_result) {
                super.onResult(response);
            }
        }

        private class RetryRequestTask extends Http.HttpCallback {
            private String[] args = null;
            private Http.HttpCallback callback = null;

            public RetryRequestTask(final String[] request_args, final Http.HttpCallback to_call_back) {
                args = request_args;
                callback = to_call_back;
            }

            @Override
            public void run() {
                new ApiRequest(callback).execute(args);
            }
        }
    }

    public static class AuthCodeExchange extends Http.HttpCallback {

        private boolean syncLibrary;
        private Http.HttpCallback callback;

        public AuthCodeExchange(final boolean sync_library_after) {
            syncLibrary = sync_library_after;
            callback = null;
        }

        public AuthCodeExchange(final boolean sync_library_after, final Http.HttpCallback to_call_back) {
            syncLibrary = sync_library_after;
            callback = to_call_back;
        }

        @Override
        public void run() {
            try {
                // The response is empty if the exchange failed
                if (TextUtils.isEmpty(response)) {
                    AppLog.log("ERROR: could not exchange Spotify auth code for access token: server returned null");
                    return;
                }

                final JsonObject root = JsonUtils.JsonReader.parse(response).getAsJsonObject();
                if (root.has("error")) {
                    AppLog.log(
                        "ERROR: could not exchange spotify auth code for access token: err='%s', desc='%s', details='%s'",
                        root.get("error").getAsString(),
                        JsonUtils.getString(root, "error_description", ""),
                        JsonUtils.getString(root, "error_detail", "")
                    );
                    return;
                }

                final String access_token = root.has("access_token") ? root.get("access_token").getAsString() : null;
                final String refresh_token = root.has("refresh_token") ? root.get("refresh_token").getAsString() : null;

                // API returns number of seconds access_token is valid for
                final long expires_in_ms = root.has("expires_in") ? (root.get("expires_in").getAsLong() * 1000L) : 0;
                // Subtract a 5 minute buffer from the expiry time
                final long expires_on = System.currentTimeMillis() + expires_in_ms - (5  * 60 * 1000);

                final String existing_refresh_token = getRefreshToken();

                Prefs.save(
                    "spotify_auth_granted",
                    JsonUtils.toJsonString(
                        "accessToken", access_token,
                        "refreshToken", refresh_token != null ? refresh_token : existing_refresh_token,
                        "expiresOn", expires_on
                    )
                );

                AppContainer.LocalBroadcaster.sendBroadcast(
                    new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATE")
                        .putExtra("ninja.sesame.app.extra.DATA", "SpotifyTokenRefreshComplete")
                );

                if (syncLibrary) {
                    new LibrarySyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }

                if (callback != null) {
                    AppContainer.MainHandler.post(callback);
                }
            } catch (Throwable ex) {
                AppLog.logException(ex);
            }
        }
    }

    public static class SpotifyUpdateWorker extends r {
        @Override
        public r.a_2 h() {
            if (syncLibrary() || d() > 2) {
                return r.a_2.SUCCESS;
            } else {
                return r.a_2.RETRY;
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

        protected Boolean fetchLibrary(Void... in) {
            // Time to get the user's Spotify library
            return syncLibrary();
        }

        protected void handleLibraryResult(Boolean result) {
            if (result) {
                AppContainer.LocalBroadcaster.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "Spotify links updated"));
                AppContainer.AppContextHolder.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
            } else {
                AppLog.log("SpotifyCtrl: failed to fetch user library from Spotify API");
            }
        }
    }
}
