/*
 * Crawls the YouTube data of a signed-in Google account through the YouTube Data API v3 and turns
 * it into deep links under the installed YouTube app entry: the account's likes, favorites and
 * uploads playlists, the videos in favorites and uploads, subscribed channels and the account's
 * other playlists. LinkTask runs loadLinks on a background thread, and loadLinks hands straight to
 * collectLinks. collectLinks pages through each endpoint and converts JSON items into LinkItem
 * records with the item helpers, all of which share buildDeepLink and thumbnailUrl. It then turns
 * the records into Link objects, reconciles them against the account's existing links and updates
 * App.syncManager. The steps run in a fixed order because the playlist crawl filters by the
 * playlist IDs read in the first step. On success the task broadcasts that link data changed and
 * asks for it to be stored.
 */
package app.links.youtube;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.background.HttpUtils;
import app.core.App;
import app.core.DebugLog;
import app.links.BitmapUtils;
import app.links.LinkUtils;
import app.util.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

public class YouTubeLinks {
    /** Builds the deep link URI that identifies a YouTube item of an account */
    private static String buildDeepLink(String accountPath, String kind, String id, String label) {
        // The account path comes first and the item ID is its own path segment, which lets the
        // playlist crawl find an ID with getPathSegments. For example, kind "video", ID "abc" and
        // label "My Clip" give a URI whose path ends in content/video/abc and whose fragment is
        // the encoded title.
        return new Uri.Builder()
            .scheme("deeplink")
            .authority("com.google.android.youtube")
            .path(accountPath)
            .appendPath("content")
            .appendPath(kind)
            .appendPath(id)
            .fragment(label)
            .build()
            .toString();
    }

    /**
     * Picks one thumbnail URL from a YouTube "thumbnails" object: the "default" size if present,
     * otherwise the first entry that has a "url". Returns null for a null node, for an object with
     * no usable entry, or when reading a value throws.
     */
    private static String thumbnailUrl(JsonObject node) {
        if (node == null)
            return null;

        try {
            // "default" wins even when other sizes come before it in the object.
            if (node.has("default"))
                return node.getAsJsonObject("default").get("url").getAsString();

            // Gson keeps keys in insertion order, so the fallback takes the first size listed in
            // the response.
            for (Map.Entry<String, JsonElement> entry : node.entrySet()) {
                JsonElement item = entry.getValue();
                if (item.isJsonObject() && item.getAsJsonObject().has("url"))
                    return item.getAsJsonObject().get("url").getAsString();
            }
        }
        catch (Throwable error) {
            DebugLog.logStackTrace("Google.YouTubeCtrl", error);
        }

        return null;
    }

    /**
     * Converts one entry of a subscriptions response into a link to the subscribed channel. The
     * channel ID comes from snippet.resourceId.channelId. Any missing field or wrong JSON type
     * throws, is logged, and yields null, which the caller skips.
     */
    private static LinkItem subscriptionItem(JsonElement itemNode, String accountPath) {
        if (itemNode == null)
            return null;

        try {
            JsonObject snippet = itemNode.getAsJsonObject().getAsJsonObject("snippet");
            final String itemTitle = snippet.get("title").getAsString();
            final String channelId = snippet.getAsJsonObject("resourceId").get("channelId").getAsString();
            final String deepLink = buildDeepLink(accountPath, "subscription_channel", channelId, itemTitle);
            // An absent "thumbnails" gives null, and the cast of null passes, so thumbnailUrl
            // returns null. A non-object value throws ClassCastException, which the catch below
            // handles.
            final String thumbnailUrl = thumbnailUrl((JsonObject)snippet.get("thumbnails"));

            final Uri webUri = Uri.parse("https://www.youtube.com/channel/" + channelId);
            // The fallback is an Intent pinned to the YouTube package and stored as a string, so
            // opening it later targets the app rather than a browser.
            final String webLink = StringUtils.intentToString(
                new Intent(Intent.ACTION_VIEW, webUri).setPackage("com.google.android.youtube")
            );

            LinkItem item = new LinkItem();
            item.uri = deepLink;
            item.title = itemTitle;
            item.iconUri = Uri.parse(thumbnailUrl);
            item.intentUri = webLink;
            return item;
        }
        catch (Throwable error) {
            DebugLog.logStackTrace("Google.YouTubeCtrl", error);
        }

        return null;
    }

