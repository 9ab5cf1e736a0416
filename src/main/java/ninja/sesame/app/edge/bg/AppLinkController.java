package ninja.sesame.app.edge.bg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.AppState;
import ninja.sesame.app.edge.ftux.FirstRunState;
import ninja.sesame.app.edge.json.JsonUtils;
import ninja.sesame.app.edge.links.LinkIconLoader;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.links.LinkRepository;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.permissions.PermissionChecker;
import ninja.sesame.app.edge.settings.SettingsKeys;
import ninja.sesame.app.edge.util.Connectivity;
import ninja.sesame.app.edge.util.Prefs;
import ninja.sesame.app.edge.util.TextFormat;

/**
 * Coordinates updates of app link data.
 */
public class AppLinkController {
    /***************************************************************
     * Update tasks
     ***************************************************************/
    public static class AppLinkUpdateWorker extends Worker {
        private final String tag = "AppLinkCtrl.Worker";

        @NonNull
        @Override
        public Result doWork() {
            // Skipped runs report success, so a device still in first-run setup does not produce
            // failed work.
            if (!FirstRunState.isCompleted()) {
                // Abort if user has not completed the FTUX.
                return Result.SUCCESS;
            }

            // checkMostUsedApps runs only after a successful refresh, since it reads the component
            // links the refresh stores.
            if (refreshAppLinks(AppContainer.context, false, tag) && checkMostUsedApps(AppContainer.context)) {
                return Result.SUCCESS;
            }
            else {
                return Result.FAILURE;
            }
        }
    }

    public static class UpdateTask extends AsyncTask<Void, Integer, Boolean> {
        private final String tag;

        public UpdateTask(String tag) {
            // The caller's tag is appended so logs, reports and the LINK_DATA_UPDATED extra show
            // who started the update.
            this.tag = "AppLinkCtrl.UpdateAsyncTask:" + tag;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Passes expensive=true, which turns off the lost-components guard in refreshAppLinks;
            // worker runs pass false.
            return (refreshAppLinks(AppContainer.context, true, tag) && checkMostUsedApps(AppContainer.context));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            broadcastResult(result);
        }

        /**
         * Only a successful update notifies anyone; a failed one sends nothing.
         */
        protected void broadcastResult(Boolean result) {
            if (result) {
                // Post a "link data updated" event, sendMessage it to any UI components
                // that want to know that the data is fresh.
                AppContainer.localBroadcaster.send(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                        .putExtra("ninja.sesame.app.extra.DATA", tag));

                // Let other observers know that some of our persistent data is dirty.
                AppContainer.localBroadcaster.send(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
            }
        }
    }

    /***************************************************************
     * Data update methods
     ***************************************************************/
    public static boolean refreshAppLinks(@NonNull Context context, boolean expensive, String tag) {
        // Refresh the app link data.
        try {
            // Returns false without touching the store when the guard below trips. Any exception
            // is reported and also gives false, possibly after some store writes have already
            // happened.
            PackageManager pm = context.getPackageManager();
            long tStart = System.nanoTime(), tNow = tStart;

            // Find all apps and map them by ID.
            Map<String, Link> scannedLinks = LinkRepository.indexLinks(pm, LinkRepository.scanPackages(pm, null, false));
            tNow = System.nanoTime();

            // Skip rest of the update if too many components were lost between scans.
            int scannedLinkCnt = 0, storedLinkCnt = 0;
            // Only APP_COMPONENT links are counted, so the comparison below is components against
            // components.
            for (Link link : scannedLinks.values()) {
                if (link.getType() == Link.Type.APP_COMPONENT) {
                    ++scannedLinkCnt;
                }
            }

            List<Link> storedLinks = new ArrayList<>();
            storedLinks.addAll(AppContainer.linkStore.byType(Link.Type.APP_COMPONENT));
            storedLinkCnt = storedLinks.size();

            // APP_META links are added after the count, so storedLinkCnt covers components only
            // while the merge still sees both kinds.
            storedLinks.addAll(AppContainer.linkStore.byType(Link.Type.APP_META));

            String extStorageStatus = null;
            try {
                extStorageStatus = Environment.getExternalStorageState();
            }
            catch (Throwable captureExceptions) {
                // Only used for the status message below.
            }

            // With expensive=false the update stops when the store holds more than twice the
            // scanned components. For example, 100 stored against 49 scanned aborts, while 100
            // against 50 proceeds. Callers passing true never reach this check.
            if (!expensive && (storedLinkCnt > scannedLinkCnt * 2)) {
                String statusMessage = TextFormat.format(
                        "AppLinkCtrl: [%s] missing components: knownCmpCount=%d, cachedCmpCount=%d, extStorageState=%s",
                        tag,
                        storedLinkCnt, scannedLinkCnt, extStorageStatus);
                AppLog.info(statusMessage);

                AppLog.reporter.report(statusMessage, null,
                        "uptime=" + SystemClock.uptimeMillis());
                return false;
            }

            List<Link> linksToAdd = new ArrayList<>();
            List<Link> linksToDel = new ArrayList<>();
            // Nulls in either output list are skipped below.
            LinkMerger.merge(scannedLinks.values(), storedLinks, linksToAdd, linksToDel);

            // Store links that haven't been updated or added.
            for (Link link : linksToAdd) {
                if (link == null) continue;
                AppContainer.linkStore.put(link);
            }

            for (Link link : linksToDel) {
                // The device files meta link is never removed here.
                if ((link == null) || Objects.equals(link.getId(), "sesame://device-files/"))
                    continue;

                AppContainer.linkStore.remove(link.getId());
            }

            // Update device meta-data that applies to scans.
            Link.AppMeta deviceMeta = (Link.AppMeta) AppContainer.linkStore.get("sesame://device-files/");
            Link.AppMeta freshDeviceMeta = LinkRepository.deviceMeta(AppContainer.context);

            // A missing device-files link is stored fresh. An existing one is updated in place, so
            // the stored object stays the same instance.
            if (deviceMeta == null) {
                AppContainer.linkStore.put(freshDeviceMeta);
            }
            else {
                deviceMeta.updateData(freshDeviceMeta);
            }

            // Update some app data fields that we use frequently.
            AppState.activeNetwork = Connectivity.activeNetwork(context);
            AppState.networkType = Connectivity.networkType(context);
            AppState.installedPackages = LinkRepository.installedPackages(context);

            // Tidy up the quick search banks.
            expireOldProtoLinks();

            tNow = System.nanoTime();

            // Sync icon pack.
            LinkIconLoader.loadIconPack(context, Prefs.getString(
                    "selected_icon_pack", SettingsKeys.ICON_PACK));
            LinkIconLoader.refresh(context);

            tNow = System.nanoTime();
        }
        catch (Throwable e) {
            AppLog.reporter.report("AppLinkCtrl: " + tag, e);
            AppLog.logError(e);
            return false;
        }

        // Done.
        return true;
    }

