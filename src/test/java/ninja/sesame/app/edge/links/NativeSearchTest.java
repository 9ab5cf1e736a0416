/*
 * Exercises NativeSearch, which loads a native library, copies SearchedLink terms into a numbered
 * haystack with prepareHaystack, and filters a query against a haystack, returning the matching
 * links with a score and a per-character isMatched array. loadNativeLibrary must run before any
 * haystack call. Results keep the haystack's order, so ranking is left to the caller.
 */
package ninja.sesame.app.edge.links;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ninja.sesame.app.edge.models.SearchedLink;

/** The native library built from src/main/c, loaded and run through NativeSearch. */
@RunWith(RobolectricTestRunner.class)
public class NativeSearchTest {
    /**
     * Builds search terms with no link attached, since only the alias is searched.
     */
    private static List<SearchedLink> terms(String... labels) {
        List<SearchedLink> out = new ArrayList<>();
        for (String l : labels) out.add(new SearchedLink(null, l));
        return out;
    }

    @Test
    public void filtersAndScoresLikeTheJavaSearch() {
        NativeSearch.loadNativeLibrary();
        List<SearchedLink> apps = terms("Google Maps", "Gmail", "Settings", "myApp", "Café Bistro");
        NativeSearch.prepareHaystack(NativeSearch.HAYSTACK_PRIMARY, apps);

        List<SearchedLink> res = NativeSearch.filter(NativeSearch.HAYSTACK_PRIMARY, "gm", null);
        // Haystack order, not score order: "G..M" in Google Maps (16 + 15), "Gm" run in Gmail ((16 + 8) * 2).
        assertEquals(2, res.size());
        assertEquals("Google Maps", res.get(0).alias);
        assertEquals(31f, res.get(0).score, 0f);
        assertEquals(48f, res.get(1).score, 0f);
        // isMatched holds one byte per alias character; for Gmail the G and m at indexes 0 and 1
        // are set.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, res.get(1).isMatched);
        // Index 7 of "Google Maps" is the M of Maps.
        assertEquals(1, res.get(0).isMatched[7]);

        // camel case starts a word; a space in the query is skipped; diacritics are flattened
        assertEquals(Arrays.asList("myApp"), aliases(NativeSearch.filter(NativeSearch.HAYSTACK_PRIMARY, "my a", null)));
        assertEquals(Arrays.asList("Café Bistro"), aliases(NativeSearch.filter(NativeSearch.HAYSTACK_PRIMARY, "cafeb", null)));
        assertTrue(NativeSearch.filter(NativeSearch.HAYSTACK_PRIMARY, "zz", null).isEmpty());
        // an empty query matches nothing (and a failing one leaves an empty list)
        assertTrue(NativeSearch.filter(NativeSearch.HAYSTACK_PRIMARY, "", null).isEmpty());

        // the secondary haystack is separate, and large ones are split between threads
        List<SearchedLink> many = new ArrayList<>();
        // Every third alias starts with "Google Maps", so 1000 of the 3000 terms match.
        for (int i = 0; i < 3000; i++) many.add(new SearchedLink(null, (i % 3 == 0 ? "Google Maps " : "Other ") + i));
        // Haystack 200 is separate; filling it must leave HAYSTACK_PRIMARY with its two earlier
        // matches, as the last check shows.
        NativeSearch.prepareHaystack(200, many);
        assertEquals(1000, NativeSearch.filter(200, "gm", null).size());
        assertEquals(2, NativeSearch.filter(NativeSearch.HAYSTACK_PRIMARY, "gm", null).size());
    }

    private static List<String> aliases(List<SearchedLink> links) {
        List<String> out = new ArrayList<>();
        for (SearchedLink l : links) out.add(l.alias);
        return out;
    }
}