    /**
     * Converts one entry of a playlists response into a playlist link. Unlike the other helpers,
     * it reads the ID from the item's top-level "id", because playlist entries carry no
     * resourceId.
     */
    private static LinkItem playlistItem(JsonElement itemNode, String accountPath) {
        if (itemNode == null)
            return null;

        try {
            final JsonObject itemRef = itemNode.getAsJsonObject();
            final String playlistId = itemRef.get("id").getAsString();
            final JsonObject snippet = itemRef.getAsJsonObject("snippet");
            final String itemTitle = snippet.get("title").getAsString();
            final String deepLink = buildDeepLink(accountPath, "playlist", playlistId, itemTitle);
            final String thumbnailUrl = thumbnailUrl((JsonObject)snippet.get("thumbnails"));

            final Uri webUri = Uri.parse("https://www.youtube.com/playlist?list=" + playlistId);
            final String webLink = StringUtils.intentToString(
                new Intent(Intent.ACTION_VIEW, webUri).setPackage("com.google.android.youtube")
            );

            LinkItem item = new LinkItem();
            item.uri = deepLink;
            item.title = itemTitle;
            item.iconUri = Uri.parse(thumbnailUrl);
            item.intentUri = webLink;
            return item;
        }
        catch (Throwable error) {
            DebugLog.logStackTrace("Google.YouTubeCtrl", error);
        }

        return null;
    }

    /**
     * Converts one entry of a playlistItems response into a video link. The video ID comes from
     * snippet.resourceId.videoId and the fallback opens the watch URL in the YouTube app.
     */
    private static LinkItem videoItem(JsonElement itemNode, String accountPath) {
        if (itemNode == null)
            return null;

        try {
            final JsonObject snippet = itemNode.getAsJsonObject().getAsJsonObject("snippet");
            final String itemTitle = snippet.get("title").getAsString();
            final String videoId = snippet.getAsJsonObject("resourceId").get("videoId").getAsString();
            final String deepLink = buildDeepLink(accountPath, "video", videoId, itemTitle);
            final String thumbnailUrl = thumbnailUrl((JsonObject)snippet.get("thumbnails"));

            final Uri intentUri = Uri.parse("https://www.youtube.com/watch?v=" + videoId);
            final String intentLink = StringUtils.intentToString(
                new Intent(Intent.ACTION_VIEW, intentUri).setPackage("com.google.android.youtube")
            );

            LinkItem item = new LinkItem();
            item.uri = deepLink;
            item.title = itemTitle;
            item.iconUri = Uri.parse(thumbnailUrl);
            item.intentUri = intentLink;
            return item;
        }
        catch (Throwable error) {
            DebugLog.logStackTrace("Google.YouTubeCtrl", error);
        }

        return null;
    }


    // Data
    //----------------------------------------------------------------------------------------------

    private static class LinkItem {
        /**
         * Deep link from buildDeepLink. It becomes the identity of the Link built in the merge
         * step.
         */
        public String uri;
        public String title;
        public Uri iconUri;
        /**
         * Serialized ACTION_VIEW Intent used to open the item.
         */
        public String intentUri;
    }


    // Methods: Utilities
    //----------------------------------------------------------------------------------------------

