/*
 * Rebuilds the stored deep links, either for one package or for all when the package name is null.
 * Links from the bundled JSON asset, plus one built from a wellbeing activity under the settings
 * app, are gathered into a map keyed by id. Shortcuts from one of three sources are then merged
 * in: the BridgeUtils source, else the ShortcutProvider query, else shortcuts parsed from manifest
 * XML. The map is finally written into App.syncManager, each link is attached to its parent app's
 * childIds, and stored links of the tracked kinds that were not produced again are purged.
 * StaticLinkUpdateAsync runs this off the main thread and broadcasts the result.
 */
package app.background;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import org.apache.commons.lang3.ArrayUtils;
import bridge.BridgeUtils;
import app.core.App;
import app.core.DebugLog;
import app.launcher.NovaUtils;
import app.launcher.ShortcutProvider;
import app.links.BitmapUtils;
import app.links.LinkActions;
import app.links.LinkGen;
import app.shortcut.AppShortcut;
import app.shortcut.ShortcutXmlParser;
import app.util.StringUtils;
import app.util.SystemUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;

public class DeepLinkController {

    /** An {@link AsyncTask} that calls {@link #loadDeepLinks} in the background, then broadcasts
     * a link data update and a data save request if the update succeeded. */
    public static class StaticLinkUpdateAsync extends AsyncTask<Void, Void, Boolean> {
        /**
         * Null means every package is reloaded; otherwise only links whose parentId equals this
         * name are kept.
         */
        private String packageFilter;

        public StaticLinkUpdateAsync(String updatePackageName) {
            packageFilter = updatePackageName;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return loadDeepLinks(packageFilter);
        }

