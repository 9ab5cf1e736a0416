/*
 * Robolectric tests of signing a device Google account into the app and syncing its data as deep
 * links. setUp leaves an empty link store holding only the Calendar and YouTube app links, no
 * saved accounts, and one device account. signIn walks through the scope chooser, the consent
 * result and the chooser's finish. Each test then waits for the background sync and reads the
 * links per package, while the GoogleApi module serves the account's calendars, videos,
 * subscriptions and playlists that the sync fetches.
 */
package ninja.sesame.app.edge.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleAccountsStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import app.core.App;
import app.links.SearchUtils;
import app.links.youtube.GoogleAuthController;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.apps.google.GoogleScopeChooserActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;
import standin.web.GoogleApi;

/** A device Google account signed in with its scopes; Calendar events and YouTube items as links. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest extends WebAccountTestBase {
    private static final String EMAIL = "ann@example.com";
    private static final String CAL = "com.google.android.calendar";
    private static final String YT = "com.google.android.youtube";
    /**
     * The web module holding this account's data, fetched again for every test in setUp.
     */
    private GoogleApi google;

    @Before
    public void setUp() {
        // The start's syncs must finish first, or they could add links after the store is cleared.
        StartSyncs.await();
        // Every link is removed so the counts below only see what the Google sync adds.
        App.syncManager.removeAll(App.syncManager.gatherAllLinks());
        GoogleAccountsStandIn.reset();
        // the controller keeps the Google apps' links it finds when first used
        appLink(CAL);
        appLink(YT);
        // An empty saved set, so no account from an earlier test is still signed in.
        GoogleAuthController.saveAccounts(App.context, new java.util.TreeSet<>());
        // Added under the type com.google with the same email the chooser is opened with.
        shadowOf(AccountManager.get(App.context)).addAccount(new Account(EMAIL, "com.google"));
        google = web.module(GoogleApi.class);
    }

    /** The settings open the scope chooser for the picked device account; the user signs in with the checked apps. */
    private void signIn(boolean calendar, boolean youTube) {
        // authAccount names the device account to sign in.
        Intent open = new Intent(App.context, GoogleScopeChooserActivity.class).putExtra("authAccount", EMAIL);
        GoogleScopeChooserActivity chooser = Robolectric.buildActivity(GoogleScopeChooserActivity.class, open).setup().get();
        ((CheckBox) chooser.findViewById(R.id.chkScope_calendar)).setChecked(calendar);
        ((CheckBox) chooser.findViewById(R.id.chkScope_youTube)).setChecked(youTube);
        // Pressing OK starts the sign-in for a result, which the shadow records instead of
        // showing.
        chooser.findViewById(R.id.btnOk).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(chooser).getNextStartedActivityForResult();
        // the host's part: the account's owner consents on Google's screen
        Intent result = GoogleAccountsStandIn.consent(App.context, signIn.intent);
        // Delivers the consent outcome to the chooser as its activity result, using the result
        // code GoogleAccountsStandIn gives for it.
        shadowOf(chooser).receiveResult(signIn.intent, GoogleAccountsStandIn.resultCode(result), result);
        // The chooser must finish once it has handled the result.
        assertTrue(chooser.isFinishing());
    }

    private static List<Link.DeepLink> links(String pkg) {
        return App.syncManager.gatherDeepLinks(pkg);
    }

    private static List<String> labels(String pkg) {
        List<String> out = new ArrayList<>();
        for (Link l : links(pkg)) out.add(l.getDisplayLabel());
        return out;
    }

    private static String day(int plusDays, String time) {
        LocalDate d = LocalDate.now().plusDays(plusDays);
        // An all-day event gets a bare date. A timed event gets a local date-time with its zone
        // offset, so day(1, "14:30") gives tomorrow at 14:30:00 followed by the offset, for
        // example +01:00.
        return time == null ? d.toString() : d.atTime(java.time.LocalTime.parse(time)).atZone(ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    @Test
    public void signInSyncsCalendarEventsAndYouTubeItemsFoundBySearch() throws Exception {
        GoogleApi.Account acct = google.account(EMAIL);
        GoogleApi.Calendar cal = acct.addCalendar("primary", "Ann", "#0b8043");
        // No second argument, so this is a single event.
        cal.addEvent("e1", null, "Dentist", day(1, "14:30"));
        // s1 and s2 share the second argument "standup", and the test expects one Standup link for
        // both.
        cal.addEvent("s1", "standup", "Standup", day(2, "09:00"));
        cal.addEvent("s2", "standup", "Standup", day(3, "09:00"));
        // An all-day event, dated without a time.
        cal.addEvent("h1", null, "Holiday", day(4, null));
        // 200 days ahead, beyond the 60 days the assertions below expect.
        cal.addEvent("far", null, "Far away", day(200, "10:00"));
        // The three ids correspond to the Liked videos, Favorites and Uploads links expected
        // below.
        acct.setChannel("LL1", "FL1", "UU1");
        acct.addVideo("FL1", "v1", "Favourite song");
        acct.addVideo("UU1", "v2", "My upload");
        acct.subscribe("UC9", "Cooking channel");
        acct.addPlaylist("PL1", "Road trip");

        signIn(true, true);
        // Expected counts: calendar 3 (Dentist, one Standup, Holiday) and YouTube 7 (three channel
        // lists, two videos, one subscription, one playlist).
        waitFor(() -> links(CAL).size() == 3 && links(YT).size() == 7);

        // Sign-in saved the account, in a set holding only this email.
        assertEquals(java.util.Set.of(EMAIL), GoogleAuthController.getAccounts(App.context));
        // one link per series; events past the 60 days are left out; labels start with the date
        List<String> cals = labels(CAL);
        assertTrue(cals.toString(), cals.stream().anyMatch(s -> s.endsWith(": Dentist")));
        assertEquals(1, cals.stream().filter(s -> s.endsWith(": Standup")).count());
        assertFalse(cals.toString(), cals.stream().anyMatch(s -> s.endsWith("Far away")));
        assertTrue(labels(YT).containsAll(List.of("Liked videos", "Favorites", "Uploads", "Favourite song", "My upload", "Cooking channel", "Road trip")));
        // Every YouTube link must be tied to the signed-in account.
        for (Link l : links(YT)) assertTrue(GoogleAuthController.isAccountLink(l, EMAIL));

        // The search runs over the calendar links only, and only the Dentist event matches
        // "dentist".
        List<SearchedLink> found = SearchUtils.filterLinks("dentist", SearchUtils.addSearchedLinks(links(CAL), null), null);
        assertEquals(1, found.size());
        // The link's intentUri is in intent: URI form and is parsed back here to check its package
        // and data.
        Intent open = Intent.parseUri(((Link.StaticIntentDeepLink) found.get(0).link).intentUri, Intent.URI_INTENT_SCHEME);
        assertEquals(CAL, open.getPackage());
        // The event opens in the calendar app through an event URL carrying its id e1.
        assertEquals("https://www.google.com/calendar/event?eid=e1", open.getDataString());

    }

    @Test
    public void onlyGrantedScopesSyncAndEveryPageIsRead() throws Exception {
        GoogleApi.Account acct = google.account(EMAIL);
        acct.addCalendar("primary", "Ann", "#0b8043").addEvent("e1", null, "Dentist", day(1, "14:30"));
        acct.setChannel(null, "FL1", "UU1");
        // 60 favourites and 60 subscriptions, so that each listing spans more than one page and
        // the sync has to read every page.
        for (int i = 0; i < 60; i++) {
            acct.addVideo("FL1", "f" + i, "Fav " + i);
            acct.subscribe("UC" + i, "Channel " + i);
        }
        acct.addVideo("UU1", "u1", "Upload");

        // calendar only: no YouTube token use, no YouTube links
        signIn(true, false);
        // Only the calendar scope was granted, so one calendar link is expected.
        waitFor(() -> links(CAL).size() == 1);
        // After the calendar link appears, a pause and one more wait give any YouTube sync time to
        // run, so the empty check below is meaningful.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(links(YT).isEmpty());

        // YouTube added later: both pages of favourites (and the uploads after them) and of subscriptions
        signIn(true, true);
        // 2 channel lists (no liked list was set), 60 favourites, 1 upload and 60 subscriptions: 2
        // + 60 + 1 + 60 = 123.
        waitFor(() -> links(YT).size() == 2 + 60 + 1 + 60);
        assertTrue(labels(YT).contains("Upload"));
        assertNotNull(GoogleAuthController.getAccountLinks(EMAIL, YT));
        // The controller also keeps all 123 links for the account.
        assertEquals(123, GoogleAuthController.getAccountLinks(EMAIL, YT).size());
    }

    /** Drive and Gmail links are dropped (with a notice) while an account still holds those scopes. */
    @Test
    public void driveAndGmailLinksAreRemovedWhileAnAccountHoldsTheirScope() throws Exception {
        // Signed in with calendar only. The Drive scope is added next by a second consent.
        signIn(true, false);
        // an account signed in by an older version, with the Drive scope
        Intent older = GoogleSignIn.getClient(App.context, new GoogleSignInOptions.Builder(GoogleAuthController.signInOptions(EMAIL))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.metadata.readonly")).build()).getSignInIntent();
        // Consents to a sign-in built from the app's own options plus a Drive metadata scope.
        GoogleAccountsStandIn.consent(App.context, older);
        // The Drive app's link is the parent of the two links added below.
        Link.AppMeta docs = appLink("com.google.android.apps.docs");
        String key = GoogleAuthController.accountKey(EMAIL);
        // Both ids carry the account key. One is a Drive file and the other a folder.
        for (String id : new String[] {"deeplink://com.google.android.apps.docs/" + key + "/content/file/f1",
                "deeplink://com.google.android.apps.docs/" + key + "/content/folder/d1"}) {
            Link.StaticIntentDeepLink l = new Link.StaticIntentDeepLink(id);
            // Parent and child are linked both ways, from the child's parentId and the parent's
            // childIds.
            l.parentId = docs.getId();
            docs.childIds.add(id);
            App.syncManager.put(l);
        }

        // the daily refresh
        GoogleAuthController.removeDriveGmailLinks(App.context);
        // The test waits for the file link to disappear, since removal is not immediate.
        waitFor(() -> App.syncManager.get("deeplink://com.google.android.apps.docs/" + key + "/content/file/f1") == null);
        // Only the file link is expected to go, and the folder link must stay.
        assertNotNull("not a Drive file", App.syncManager.get("deeplink://com.google.android.apps.docs/" + key + "/content/folder/d1"));
        // A notification with id 1007 must have been posted for the removal.
        assertNotNull(shadowOf((android.app.NotificationManager) App.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1007));
    }
}
