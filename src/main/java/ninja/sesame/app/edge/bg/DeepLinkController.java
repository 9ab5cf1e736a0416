/*
 * Rebuilds the deep-link entries in the shared link store from two sources: a bundled JSON asset
 * of common links and app shortcuts, which come either from a shortcut query or from a package
 * scan depending on API level and bridge support. pullStaticDeepLinks does the work and returns
 * false on any failure; the worker and the async task are thin wrappers that call it, and the task
 * broadcasts only on success. Pulled links are keyed by ID in one map, then merged into the store
 * under their stored parent app, and previously stored links that were not pulled again are
 * purged.
 */
package ninja.sesame.app.edge.bg;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.bridge.BridgeSupport;
import ninja.sesame.app.edge.bridge.ShortcutQuery;
import ninja.sesame.app.edge.json.JsonUtils;
import ninja.sesame.app.edge.links.LinkIconLoader;
import ninja.sesame.app.edge.links.LinkRepository;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.shortcuts.ShortcutCollector;
import ninja.sesame.app.edge.shortcuts.ShortcutRecord;
import ninja.sesame.app.edge.util.Connectivity;
import ninja.sesame.app.edge.util.TextFormat;

/**
 * Coordinates updates of static and shortcut deep link data.
 */
public class DeepLinkController {
    /***************************************************************
     * Update tasks
     ***************************************************************/
    public static class StaticLinkUpdateWorker extends Worker {
        @NonNull
        @Override
        public Result doWork() {
            // A null filter means every package is processed, including the cross-package cleanup
            // near the end of pullStaticDeepLinks.
            if (pullStaticDeepLinks(null)) {
                return Result.SUCCESS;
            }
            else {
                return Result.FAILURE;
            }
        }
    }

    /**
     * Runs pullStaticDeepLinks off the main thread and reports the outcome on the main thread
     * through onPostExecute.
     */
    public static class StaticLinkUpdateTask extends AsyncTask<Void, Integer, Boolean> {
        private String packageFilter;

        /**
         * Passing null refreshes all packages; a package name limits both the JSON links and the
         * shortcut sources to links whose parent is that package.
         */
        public StaticLinkUpdateTask(String packageFilter) {
            this.packageFilter = packageFilter;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return pullStaticDeepLinks(packageFilter);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            broadcastResult(success);
        }

        /**
         * Nothing is sent on failure, so listeners keep the data they already have. The first
         * intent goes through the local broadcaster, and the second is a context-wide broadcast
         * asking for the store to be persisted.
         */
        protected void broadcastResult(Boolean success) {
            if (success) {
                // Post a "link data updated" event, sendMessage it to any UI components
                // that want to know that the data is fresh.
                AppContainer.localBroadcaster.send(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                        .putExtra("ninja.sesame.app.extra.DATA", "DeepLinkCtrl.StaticLinkUpdateAsync"));

                // Ask for the updated data to be persisted.
                AppContainer.context.sendBroadcast(
                    new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
            }
        }
    }