    private static boolean collectLinks(GoogleSignInAccount authAccount, String accessToken) {
        // Any exception that escapes the steps below reaches the outer catch, and the method
        // returns false without merging anything.
        try {
            String pageToken;

            // Find YouTube app
            final Link.AppMeta config = (Link.AppMeta) App.syncManager.get("com.google.android.youtube");
            // Links are parented to the YouTube app entry, so without it nothing can be stored and
            // no request is made.
            if (config == null) {
                DebugLog.logError("Google.YouTubeCtrl", "YouTube is not installed");
                return false;
            }

            // protect against lack of scopes
            if (!GoogleAuthController.hasScope(authAccount, GoogleAuthController.YOUTUBE_SCOPE)) {
                DebugLog.logError("Google.YouTubeCtrl", "Google sign-in account does not have " +
                    "permission for scope " + GoogleAuthController.YOUTUBE_SCOPE);
                return false;
            }

            // crawl
            final String accountId = authAccount.getEmail();
            // The account key is the leading path of every deep link. This keeps the links of
            // different accounts apart even for the same video or channel.
            final String accountPath = GoogleAuthController.accountKey(accountId);
            final List<LinkItem> itemList = new ArrayList<>();
            String likesId = null, favoritesId = null, uploadsId = null;
            // stays true unless the channel request answers 404 or lists no channel
            boolean channelFound = true;

            // Step 1: Get user channel ("Likes"/"Favorites"/"Uploads")
            try {
                // The arrays list query names and values, then header names and values, in pairs.
                // mine=true limits the result to the signed-in user's channel.
                HttpUtils.HttpResponse channelsResponse = HttpUtils.get(
                    "https://www.googleapis.com/youtube/v3/channels",
                    new String[]{ "mine", "true", "maxResults", "50", "part", "contentDetails" },
                    new String[] { "Authorization", "Bearer " + accessToken }
                );
                if (!channelsResponse.failed) {
                    // JSON parse
                    final JsonObject channelsReport = JsonParser.parseString(channelsResponse.body).getAsJsonObject();
                    final JsonArray channelsList = channelsReport.getAsJsonArray("items");
                    // Only the related-playlist IDs present in the response are set. Any that are
                    // missing stay null, and their later steps are skipped.
                    if ((channelsList != null) && !channelsList.isEmpty()) {
                        // only the first channel is used
                        final JsonObject channelNode = channelsList.get(0).getAsJsonObject();
                        final JsonObject channelPlaylists = channelNode.getAsJsonObject("contentDetails")
                            .getAsJsonObject("relatedPlaylists");
                        if (channelPlaylists.has("likes"))
                            likesId = channelPlaylists.get("likes").getAsString();

                        if (channelPlaylists.has("favorites"))
                            favoritesId = channelPlaylists.get("favorites").getAsString();

                        if (channelPlaylists.has("uploads"))
                            uploadsId = channelPlaylists.get("uploads").getAsString();
                    }
                    else
                        channelFound = false;
                }
                else if (channelsResponse.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    DebugLog.logStackTrace("Google.YouTubeCtrl", channelsResponse.error);
                    return false;
                }
                else
                    channelFound = false;
            }
            catch (Throwable error) {
                // An exception while reading the channel is logged and the crawl continues with
                // whatever IDs were read before it. channelFound keeps its earlier value.
                DebugLog.logStackTrace("Google.YouTubeCtrl", error);
            }

            // with several accounts, the account photo marks the account's own playlists
            final boolean hasMultipleAccounts = channelFound &&
                (GoogleAuthController.getAccounts(App.context).size() > 1);

            // Step 2: add "likes", "favorites" and "uploads" channels
            if (!TextUtils.isEmpty(likesId)) {
                // The three built-in playlists get localized titles and the kind "user_channel",
                // which keeps them apart from the "playlist" links made in step 6.
                final LinkItem item = new LinkItem();
                item.iconUri = (hasMultipleAccounts) ? authAccount.getPhotoUrl() :
                    BitmapUtils.drawableUri(R.drawable.ic_thumbs_up);
                item.title = App.context.getString(R.string.links_common_youtubeLikesPlaylist);
                final Uri intentUri = Uri.parse("https://www.youtube.com/playlist?list=" + likesId);
                item.intentUri = StringUtils.intentToString(
                    new Intent(Intent.ACTION_VIEW, intentUri).setPackage("com.google.android.youtube")
                );
                item.uri = buildDeepLink(accountPath, "user_channel", likesId, item.title);
                itemList.add(item);
            }

            if (!TextUtils.isEmpty(favoritesId)) {
                final LinkItem item = new LinkItem();
                item.iconUri = (hasMultipleAccounts) ? authAccount.getPhotoUrl() :
                    BitmapUtils.drawableUri(R.drawable.ic_star);
                item.title = App.context.getString(R.string.links_common_youtubeFavoritesPlaylist);
                final Uri intentUri = Uri.parse("https://www.youtube.com/playlist?list=" + favoritesId);
                item.intentUri = StringUtils.intentToString(
                    new Intent(Intent.ACTION_VIEW, intentUri).setPackage("com.google.android.youtube")
                );
                item.uri = buildDeepLink(accountPath, "user_channel", favoritesId, item.title);
                itemList.add(item);
            }

            if (!TextUtils.isEmpty(uploadsId)) {
                final LinkItem item = new LinkItem();
                item.iconUri = (hasMultipleAccounts) ? authAccount.getPhotoUrl() :
                    BitmapUtils.drawableUri(R.drawable.ic_video_library);
                item.title = App.context.getString(R.string.links_common_youtubeUploadsPlaylist);
                final Uri intentUri = Uri.parse("https://www.youtube.com/playlist?list=" + uploadsId);
                item.intentUri = StringUtils.intentToString(
                    new Intent(Intent.ACTION_VIEW, intentUri).setPackage("com.google.android.youtube")
                );
                item.uri = buildDeepLink(accountPath, "user_channel", uploadsId, item.title);
                itemList.add(item);
            }

            // Base query for steps 3 to 6. ArrayUtils.addAll returns a new array, so commonParams
            // itself is never changed. For example, a second favorites page sends mine, true,
            // maxResults, 50, part, snippet, playlistId, <id>, pageToken, <token>.
            final String[] commonParams = { "mine", "true", "maxResults", "50", "part", "snippet" };


            // Step 3: get "Favorites" items
            pageToken = null;
            if (!TextUtils.isEmpty(favoritesId)) {
                // The first request goes out without a pageToken. The loop stops once a response
                // has no nextPageToken or an empty one.
                do {
                    String[] params = ArrayUtils.addAll(commonParams, new String[]{ "playlistId", favoritesId });
                    if (!TextUtils.isEmpty(pageToken))
                        params = ArrayUtils.addAll(params, new String[] { "pageToken", pageToken });

                    final HttpUtils.HttpResponse response = HttpUtils.get(
                        "https://www.googleapis.com/youtube/v3/playlistItems", params,
                        new String[] { "Authorization", "Bearer " + accessToken }
                    );
                    // A 404 ends only this step and keeps the items already gathered. Any other
                    // failure returns false, so nothing from this crawl is merged.
                    if (response.failed) {
                        if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                            DebugLog.logStackTrace("Google.YouTubeCtrl", response.error);
                            return false;
                        }
                        break;
                    }

                    // parse JSON
                    final JsonObject report = JsonParser.parseString(response.body).getAsJsonObject();
                    // The token for the next page is read before the items are processed, so the
                    // loop condition always reflects the current response.
                    pageToken = (report.has("nextPageToken")) ? report.get("nextPageToken").getAsString() : null;

                    // append results to collection
                    for (JsonElement itemNode : report.getAsJsonArray("items")) {
                        // Entries the helper cannot convert come back null and are left out, so
                        // one bad item does not stop the page.
                        final LinkItem item = videoItem(itemNode, accountPath);
                        if (item != null)
                            itemList.add(item);
                    }
                }
                while (!TextUtils.isEmpty(pageToken));
            }

            // Step 4: get "Uploads" items
            pageToken = null;
            // Same paging and failure rules as the favorites step. Reset to null above so that no
            // favorites token leaks into the uploads requests.
            if (!TextUtils.isEmpty(uploadsId)) {
                do {
                    String[] params = ArrayUtils.addAll(commonParams, new String[]{ "playlistId", uploadsId });
                    if (!TextUtils.isEmpty(pageToken))
                        params = ArrayUtils.addAll(params, new String[] { "pageToken", pageToken });

                    final HttpUtils.HttpResponse response = HttpUtils.get(
                        "https://www.googleapis.com/youtube/v3/playlistItems", params,
                        new String[] { "Authorization", "Bearer " + accessToken }
                    );
                    if (response.failed) {
                        if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                            DebugLog.logStackTrace("Google.YouTubeCtrl", response.error);
                            return false;
                        }
                        break;
                    }

                    // parse JSON
                    final JsonObject report = JsonParser.parseString(response.body).getAsJsonObject();
                    pageToken = (report.has("nextPageToken")) ? report.get("nextPageToken").getAsString() : null;

                    // append results to collection
                    for (JsonElement itemNode : report.getAsJsonArray("items")) {
                        final LinkItem item = videoItem(itemNode, accountPath);
                        if (item != null)
                            itemList.add(item);
                    }
                }
                while (!TextUtils.isEmpty(pageToken));
            }


