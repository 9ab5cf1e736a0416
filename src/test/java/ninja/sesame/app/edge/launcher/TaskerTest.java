/*
 * Checks that importing tasks from the provider at the task app's authority makes task deep links,
 * and that a re-import follows the task list. FakeTasker answers from the static tasks list and
 * extAccess flag, which setUp resets along with every synced link. The tests call
 * TaskerUtils.importTaskerTasks and read the resulting links from App.syncManager through
 * taskLinks.
 */
package ninja.sesame.app.edge.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.background.AppLinkController;
import app.core.App;
import app.core.PackageNames;
import app.tasker.TaskerIntents;
import app.tasker.TaskerUtils;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.models.Link;

/** Tasker's tasks, read from its content provider, become task links. */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
    /**
     * Static so FakeTasker, which Robolectric creates, reads what each test sets.
     */
    static final List<String> tasks = new ArrayList<>();
    /**
     * The ext_access value of the prefs row; "false" makes the import return false.
     */
    static String extAccess = "true";

    /** Tasker's provider, as the host's part: its prefs row and the tasks the test makes. */
    public static class FakeTasker extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the /prefs path gets the prefs row; any other path is read as the task list.
            if (uri.getPath().equals("/prefs")) {
                MatrixCursor prefs = new MatrixCursor(new String[]{"enabled", "ext_access"});
                prefs.addRow(new Object[]{"true", extAccess});
                return prefs;
            }
            MatrixCursor out = new MatrixCursor(new String[]{"project_name", "name"});
            // Every task goes under the same project, Home.
            for (String task : tasks) out.addRow(new Object[]{"Home", task});
            return out;
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StartSyncs.await();
        // Starts with no links, so task links from an earlier test cannot be counted.
        App.syncManager.removeAll(App.syncManager.gatherAllLinks());
        tasks.clear();
        extAccess = "true";
        LauncherStandIn.installApp(app, PackageNames.taskerPackage, "Tasker", Intent.CATEGORY_LAUNCHER);
        AppLinkController.syncAppLinks(app, false, "test");
        // Registers FakeTasker at the task app's authority so the import reaches it.
        Robolectric.setupContentProvider(FakeTasker.class, "net.dinglisch.android.tasker");
    }

    /** Tasker's task links (its app links also hold the common deep links of its app). */
    private static List<Link.DeepLink> taskLinks() {
        List<Link.DeepLink> out = new ArrayList<>();
        for (Link.DeepLink l : App.syncManager.<Link.DeepLink>gatherDeepLinks(PackageNames.taskerPackage)) {
            // Task links are told apart by "/task#" in their id.
            if (l.getId().contains("/task#")) out.add(l);
        }
        return out;
    }

    @Test
    public void tasksBecomeLinksThatRunTheTask() throws Exception {
        tasks.add("Wifi off");
        tasks.add("Night mode");
        assertTrue(TaskerUtils.importTaskerTasks());

        List<Link.DeepLink> links = taskLinks();
        assertEquals(2, links.size());
        // The test does not rely on link order, so the Night mode link is picked by label.
        Link.DeepLink night = links.get(0).getDisplayLabel().equals("Night mode") ? links.get(0) : links.get(1);
        // The task name follows task# with its space escaped as %20.
        assertEquals("deeplink://" + PackageNames.taskerPackage + "/task#Night%20mode", night.getId());
        Intent run = Intent.parseUri(night.intentUri, Intent.URI_INTENT_SCHEME);
        assertEquals(TaskerIntents.ACTION_TASK, run.getAction());
        assertEquals("Night mode", run.getStringExtra(TaskerIntents.EXTRA_TASK_NAME));
    }

    @Test
    public void deletedTasksGoAndNoExternalAccessImportsNothing() {
        tasks.add("Wifi off");
        tasks.add("Night mode");
        assertTrue(TaskerUtils.importTaskerTasks());
        tasks.remove("Wifi off");
        // A second import after a task is removed drops that task's link: two links before, one
        // after.
        assertTrue(TaskerUtils.importTaskerTasks());
        List<Link.DeepLink> links = taskLinks();
        assertEquals(1, links.size());
        assertEquals("Night mode", links.get(0).getDisplayLabel());

        extAccess = "false";
        tasks.add("Alarm");
        // With external access off, the import returns false, adds no link for Alarm, and leaves
        // the Night mode link in place.
        assertFalse(TaskerUtils.importTaskerTasks());
        assertEquals(1, taskLinks().size());
    }
}
