/*
 * Shared setup for the account tests. Each test starts with an empty link store, cleared sign-in
 * preferences and a fresh `WebStandIn`. Its host mapping is placed in the
 * `HttpUtils.HOST_MAP_SETTING` system property, and the earlier value is restored afterwards.
 * Subclasses build a host `Activity` and take the activity it started, then let `signInOnPage`
 * play the redirect into the WebView client. They use `waitFor` to pump the main looper until
 * background results arrive, and `search` to read links back in the search screens' order.
 */
package ninja.sesame.app.edge.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.background.HttpUtils;
import app.core.App;
import app.links.LinkUtils;
import app.links.SearchUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;
import standin.web.WebStandIn;

/** Runs the web stand-in with the app's hosts mapped to it, and plays the browser's part in sign-ins. */
public abstract class WebAccountTestBase {
    protected WebStandIn web;
    /**
     * The host map property as it was before the test, or null if unset; stopStandIn restores it.
     */
    private String savedMap;

    @Before
    public void startStandIn() {
        // the store and the prefs live as long as the process: start each test without accounts
        ninja.sesame.app.edge.StartSyncs.await();
        App.syncManager.removeAll(App.syncManager.gatherAllLinks());
        // The Spotify preference is not in this list; SpotifyAccountTest clears it itself.
        for (String key : new String[] {"slack_auth_granted", "reddit_auth_granted", "twitch_auth_granted", "twitch_user_data"}) {
            PrefsUtils.putStringDefault(key, null);
        }
        web = WebStandIn.start();
        savedMap = System.getProperty(HttpUtils.HOST_MAP_SETTING);
        // Set after start so that the mapping names the running instance.
        System.setProperty(HttpUtils.HOST_MAP_SETTING, web.hostMapping());
    }

    @After
    public void stopStandIn() {
        // background tasks still queued may call the stand-in: let them finish first
        ninja.sesame.app.edge.StartSyncs.await();
        // clearProperty is needed because System.setProperty rejects a null value.
        if (savedMap == null) System.clearProperty(HttpUtils.HOST_MAP_SETTING);
        else System.setProperty(HttpUtils.HOST_MAP_SETTING, savedMap);
        // Stopped last, after pending tasks have finished and the property has been restored.
        web.stop();
    }

    /** An activity the settings screens start sign-ins from. */
    protected Activity hostActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the activity that host just started. */
    protected <T extends Activity> T startedActivity(Activity host, Class<T> type) {
        // Consumes the next started intent, so two calls on one host pick up two different starts.
        Intent next = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * The browser's part: the page the sign-in WebView loaded redirects (the user signs in) and
     * the redirect is handed to the WebView's client. Returns what the client answered.
     */
    protected boolean signInOnPage(WebView webView) throws Exception {
        ShadowWebView sw = shadowOf(webView);
        // browse fetches the loaded page as the signed-in user and returns the URL it redirects
        // to.
        String redirect = web.browse(sw.getLastLoadedUrl());
        return sw.getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
    }

    protected static WebView webViewOf(Activity act) {
        return act.findViewById(R.id.webAuth);
    }

    /** Runs the main looper until done holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A fifteen-second wall-clock deadline; each round idles the looper and sleeps 20 ms so
        // background threads can post.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs anything posted alongside the result that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Labels of the links a search for query finds, best first, as the search screens rank them. */
    protected static List<String> search(String query) {
        // A null package gathers deep links of every app, and inactive ones are dropped as in the
        // app.
        List<Link.DeepLink> links = LinkUtils.filterActive(App.syncManager.<Link.DeepLink>gatherDeepLinks(null));
        List<SearchedLink> found = SearchUtils.filterLinks(query, SearchUtils.addSearchedLinks(links, null), null);
        // searchedOrder puts the best match first, so tests may check get(0).
        Collections.sort(found, LinkUtils.searchedOrder);
        List<String> labels = new ArrayList<>();
        for (SearchedLink l : found) labels.add(l.link.displayLabel);
        return labels;
    }

    /** The app link of an installed app, as the app list makes it. */
    protected static Link.AppMeta appLink(String pkg) {
        // getOrMake returns the existing APP_META link or creates it, so a second call adds
        // nothing.
        return App.syncManager.getOrMake(pkg, Link.Type.APP_META);
    }
}
