/*
 * Reads two flags from the task app's preferences provider and imports its task names as
 * static-intent deep links. The import needs the app's metadata link to exist and both flags to be
 * true. It then queries task names, builds one link per non-empty name, and collects previously
 * stored task links for that package. LinkUtils.mergeLinks diffs the two lists; additions are
 * stored and registered as children of the app's metadata, and removals are deleted. Any failure
 * along the way makes the import return false.
 */
package app.tasker;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.links.LinkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.AppConstants;
import app.core.DebugLog;
import app.core.PackageNames;
import app.core.App;

import ninja.sesame.app.edge.models.Link;

public class TaskerUtils {

    /**
     * Queries the Tasker prefs provider for its enabled and external access flags.
     *
     * @return {enabled, extAccess}; both false if the prefs could not be read
     */
    public static boolean[] queryTaskerPrefs() {
        // Declared outside the try so that the finally block can close the cursor on every path,
        // including the early return.
        Cursor tasker = null;

        try {
            tasker = App.context.getContentResolver().query(AppConstants.TaskerUris.prefsUri, null, null, null, null);
            if (tasker != null) {
                final int idxEnabled = tasker.getColumnIndex("enabled");
                final int idxExtAccess = tasker.getColumnIndex("ext_access");

                // Only the first row is read, and any further rows are ignored.
                if (tasker.moveToNext()) {
                    final String enabled = tasker.getString(idxEnabled);
                    final String extAccess = tasker.getString(idxExtAccess);

                    // Boolean.parseBoolean gives true only for "true" in any case. A null or any
                    // other string gives false.
                    return new boolean[]{
                        Boolean.parseBoolean(enabled),
                        Boolean.parseBoolean(extAccess)
                    };
                }
            }
        }
        catch (Throwable ex) {
            DebugLog.logError("TaskerUtils", "ERROR: failed to query Tasker prefs for enabled status");
            DebugLog.logStackTrace("TaskerUtils", ex);
        }
        finally {
            if (tasker != null) {
                if (!tasker.isClosed()) {
                    tasker.close();
                }
            }
        }

        // Reached when the cursor is null, has no rows, or the query threw.
        return new boolean[]{ false, false };
    }

    /**
     * Fetches all Tasker tasks as links via the Tasker content provider, and merges these with the corresponding
     * stored Sesame link data.
     *
     * @return true if the tasks were imported successfully, false o/w
     */
    public static boolean importTaskerTasks() {
        try {
            final String pTasker = PackageNames.taskerPackage;
            // An empty package name skips the lookup and is reported as not installed.
            final Link.AppMeta taskerMeta = !TextUtils.isEmpty(pTasker) ? (Link.AppMeta)App.syncManager.get(pTasker) : null;
            if (taskerMeta == null) {
                DebugLog.logError("TaskerUtils", "Tasker package %s not installed!", pTasker);
                return false;
            }

            final boolean[] prefs = queryTaskerPrefs();
            final boolean enabled = prefs[0];
            final boolean extAccess = prefs[1];

            // Unless both flags are true, control falls through to the final return false.
            if (enabled && extAccess) {
                final ArrayList<String> tasks = new ArrayList<>();
                Cursor tc = null;

                try {
                    tc = App.context.getContentResolver().query(AppConstants.TaskerUris.tasksUri,
                        new String[]{"project_name", "name"}, null, null, null);

                    if (tc != null) {
                        final int idxProjectName = tc.getColumnIndex("project_name");
                        final int idxTaskName = tc.getColumnIndex("name");

                        while (tc.moveToNext()) {
                            tc.getString(idxProjectName);
                            tasks.add(tc.getString(idxTaskName));
                        }
                    }
                }
                catch (Throwable ex) {
                    DebugLog.logError("TaskerUtils", "failed to query Tasker tasks");
                    DebugLog.logStackTrace("TaskerUtils", ex);

                    // Returns before any link is built or changed. The finally block still closes
                    // the cursor.
                    return false;
                }
                finally {
                    if (tc != null) {
                        if (!tc.isClosed()) {
                            tc.close();
                        }
                    }
                }

                // Build a list of Tasker deep-links from the queried task names.
                List<Link.StaticIntentDeepLink> foundLinks = new ArrayList<>();

                    for (String taskName : tasks) {
                        // Rows with a null or empty name are skipped.
                        if (TextUtils.isEmpty(taskName)) {
                            continue;
                        }

                        final String taskId = new Uri.Builder()
                            .scheme("deeplink")
                            .authority(pTasker)
                            .appendPath("task")
                            .fragment(taskName).build().toString();

                        final String intentUri = new TaskerIntents(taskName).toUri(Intent.URI_INTENT_SCHEME);
                        final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(taskId);

                        link.displayLabel = taskName;
                        link.iconUri = null;
                        link.intentUri = intentUri;
                        link.parentId = pTasker;
                        foundLinks.add(link);
                    }

                // Fetch previously imported items to diff against.
                final List<Link.StaticIntentDeepLink> storedTasks = new ArrayList<>();
                {
                    // Only static-intent deep links whose first path segment is "task" are
                    // compared, which matches the id form built above.
                    for (final Link.DeepLink sdl : App.syncManager.<Link.DeepLink>gatherDeepLinks(PackageNames.taskerPackage)) {
                        if (sdl.getType() != Link.Type.DEEP_LINK_STATIC_INTENT) {
                            continue;
                        }

                        final Link.StaticIntentDeepLink deepLink = (Link.StaticIntentDeepLink)sdl;
                        final Uri deepLinkUri = Uri.parse(deepLink.getId());
                        final List<String> deepLinkPath = deepLinkUri.getPathSegments();
                        final boolean isTaskParent = deepLinkPath.size() > 0 && Objects.equals(deepLinkPath.get(0), "task");

                        if (isTaskParent) {
                            storedTasks.add(deepLink);
                        }
                    }
                }

                // Diff found links against stored ones to determine insertions/deletions.
                final List<Link> linksToAdd = new ArrayList<>();
                final ArrayList<Link> linksToRemove = new ArrayList<>();
                // mergeLinks fills linksToAdd and linksToRemove from the found and stored lists.
                // Only those two lists drive the store changes below.
                LinkUtils.mergeLinks(foundLinks, storedTasks, linksToAdd, linksToRemove);

                // Integrate the modifications with the corresponding app model.
                for (final Link l : linksToAdd) {
                    App.syncManager.put(l);
                    // Each added link is also recorded as a child id of the app's metadata link.
                    taskerMeta.childIds.add(l.getId());
                }
                App.syncManager.removeAll(linksToRemove);

                return true;
            }
        }
        catch(Throwable ex) {
            
        }

        // Reached when the flags are not both true or when the outer try threw. Such an exception
        // is swallowed without logging.
        return false;
    }
}
