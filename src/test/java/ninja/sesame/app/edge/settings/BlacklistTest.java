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

import java.util.List;

import app.core.App;
import app.links.LinkUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest extends ScreensTestBase {

    @Test
    public void hiddenAppLeavesTheResultsAndComesBack() {
        Link.AppMeta app = new Link.AppMeta("org.example.hideme");
        app.displayLabel = "Aaa hide me";
        app.active = true;
        App.syncManager.put(app);

        BlacklistFragment frag = open(SettingsActivity.SCREEN_APP_BLACKLIST, null);
        RecyclerView list = frag.getView().findViewById(R.id.settings_appsRecycler);
        View row = rowOf(list, "Aaa hide me");
        assertFalse(((CheckBox) row.findViewById(R.id.chkSelected)).isChecked());

        click(row);
        assertTrue(((CheckBox) row.findViewById(R.id.chkSelected)).isChecked());
        assertFalse(activeApps().contains(app));

        click(row);
        assertFalse(((CheckBox) row.findViewById(R.id.chkSelected)).isChecked());
        assertTrue(activeApps().contains(app));
    }

    /** The apps the searches offer: the store's apps less the hidden ones. */
    private static List<Link.AppMeta> activeApps() {
        return LinkUtils.filterActive(App.syncManager.<Link.AppMeta>gatherAllLinks(Link.Type.APP_META));
    }

    private static View rowOf(RecyclerView list, String label) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (label.contentEquals(((TextView) child.findViewById(R.id.txtLabel)).getText())) {
                return child;
            }
        }
        assertNotNull("row " + label, null);
        return null;
    }
}
