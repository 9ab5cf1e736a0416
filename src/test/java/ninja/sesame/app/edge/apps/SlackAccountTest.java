/*
 * Tests Slack sign-in and channel sync against the `SlackApi` module of `web`. `slack()` builds
 * one team whose users and channels each cover one filtering case. `SlackCtrl.startAuth` opens
 * `SlackAuthActivity`, and the redirect is handed to that activity's WebView client. Teams are
 * read back with `SlackCtrl.loadTeams`, and links from `App.syncManager` by their deeplink id. The
 * last test seeds "slack_auth_granted" directly and calls `SlackCtrl.syncLinks` twice, showing
 * that a revoked token removes the team.
 */
package ninja.sesame.app.edge.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.core.App;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.slack.SlackAuthActivity;
import ninja.sesame.app.edge.apps.slack.SlackCtrl;
import ninja.sesame.app.edge.models.Link;
import standin.web.SlackApi;

@RunWith(RobolectricTestRunner.class)
public class SlackAccountTest extends WebAccountTestBase {

    /**
     * Each excluded case differs in one way: U3 is a bot, U4 is deleted, C2 is archived, and C3 is
     * a channel U1 is not in. For the signed-in U1, only C1, G1 and U2 should become links.
     */
    private SlackApi slack() {
        SlackApi slack = web.module(SlackApi.class);
        SlackApi.Team team = slack.addTeam("T1", "Design");
        team.addUser("U1", "alice");
        team.addUser("U2", "bob");
        team.addUser("U3", "deploybot").isBot = true;
        team.addUser("U4", "carol").deleted = true;
        team.addChannel("C1", "general", false, "U1", "U2");
        // The true flag marks G1 private, and its label gets a different prefix from the # used
        // for public channels.
        team.addChannel("G1", "secret", true, "U1");
        team.addChannel("C2", "old", false, "U1").archived = true;
        team.addChannel("C3", "elsewhere", false, "U2");
        // The "team:user" form picks whom the sign-in page signs in as.
        slack.oauth().signedInUser = "T1:U1";
        return slack;
    }

    private static Link link(String team, String id) {
        // Channels and people share one id form; a person uses their user id in the id slot, e.g.
        // link("T1", "U2") finds bob.
        return App.syncManager.get("deeplink://com.Slack/team/" + team + "/channel/" + id);
    }

    /** Sign in, the team is stored, its channels and people become links that open Slack. */
    @Test
    public void signInStoresTeamAndSyncsChannelLinks() throws Exception {
        slack();
        // The Slack app link must exist so the synced links have a parent; the test later checks
        // that C1 is among its childIds.
        appLink("com.Slack");
        Activity host = hostActivity();
        SlackCtrl.startAuth(host);
        SlackAuthActivity auth = startedActivity(host, SlackAuthActivity.class);

        assertTrue(signInOnPage(webViewOf(auth)));
        assertTrue(auth.isFinishing());
        // The sync runs in the background, so the test waits for bob's link, which it posts to the
        // main looper.
        waitFor(() -> link("T1", "U2") != null);

        List<SlackCtrl.TeamData> teams = SlackCtrl.loadTeams();
        assertEquals(1, teams.size());
        assertEquals("Design", teams.get(0).getName());
        assertTrue(teams.get(0).getIcon().endsWith("/T1/icon_230.png"));
        assertEquals("Design: #general", link("T1", "C1").displayLabel);
        assertEquals("Design: \uD83D\uDD12secret", link("T1", "G1").displayLabel);
        assertEquals("Design: @bob", link("T1", "U2").displayLabel);
        String intent = ((Link.StaticIntentDeepLink) link("T1", "C1")).intentUri;
        // Links open Slack through a slack-scheme intent that carries the team and channel as
        // query parameters.
        assertTrue(intent, intent.startsWith("intent://channel?team=T1&id=C1#") && intent.contains("scheme=slack;"));
        assertNull("archived channel", link("T1", "C2"));
        assertNull("not a member", link("T1", "C3"));
        assertNull("bot", link("T1", "U3"));
        assertNull("deleted user", link("T1", "U4"));
        assertTrue(App.syncManager.<Link.AppMeta>get("com.Slack").childIds.contains(link("T1", "C1").getId()));
        assertEquals("Design: #general", search("general").get(0));
    }

    /** A redirect whose state is not the one sent is refused: no code exchange happens. */
    @Test
    public void redirectWithWrongStateIsRefused() throws Exception {
        SlackApi slack = slack();
        Activity host = hostActivity();
        SlackCtrl.startAuth(host);
        SlackAuthActivity auth = startedActivity(host, SlackAuthActivity.class);
        WebView wv = webViewOf(auth);
        // A valid code is issued, so only the forged state can cause the refusal.
        String code = slack.oauth().issueCode("T1:U1");

        // true means the client consumed the redirect instead of letting the WebView load it.
        assertTrue(org.robolectric.Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
                "https://app.example/app/auth/slack?code=" + code + "&state=forged"));
        assertTrue(auth.isFinishing());
        assertEquals(auth.getString(R.string.slackAuth_verifyErrorToast), ShadowToast.getTextOfLatestToast());
        // The pause gives a wrongly started exchange time to reach the server before the request
        // log is checked.
        Thread.sleep(200);
        assertFalse(web.requests().toString().contains("/app/auth/slack"));
        assertTrue(SlackCtrl.loadTeams().isEmpty());
    }

    /** A revoked token drops its team at the next sync, and the team's links go with it. */
    @Test
    public void revokedTeamLosesItsLinks() throws Exception {
        SlackApi slack = slack();
        appLink("com.Slack");
        String token = slack.issueToken("T1", "U1");
        app.util.PrefsUtils.putStringDefault("slack_auth_granted",
                "[{\"id\":\"T1\",\"name\":\"Design\",\"icon\":\"\",\"token\":\"" + token + "\"}]");
        assertTrue(SlackCtrl.syncLinks());
        assertNotNull(link("T1", "C1"));

        slack.revokeToken(token);
        // syncLinks still reports success after the revocation; the dead team is dropped instead
        // of the whole sync failing.
        assertTrue(SlackCtrl.syncLinks());
        assertTrue(SlackCtrl.loadTeams().isEmpty());
        assertNull(link("T1", "C1"));
        assertNull(link("T1", "U2"));
    }
}
