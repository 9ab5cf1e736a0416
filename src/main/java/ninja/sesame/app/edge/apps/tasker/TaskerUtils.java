package ninja.sesame.app.edge.apps.tasker;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.work.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ninja.sesame.app.edge.AppConstants;
import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.TaskerProvider;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.models.Link;

/**
 * Mirrors Tasker's task list into the link store as static-intent deep links under the Tasker app
 * link.
 */
public class TaskerUtils {

    // --------------- sync task data ---------------

    /**
     * Syncs list of available tasks from Tasker.
     *
     * @return true if successful, false if Tasker is missing or disabled, or for any exceptional failure
     */
    public static boolean syncTasks() {
        try {
            // fetch installed app meta, verifying that Tasker package is present
            final Link.AppMeta taskerMeta = TextUtils.isEmpty(AppConstants.TASKER_PACKAGE) ? null : (Link.AppMeta) AppContainer.LinkStore.getLink(AppConstants.TASKER_PACKAGE);
            if (taskerMeta == null) {
                AppLog.log("TaskerUtils: Tasker package %s not installed!", AppConstants.TASKER_PACKAGE);
                return false;
            }

            // check Tasker-side prefs for permissions
            final boolean[] flags = getEnabledFlags();
            final boolean enabled = flags[0];
            final boolean extAccess = flags[1];
            // Both Tasker being enabled and external access must hold before the tasks are
            // queried.
            if (!enabled || !extAccess) {
                return false;
            }

            // query Tasker provider for list of tasks
            final ArrayList<String> taskNames = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = AppContainer.AppContextHolder.getContentResolver().query(
                        TaskerProvider.Uris.TASKS,
                        new String[]{"project_name", "name"},
                        null,
                        null,
                        null);
                // a missing cursor is treated as an empty task list
                if (cursor != null) {
                    final int projectNameIdx = cursor.getColumnIndex("project_name");
                    final int taskNameIdx = cursor.getColumnIndex("name");
                    while (cursor.moveToNext()) {
                        final String projectName = cursor.getString(projectNameIdx);
                        final String taskName = cursor.getString(taskNameIdx);
                        taskNames.add(taskName);
                    }
                }
            } catch (Throwable e) {
                AppLog.log("TaskerUtils: failed to query Tasker tasks");
                AppLog.logThrowable(e);
                // A failed query returns before any link is added or updated.
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // create a StaticIntentDeepLink for each task
            final List<Link.DeepLink> existingTupleList = new ArrayList<>();
            for (final String taskName : taskNames) {
                // Null or empty names are skipped, since they would give an empty fragment and
                // label.
                if (TextUtils.isEmpty(taskName)) { continue; }

                final String id = new Uri.Builder()
                        .scheme("deeplink")
                        .authority(AppConstants.TASKER_PACKAGE)
                        .appendPath("task")
                        .fragment(taskName)
                        .build()
                        .toString();

                // The intent is stored as an "intent:" URI string so it can be rebuilt later.
                final String intentUri = new TaskerTaskIntent(taskName).toUri(Intent.URI_INTENT_SCHEME);

                final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(id);
                link.displayLabel = taskName;
                link.iconUri = null;
                link.intentUri = intentUri;
                link.parentId = AppConstants.TASKER_PACKAGE;

                existingTupleList.add(link);
            }

            // fetch existing saved static intent links for Tasker, and filter down to tasks (and only tasks)
            final List<Link.StaticIntentDeepLink> existingLinkList = new ArrayList<>();
            for (final Link.DeepLink link : AppContainer.LinkStore.getDeepLinks(AppConstants.TASKER_PACKAGE)) {
                if (link.getType() != Link.Type.DEEP_LINK_STATIC_INTENT) { continue; }
                final Link.StaticIntentDeepLink staticIntentLink = (Link.StaticIntentDeepLink) link;
                final Uri uri = Uri.parse(staticIntentLink.getId());
                final List<String> segments = uri.getPathSegments();
                // Only links whose first path segment is "task" take part in the merge, so other
                // static-intent links under the Tasker parent stay untouched.
                if (segments.size() > 0 && Objects.equals(segments.get(0), "task")) {
                    existingLinkList.add(staticIntentLink);
                }
            }

            // merge current vs existing tuples to determine actions
            final List<Link> resultInserts = new ArrayList<>();
            final ArrayList<Link> resultUpdates = new ArrayList<>();
            // existingTupleList holds the links built from the current query, and existingLinkList
            // holds the stored ones. The merge fills the insert and update lists from these two.
            LinkMerger.merge(existingTupleList, existingLinkList, resultInserts, resultUpdates);

            // insert results
            for (final Link result : resultInserts) {
                // Only inserted links are added to the parent's childIds. Updated links are
                // already children, so their ids are not added again.
                AppContainer.LinkStore.addLink(result);
                // register the new link as a child of the Tasker app link
                taskerMeta.childIds.add(result.getId());
            }

            // update results
            AppContainer.LinkStore.updateLinks(resultUpdates);

            // success
            return true;

        } catch (Throwable e) {
            return false;
        }
    }

    // --------------- enabled / ext access flags ---------------

    /**
     * Queries Tasker's content provider (and prefs) for two flags:
     * <ol>
     * <li>Tasker is globally enabled</li>
     * <li>We are granted external program access</li>
     * </ol>
     *
     * @return boolean array of length 2 with relevant flags:
     * <ul>
     * <li>{@code [0]} = enabled flag</li>
     * <li>{@code [1]} = external program access flag</li>
     * <li>if any kind of failure occurs, result is {@code [false, false]}</li>
     * </ul>
     */
    public static boolean[] getEnabledFlags() {
        Cursor cursor = null;
        try {
            cursor = AppContainer.AppContextHolder.getContentResolver().query(
                    TaskerProvider.Uris.SETTINGS,
                    null,
                    null,
                    null,
                    null);
            if (cursor == null) { return new boolean[]{false, false}; }

            final int enabledIdx = cursor.getColumnIndex("enabled");
            final int extAccessIdx = cursor.getColumnIndex("ext_access");
            // Only the first row is read. With no row, both flags are false.
            if (cursor.moveToNext()) {
                final String enabled = cursor.getString(enabledIdx);
                final String extAccess = cursor.getString(extAccessIdx);
                // parseBoolean returns false for null or any text other than "true" in any case,
                // so a missing column value disables the sync.
                return new boolean[]{Boolean.parseBoolean(enabled), Boolean.parseBoolean(extAccess)};
            } else {
                return new boolean[]{false, false};
            }

        } catch (Throwable e) {
            AppLog.log("ERROR: failed to query Tasker prefs for enabled status");
            AppLog.logThrowable(e);
            return new boolean[]{false, false};

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // --------------- workManager task ---------------

    public static class TaskerUpdateWorker extends Worker {
        @Override
        public Worker.Result doWork() {
            syncTasks();
            return Worker.Result.SUCCESS;
        }
    }

    // --------------- asyncTask ---------------

    public static class TaskerFetchTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return syncTasks();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The broadcasts are sent only after a successful sync. Persisting comes after the
            // data-updated notice.
            if (result) {
                // trigger "data updates available" when successful
                AppContainer.LocalBroadcaster.sendBroadcast(
                        new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                                .putExtra("ninja.sesame.app.extra.DATA", "Tasker: end of tasks fetch")
                );
                // save current state
                AppContainer.AppContextHolder.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
            }
        }
    }

}
