/*
 * Keeps the stored app links in line with the launcher activities the package manager reports.
 * refreshAppLinks is the light pass that only generates links for activities not yet stored, while
 * syncAppLinks regenerates every link and then refreshes the device-files meta, app lists, expired
 * proto links, icons and contact actions. Both feed fresh and stored links to LinkUtils.mergeLinks
 * and apply its add and drop lists to App.syncManager, skipping the device-files entry when
 * dropping. The two AsyncTasks run these passes off the main thread and broadcast on success.
 */
package app.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import app.contactactions.CaUtils;
import app.contactactions.ContactActionDao;
import app.core.App;
import app.core.DebugLog;
import app.links.BitmapUtils;
import app.links.DeviceFileLinks;
import app.links.LinkGen;
import app.links.LinkUtils;
import app.permissions.PermissionUtils;
import app.permissions.UsageStatsUpdater;
import ninja.sesame.app.edge.models.ContactAction;
import ninja.sesame.app.edge.models.ContactActionComponent;
import app.util.PrefsUtils;
import app.util.StringUtils;
import bridge.BridgeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.core.AppResources;

import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;

public class AppLinkController {
    /**
     * Returns true when it found launcher activities not yet stored or stored components no longer
     * reported, and false when nothing differs or a throwable was caught and logged.
     */
    public static boolean refreshAppLinks(final Context appContext) {
        try {
            final PackageManager pm = appContext.getPackageManager();

            final List<ResolveInfo> resolves = LinkGen.queryLauncherActivities(pm, null, false);

            // these are currently saved Components in the store
            final Map<String, Link> cachedLinksMap = LinkUtils.indexById(
                    App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT));

            // if a component exists in the store already, don't generate it again
            final List<ResolveInfo> newResolves = new ArrayList<>();
            for (final ResolveInfo resolve : resolves) {
                final ActivityInfo activityInfo = resolve.activityInfo;
                // Removing each matched key leaves cachedLinksMap holding only stale components.
                // Example: launcher A and B with store B and C gives newResolves [A] and leftover
                // {C}.
                if (cachedLinksMap.remove(new ComponentName(activityInfo.packageName, activityInfo.name)
                        .flattenToShortString()) == null) {
                    // key was not present
                    newResolves.add(resolve);
                }
            }

            // Nothing new and nothing stale, so the store stays untouched and PartialAppUpdateTask
            // sends no broadcast.
            if (newResolves.isEmpty() && cachedLinksMap.isEmpty()) {
                return false;
            }

            // generate Link objects from the new ResolveInfo objects
            final Map<String, Link> knownLinksMap = LinkGen.mapAppLinks(pm, newResolves);

            // Stored copies of the freshly generated ids are joined with the stale components so
            // the merge sees both sides for every id involved.
            final List<Link> retainedLinks = App.syncManager.gatherLinks(knownLinksMap.keySet());

            // stored components that were not found among the launcher activities
            retainedLinks.addAll(cachedLinksMap.values());

            final List<Link> linksToAdd = new ArrayList<>();
            final List<Link> linksToDrop = new ArrayList<>();

            LinkUtils.mergeLinks(knownLinksMap.values(), retainedLinks, linksToAdd, linksToDrop);

            for (final Link linkToAdd : linksToAdd) {
                if (linkToAdd == null) {
                    continue;
                }
                App.syncManager.put(linkToAdd);
            }

            // Icons are recached only when something was added; the serial executor queues this
            // task behind earlier tasks on that executor instead of running it alongside them.
            if (!linksToAdd.isEmpty()) {
                final String selectedIconPack = PrefsUtils.getStringDefault(
                        "selected_icon_pack", BitmapUtils.DEFAULT_ICON_PACK);
                final BitmapUtils.IconPackTask cacheTask = new BitmapUtils.IconPackTask(appContext, selectedIconPack);
                cacheTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            for (final Link linkToDrop : linksToDrop) {
                // The device-files entry is kept even when the merge lists it for dropping,
                // because syncAppLinks maintains it through DeviceFileLinks.
                if (linkToDrop == null || Objects.equals(linkToDrop.getId(), "sesame://device-files/")) {
                    continue;
                }
                App.syncManager.removeTree(linkToDrop.getId());
            }

            return true;
        }
        catch (Throwable err) {
            DebugLog.logStackTrace("AppLinkCtrl", err);
            return false;
        }
    }

