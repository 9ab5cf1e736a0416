/*
 * Checks that hiding an app on the blacklist screen removes it from the app search and that
 * unhiding brings it back. The test seeds an AppMeta with one active AppComponent, opens the
 * screen through ScreensTestBase.open, and clicks the app's row twice. searchFinds rebuilds the
 * search haystack on every call, so each change of the hidden state shows in the result.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.core.App;
import app.links.LinkUtils;
import app.links.SearchUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest extends ScreensTestBase {

    @Test
    public void hiddenAppLeavesTheResultsAndComesBack() {
        Link.AppMeta app = new Link.AppMeta("org.example.hideme");
        app.displayLabel = "Aaa hide me";
        app.active = true;
        Link.AppComponent main = new Link.AppComponent("org.example.hideme/.Main");
        main.displayLabel = "Aaa hide me";
        // Parent and child are linked both ways, through parentId and childIds, before both go
        // into the sync manager.
        main.parentId = app.getId();
        main.active = true;
        app.childIds.add(main.getId());
        App.syncManager.put(app);
        App.syncManager.put(main);
        assertTrue(searchFinds(main));

        BlacklistFragment frag = open(SettingsActivity.SCREEN_APP_BLACKLIST, null);
        RecyclerView list = frag.getView().findViewById(R.id.settings_appsRecycler);
        View row = rowOf(list, "Aaa hide me");
        assertFalse(((CheckBox) row.findViewById(R.id.chkSelected)).isChecked());

        // Clicking anywhere on the row toggles its checkbox and hides the app at once, without
        // leaving the screen.
        click(row);
        assertTrue(((CheckBox) row.findViewById(R.id.chkSelected)).isChecked());
        assertFalse(searchFinds(main));

        click(row);
        assertFalse(((CheckBox) row.findViewById(R.id.chkSelected)).isChecked());
        assertTrue(searchFinds(main));
    }

    /** The app search of the search screen: its haystack of active app components, then the query. */
    private static boolean searchFinds(Link link) {
        // Rebuilt from the sync manager on each call: collected links, then only the active ones,
        // then wrapped as SearchedLinks.
        List<SearchedLink> haystack = SearchUtils.addSearchedLinks(
                LinkUtils.filterActive(LinkUtils.collectLinks(null, true, false, false)), new ArrayList<>());
        // The query "hide me" matches the label "Aaa hide me".
        for (SearchedLink found : SearchUtils.filterLinks("hide me", haystack, new ArrayList<>())) {
            // Compared by identity, because the component put into the sync manager is the object
            // the search returns.
            if (found.link == link) return true;
        }
        return false;
    }

    private static View rowOf(RecyclerView list, String label) {
        // Measuring and laying out 20000 px tall makes the RecyclerView bind all rows, not just
        // the first screenful.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // contentEquals is used because getText returns a CharSequence, not a String.
            if (label.contentEquals(((TextView) child.findViewById(R.id.txtLabel)).getText())) {
                return child;
            }
        }
        // assertNotNull on null always fails, with the message "row " plus the label; the return
        // after it is never reached.
        assertNotNull("row " + label, null);
        return null;
    }
}
