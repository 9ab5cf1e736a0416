/*
 * Tests Twitch sign-in, sync of followed channels, and token refresh through `TwitchController`
 * and `TwitchAuthActivity` against the `TwitchApi` module of `web`. `openSignIn` starts the auth
 * activity from a host and advances the main looper so that the page is loaded before
 * `signInOnPage` reads it. Synced channels are picked out of the Twitch deep links by type, and a
 * channel's picture is fetched with Picasso to show that the host mapping covers images too. The
 * second test seeds "twitch_auth_granted" directly to drive `getAccessToken`.
 */
package ninja.sesame.app.edge.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.core.App;
import app.twitch.TwitchController;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.twitch.TwitchAuthActivity;
import ninja.sesame.app.edge.models.Link;
import standin.web.OAuth;
import standin.web.TwitchApi;

@RunWith(RobolectricTestRunner.class)
public class TwitchAccountTest extends WebAccountTestBase {
    private static final String TWITCH = "tv.twitch.android.app";

    /** Starts the sign-in as the accounts tab does; the page is loaded after the activity's pause. */
    private TwitchAuthActivity openSignIn() {
        Activity host = hostActivity();
        TwitchController.startAuthActivity(host, 152);
        TwitchAuthActivity auth = startedActivity(host, TwitchAuthActivity.class);
        // Three seconds of looper time covers the delayed load; without it, signInOnPage would not
        // see the sign-in page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return auth;
    }

    private static List<Link> followLinks() {
        List<Link> out = new java.util.ArrayList<>();
        for (Link l : App.syncManager.<Link.DeepLink>gatherDeepLinks(TWITCH)) {
            // Only static-intent links count as follows; other deep link types under the package
            // are skipped.
            if (l.getType() == Link.Type.DEEP_LINK_STATIC_INTENT) out.add(l);
        }
        return out;
    }

    /** Sign in, the code is exchanged, every followed channel (over pages) becomes a link with its picture. */
    @Test
    public void signInSyncsFollowedChannels() throws Exception {
        TwitchApi twitch = web.module(TwitchApi.class);
        twitch.addUser("1", "viewer", "Viewer");
        // 101 follows, so the count check fails if any page of follows is dropped.
        for (int i = 0; i < 101; i++) {
            twitch.addUser("s" + i, "streamer" + i, "Streamer " + i);
            twitch.follow("1", "s" + i, "2021-03-01T10:00:00Z");
        }
        twitch.oauth().signedInUser = "1";
        appLink(TWITCH);

        TwitchAuthActivity auth = openSignIn();
        assertTrue(signInOnPage(webViewOf(auth)));
        assertTrue(auth.isFinishing());
        waitFor(() -> followLinks().size() == 101);

        Link found = null;
        for (Link l : followLinks()) if ("Streamer 7".equals(l.displayLabel)) found = l;
        final Link s7 = found;
        assertNotNull(s7);
        assertTrue(search("streamer 7").contains("Streamer 7"));
        // lastUsed is the follow time as epoch milliseconds.
        assertEquals(java.time.Instant.parse("2021-03-01T10:00:00Z").toEpochMilli(), s7.lastUsed);
        String intent = ((Link.StaticIntentDeepLink) s7).intentUri;
        // The intent opens the stream by login name, not by display name, with the Twitch package
        // set.
        assertTrue(intent, intent.contains("//stream/streamer7") && intent.contains("scheme=twitch") && intent.contains("package=" + TWITCH));
        // the picture loads through Picasso, which follows the host map to the stand-in
        AtomicReference<Object> picture = new AtomicReference<>();
        // Picasso's get() is blocking and refuses to run on the main thread, so the fetch runs on
        // its own thread, and any failure is stored instead of lost.
        Thread t = new Thread(() -> {
            try {
                picture.set(Picasso.get().load(s7.iconUri).get());
            } catch (Throwable e) {
                picture.set(e);
            }
        });
        t.start();
        // A ten-second limit; on timeout the reference stays null, and the instanceof check fails
        // with "null" as its message.
        t.join(10000);
        assertTrue(String.valueOf(picture.get()), picture.get() instanceof Bitmap);
        // A width of 300 confirms that a decoded picture came back, not an error body.
        assertEquals(300, ((Bitmap) picture.get()).getWidth());
    }

    /** A declined sign-in exchanges nothing; an expired token is refreshed, a refused refresh gives no token. */
    @Test
    public void declinedSignInAndTokenRefresh() throws Exception {
        TwitchApi twitch = web.module(TwitchApi.class);
        twitch.addUser("1", "viewer", "Viewer");
        // declineNext makes the next sign-in page redirect as if the user declined.
        twitch.oauth().declineNext = true;
        TwitchAuthActivity auth = openSignIn();
        WebView wv = webViewOf(auth);
        assertTrue(signInOnPage(wv));
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertEquals(auth.getString(R.string.settings_perms_twitchSignInErrorToast), ShadowToast.getTextOfLatestToast());
        // No request to acme.example shows that the declined redirect led to no code exchange.
        assertFalse(web.requests().toString().contains("acme.example"));

        OAuth.Grant grant = twitch.oauth().exchangeCode(twitch.oauth().issueCode("1"));
        PrefsUtils.putStringDefault("twitch_auth_granted", "{\"accessToken\":\"" + grant.accessToken
                + "\",\"refreshToken\":\"" + grant.refreshToken + "\",\"expiresOn\":1}");
        long before = System.currentTimeMillis();
        String fresh = TwitchController.INSTANCE.getAccessToken(false);
        assertEquals("1", twitch.oauth().userOf(fresh));
        long expiresOn = new JSONObject(PrefsUtils.getStringDefault("twitch_auth_granted", "{}")).getLong("expiresOn");
        // The refreshed expiry must be one hour minus five minutes after the refresh, i.e. between
        // before + 3300000 and now + 3300000 ms.
        assertTrue(expiresOn >= before + 3600_000L - 300_000L && expiresOn <= System.currentTimeMillis() + 3600_000L - 300_000L);

        twitch.oauth().revoke("1");
        assertNull(TwitchController.INSTANCE.getAccessToken(true));
    }
}
