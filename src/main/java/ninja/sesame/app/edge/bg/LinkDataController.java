/*
 * Gathers link data from apps, deep links, contacts, files, Reddit, Slack, Spotify, Tasker and
 * Telegram, then stores it in the shared AppContainer.linkData. refreshAll calls each source's
 * refresh method in order and syncs linkData last. saveAll instead queues one AsyncTask per
 * source, and LinkSaveWorker syncs linkData from a WorkManager job.
 */
package ninja.sesame.app.edge.bg;

import android.os.AsyncTask;

import androidx.work.Worker;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.ErrorReporter;
import ninja.sesame.app.edge.apps.files.FileSysUtils;
import ninja.sesame.app.edge.apps.reddit.RedditController;
import ninja.sesame.app.edge.apps.slack.SlackController;
import ninja.sesame.app.edge.apps.spotify.SpotifyController;
import ninja.sesame.app.edge.apps.tasker.TaskerUtils;
import ninja.sesame.app.edge.apps.telegram.TelegramController;

@SuppressWarnings("WeakerAccess")
public class LinkDataController {
    public static void refreshAll() {
        AppLinkController.refresh(AppContainer.context); // no bg tasks
        DeepLinkController.refresh(null); // no bg tasks
        ContactsController.refresh(); // no bg tasks
        FileSysUtils.setListener(new FileSysUtils.FileSysListener()); // no bg tasks
        RedditController.refresh(); // no bg tasks
        SlackController.refresh(); // no bg tasks
        SpotifyController.refresh(); // no bg tasks
        TaskerUtils.refresh(); // no bg tasks
        TelegramController.refresh(AppContainer.context); // no bg tasks
        // The sync runs only after every refresh call above has returned.
        AppContainer.linkData.sync(AppContainer.context);
    }

    /**
     * The matches value is passed only to the app-link task; the other tasks get no input from the
     * caller.
     */
    public static void saveAll(final String matches) {
        // SERIAL_EXECUTOR runs these tasks one at a time, in the order they are submitted here.
        new AppLinkController.AppLinkTask(matches).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new DeepLinkController.DeepLinkTask(null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new ContactsController.ContactsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new FileSysUtils.FileSysTask(new FileSysUtils.FileSysListener()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new RedditController.RedditTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new SlackController.SlackTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new SpotifyController.SpotifyTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new TaskerUtils.TaskerTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new TelegramController.TelegramTask(AppContainer.context).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static class LinkSaveWorker extends Worker {
        @Override
        public Result doWork() {
            // Any Throwable from the sync is reported and swallowed.
            try {
                AppContainer.linkData.sync(getApplicationContext());
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
            // Returning SUCCESS even after a failure means WorkManager does not retry this job.
            return Result.SUCCESS;
        }
    }
}