    /**
     * Deletes each stored proto link whose lastUsed plus the configured duration in milliseconds
     * is already past. Example: lastUsed 1,000 and duration 5,000 expire once now exceeds 6,000.
     * Errors are logged here, so a failure does not abort syncAppLinks, which calls this.
     */
    public static void removeExpiredProtoLinks() {
        try {
            final long now = System.currentTimeMillis();

            final long protoDuration = PrefsUtils.getLongDefault(
                    "quick_search_proto_duration",
                    1814400000L
            );

            final Collection<Link.ProtoLink> protoLinks = App.syncManager.gatherAllLinks(Link.Type.PROTO_LINK);
            for (final Link.ProtoLink protoLink : protoLinks) {
                if (protoLink == null) {
                    continue;
                }

                final long lastUsed = protoLink.lastUsed + protoDuration;
                if (lastUsed < now) {
                    App.syncManager.removeTree(protoLink.getId());
                }
            }
        }
        catch (Throwable err) {
            DebugLog.logStackTrace("AppLinkCtrl", err);
        }
    }

    /**
     * Full pass that merges every generated link against all stored APP_COMPONENT and APP_META
     * links. gentle switches off the shrinkage guard, and reason only appears in the debug dump.
     * Returns false when the guard trips or anything throws.
     */
    public static boolean syncAppLinks(final Context appContext, final boolean gentle, final String reason) {
        final long start1 = System.nanoTime();
        try {
            final PackageManager pm = appContext.getPackageManager();

            final List<ResolveInfo> resolves = LinkGen.queryLauncherActivities(pm, null, false);
            final Map<String, Link> knownLinksMap = LinkGen.mapAppLinks(pm, resolves);
            final long now = System.nanoTime();

            int cmpCountNew = 0;
            // Only component links are counted, since the generated map may hold other types and
            // the guard compares components with components.
            for (final Link knownLink : knownLinksMap.values()) {
                cmpCountNew += (knownLink.getType() == Link.Type.APP_COMPONENT ? 1 : 0);
            }

            final List<Link> retainedLinks = new ArrayList<>();
            retainedLinks.addAll(App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT));
            // Read before the APP_META links are appended, so it counts stored components only.
            final int cmpCountOld = retainedLinks.size();
            retainedLinks.addAll(App.syncManager.gatherAllLinks(Link.Type.APP_META));

            String extStorageState = null;
            // Storage state is gathered only for the debug message; a failure leaves null in it.
            try {
                extStorageState = Environment.getExternalStorageState();
            }
            catch (Throwable ignored) { }

            // unless gentle, refuse to sync when the fresh scan found far fewer components than are stored
            if (!gentle && cmpCountOld > 2 * cmpCountNew) {
                // Example: 40 stored components against 15 found gives 40 > 30, so the sync stops
                // before anything is dropped; UpdateAsyncTask passes gentle as true and never
                // stops here.
                final String extraData = StringUtils.formatWithArgs("AppLinkCtrl: [%s] missing components: knownCmpCount=%d, cachedCmpCount=%d, extStorageState=%s", reason, cmpCountNew, cmpCountOld, extStorageState);
                DebugLog.dumpDebugData("AppLinkCtrl", extraData, null, "uptime=" + SystemClock.uptimeMillis());
                return false;
            }

            final List<Link> linksToAdd = new ArrayList<>();
            final List<Link> linksToDrop = new ArrayList<>();

            LinkUtils.mergeLinks(knownLinksMap.values(), retainedLinks, linksToAdd, linksToDrop);

            for (final Link linkToAdd : linksToAdd) {
                if (linkToAdd == null) {
                    continue;
                }
                App.syncManager.put(linkToAdd);
            }

            for (final Link linkToDrop : linksToDrop) {
                if (linkToDrop == null || Objects.equals(linkToDrop.getId(), "sesame://device-files/")) {
                    continue;
                }
                App.syncManager.removeTree(linkToDrop.getId());
            }

            // The meta is stored on the first sync and otherwise updated in place from a freshly
            // built copy rather than replaced.
            final Link.AppMeta deviceFilesMeta = (Link.AppMeta) App.syncManager.get("sesame://device-files/");
            final Link.AppMeta buildMeta = DeviceFileLinks.buildDeviceFilesMeta();
            if (deviceFilesMeta == null) {
                App.syncManager.put(buildMeta);
            }
            else {
                deviceFilesMeta.updateData(buildMeta);
            }

            // One try covers all remaining steps, so each runs only if everything before it,
            // including the store updates, did not throw.
            AppResources.loadAppLists(appContext);
            removeExpiredProtoLinks();

            if (BridgeUtils.isConnected(appContext)) {
                BridgeUtils.updateConfigPackages(appContext);
            }
            final long now1 = System.nanoTime();

            final String selectedIconPack = PrefsUtils.getStringDefault(
                    "selected_icon_pack", BitmapUtils.DEFAULT_ICON_PACK);
            BitmapUtils.loadIconPack(appContext, selectedIconPack);
            BitmapUtils.updateIcons(appContext);

            final long now2 = System.nanoTime();

            // Components are replaced before actions are scanned, so the action scan starts after
            // the new component set is in the DAO.
            final List<ContactActionComponent> actionCmps = CaUtils.scanSystemForActionCmps(appContext);
            ContactActionDao.replaceComponents(actionCmps, false);

            final List<ContactAction> contactActions =
                    CaUtils.scanContactsForActions(App.context);

            ContactActionDao.replaceActions(contactActions);

            final long now3 = System.nanoTime();
            return true;
        }
        catch (Throwable err) {
            DebugLog.dumpDebugData("AppLinkCtrl", reason, err);
            return false;
        }
    }

    /**
     * Runs refreshAppLinks in the background; tag joins a fixed prefix with the caller's reason
     * and travels as the extra of both broadcasts, letting receivers tell what triggered the
     * update.
     */
    public static class PartialAppUpdateTask extends AsyncTask<Void, Void, Boolean> {
        private final String tag;

        public PartialAppUpdateTask(final String reason) {
            this.tag = "AppLinkCtrl.PartialAppUpdateTask:" + reason;
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            final boolean partialComplete = AppLinkController.refreshAppLinks(App.context);

            return partialComplete;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Broadcasts only when refreshAppLinks reported a change; doInBackground boxes a
            // primitive, so success is never null here.
            if (success) {
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", tag));
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA").putExtra("ninja.sesame.app.extra.DATA", tag));
            }
        }
    }

    /**
     * Full sync in the background with gentle set, so a small launcher scan never stops it; the
     * short-circuit && runs seedMostUsedApps only after a successful sync.
     */
    public static class UpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final String tag;

        public UpdateAsyncTask(final String reason) {
            this.tag = "AppLinkCtrl.UpdateAsyncTask:" + reason;
        }

        @Override
        protected Boolean doInBackground(final Void... args) {

            final boolean atTime = syncAppLinks(App.context, true, tag);

            return atTime && seedMostUsedApps(App.context);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", tag));
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA").putExtra("ninja.sesame.app.extra.DATA", tag));
            }
        }
    }

    /**
     * Gives the bundled list of common apps a recent last-used time while fewer than 10 components have been used.
     */
    public static boolean seedMostUsedApps(final Context appContext) {
        try {
            // Usage stats are pulled first, when access is granted, so whatever they record is in
            // place before the count below.
            if (PermissionUtils.hasUsageStatsAccess()) {
                UsageStatsUpdater.update(appContext);
            }

            int uniqueCount = 0;
            for (final Link component : App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT)) {
                // lastUsed of -1 marks a never-used component; counting stops at 10 because only
                // reaching that threshold matters.
                uniqueCount += component == null || component.lastUsed == -1 ? 0 : 1;
                if (uniqueCount >= 10) {
                    break;
                }
            }
            if (uniqueCount < 10) {
                final String json = StringUtils.readAsset(appContext, "json/mostUsedApps.json");
                final String[] keys = JsonFormatter.gson.fromJson(json, String[].class);
                // Each key i later gets scaleTime + i, so seeded times sit just over a day back in
                // list order. Example: 3 keys give now-86400000-3, -2 and -1, making the last
                // listed app the most recent.
                final long scaleTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24) - keys.length;

                for (int i = 0; i < keys.length; i++) {
                    final String key = keys[i];
                    final Link.AppMeta appMeta = (Link.AppMeta) App.syncManager.get(key);
                    // Each key must name an AppMeta whose defaultComponent points at the component
                    // to seed; anything missing is skipped.
                    if (appMeta == null || TextUtils.isEmpty(appMeta.defaultComponent)) {
                        continue;
                    }
                    final Link.AppComponent appCmp = (Link.AppComponent) App.syncManager.get(appMeta.defaultComponent);
                    // Only never-used components are seeded, so real usage times are never
                    // overwritten.
                    if (appCmp == null || appCmp.lastUsed != -1) {
                        continue;
                    }
                    appCmp.lastUsed = scaleTime + i;
                }
            }
            return true;
        }
        catch (Throwable err) {
            DebugLog.logStackTrace("AppLinkCtrl", err);
            return false;
        }
    }
}
