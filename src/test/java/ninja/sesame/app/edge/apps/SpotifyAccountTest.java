/*
 * Drives Spotify sign-in and library sync end to end against the SpotifyApi web module from
 * WebAccountTestBase. setUp clears links and the stored grant, registers the Spotify package, and
 * gives the module the user "ann". signIn starts the SDK login for result and posts the returned
 * code to the exchange endpoint. The tests then poll for the synced deep links and read them back
 * through search. One test covers syncing, re-syncing and adding a searched result from the
 * settings screen; the other covers a refused code, libraries larger than one page, and refreshing
 * an expired token.
 */
package ninja.sesame.app.edge.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.spotify.sdk.android.auth.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.background.HttpUtils;
import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.apps.spotify.SpotifyController;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.SettingsActivity;
import standin.web.SpotifyApi;

/** Spotify sign-in, library sync into links, search over them. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyAccountTest extends WebAccountTestBase {
    private static final String PKG = "com.spotify.music";
    private SpotifyApi spotify;

    @Before
    public void setUp() {
        // The startup syncs must finish before removeAll, or their links could arrive later and
        // spoil the counts asserted below.
        StartSyncs.await();
        App.syncManager.removeAll(App.syncManager.gatherAllLinks());
        // Prefs outlive a test, so the grant is cleared; the refused-code test relies on starting
        // without one.
        PrefsUtils.putStringDefault("spotify_auth_granted", null);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = PKG;
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = ai;
        // The shadow PackageManager must know the package so the app treats Spotify as installed;
        // the first test later reads the AppMeta stored under PKG.
        shadowOf(App.context.getPackageManager()).installPackage(pi);
        appLink(PKG);
        spotify = web.module(SpotifyApi.class);
        spotify.addUser("ann");
    }

    /** The host's part of the login: the user signs in on Spotify's screen, which returns a code. */
    private static Intent loginResult(String code) {
        Bundle b = new Bundle();
        // The code travels as a query parameter of the redirect URI, the form
        // AuthorizationClient.getResponse reads back from the EXTRA_AUTH_RESPONSE bundle.
        b.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse("sesame://com.spotify.music/callback/oauth2?code=" + code)));
        return new Intent().putExtra("EXTRA_AUTH_RESPONSE", b);
    }

    /** Starts the login as the accounts tab does and exchanges the returned code as its result handler does. */
    private void signIn(String code) {
        Activity host = hostActivity();
        // authorize must return true and start the SDK's LoginActivity for result with the request
        // code it was given, 150 here.
        assertTrue(SpotifyController.authorize(host, 150));
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(150, login.requestCode);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        AuthorizationResponse response = AuthorizationClient.getResponse(Activity.RESULT_OK, loginResult(code));
        assertEquals(AuthorizationResponse.Type.CODE, response.getType());
        // The exchange is posted the way the result handler posts it, and the redirect_uri has to
        // match the one in loginResult.
        new HttpUtils.PostParamsTask(new SpotifyController.AuthCodeExchange(true))
                .execute("https://auth-exchange.example/app/auth/spotify_exchange.php",
                        "code", response.getCode(),
                        "redirect_uri", "sesame://com.spotify.music/callback/oauth2");
    }

    private static List<Link.DeepLink> links() {
        return App.syncManager.gatherDeepLinks(PKG);
    }

    @Test
    public void signInSyncsAlbumsArtistsAndPlaylistsAsLinksFoundBySearch() throws Exception {
        spotify.addItem("album", "alb1", "Blue Train", "John Coltrane");
        spotify.addItem("artist", "art1", "Nina Simone", null);
        spotify.addItem("playlist", "pl1", "Road Trip", null);
        spotify.addItem("album", "alb2", "Kind of Blue", "Miles Davis");
        spotify.addToLibrary("ann", "alb1", "art1", "pl1");

        signIn(spotify.oauth().issueCode("ann"));
        // The exchange and the sync run asynchronously, hence the polling. Three library items
        // give three links; alb2 exists but is not in ann's library, so it is not linked.
        waitFor(() -> links().size() == 3);

        assertTrue(PrefsUtils.getStringDefault("spotify_auth_granted", null) != null);
        // "Kind of Blue" also contains "blue" but is not linked yet, so only the library album is
        // found.
        assertEquals(List.of("Blue Train by John Coltrane"), search("blue"));
        Link.StaticIntentDeepLink album = (Link.StaticIntentDeepLink) App.syncManager.<Link>get(
                "deeplink://com.spotify.music/content/album/Blue%20Train#spotify:album:alb1");
        Intent open = Intent.parseUri(album.intentUri, Intent.URI_INTENT_SCHEME);
        assertEquals(Uri.parse("spotify:album:alb1"), open.getData());
        assertEquals(PKG, open.getPackage());
        assertEquals(List.of("Nina Simone"), search("nina"));
        assertTrue(App.syncManager.<Link.AppMeta>get(PKG).childIds.contains(album.getId()));

        // the links screen's search: the Web API search with the stored token, parsed into results
        String[] body = new String[1];
        new SpotifyController.ApiRequest(new HttpUtils.ResultCallback() {
            @Override public void run() { body[0] = result; }
        }).execute(SpotifyController.buildRequestUrl("https://api.spotify.com/v1/search",
                "q", "blue", "type", "album,artist,playlist,track,show,episode", "limit", "1"));
        waitFor(() -> body[0] != null);
        List<SpotifyController.SearchResult> results = SpotifyController.parseSearchResults(body[0]);
        assertEquals(1, results.size());
        assertEquals("album", results.get(0).getType());
        assertEquals("spotify:album:alb1", results.get(0).getContentUri());
        assertTrue(results.get(0).getIconUrl().startsWith("https://i.scdn.co/image/"));

        // a later sync drops what left the library and adds what came in
        spotify.removeFromLibrary("ann", "alb1");
        spotify.removeFromLibrary("ann", "art1");
        spotify.addToLibrary("ann", "alb2");
        // With a grant stored, syncLibrary returns true and the searches right after it see the
        // new state without waiting.
        assertTrue(SpotifyController.syncLibrary());
        assertTrue(search("train").isEmpty());
        assertTrue(search("nina").isEmpty());
        assertEquals(List.of("Kind of Blue by Miles Davis"), search("kind"));

        // the Spotify links screen: a typed query lists results; tapping one adds it as a link
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("id", PKG);
        settings.showScreen(SettingsActivity.FRAG_SPOTIFY_SHORTCUTS, args, false);
        // The fragment is attached after showScreen returns, so the test polls for its field.
        waitFor(() -> settings.findViewById(R.id.settings_config_txtAdd) != null);
        AutoCompleteTextView field = settings.findViewById(R.id.settings_config_txtAdd);
        field.setText("train");
        // The adapter fills from the typed query asynchronously. "train" matches only alb1, which
        // the search API still finds although it has left the library.
        waitFor(() -> field.getAdapter().getCount() == 1);
        // Clicking the row adds the result as a link, which is why "Blue Train" shows up in search
        // again.
        field.getAdapter().getView(0, null, new FrameLayout(settings)).performClick();
        waitFor(() -> search("train").contains("Blue Train"));
    }

    @Test
    public void refusedCodeStoresNoTokenAndPagingAndRefreshReadTheWholeLibrary() throws Exception {
        // An exchange that refuses the code must leave no grant behind, and without a grant
        // syncLibrary returns false.
        signIn("not-a-code");
        // There is no change of state to poll for, so the test sleeps and then waits once on a
        // condition that is already true.
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(PrefsUtils.getStringDefault("spotify_auth_granted", null));
        assertFalse(SpotifyController.syncLibrary());

        // more than a page (50) of albums and of followed artists
        for (int i = 0; i < 60; i++) {
            spotify.addItem("album", "a" + i, "Album " + i, "Band " + i);
            spotify.addItem("artist", "r" + i, "Artist " + i, null);
            spotify.addToLibrary("ann", "a" + i, "r" + i);
        }
        signIn(spotify.oauth().issueCode("ann"));
        waitFor(() -> links().size() == 120);

        // an expired access token is refreshed with the refresh token
        spotify.oauth().expireAccessTokens();
        spotify.addItem("playlist", "p1", "Fresh", null);
        spotify.addToLibrary("ann", "p1");
        String before = PrefsUtils.getStringDefault("spotify_auth_granted", null);
        // Setting expiresOn to 0 in the stored grant makes the client treat its token as expired,
        // matching the expiry on the server. The sync must refresh it before fetching, and the new
        // playlist raises the count to 121.
        PrefsUtils.putStringDefault("spotify_auth_granted", before.replaceAll("\"expiresOn\":\\s*\\d+", "\"expiresOn\":0"));
        assertTrue(SpotifyController.syncLibrary());
        assertEquals(121, links().size());
    }
}