    /**
     * Seeds usage times from the bundled list when fewer than 10 components have one; lastUsed -1
     * counts as unused. Returns false only on an exception.
     */
    public static boolean checkMostUsedApps(@NonNull Context context) {
        try {
            PermissionChecker.check(context);

            // Count components that have a usage time, up to 10.
            int componentsWithLastUsed = 0;
            for (Link link : AppContainer.linkStore.byType(Link.Type.APP_COMPONENT)) {
                if ((link != null) && (link.lastUsed != -1)) ++componentsWithLastUsed;
                // Counting stops at 10, which is all the check below needs.
                if (componentsWithLastUsed >= 10) break;
            }

            if (componentsWithLastUsed < 10) {
                loadMostUsedApps();
            }
        }
        catch (Throwable e) {
            AppLog.logError(e);

            return false;
        }

        return true;
    }

    /**
     * Assign usage times to the default components of the apps listed in json/mostUsedApps.json.
     */
    public static void loadMostUsedApps() {
        try {
            // A missing or unparseable asset is only logged, and no usage times are assigned.
            String apps = TextFormat.readAsset(AppContainer.context, "json/mostUsedApps.json");
            String[] mostUsedIds = JsonUtils.gson.fromJson(apps, String[].class);
            // Artificially assign frequency data for "most used apps" that aren't actually used.
            long d = (System.currentTimeMillis() - mostUsedIds.length);

            for (int i = 0; i < mostUsedIds.length; ++i) {
                String appId = mostUsedIds[i];
                Link.AppMeta app = (Link.AppMeta) AppContainer.linkStore.get(appId);
                // Listed apps that are not stored, or that have no default component, are skipped
                // without error.
                if ((app == null) || TextUtils.isEmpty(app.defaultComponent)) continue;
                Link.AppComponent mostUsed = (Link.AppComponent) AppContainer.linkStore.get(app.defaultComponent);
                if (mostUsed != null) mostUsed.lastUsed = d + (long) i;
            }
        }
        catch (Throwable e) {
            AppLog.logError(e);
        }

    }

    /**
     * Remove proto-links that haven't been used in a while.
     * That is, if (lastUsed + quick_search_proto_duration) has elapsed.
     */
    public static void expireOldProtoLinks() {
        try {
            long now = System.currentTimeMillis();
            // The default lifetime of 1814400000 ms is 21 days.
            long duration = Prefs.getLong("quick_search_proto_duration", 1814400000L);
            for (Link.ProtoLink link : AppContainer.linkStore.byType(Link.Type.PROTO_LINK)) {
                // A link is kept while lastUsed + duration >= now, so it is removed only once that
                // moment has strictly passed.
                if ((link == null) || (link.lastUsed + duration) >= now) continue;
                AppContainer.linkStore.remove(link.getId());
            }
        }
        catch (Throwable e) {
            AppLog.logError(e);
        }
    }
}
