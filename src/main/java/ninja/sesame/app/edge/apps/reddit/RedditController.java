/*
 * Keeps Reddit deep links for each installed app that opens Reddit links: it detects those apps,
 * fetches the signed-in user's subreddits over OAuth, and merges one deep link per subreddit, plus
 * /r/all, under each app's record in the link store. The OAuth tokens live as one JSON value in
 * the reddit_auth_granted preference; getValidAccessToken reads it and renews it through a backend
 * exchange once it has expired, and TokenUpdateRunnable writes it from an HTTP callback. A refresh
 * needs at least one detected app, a connection and a usable token, and it changes no links unless
 * every listing page was fetched and parsed.
 */
package ninja.sesame.app.edge.apps.reddit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.work.r;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.bg.Http;
import ninja.sesame.app.edge.utils.Connectivity;
import ninja.sesame.app.edge.utils.Prefs;
import ninja.sesame.app.edge.json.JsonUtils;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.models.Link;

public class RedditController {
    /**
     * User-Agent header sent with every listing request, built from the package name and a version
     * string.
     */
    public static final String USER_AGENT = String.format( "android:%s:%s (by /u/sample_dev)", "ninja.sesame.app.edge", "3.1.0" );

    /**
     * AsyncTask wrapper: refreshRedditLinks runs in doInBackground and its result reaches
     * onRefreshDone on the main thread; both steps are protected methods that a subclass can
     * replace.
     */
    public static class RedditRefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground( Void... zoids ) {
            return doRefresh();
        }

        @Override
        protected void onPostExecute( Boolean pass ) {
            onRefreshDone( pass );
        }

        protected Boolean doRefresh() {
            return refreshRedditLinks();
        }