    /***************************************************************
     * Data update methods
     ***************************************************************/
    public static boolean pullStaticDeepLinks(@Nullable String packageName) {
        // Refresh the static deep link data.
        try {
            // Keyed by link ID, so a later JSON entry or shortcut with the same ID replaces the
            // earlier one, and iteration follows sorted ID order.
            final Map<String, Link.DeepLink> pullLinks = new TreeMap<>();

            try {
                String rawJson = TextFormat.readAsset(AppContainer.context, "json/commonLinks.json");
                JsonArray commonLinks = JsonUtils.parser.parse(rawJson).getAsJsonArray();
                boolean hasIconSupport = BridgeSupport.hasIconSupport(AppContainer.context);
                // On API 24 one specific Photos shortcut is skipped at the check below; on other
                // levels it is imported like any other link.
                boolean skipKnownBadShortcuts = Build.VERSION.SDK_INT == 24;
                Resources res = AppContainer.context.getResources();
                // The type field is read on its own first, so the right concrete subclass can be
                // chosen before the whole object is deserialized.
                Type deepLinkTypeType = new TypeToken<Link.Type>(){}.getType();
                Type staticIntentDeepLinkType = new TypeToken<Link.StaticIntentDeepLink>(){}.getType();
                Type shortcutInfoBackportDeepLinkType = new TypeToken<Link.ShortcutInfoBackportDeepLink>(){}.getType();

                for (int i = 0; i < commonLinks.size(); ++i) {
                    Link.DeepLink link = null;
                    JsonObject linkJson = commonLinks.get(i).getAsJsonObject();

                    // An entry without both a type and an id is logged and skipped rather than
                    // failing the whole import.
                    if (!linkJson.has("type") || !linkJson.has("id")) {
                        AppLog.info("    skipping incomplete link: %s", linkJson);
                        continue;
                    }

                    Link.Type dataType = JsonUtils.gson.fromJson(linkJson.get("type"), deepLinkTypeType);

                    // Only the two deep-link kinds produce a link; any other type leaves link null
                    // and the entry is dropped by the null check below.
                    switch (dataType) {
                        default:
                            // Skip this link and continue parsing.
                            break;
                        case DEEP_LINK_SHORTCUT_INFO_BACKPORT:
                            link = JsonUtils.gson.fromJson(linkJson, shortcutInfoBackportDeepLinkType);
                            break;
                        case DEEP_LINK_STATIC_INTENT:
                            link = JsonUtils.gson.fromJson(linkJson, staticIntentDeepLinkType);
                            break;
                    }


                    if (link == null) continue;
                    // A link without a parent package cannot be attached to an app later, so it is
                    // discarded here.
                    if (TextUtils.isEmpty(link.parentId)) continue;

                    // If updating a specific app, skip links from other apps.
                    if ((packageName != null) && !Objects.equals(packageName, link.parentId)) {
                        continue;
                    }

                    // Skip importing this particular Photos link on API 24.
                    if (skipKnownBadShortcuts
                            && Objects.equals(link.getId(),
                            "deeplink://com.google.android.apps.photos"
                                + "/appShortcut/manifest_i_am_feeling_lucky"
                                + "#com.google.android.apps.photos/.home.HomeActivity"))
                    {
                        continue;
                    }


                    // See if the displayLabel is a resource. If so, load it.
                    int labelId = res.getIdentifier(link.displayLabel, null, null);
                    if (labelId != 0) {
                        link.displayLabel = res.getString(labelId);
                    }

                    // See if the iconUri is a resource. If so, load it.
                    String iconIdParsed = link.iconUri == null ? "" : link.iconUri.toString();
                    int iconId = res.getIdentifier(iconIdParsed, null, null);
                    if (iconId != 0) {
                        // The bridge check decides whether resource icons can be shown at all; the
                        // resource is then exposed through a resource URI for this app's package.
                        if (!hasIconSupport) {
                            // Without icon support, the link gets no icon.
                            link.iconUri = null;
                        }
                        else {
                            link.iconUri = LinkIconLoader.toIconUri(
                                    Connectivity.resourceUri("ninja.sesame.app.edge", iconId));
                        }
                    }

                    pullLinks.put(link.getId(), link);
                }

            }
            catch (Throwable e) {
                // A failure while reading or parsing the asset aborts the update before the store
                // has been touched.
                AppLog.logError(e);
                return false;
            }

            // No package scan below API 22.
            boolean backports = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
            // Example: API 25 with shortcut support gives shortcutQuery true and packageScan
            // false. API 23 gives shortcutQuery false and packageScan true. API 21 gives no scan
            // at all, because backports is false.
            boolean preShortcutApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
            boolean hasShortcutSupport = BridgeSupport.hasShortcutSupport(AppContainer.context);
            boolean shortcutQuery = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                    && hasShortcutSupport;
            boolean packageScan = backports && (preShortcutApi || !shortcutQuery);

            // Pull shortcuts defined by apps.
            List<ShortcutRecord> shortcuts = null;
            if (shortcutQuery) {
                shortcuts = ShortcutQuery.query(AppContainer.context.getContentResolver(), packageName);
                // A null query result falls back to a package scan. Both flags are switched so
                // that the removal step at the end deletes the correct kind of stored links.
                if (shortcuts == null) {
                    packageScan = true;
                    shortcutQuery = false;
                }
                else {
                    // The queried shortcuts replace the static backport links.
                    for (Iterator<Link.DeepLink> i = pullLinks.values().iterator(); i.hasNext(); ) {
                        Link.DeepLink link = i.next();
                        // Keeps every non-null link that is not a backport link; backport entries
                        // and any null values are removed from the pulled map.
                        if ((link != null) && (link.getType() != Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT))
                            continue;
                        i.remove();
                    }
                }
            }

            // Otherwise collect shortcuts by scanning packages.
            if (packageScan) {
                PackageManager pm = AppContainer.context.getPackageManager();
                shortcuts = ShortcutCollector.collect(
                        pm,
                        LinkRepository.scanPackages(pm, packageName, true)
                );
            }

            // Below API 22, backport links get no icon.
            if (!backports) {
                // Every value in pullLinks was put non-null, so the get cannot return null here.
                for (String linkId : pullLinks.keySet()) {
                    Link.DeepLink pullLink = pullLinks.get(linkId);
                    if (pullLink.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) {
                        pullLink.iconUri = null;
                    }
                }
            }

            // Load shortcut data to existing backport links.
            if (shortcuts == null) shortcuts = new ArrayList<>();

            // A shortcut whose ID matches a pulled backport link only enriches that link. It is
            // then removed from the list, so the later loops see only unmatched shortcuts.
            for (Iterator<ShortcutRecord> i = shortcuts.iterator(); i.hasNext(); ) {
                ShortcutRecord shortcut = i.next();

                Link.DeepLink pullLink = (Link.DeepLink) pullLinks.get(shortcut.id());
                boolean applyShortcut = (pullLink != null)
                        && (pullLink.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT);

                if (!applyShortcut) continue;

                Link.ShortcutInfoBackportDeepLink backportLink = (Link.ShortcutInfoBackportDeepLink) pullLink;

                // Only present values overwrite the JSON data: a non-empty label, a non-null icon,
                // a rank other than -1.
                if (!TextUtils.isEmpty(shortcut.label())) {
                    backportLink.displayLabel = shortcut.label();
                }
                if (shortcut.iconUri != null) {
                    backportLink.iconUri = shortcut.iconUri;
                }
                if (shortcut.rank != -1) {
                    backportLink.rank = shortcut.rank;
                }
                if (!org.apache.commons.b.a_2.c(shortcut.backStackIntents)) {
                    backportLink.backStackIntents = shortcut.backStackIntents;
                }

                i.remove();
            }

            // Silently drop incomplete shortcuts.
            for (Iterator<ShortcutRecord> i = shortcuts.iterator(); i.hasNext(); ) {
                ShortcutRecord shortcut = i.next();

                // Besides the first test, which only applies when intentUri is empty, a shortcut
                // is dropped when it has no shortcutId or no label, or when it has an intent URI
                // but its component's package name is empty.
                if (org.apache.commons.b.a_2.c(shortcut.backStackIntents) && TextUtils.isEmpty(shortcut.intentUri)) i.remove();
                else if (TextUtils.isEmpty(shortcut.shortcutId)) i.remove();
                else if (TextUtils.isEmpty(shortcut.label())) i.remove();
                else if ((shortcut.intentUri != null) && TextUtils.isEmpty(shortcut.component.getPackageName()))
                    i.remove();
            }

            // Process remaining unmapped shortcuts.
            for (int i = 0; i < shortcuts.size(); ++i) {
                ShortcutRecord shortcut = shortcuts.get(i);
                Link.DeepLink pullLink;

                // No intent URI means the shortcut is launched through its component and
                // back-stack intents, so it becomes a backport link. Otherwise it becomes a
                // shortcut-info link that carries the intent URI and the dynamic flag. Both kinds
                // take the component's package as parent.
                if (TextUtils.isEmpty(shortcut.intentUri)) {
                    Link.ShortcutInfoBackportDeepLink backportDeepLink = new Link.ShortcutInfoBackportDeepLink(shortcut.id());
                    pullLink = backportDeepLink;
                    backportDeepLink.parentId = shortcut.component.getPackageName();
                    backportDeepLink.displayLabel = shortcut.label();
                    backportDeepLink.iconUri = shortcut.iconUri;
                    backportDeepLink.activityComponent = shortcut.component.flattenToShortString();
                    backportDeepLink.shortcutId = shortcut.shortcutId;
                    backportDeepLink.rank = shortcut.rank;
                    backportDeepLink.backStackIntents = shortcut.backStackIntents;
                }
                else {
                    Link.ShortcutInfoDeepLink shortcutInfoDeepLink = new Link.ShortcutInfoDeepLink(shortcut.id());
                    pullLink = shortcutInfoDeepLink;
                    shortcutInfoDeepLink.parentId = shortcut.component.getPackageName();
                    shortcutInfoDeepLink.displayLabel = shortcut.label();
                    shortcutInfoDeepLink.iconUri = shortcut.iconUri;
                    shortcutInfoDeepLink.activityComponent = shortcut.component.flattenToShortString();
                    shortcutInfoDeepLink.shortcutId = shortcut.shortcutId;
                    shortcutInfoDeepLink.rank = shortcut.rank;
                    shortcutInfoDeepLink.isDynamic = shortcut.isDynamic;
                    shortcutInfoDeepLink.intentUri = shortcut.intentUri;
                }

                // The map's previous value for this ID is returned here, so an unmapped shortcut
                // replaces any pulled link with the same ID.
                pullLink = pullLinks.put(pullLink.getId(), pullLink);
            }

            // Merge with existing links.
            Map<String, Link.DeepLink> storedLinks = new HashMap<>();
            for (Link.DeepLink link : AppContainer.linkStore.byParent(packageName)) {
                // From the parent's links, only the two shortcut kinds and links with a "common"
                // path segment become candidates for merging and purging; all other stored links
                // are left alone.
                if (link.getType() == Link.Type.APP_COMPONENT) continue;

                if (link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) {
                    storedLinks.put(link.getId(), link);
                    continue;
                }
                else if (link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO) {
                    storedLinks.put(link.getId(), link);
                    continue;
                }

                Uri linkUri = Uri.parse(link.getId());
                List<String> uriSegments = linkUri.getPathSegments();
                if ((uriSegments != null) && uriSegments.contains("common")) {
                    storedLinks.put(link.getId(), link);
                }
            }

            for (Link.DeepLink pullLink : pullLinks.values()) {
                if (TextUtils.isEmpty(pullLink.parentId)) continue;
                Link.AppMeta parent = (Link.AppMeta) AppContainer.linkStore.get(pullLink.parentId);
                // A link is skipped when its parent app is not in the store. Because its ID then
                // stays in storedLinks, a stored copy of that link is purged below.
                if (parent == null) {
                    // Skip links whose parent app is not stored.
                    continue;
                }

                // Grab existing link data.
                Link.DeepLink storedLink = storedLinks.get(pullLink.getId());

                // Merge updated values into existing entry.
                boolean updateStored = false;
                if (storedLink != null) {
                    // updateData reports whether the stored entry absorbed the new values; when it
                    // did not, the pulled link is put into the store instead.
                    updateStored = storedLink.updateData(pullLink);
                }

                // Store the pulled link if there's no stored link,
                // or if the stored link was not updated.
                if ((storedLink == null) || !updateStored) {
                    AppContainer.linkStore.put(pullLink);
                }

                // Set up the parent link.
                parent.childIds.add(pullLink.getId());

                // Done. Remove existing link ID from removal map.
                storedLinks.remove(pullLink.getId());
            }

            // If updating all links, remove the links of the shortcut kind that was not used.
            if (TextUtils.isEmpty(packageName)) {
                // Remove ShortcutInfoBackport links.
                if (shortcutQuery) {
                    // After a successful shortcut query, every stored link of the backport kind is
                    // deleted, wherever it came from.
                    for (Link link : AppContainer.linkStore.byType(Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT)) {
                        AppContainer.linkStore.remove(link.getId());
                    }
                }

                // Remove ShortcutInfo links.
                if (packageScan) {
                    // After a package scan, every stored shortcut-info link from an earlier query
                    // is deleted.
                    for (Link link : AppContainer.linkStore.byType(Link.Type.DEEP_LINK_SHORTCUT_INFO)) {
                        AppContainer.linkStore.remove(link.getId());
                    }
                }
            }

            // Remove stored deep links that were not pulled again, in ID order.
            Set<String> purgeIds = new TreeSet<>(storedLinks.keySet());
            // Whatever is still in storedLinks matched no pulled link in this run, so it is
            // removed in sorted ID order.
            for (String id : purgeIds) AppContainer.linkStore.remove(id);
        }
        catch (Throwable e) {
            // Store changes made before the failure are not rolled back; the caller only sees
            // false.
            AppLog.reporter.report("DeepLinkCtrl.pullStaticDeepLinks_sync", e);
            AppLog.logError(e);
            return false;
        }

        // Done.
        return true;
    }
}
