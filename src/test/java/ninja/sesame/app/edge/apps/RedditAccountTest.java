package ninja.sesame.app.edge.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.apps.reddit.RedditAuthActivity;
import ninja.sesame.app.edge.models.Link;
import reddit.RedditCtrl;
import standin.web.OAuth;
import standin.web.RedditApi;

@RunWith(RobolectricTestRunner.class)
public class RedditAccountTest extends WebAccountTestBase {
    /**
     * Package of the app whose filter matches only reddit links; every subreddit link is expected
     * under it.
     */
    private static final String READER = "com.example.reader";

    /** A Reddit app (opens reddit.com links only) and a browser (opens every web link). */
    private void installApps() {
        ShadowPackageManager pm = shadowOf(App.context.getPackageManager());
        ComponentName reader = new ComponentName(READER, READER + ".Main");
        pm.addActivityIfNotPresent(reader);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        f.addDataAuthority("www.reddit.com", null);
        pm.addIntentFilterForActivity(reader, f);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter any = new IntentFilter(Intent.ACTION_VIEW);
        any.addCategory(Intent.CATEGORY_DEFAULT);
        // No authority is added, so this filter accepts any http or https host; the test checks
        // that matching every host does not make this a Reddit app.
        any.addDataScheme("http");
        any.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, any);
        // Both apps get app links so the sync has a parent for each; only the reader should end up
        // with subreddit children.
        appLink(READER);
        appLink("com.example.browser");
    }

    private static Link sub(String pkg, String path) {
        // Rebuilds the id the sync gives a subreddit link from the package and the path in the
        // fragment; the lookup yields null when no such link was synced, which the assertNull
        // checks rely on.
        return App.syncManager.get(new Uri.Builder().scheme("deeplink").authority(pkg).path("subreddit")
                .fragment(path).build().toString());
    }

    private static JsonObject stored() {
        // Parses the stored token record; with the preference unset the parse fails, so call this
        // only after a sign-in or refresh has stored one.
        return JsonParser.parseString(PrefsUtils.getStringDefault("reddit_auth_granted", null)).getAsJsonObject();
    }

    /** Sign in, tokens stored, every page of each subreddit list becomes a link under the Reddit app. */
    @Test
    public void signInSyncsSubredditsAsLinks() throws Exception {
        RedditApi reddit = web.module(RedditApi.class);
        RedditApi.User sam = reddit.addUser("sam");
        // 205 subscriptions, so the sync must follow paging to reach topic204.
        for (int i = 0; i < 205; i++) sam.subscribe("topic" + i);
        // One contributed and one moderated subreddit, which must be merged with the
        // subscriptions.
        sam.contribute("writers").moderate("mods");
        reddit.oauth().signedInUser = "sam";
        installApps();

        Activity host = hostActivity();
        RedditCtrl.openRedditAuth(host);
        RedditAuthActivity auth = startedActivity(host, RedditAuthActivity.class);
        assertTrue(signInOnPage(webViewOf(auth)));
        assertTrue(auth.isFinishing());
        // /r/all appears once the background sync has posted its results, so waiting on it pumps
        // the main looper until the sync is done.
        waitFor(() -> sub(READER, "/r/all") != null);

        assertNotNull(stored().get("refreshToken").getAsString());
        // 1 for /r/all, plus 205 subscriptions, plus 1 contributed, plus 1 moderated gives 208
        // children under the reader.
        assertEquals(1 + 205 + 1 + 1, App.syncManager.<Link.AppMeta>get(READER).childIds.size());
        assertNotNull(sub(READER, "/r/topic204/"));
        assertNotNull(sub(READER, "/r/writers/"));
        assertEquals("/r/mods/", sub(READER, "/r/mods/").displayLabel);
        String intent = ((Link.StaticIntentDeepLink) sub(READER, "/r/mods/")).intentUri;
        // The intent names the reader package explicitly, so opening it cannot resolve to the
        // browser.
        assertTrue(intent, intent.contains("//www.reddit.com/r/mods/") && intent.contains("package=" + READER));
        assertNull("a browser is no Reddit app", sub("com.example.browser", "/r/all"));
        assertEquals(java.util.Arrays.asList("/r/writers/"), search("writers"));
    }

    /** An expired token is refreshed (stored with the safety margin); a refused refresh forgets the sign-in. */
    @Test
    public void expiredTokenIsRefreshedAndRefusedRefreshForgetsAuth() throws Exception {
        RedditApi reddit = web.module(RedditApi.class);
        reddit.addUser("sam").subscribe("android");
        installApps();
        // A real grant is issued through the OAuth module, so the refresh token is valid while the
        // stored access token is made to look expired.
        OAuth.Grant grant = reddit.oauth().exchangeCode(reddit.oauth().issueCode("sam"));
        String expired = "{\"accessToken\":\"" + grant.accessToken + "\",\"refreshToken\":\"" + grant.refreshToken
                + "\",\"expiresOn\":" + (System.currentTimeMillis() - 1000) + "}";
        PrefsUtils.putStringDefault("reddit_auth_granted", expired);

        // A refresh at time t should store t + 3600000 ms minus the 300000 ms margin, so expiresOn
        // must fall between before + 3300000 and now + 3300000.
        long before = System.currentTimeMillis();
        assertTrue(RedditCtrl.syncRedditLinks());
        assertNotNull(sub(READER, "/r/android/"));
        assertNotEquals(grant.accessToken, stored().get("accessToken").getAsString());
        long expiresOn = stored().get("expiresOn").getAsLong();
        assertTrue(expiresOn >= before + 3600_000L - 300_000L && expiresOn <= System.currentTimeMillis() + 3600_000L - 300_000L);

        reddit.oauth().revoke("sam");
        // The same expired record is stored again so that this sync also has to refresh, now
        // against a revoked grant.
        PrefsUtils.putStringDefault("reddit_auth_granted", expired);
        assertFalse(RedditCtrl.syncRedditLinks());
        assertNull(PrefsUtils.getStringDefault("reddit_auth_granted", null));
        assertNotNull("links stay until a sync succeeds", sub(READER, "/r/android/"));
    }
}
