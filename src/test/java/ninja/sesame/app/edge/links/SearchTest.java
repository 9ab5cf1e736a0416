/*
 * Checks the app's Java search path: active APP_COMPONENT links from the store become SearchedLink
 * terms, are filtered by the query, then sorted with LinkUtils.searchedOrder. setUp installs five
 * single-activity apps whose activity names become the component labels, so results are compared
 * by those aliases. The second test records searches through LinkActions to show that use breaks
 * ties between equal matches.
 */
package ninja.sesame.app.edge.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.background.AppLinkController;
import app.core.App;
import app.links.LinkActions;
import app.links.LinkUtils;
import app.links.SearchUtils;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;

/** A typed query finds the matching links, best match and most used first. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void setUp() throws Exception {
        TestApps.resetStore();
        TestApps.install("com.example.gmail", "Gmail", "Gmail");
        TestApps.install("com.example.maps", "Google Maps", "GoogleMaps");
        TestApps.install("com.example.cafe", "Café Bistro", "CaféBistro");
        TestApps.install("com.example.games", "Games", "Games");
        TestApps.install("com.example.ebay", "eBay Business", "eBayBusiness");
        AppLinkController.syncAppLinks(App.context, true, "test");
    }

    /** The app's search over its active app components, ranked. */
    private static List<String> search(String query) {
        // Only active components are searched, so hidden apps never appear.
        List<Link> links = LinkUtils.filterActive(App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT));
        List<SearchedLink> terms = SearchUtils.addSearchedLinks(links, null);
        List<SearchedLink> found = SearchUtils.filterLinks(query, terms, null);
        // This sort sets the final ranking, by match score and then by use, which both tests
        // depend on.
        Collections.sort(found, LinkUtils.searchedOrder);
        List<String> labels = new ArrayList<>();
        for (SearchedLink s : found) labels.add(s.alias);
        return labels;
    }

    @Test
    public void queryMatchesInOrderAndRanksWordStartsAndRuns() {
        // "gm": a run at the start of Gmail beats two word starts of Google Maps; Games has no m after g
        List<String> gm = search("gm");
        assertEquals(2, gm.size());
        assertEquals("Gmail", gm.get(0));
        assertEquals("GoogleMaps", gm.get(1));
        // accents and case don't matter; letters out of order don't match
        assertEquals(Collections.singletonList("CaféBistro"), search("CAFE"));
        assertTrue(search("mg").isEmpty());
        // "eb" first meets the word starts e and B of eBay; the "u" of Business is found past them
        assertEquals(Collections.singletonList("eBayBusiness"), search("ebu"));
        // A query of spaces only matches nothing.
        assertTrue(search("  ").isEmpty());
    }

    @Test
    public void equalMatchesRankByUse() {
        Link maps = App.syncManager.get("com.example.maps/.GoogleMaps");
        Link games = App.syncManager.get("com.example.games/.Games");
        // Games gets two searches and Google Maps one, so at an equal match score Games ranks
        // first.
        LinkActions.recordSearch(games);
        LinkActions.recordSearch(games);
        LinkActions.recordSearch(maps);
        // "g" scores the same for both; the more searched one comes first
        List<String> g = search("g");
        assertTrue(g.indexOf("Games") < g.indexOf("GoogleMaps"));
        // every search counts toward the recency score, not only the last one
        long now = System.currentTimeMillis();
        // searchScore takes the link and the current time in milliseconds; a margin above 2 needs
        // both of Games' searches to count.
        assertTrue(LinkUtils.searchScore(games, now) > LinkUtils.searchScore(maps, now) + 2f);
    }
}