            // Step 5: crawl user subscriptions
            pageToken = null;
            // Subscriptions need no playlistId. Each subscribed channel becomes a
            // "subscription_channel" link.
            do {
                HttpUtils.HttpResponse response = HttpUtils.get(
                    "https://www.googleapis.com/youtube/v3/subscriptions",
                    (TextUtils.isEmpty(pageToken)) ? commonParams :
                        ArrayUtils.addAll(commonParams, new String[]{ "pageToken", pageToken }),
                    new String[] { "Authorization", "Bearer " + accessToken }
                );
                if (response.failed) {
                    if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                        DebugLog.logStackTrace("Google.YouTubeCtrl", response.error);
                        return false;
                    }
                    break;
                }

                // parse JSON
                final JsonObject report = JsonParser.parseString(response.body).getAsJsonObject();
                pageToken = (report.has("nextPageToken")) ? report.get("nextPageToken").getAsString() : null;

                // append results to collection
                for (JsonElement itemNode : report.getAsJsonArray("items")) {
                    final LinkItem item = subscriptionItem(itemNode, accountPath);
                    if (item != null)
                        itemList.add(item);
                }
            }
            while (!TextUtils.isEmpty(pageToken));


            // Step 6: crawl user playlists
            pageToken = null;
            // Lists the user's own playlists with the same paging and 404 handling as the steps
            // above.
            do {
                HttpUtils.HttpResponse response = HttpUtils.get(
                    "https://www.googleapis.com/youtube/v3/playlists",
                    (TextUtils.isEmpty(pageToken)) ? commonParams :
                        ArrayUtils.addAll(commonParams, new String[]{ "pageToken", pageToken }),
                    new String[] { "Authorization", "Bearer " + accessToken }
                );
                if (response.failed) {
                    if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                        DebugLog.logStackTrace("Google.YouTubeCtrl", response.error);
                        return false;
                    }
                    break;
                }

                // parse JSON
                final JsonObject report = JsonParser.parseString(response.body).getAsJsonObject();
                pageToken = (report.has("nextPageToken")) ? report.get("nextPageToken").getAsString() : null;

                // append results to collection
                for (JsonElement itemNode : report.getAsJsonArray("items")) {
                    final LinkItem item = playlistItem(itemNode, accountPath);
                    if (item != null) {
                        // skip unwanted channels
                        final List<String> itemPath = Uri.parse(item.uri).getPathSegments();
                        if (itemPath != null) {
                            final boolean isLikes = itemPath.contains(likesId);
                            final boolean isFavorites = itemPath.contains(favoritesId);
                            final boolean isUploads = itemPath.contains(uploadsId);

                            if (isLikes || isFavorites || isUploads)
                                continue;
                        }

                        itemList.add(item);
                    }
                }
            }
            while (!TextUtils.isEmpty(pageToken));


            // Step 7: merge into YouTube data
            List<Link> importedLinks = new ArrayList<>();
            // Each record becomes a static intent deep link keyed by its deep link URI and
            // parented to the YouTube app entry.
            for (LinkItem node : itemList) {
                final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(node.uri);
                link.parentId = config.getId();
                link.displayLabel = node.title;
                link.iconUri = node.iconUri;
                link.intentUri = node.intentUri;
                importedLinks.add(link);
            }

            // get existing collection
            final List<Link.DeepLink> existingLinks = GoogleAuthController.getAccountLinks(accountId, "com.google.android.youtube");

            // reconcile new vs existing
            final List<Link> newLinks = new ArrayList<>();
            final ArrayList<Link> staleLinks = new ArrayList<>();

            // mergeLinks fills the two output lists passed in. The code below adds newLinks to the
            // pool and removes staleLinks from it.
            LinkUtils.mergeLinks(importedLinks, existingLinks, newLinks, staleLinks);

            // add new links to pool
            for (Link link : newLinks) {
                // Each new link's ID is registered as a child of the app entry, and the link is
                // put into the sync pool.
                config.childIds.add(link.getId());
                App.syncManager.put(link);
            }

            // remove stale links from pool
            App.syncManager.removeAll(staleLinks);
            // Reached only when every step finished without a non-404 failure or an uncaught
            // exception.
            return true;
        }
        catch (Throwable error) {
            DebugLog.logStackTrace("Google.YouTubeCtrl", error);
        }

        // default
        return false;
    }


    // Methods
    //----------------------------------------------------------------------------------------------

    static boolean loadLinks(GoogleSignInAccount authAccount, String accessToken) {
        // Entry point used by LinkTask. The crawl makes blocking HTTP calls, and LinkTask runs it
        // in doInBackground.
        return collectLinks(authAccount, accessToken);
    }


    // Tasks
    //----------------------------------------------------------------------------------------------

    public static class LinkTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Account and access token captured at construction and passed unchanged to loadLinks.
         */
        private final GoogleSignInAccount account;
        private final String token;

        public LinkTask(GoogleSignInAccount authAccount, String accessToken) {
            account = authAccount;
            token = accessToken;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return loadLinks(account, token);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // loadLinks returns a primitive boolean, so the boxed value is never null. The
            // broadcasts go out only after a crawl that succeeded: first the data-updated notice,
            // then the storage request naming this controller as its source.
            if (success) {
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                    .putExtra("ninja.sesame.app.extra.DATA", "YouTube links updated")
                );
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                    .putExtra("ninja.sesame.app.extra.DATA", "Google.YouTubeCtrl")
                );
            }
        }
    }
}