        /**
         * Broadcasts only on success: locally, that link data changed, and through the app
         * context, that stored data should be persisted.
         */
        protected void onRefreshDone( Boolean pass ) {
            if( pass ) {
                AppContainer.localBroadcaster.sendBroadcast(
                        new Intent( "ninja.sesame.app.action.LINK_DATA_UPDATED" )
                                .putExtra( "ninja.sesame.app.extra.DATA", "Reddit links updated" ) );

                AppContainer.appContext.sendBroadcast( new Intent( "ninja.sesame.app.action.STORE_PERSISTENT_DATA" ) );
            }
        }
    }

    /**
     * Opens RedditAuthActivity; any exception while starting it is logged and swallowed, so
     * callers get no signal of failure.
     */
    public static void launchAuth( Context context ) {
        try {
            final Intent i = new Intent( context, RedditAuthActivity.class );
            context.startActivity( i );
        }
        catch( Throwable t ) {
            AppLog.error( t );
        }
    }

    /**
     * True when packageName is among the apps queryRedditApps detects; empty input and any
     * exception give false. Each call repeats the full package query.
     */
    public static boolean isPackageListed( Context context, String packageName ) {
        if( TextUtils.isEmpty( packageName ) ) {
            return false;
        }

        try {
            List<Link.AppMeta> apps = queryRedditApps( context );
            for( Link.AppMeta app : apps ) {
                String thisPackageName = LinkMerger.getPackageName( (Link) app );
                if( TextUtils.equals( thisPackageName, packageName ) ) {
                    return true;
                }
            }
        }
        catch( Throwable t ) {
            AppLog.error( t );
        }

        return false;
    }

    /**
     * Detects Reddit-capable apps by asking the package manager which activities handle a VIEW of
     * a Reddit subreddit web URL, then removing every package that also handles a VIEW of a
     * second, non-Reddit web URL, so packages that handle both drop out. A remaining package is
     * kept only if the link store holds an APP_META link under that package name. The result is
     * sorted with LinkMerger.linkComparator; on an exception the apps gathered so far, possibly
     * none, are still sorted and returned.
     */
    public static List<Link.AppMeta> queryRedditApps( Context context ) {
        List<Link.AppMeta> appMetas = new ArrayList<>();

        try {
            PackageManager packageManager = context.getPackageManager();

            List<ResolveInfo> redditApps = packageManager.queryIntentActivities(
                    new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.reddit.com/r/sesame/" ) ),
                    0 );

            // The TreeSet removes duplicate package names when one app has several matching
            // activities.
            Set<String> redditPackages = new TreeSet<>();
            for( ResolveInfo redditApp : redditApps ) {
                redditPackages.add( redditApp.activityInfo.packageName );
            }

            List<ResolveInfo> actualRedditApps = packageManager.queryIntentActivities(
                    new Intent( Intent.ACTION_VIEW, Uri.parse( "http://zombo.com" ) ),
                    0 );

            Set<String> zomboPackages = new TreeSet<>();
            for( ResolveInfo zomboApp : actualRedditApps ) {
                zomboPackages.add( zomboApp.activityInfo.packageName );
            }

            redditPackages.removeAll( zomboPackages );

            for( String packageName : redditPackages ) {
                Link link = AppContainer.linkStore.getLink( packageName );
                if( link != null && link.getType() == Link.Type.APP_META ) {
                    appMetas.add( (Link.AppMeta) link );
                }
            }
        }
        catch( Throwable t ) {
            AppLog.error( t );
        }

        Collections.sort( appMetas, LinkMerger.linkComparator );

        return appMetas;
    }

    /**
     * Returns false without touching links when no app is detected, there is no connection, or no
     * token can be obtained.
     */
    public static boolean refreshRedditLinks() {
        try {
            List<Link.AppMeta> appMetas = queryRedditApps( AppContainer.appContext );
            if( appMetas.isEmpty() ) {
                return false;
            }
            else if( !Connectivity.isConnected() ) {
                return false;
            }

            final String theToken = getValidAccessToken();
            if( TextUtils.isEmpty( theToken ) ) {
                return false;
            }

            List<SubredditSpec> subs = new ArrayList<>();

            // Three membership listings are queued; later pages of a listing are pushed to the
            // front, so each listing is read to its end before the next one begins.
            LinkedList<String> fetchQueue = new LinkedList<>();
            fetchQueue.add( "https://oauth.reddit.com/subreddits/mine/subscriber" );
            fetchQueue.add( "https://oauth.reddit.com/subreddits/mine/contributor" );
            fetchQueue.add( "https://oauth.reddit.com/subreddits/mine/moderator" );

            while( !fetchQueue.isEmpty() ) {
                try {
                    String url = fetchQueue.removeFirst();

                    // Each page asks for up to 100 entries and carries the bearer token and the
                    // User-Agent. A failed response, or any exception while parsing a page, ends
                    // the whole refresh with false before any link is written.
                    Http.HttpResponse response = Http.get( url,
                        new String[] { "limit", "100" },
                        new String[] {
                            "Authorization", "Bearer " + theToken,
                            "User-Agent", USER_AGENT
                        } );

                    if( response.failed ) {
                        AppLog.error( response.error );
                        return false;
                    }

                    JsonObject o = JsonUtils.jsonReader.parse( response.body ).m();
                    JsonObject data = o.e( "data" );
                    JsonArray subreddits = data.d( "children" );

                    for( int i = 0; i < subreddits.a(); i++ ) {
                        JsonElement e = subreddits.a( i );

                        if( e.l() ) {
                            continue;
                        }

                        o = e.m();
                        e = o.b( "data" );

                        if( e.l() ) {
                            continue;
                        }

                        o = e.m();

                        // The listing's url field serves as both the link path and its label; no
                        // icon is set.
                        String uri = o.b( "url" ).c();

                        SubredditSpec sub = new SubredditSpec();
                        sub.url = uri;
                        sub.label = uri;
                        sub.iconUrl = null;
                        subs.add( sub );
                    }

                    // When after is present and its value does not satisfy l(), the next page is
                    // the current URL with that cursor appended, queued at the front; otherwise
                    // this listing is finished.
                    if( data.a( "after" ) && !data.b( "after" ).l() ) {
                        String after = data.b( "after" ).c();
                        Uri.Builder b = Uri.parse( url ).buildUpon();
                        b.appendQueryParameter( "after", after );
                        fetchQueue.addFirst( b.build().toString() );
                    }
                }
                catch( Throwable t ) {
                    AppLog.error( t );
                    return false;
                }
            }

            // add /r/all
            SubredditSpec spec = new SubredditSpec();
            // /r/all is added after the fetch, so every app gets at least this one link even when
            // the listings returned nothing.
            spec.url = "/r/all";
            spec.label = spec.url;
            spec.iconUrl = null;
            subs.add( spec );

            String packageName;
            String actionUri;
            List<Link.DeepLink> existing;
            List<Link.DeepLink> live;
            List<Link> save;
            List<Link> delete;

            // Each detected app is merged separately; apps without a package name are skipped.
            for( Link.AppMeta appMeta : appMetas ) {
                packageName = LinkMerger.getPackageName( (Link) appMeta );
                if( TextUtils.isEmpty( packageName ) ) {
                    continue;
                }

                // get existing reddit deeplinks
                existing = new ArrayList<>();

                // Existing Reddit links are the app's children that are stored as deep links and
                // whose id parses to a path with a subreddit segment, the same path
                // buildDeepLinkUri gives every link created below. Other children are left out, so
                // the merge never sees them.
                for( String childId : appMeta.childIds ) {
                    Link link;
                    Link.DeepLink deepLink;

                    Uri uri = Uri.parse( childId );
                    List<String> paths = uri.getPathSegments();

                    boolean isReddit = false;
                    if( paths != null ) {
                        isReddit = paths.contains( "subreddit" );
                    }

                    link = AppContainer.linkStore.getLink( childId );

                    if( isReddit && link != null && link.isDeepLink() ) {
                        deepLink = (Link.DeepLink) link;
                        existing.add( deepLink );
                    }
                }

                // create live reddit deeplinks
                live = new ArrayList<>();
                Link.DeepLink deepLink;

                for( SubredditSpec sub : subs ) {
                    if( sub == null ) {
                        continue;
                    }

                    // The action URI depends only on the package and the subreddit path, so every
                    // refresh builds the same URI for the same subreddit.
                    actionUri = buildDeepLinkUri( packageName, sub.url );
                    deepLink = new Link.StaticIntentDeepLink( actionUri );

                    deepLink.parentId = appMeta.getId();
                    deepLink.iconUri = sub.iconUrl == null ? null : Uri.parse( sub.iconUrl );
                    deepLink.displayLabel = sub.label;
                    deepLink.searchLabels = null;

                    // The launch intent views the subreddit's page on the Reddit site, restricted
                    // to this app's package, and is stored in intent: URI form; for example,
                    // sub.url /r/all is appended to the site root to reach its /r/all page.
                    Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.reddit.com" + sub.url ) );
                    i.setPackage( packageName );
                    deepLink.intentUri = i.toUri( Intent.URI_INTENT_SCHEME );

                    live.add( deepLink );
                }

                // merge live and existing deeplinks
                save = new ArrayList<>();
                delete = new ArrayList<>();
                // merge receives empty save and delete lists; links it puts in save are stored and
                // added to the app's child ids, and links in delete are removed.
                LinkMerger.merge( live, existing, save, delete );

                // save links and update app meta
                for( Link link : save ) {
                    appMeta.childIds.add( link.getId() );
                    AppContainer.linkStore.putLink( link );
                }
                AppContainer.linkStore.removeLinks( delete );
            }

            return true;
        }
        catch( Throwable t ) {
            AppLog.error( t );
            return false;
        }
    }

    /**
     * Returns a usable access token, renewing it first when the stored expiry has passed or no
     * token is stored; a missing preference reads as expiry -1, which always counts as expired.
     * After a successful exchange the token is read back from the preference, so the returned
     * value is whatever was just stored. Null is returned when no refresh token exists, the
     * request fails, the server reports an error, or anything throws.
     */
    private static String getValidAccessToken() {
        String theToken = getAccessToken();
        String theRefresh = getRefreshToken();
        long theExpires = getTokenExpiry();

        boolean expired = System.currentTimeMillis() > theExpires
            || TextUtils.isEmpty( theToken );

        if( expired ) {
            try {
                if( TextUtils.isEmpty( theRefresh ) ) {
                    // Without a refresh token the grant cannot be renewed, so the stored auth
                    // value is set to null and the caller gets no token.
                    Prefs.setValue( AppContainer.appContext, "reddit_auth_granted", null );
                    return null;
                }

                final String url = "https://backend.example/app/auth/reddit_exchange.php";
                final String[] params = {
                        "refresh_token", theRefresh
                };

                // The refresh token goes to the backend as a POST parameter; the JSON reply is
                // handled the same way as in TokenUpdateRunnable.
                Http.HttpResponse response = Http.post( url, null, null, params );
                if( response.failed ) {
                    AppLog.error( response.error );
                    return null;
                }

                JsonObject o = JsonUtils.jsonReader.parse( response.body ).m();

                if( o.a( "error" ) ) {
                    final String error = String.format( "RedditCtrl.UpdateToken: Failed to exchange Reddit auth code for access token: err='%s', desc='%s', details='%s'",
                            o.b( "error" ).c(),
                            JsonUtils.getString( o, "error_description", "N/A" ),
                            JsonUtils.getString( o, "error_detail", "N/A" ) );

                    JsonObject details = new JsonObject();
                    details.a( "url", response.url );
                    // the refresh token itself is kept out of the report
                    details.a( "postParams", Arrays.toString( new String[] { params[0], "<redacted>" } ) );
                    details.a( "respCode", response.code );
                    details.a( "serverResponse", o );

                    AppLog.ErrorReporter.report( error, null, details );
                    AppLog.log( error );
                    return null;
                }

                final String accessToken = o.a( "access_token" ) ? o.b( "access_token" ).c() : null;
                final String refreshToken = o.a( "refresh_token" ) ? o.b( "refresh_token" ).c() : null;
                // expires_in is in seconds and is converted to milliseconds; a missing value
                // counts as 0.
                final long expires = o.a( "expires_in" ) ? o.b( "expires_in" ).f()
                        * 1000L : 0L;

                // The stored expiry is set five minutes early so the token is renewed before it
                // lapses. For example, expires_in 3600 gives 3,600,000 ms minus 300,000 ms, so
                // renewal happens 55 minutes after this call; with expires_in missing, the expiry
                // already lies five minutes in the past.
                final long expiresOn = System.currentTimeMillis() + expires - 1000L * 60L * 5L;

                // When the reply has no refresh token, the one just used is kept so later renewals
                // stay possible.
                Prefs.put( "reddit_auth_granted", JsonUtils.buildJson(
                        "accessToken", accessToken,
                        "refreshToken", refreshToken == null ? theRefresh : refreshToken,
                        "expiresOn", expiresOn ) );
            }
            catch( Throwable t ) {
                AppLog.error( t );
                return null;
            }
        }

        return getAccessToken();
    }

    /**
     * HTTP callback for a token exchange reply: it reads the inherited body, url, postParams and
     * responseCode, stores the new tokens in the same preference format getValidAccessToken reads,
     * then announces completion and runs the optional delegate.
     */
    public static class TokenUpdateRunnable extends Http.HttpCallback {
        private Http.HttpCallback delegate = null;

        public TokenUpdateRunnable( Http.HttpCallback delegate ) {
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                // An empty body is only logged; nothing is stored and the delegate does not run.
                if( TextUtils.isEmpty( body ) ) {
                    AppLog.log("RedditCtrl.UpdateToken: Failed to exchange Reddit auth code for access token: server returned null");
                    return;
                }

                JsonObject o = JsonUtils.jsonReader.parse( body ).m();

                // A server-reported error goes to the error reporter with the request details and
                // the reply, and the method returns without storing tokens.
                if( o.a( "error" ) ) {
                    final String error = String.format( "RedditCtrl.UpdateToken: Failed to exchange Reddit auth code for access token: err='%s', desc='%s', details='%s'",
                        o.b( "error" ).c(),
                        JsonUtils.getString( o, "error_description", "N/A" ),
                        JsonUtils.getString( o, "error_detail", "N/A" ) );

                    JsonObject details = new JsonObject();
                    details.a( "url", url );
                    details.a( "postParams", postParams );
                    details.a( "respCode", responseCode );
                    details.a( "serverResponse", o );

                    AppLog.ErrorReporter.report( error, null, details );
                    AppLog.log( error );
                    return;
                }

                final String accessToken = o.a( "access_token" ) ? o.b( "access_token" ).c() : null;
                final String refreshToken = o.a( "refresh_token" ) ? o.b( "refresh_token" ).c() : null;
                final long expires = o.a( "expires_in" ) ? o.b( "expires_in" ).f() * 1000L : 0L;

                final long expiresOn = System.currentTimeMillis() + expires - 1000L * 60L * 5L;

                // The stored refresh token is read before the value is overwritten, so a reply
                // without a new one keeps it.
                final String preExistingRefreshToken = getRefreshToken();
                Prefs.put( "reddit_auth_granted", JsonUtils.buildJson(
                        "accessToken", accessToken,
                        "refreshToken", refreshToken == null ? preExistingRefreshToken : refreshToken,
                        "expiresOn", expiresOn ) );

                // Once the tokens are stored, a local broadcast reports the update and the
                // delegate is posted to the main handler.
                Intent serviceIntent = new Intent( "ninja.sesame.app.action.UPDATE_SERVICE_STATE" )
                        .putExtra( "ninja.sesame.app.extra.DATA", "RedditTokenUpdateComplete" );
                AppContainer.localBroadcaster.sendBroadcast( serviceIntent );

                if( delegate != null ) {
                    AppContainer.mainHandler.post( delegate );
                }
            }
            catch( Throwable t ) {
                // Any exception is reported together with the raw body and logged; the delegate is
                // skipped.
                AppLog.ErrorReporter.report( "RedditCtrl.UpdateTokenRunnable", t, body );
                AppLog.error( t );
            }
        }
    }

    /**
     * Subreddit path, label and icon for one link to build; every spec built here has a null icon.
     */
    private static class SubredditSpec {
        public String url;
        public String label;
        public String iconUrl;
    }

    /**
     * Builds the deeplink-scheme id for a subreddit, with the package name as authority, subreddit
     * as the path and the subreddit path as the fragment, so stored links can later be recognized
     * by their subreddit segment.
     */
    private static String buildDeepLinkUri( String packageName, String path ) {
        return new Uri.Builder()
                .scheme( "deeplink" )
                .authority( packageName )
                .path( "subreddit" )
                .fragment( path )
                .build().toString();
    }

    /**
     * Each of the three readers below parses the reddit_auth_granted JSON afresh on every call; a
     * missing preference or key, or a value for which l() holds, yields null here.
     */
    private static String getAccessToken() {
        String authStr = Prefs.getString( "reddit_auth_granted", null );
        if( authStr == null ) {
            return null;
        }
        else {
            JsonObject o = JsonUtils.jsonReader.parse( authStr ).m();
            String key = "accessToken";
            if( o.a( key ) && !o.b( key ).l() ) {
                return o.b( key ).c();
            }

            return null;
        }
    }

    /**
     * Same lookup for refreshToken; the token updates keep this value when an exchange returns
     * none.
     */
    private static String getRefreshToken() {
        String authStr = Prefs.getString( "reddit_auth_granted", null );
        if( authStr == null ) {
            return null;
        }
        else {
            JsonObject o = JsonUtils.jsonReader.parse( authStr ).m();
            String key = "refreshToken";
            if( o.a( key ) && !o.b( key ).l() ) {
                return o.b( key ).c();
            }

            return null;
        }
    }

    /**
     * Expiry in epoch milliseconds as written by the token updates; -1 when absent, which is
     * earlier than any current time.
     */
    private static long getTokenExpiry() {
        String authStr = Prefs.getString( "reddit_auth_granted", null );
        if( authStr == null ) {
            return -1L;
        }
        else {
            JsonObject o = JsonUtils.jsonReader.parse( authStr ).m();
            String key = "expiresOn";
            if( o.a( key ) && !o.b( key ).l() ) {
                return o.b( key ).f();
            }

            return -1L;
        }
    }

    /**
     * h() runs a full refresh; a failed refresh returns RETRY while d() is at most 2, and SUCCESS
     * otherwise.
     */
    public static class RedditUpdateWorker extends r {
        @Override
        public r.a_2 h() {
            boolean pass = refreshRedditLinks();
            if( !pass && d() <= 2 ) {
                return r.a_2.RETRY;
            }

            return r.a_2.SUCCESS;
        }
    }
}
