package app.background;

import app.core.App;
import app.contactactions.ContactsSync;
import app.links.youtube.GoogleAuthController;
import app.media.MediaLinkCreator;
import app.media.MediaStoreUtils;
import app.tasker.TaskerUtils;
import app.twitch.TwitchController;
import app.util.AppExecutors;
import ninja.sesame.app.edge.apps.slack.SlackCtrl;
import ninja.sesame.app.edge.apps.spotify.SpotifyController;
import ninja.sesame.app.edge.apps.telegram.TelegramCtrl;
import reddit.RedditCtrl;

/** A controller that manages the calls for updating all link data and saving the results. */
public class LinkDataUpdater {
    /**
     * Runs the full update on the cached pool instead of the calling thread.
     */
    public static void runUpdates(final String updatePackageName) {
        AppExecutors.runOnCachedPool(LinkDataUpdater::updateAllData);
    }

    /**
     * Blocks the calling thread until every sync has finished and the single save at the end is
     * done. App links are synced first because loadDeepLinks skips links whose parent app is not
     * stored.
     */
    public static void updateAllData() {
        // update installed application App Data
        AppLinkController.syncAppLinks(App.context, false,
                "LinkDataCtrl.updateAll");

        // load static deep links
        DeepLinkController.loadDeepLinks(null);

        // import known user contacts
        ContactsSync.syncContacts();

        // index media found in the media store
        MediaStoreUtils.queryMediaStore(new MediaLinkCreator());

        // sync the Google account data
        GoogleAuthController.refreshAccountLinks(App.context, null, null);
        GoogleAuthController.removeDriveGmailLinks(App.context);

        // import known applicable user account links
        RedditCtrl.syncRedditLinks();
        SlackCtrl.syncLinks();
        SpotifyController.syncLibrary();
        TaskerUtils.importTaskerTasks();
        TelegramCtrl.updateLinks(App.context);
        TwitchController.updateLinks();

        // persist collected data
        App.syncManager.saveToFile();
    }
}
