/*
 * Shared helpers for the search tests. They register installed apps with launcher filters in the
 * shadow package manager and add matching links to App.syncManager. They also empty and refill
 * that store around each test, set a Picasso singleton once, and drain the main looper.
 */
package ninja.sesame.app.edge.search;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.core.App;
import ninja.sesame.app.edge.models.Link;

/** Links in the store and installed apps for the search tests. */
final class SearchFixtures {
    private SearchFixtures() {}

    /** An installed app with one launcher component, both in the store; returns the component. */
    static Link.AppComponent addApp(String pkg, String label, long lastUsed) {
        // The component is always pkg/pkg.Main, so its short flattened id is "pkg/.Main", for
        // example "com.example.mail/.Main".
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // The activity must exist before a filter can be added for it; otherwise
        // addIntentFilterForActivity throws a checked exception, which is rethrown here as
        // unchecked.
        shadowOf(App.context.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(App.context.getPackageManager()).addIntentFilterForActivity(cn, launcher);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // The AppMeta is keyed by package and names the component as both its default and its only
        // child; both carry the same label and lastUsed.
        Link.AppMeta meta = new Link.AppMeta(pkg);
        meta.displayLabel = label;
        Link.AppComponent cmp = new Link.AppComponent(cn.flattenToShortString());
        cmp.displayLabel = label;
        cmp.parentId = pkg;
        cmp.lastUsed = lastUsed;
        meta.defaultComponent = cmp.getId();
        meta.childIds.add(cmp.getId());
        meta.lastUsed = lastUsed;
        App.syncManager.put(meta);
        App.syncManager.put(cmp);
        // The component is returned so that tests can read its counters or add open times.
        return cmp;
    }

    /**
     * Holds the links taken out by the last clearStore, which restoreStore puts back.
     */
    private static List<Link> saved = new ArrayList<>();

    /**
     * The store is kept across tests of one run: each search test starts from an empty one, once
     * the start's background syncs are done, and gives the links back with restoreStore.
     */
    static void clearStore() {
        // Waits for the startup syncs, so that none of them add links after the store is emptied.
        ninja.sesame.app.edge.StartSyncs.await();
        saved = App.syncManager.gatherAllLinks();
        App.syncManager.removeAll(saved);
    }

    static void restoreStore() {
        // Drops whatever the test added before the saved links go back.
        App.syncManager.removeAll(App.syncManager.gatherAllLinks());
        App.syncManager.putAll(saved);
    }

    /** Picasso.get() has no provider here: one built by hand is set once per process. */
    static void picasso() {
        try {
            // Picasso throws IllegalStateException when a singleton is already set, which here
            // only means an earlier test set it.
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, such as posted searches and delivered
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