        @Override
        protected void onPostExecute(Boolean wasUpdated) {
            // The update broadcast goes out first, then a save request on the same broadcast
            // manager; the save receiver coalesces requests that arrive within 5 seconds of its
            // last save.
            if (wasUpdated) {
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                        .putExtra("ninja.sesame.app.extra.DATA", "DeepLinkCtrl.StaticLinkUpdateAsync"));

                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                    .putExtra("ninja.sesame.app.extra.DATA", "DeepLinkCtrl.StaticLinkUpdateAsync"));
            }
        }
    }

    /**
     * Returns true only when the whole pass finished, and false when the JSON stage or any later
     * step threw; the two catch blocks make any failure surface only as false plus a log entry.
     */
    public static boolean loadDeepLinks(String updatePackageName) {
        try {
            // A TreeMap keyed by link id: a later entry with the same id replaces an earlier one,
            // and iteration runs in id order.
            Map<String, Link.DeepLink> deepLinks = new TreeMap<>();

            // load static deep links from the bundled JSON
            try {
                JsonArray jsonDeepLinks
                        = JsonParser.parseString(StringUtils.readAsset(App.context, "json/commonLinks.json"))
                        .getAsJsonArray();

                // on Android 7.0 the Photos "feeling lucky" shortcut is skipped
                final boolean processPhotosSettings = (Build.VERSION.SDK_INT != Build.VERSION_CODES.N);

                Resources r = App.context.getResources();
                // These TypeTokens let Gson deserialize each entry into the concrete Link
                // subclass.
                final Type typeType = new TypeToken<Link.Type>() {}.getType();
                final Type staticIntentType = new TypeToken<Link.StaticIntentDeepLink>() {}.getType();
                final Type shortcutInfoLegacyType
                        = new TypeToken<Link.ShortcutInfoBackportDeepLink>() {}.getType();

                for (int i = 0, sz = jsonDeepLinks.size(); i < sz; ++i) {
                    Link.DeepLink link;
                    JsonObject obj = jsonDeepLinks.get(i).getAsJsonObject();

                    // Entries missing either field are logged and skipped rather than failing the
                    // whole asset.
                    if (!obj.has("type") || !obj.has("id")) {
                        DebugLog.logError(TAG, "    skipping incomplete link: %s", obj);
                        continue;
                    }

                    Link.Type type = JsonFormatter.gson.fromJson(obj.get("type"), typeType);

                    // Only the two listed types are built from JSON; any other type yields null
                    // and is dropped by the filter below.
                    switch (type) {
                        case DEEP_LINK_STATIC_INTENT:
                            link = JsonFormatter.gson.fromJson(obj, staticIntentType);
                            break;

                        case DEEP_LINK_SHORTCUT_INFO_BACKPORT:
                            link = JsonFormatter.gson.fromJson(obj, shortcutInfoLegacyType);
                            break;

                        default:
                            link = null;
                            break;
                    }

                    // filter out links which don't belong to the given package (if any)
                    if (link == null
                        || TextUtils.isEmpty(link.parentId)
                        || (updatePackageName != null && !updatePackageName.equals(link.parentId)))
                    {
                        // Example: with updatePackageName "com.example", a link whose parentId is
                        // "com.other" is skipped, as is any link with an empty parentId; with
                        // null, only the empty-parentId check applies.
                        continue;
                    }

                    if (!processPhotosSettings
                        && Objects.equals(link.getId(),
                                "deeplink://com.google.android.apps.photos/appShortcut/" +
                                "manifest_i_am_feeling_lucky#com.google.android.apps.photos/" +
                                ".home.HomeActivity")) {
                        continue;
                    }

                    // getIdentifier with a null type and package needs a fully qualified
                    // "package:type/entry" name; it returns 0 when nothing matches, so plain
                    // labels stay as written.
                    int stringResId = r.getIdentifier(link.displayLabel, null, null);
                    if (stringResId != 0) link.displayLabel = r.getString(stringResId);

                    // The icon field is resolved the same way and, on a hit, rewritten as a
                    // resource URI under the ninja.sesame.app.edge package; a null icon is looked
                    // up as an empty name.
                    int resId = r.getIdentifier((link.iconUri == null) ? ""
                            : link.iconUri.toString(), null, null);
                    if (resId != 0) {
                        link.iconUri = BitmapUtils.normalizeUri(
                                SystemUtils.resourceUri("ninja.sesame.app.edge", resId));
                    }

                    deepLinks.put(link.getId(), link);
                }

                // The extra link is built only when the settings app is already stored, since it
                // uses that entry as its parent.
                Link.AppMeta settingsLink = (Link.AppMeta) App.syncManager.get("com.android.settings");
                if (settingsLink != null) {
                    // import Digital Wellbeing if present
                    List<Link.AppComponent> components = LinkGen.queryAppComponents(App.context,
                            new Intent("com.google.android.apps.wellbeing.action.HOME")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setPackage("com.google.android.apps.wellbeing"), false);

                    if (!components.isEmpty()) {
                        // The first matching component supplies the label, the icon and the launch
                        // URI.
                        Link.AppComponent wellbeing = components.get(0);
                        Link.StaticIntentDeepLink link = (Link.StaticIntentDeepLink) App.syncManager
                                .get("deeplink://com.android.settings/common#DigitalWellbeing");
                        // Reusing the stored object keeps its identity; a fresh one is made only
                        // when none exists yet.
                        if (link == null) {
                            link = new Link.StaticIntentDeepLink(
                                    "deeplink://com.android.settings/common#DigitalWellbeing");
                        }

                        link.parentId = settingsLink.getId();
                        link.displayLabel = wellbeing.getDisplayLabel();
                        link.iconUri = wellbeing.getIconUri();
                        link.intentUri = LinkActions.getLaunchUri(wellbeing);

                        deepLinks.put(link.getId(), link);
                    }
                }
            } catch (Throwable er) {
                DebugLog.logStackTrace(TAG, er);

                // A failure here returns before any stored link is changed, so onPostExecute sends
                // no broadcasts.
                return false;
            }

            // load dynamic launcher shortcuts
            boolean loadDynamicShortcuts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
            boolean loadOfflineShortcuts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
            boolean tryNova = NovaUtils.isIntegrationSupported(App.context);
            // The source depends on API level. On API 25+ the BridgeUtils source is tried when
            // connected, then the ShortcutProvider query when integration is supported; on API 22
            // to 24 only manifest shortcuts are parsed. Example on API 23: tryBridge and
            // tryNovaOffline are false and loadJustStaticShortcuts is true. Below API 22 no source
            // runs and the list stays empty.
            boolean tryBridge = loadOfflineShortcuts && BridgeUtils.isConnected(App.context);
            boolean tryNovaOffline = loadOfflineShortcuts && tryNova;
            boolean loadJustStaticShortcuts = loadDynamicShortcuts;

            // conditionally attempt to load shortcut info from The Bridge, then from Nova
            List<AppShortcut> onlineShortcuts = null;
            if (tryBridge) {
                onlineShortcuts = BridgeUtils.getShortcutInfos(App.context);
                // A null result counts as the source being unavailable, so the next source gets
                // its turn.
                if (onlineShortcuts == null) {
                    tryBridge = false;
                } else {
                    // A non-null list, even an empty one, suppresses both fallbacks.
                    tryNovaOffline = false;
                    loadJustStaticShortcuts = false;
                }
            }

            if (tryNovaOffline) {
                onlineShortcuts = ShortcutProvider.query(App.context.getContentResolver(),
                        updatePackageName);
                if (onlineShortcuts == null) {
                    tryNovaOffline = false;
                } else {
                    loadJustStaticShortcuts = false;
                }
            }

            // If either source supplied shortcuts, drop null and backport shortcut entries
            if (tryBridge || tryNovaOffline) {
                // After this sweep the merge step below finds no backport entries to update, and
                // any backport links come from the loaded shortcuts inserted afterwards.
                Iterator<Link.DeepLink> iter = deepLinks.values().iterator();
                while (iter.hasNext()) {
                    Link.DeepLink link = iter.next();

                    if (link != null && link.getType() != Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) {
                        continue;
                    }

                    iter.remove();
                }
            }

            if (loadJustStaticShortcuts) {
                PackageManager pm = App.context.getPackageManager();
                // Parses the shortcut XML declared by launcher activities, limited to
                // updatePackageName when it is set.
                onlineShortcuts = ShortcutXmlParser.getShortcuts(pm,
                        LinkGen.queryLauncherActivities(pm, updatePackageName, true));
            }

            // Remove backport shortcut icon URIs below API 22
            if (!loadDynamicShortcuts) {
                for (String id : deepLinks.keySet()) {
                    Link.DeepLink link = deepLinks.get(id);
                    if (link.getType() != Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) continue;

                    link.iconUri = null;
                }
            }

            // The list is never null from here on, so the loops below see an empty list when no
            // source ran.
            onlineShortcuts = (onlineShortcuts == null ? new ArrayList<AppShortcut>() :
                    onlineShortcuts);

            // finally insert or update deep links in the main collection
            insertDeepLinksToCollection:
            {
                // update existing static deep links with the loaded shortcut data
                Iterator<AppShortcut> onlineIter = onlineShortcuts.iterator();
                while (onlineIter.hasNext()) {
                    AppShortcut shortcut = onlineIter.next();
                    // A shortcut matches when its built deep-link id is already a key in the map,
                    // for example one from the JSON asset.
                    Link.DeepLink link = deepLinks.get(shortcut.buildDeepLink());
                    if (link == null) continue;

                    // Only backport matches are merged field by field, keeping the existing value
                    // where the shortcut has none (empty label, null icon, rank -1, no
                    // categories). They are then removed from the list so they are not inserted
                    // again as new links; other matches stay and go through filtering and
                    // insertion.
                    if (link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) {
                        Link.ShortcutInfoBackportDeepLink testLink = (Link.ShortcutInfoBackportDeepLink) link;

                        if (!TextUtils.isEmpty(shortcut.getDisplayLabel())) {
                            testLink.displayLabel = shortcut.getDisplayLabel();
                        }

                        if (shortcut.iconUri != null) {
                            testLink.iconUri = shortcut.iconUri;
                        }

                        if (shortcut.rank != -1) {
                            testLink.rank = shortcut.rank;
                        }

                        if (!ArrayUtils.isEmpty(shortcut.categories)) {
                            testLink.backStackIntents = shortcut.categories;
                        }

                        onlineIter.remove();
                    }
                }

                // filter out online shortcuts which don't have the required fields
                onlineIter = onlineShortcuts.iterator();
                while (onlineIter.hasNext()) {
                    AppShortcut next = onlineIter.next();

                    // A shortcut is kept only if it has categories or a description, an id and a
                    // label, and, when its description is non-null, a component with a package
                    // name.
                    if (ArrayUtils.isEmpty(next.categories) && TextUtils.isEmpty(next.description)) {
                        onlineIter.remove();
                        continue;
                    }

                    if (TextUtils.isEmpty(next.shortcutId)) {
                        onlineIter.remove();
                        continue;
                    }

                    if (TextUtils.isEmpty(next.getDisplayLabel())) {
                        onlineIter.remove();
                        continue;
                    }

                    if (next.description != null
                            && TextUtils.isEmpty(next.component.getPackageName())) {
                        onlineIter.remove();
                        continue;
                    }
                }

                // insert filtered online shortcuts
                for (int i = 0, sz = onlineShortcuts.size(); i < sz; ++i) {
                    AppShortcut shortcut = onlineShortcuts.get(i);
                    Link.DeepLink link;

                    // An empty description selects the backport form, whose category array becomes
                    // backStackIntents (the filter above guarantees it is non-empty); otherwise
                    // the description is used as the intent URI of a ShortcutInfoDeepLink.
                    if (TextUtils.isEmpty(shortcut.description)) {
                        // Legacy Shortcut
                        Link.ShortcutInfoBackportDeepLink testLink
                                = new Link.ShortcutInfoBackportDeepLink(shortcut.buildDeepLink());
                        link = testLink;

                        link.parentId = shortcut.component.getPackageName();
                        link.displayLabel = shortcut.getDisplayLabel();
                        link.iconUri = shortcut.iconUri;

                        testLink.activityComponent = shortcut.component.flattenToShortString();
                        testLink.shortcutId = shortcut.shortcutId;
                        testLink.rank = shortcut.rank;
                        testLink.backStackIntents = shortcut.categories;
                    } else {
                        // Nougat 7.1 Dynamic Shortcut
                        Link.ShortcutInfoDeepLink testLink
                                = new Link.ShortcutInfoDeepLink(shortcut.buildDeepLink());
                        link = testLink;

                        link.parentId = shortcut.component.getPackageName();
                        link.displayLabel = shortcut.getDisplayLabel();
                        link.iconUri = shortcut.iconUri;

                        testLink.activityComponent = shortcut.component.flattenToShortString();
                        testLink.shortcutId = shortcut.shortcutId;
                        testLink.rank = shortcut.rank;
                        testLink.isDynamic = shortcut.enabled;
                        testLink.isPinned = shortcut.pinned;

                        link.intentUri = shortcut.description;
                    }

                    // Insertion uses the new link's id as the key, so it replaces any map entry
                    // with that id.
                    deepLinks.put(link.getId(), link);
                }
            }
            // inserting deep links to collection finished

            // integrate deep link data and purge old deep links from the main collection
            integrateDeepLinksAndPurgeOld:
            {
                // Holds stored links of the tracked kinds; anything still here after the merge
                // loop below is purged.
                final Map<String, Link.DeepLink> oldDeepLinks = new HashMap<>();

                for (Link.DeepLink link : App.syncManager.<Link.DeepLink>gatherDeepLinks(updatePackageName)) {
                    // App component links are never candidates for purging here.
                    if (link.getType() == Link.Type.APP_COMPONENT) {
                        continue;
                    }

                    // shortcut links are always tracked as old links
                    if (link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) {
                        oldDeepLinks.put(link.getId(), link);
                        continue;
                    }

                    if (link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO) {
                        oldDeepLinks.put(link.getId(), link);
                        continue;
                    }

                    // other deep links are tracked only if their path contains "common"
                    List<String> path = Uri.parse(link.getId()).getPathSegments();
                    if (path != null && path.contains("common")) {
                        oldDeepLinks.put(link.getId(), link);
                    }
                }

                for (Link.DeepLink link : deepLinks.values()) {
                    Link.AppMeta parentLink;
                    // Links with no parentId, or whose parent is not stored as an app entry, are
                    // not written; an old link with the same id then stays in oldDeepLinks and is
                    // purged.
                    if (TextUtils.isEmpty(link.parentId)) continue;
                    if ((parentLink = (Link.AppMeta) App.syncManager.get(link.parentId)) == null) {
                        continue;
                    }

                    // if the old data contains a link with the same id, update it with the new
                    //   data (and set a flag when something has been updated)
                    boolean updatedRetainedLink = false;
                    Link.DeepLink retainedLink = oldDeepLinks.get(link.getId());
                    if (retainedLink != null) {
                        // updateData reports whether the retained object changed; when it returns
                        // false, the new link object is put instead.
                        updatedRetainedLink = retainedLink.updateData(link);
                    }

                    // add the new link unless an old link was updated in place
                    if (retainedLink == null || !updatedRetainedLink) {
                        App.syncManager.put(link);
                    }

                    // The child id is added whether the link was updated in place or put anew.
                    parentLink.childIds.add(link.getId());

                    // remove the old deep link item if it's in the new collection so it isn't
                    //   removed from local data when old items are purged
                    oldDeepLinks.remove(link.getId());
                }

                // remove ShortcutInfo backport links when the bridge or Nova supplied shortcuts
                //   and everything is updated, but not when partial updates are performed
                if (TextUtils.isEmpty(updatePackageName) && (tryBridge || tryNovaOffline)) {
                    for (Link next : App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT)) {
                        App.syncManager.removeTree(next.getId());
                    }
                }

                // remove ShortcutInfo links when using legacy shortcuts and updating everything,
                //   but not when partial updates are performed
                if (TextUtils.isEmpty(updatePackageName) && loadJustStaticShortcuts) {
                    for (Link next : App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_SHORTCUT_INFO)) {
                        App.syncManager.removeTree(next.getId());
                    }
                }

                // now purge the old deep links that are not in the new data
                Set<String> deepLinkIds = new TreeSet<>(oldDeepLinks.keySet());
                for (String linkId : deepLinkIds) App.syncManager.removeTree(linkId);
            }
            // integration and purge

        } catch (Throwable error) {
            // Changes already made to App.syncManager before the failure are not undone in this
            // method.
            DebugLog.logException(TAG, error);

            return false;
        }

        return true;
    }

    private static final String TAG = "DeepLinkCtrl";
}
