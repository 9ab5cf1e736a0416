/*
 * Serves the app's stored links and appearance settings to an external bridge as Bundles and
 * shortcut lists. getShortcut serialises one link looked up by id. getShortcuts builds a list for
 * one activity with pinned links first and the rest by recency. getUsageStats ranks links by how
 * often they were opened in a time window. getSettingsBundle and applySettings read and write the
 * same set of appearance keys. applySettings compares values before and after writing to decide on
 * an icon-pack reload, theme resets and a widget update broadcast. Each public method catches
 * every Throwable, logs it under one tag, and returns null or whatever it had built so far.
 */
package app.connect;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import app.links.BitmapUtils;
import app.links.LinkActions;
import app.links.LinkUtils;
import app.links.SearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.core.App;
import app.core.DebugLog;

import app.pinned.PinnedIds;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import app.edge.lookfeel.LookFeelUtils;
import app.bridge.ConnectImpl;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;
import ninja.sesame.app.edge.settings.SettingsDefaults;
import ninja.sesame.lib.bridge.v1.SesameShortcut;

public class ConnectProvider {

    public static Bundle getShortcut(Context context, SesameShortcut sc) {
        try {
            // A null shortcut or an empty id skips the lookup, so the method returns null rather
            // than an empty bundle.
            Link link = (sc != null && !TextUtils.isEmpty(sc.id)) ? App.syncManager.get(sc.id) : null;

            if (link == null) {
                return null;
            }

            Bundle cs = new Bundle();
            cs.putString("type", link.getType().toString());
            cs.putString("id", link.getId());
            cs.putString("displayLabel", link.getDisplayLabel());
            // A missing icon is stored as a null string under the key instead of omitting the key.
            cs.putString("iconUri", (link.getIconUri() != null) ? link.getIconUri().toString() : null);
            cs.putString("intentUri", LinkActions.getLaunchUri(link));

            // Only set fields the backing object supports
            if (link.isDeepLink()) {
                // The cast relies on isDeepLink() meaning the object is a Link.DeepLink.
                cs.putString("parentId", ((Link.DeepLink)link).parentId);
            }
            // Each case casts to the subclass matching its type and adds only that subclass's
            // fields. Types not listed carry only the common fields above.
            switch (link.getType()) {
                case DEEP_LINK_SHORTCUT_INFO: {
                    Link.ShortcutInfoDeepLink dl = (Link.ShortcutInfoDeepLink)link;
                    cs.putString("activityComponent", dl.activityComponent);
                    cs.putString("shortcutId", dl.shortcutId);
                    cs.putInt("rank", dl.rank);
                    cs.putInt("userId", dl.userId);
                    cs.putBoolean("isDynamic", dl.isDynamic);
                    cs.putBoolean("isPinned", dl.isPinned);
                    break;
                }

                case DEEP_LINK_SHORTCUT_INFO_BACKPORT: {
                    Link.ShortcutInfoBackportDeepLink dl = (Link.ShortcutInfoBackportDeepLink)link;
                    cs.putString("activityComponent", dl.activityComponent);
                    cs.putString("shortcutId", dl.shortcutId);
                    cs.putInt("rank", dl.rank);
                    break;
                }

                case CONTACT: {
                    Link.Contact dl = (Link.Contact)link;
                    cs.putString("lookupUri", dl.lookupUri);
                    cs.putBoolean("hasPhoneNumber", dl.hasPhoneNumber);
                    cs.putBoolean("hasEmailAddress", dl.hasEmailAddress);
                    break;
                }

                case PARA_LINK: {
                    Link.ParaLink dl = (Link.ParaLink)link;
                    cs.putString("component", dl.component);
                    break;
                }

                case APP_META: {
                    Link.AppMeta m = (Link.AppMeta)link;
                    cs.putString("defaultComponent", m.defaultComponent);
                    cs.putInt("iconColor", m.iconColor);
                    break;
                }

                default:
                    break;
            }

            return cs;
        }
        catch (Throwable ex) {
            DebugLog.logStackTrace("ConnectImpl-v1_1", ex);
        }

        return null;
    }



    /**
     * Writes exactly the keys that applySettings looks for, so a caller can edit this bundle and
     * send it back.
     */
    public static Bundle getSettingsBundle(Context context) {
        try {
            Bundle result = new Bundle();

            // Fetch appearance settings to send to the plugins side.
            result.putString("iconPackPkg", PrefsUtils.getString2(context, "selected_icon_pack", SettingsDefaults.iconPack));

            // Settings surfaced in the widget
            result.putString("widgetBarStyle", LookFeelUtils.getSearchBarStyle(context, true));
            // Passing true selects the widget variant of each setting. The block below passes
            // false for the in-app search bar.
            result.putInt("widgetBarColor", LookFeelUtils.getSearchBarColor(context, true));
            result.putInt("widgetIconColor", LookFeelUtils.getSearchBarIconColor(context, true));
            result.putInt("widgetCornerRadius", LookFeelUtils.getSearchBarCornerRadius(context, true));
            result.putBoolean("widgetHasSettingsIcon", LookFeelUtils.isSettingsIconVisible(context, true));
            result.putBoolean("widgetHasAssistantIcon", LookFeelUtils.isAssistantIconVisible(context, true));
            result.putBoolean("widgetHasDotMenuIcon", LookFeelUtils.isDotMenuIconVisible(context, true));

            // Settings surfaced in the search bar
            result.putString("searchBarStyle", LookFeelUtils.getSearchBarStyle(context, false));
            result.putInt("searchBarColor", LookFeelUtils.getSearchBarColor(context, false));
            result.putInt("searchIconColor", LookFeelUtils.getSearchBarIconColor(context, false));
            result.putInt("searchCornerRadius", LookFeelUtils.getSearchBarCornerRadius(context, false));
            result.putBoolean("searchHasSettingsIcon", LookFeelUtils.isSettingsIconVisible(context, false));
            result.putBoolean("searchHasAssistantIcon", LookFeelUtils.isAssistantIconVisible(context, false));
            result.putBoolean("searchHasDotMenuIcon", LookFeelUtils.isDotMenuIconVisible(context, false));

            return result;
        }
        catch (Throwable ex) {
            DebugLog.logStackTrace("ConnectImpl-v1_1", ex);
            return null;
        }
    }

    /**
     * Returns shortcuts for the app owning activityName. Pinned links come first in their stored
     * order, then the app's other active links from most to least recent, capped at limit. A
     * negative limit means no cap. Null or empty actionTypes, or a limit of 0, yields an empty
     * list.
     */
    public static List<SesameShortcut> getShortcuts(Context context, ComponentName activityName, int limit, String[] actionTypes) {
        final List<SesameShortcut> shortcuts = new ArrayList<>();

        try {
            final String appPackage = activityName.getPackageName();
            // For example, limit -1 becomes Integer.MAX_VALUE, so the final subList keeps
            // everything.
            final int _limit = (limit >= 0) ? limit : Integer.MAX_VALUE;
            final String[] _actionTypes = (ArrayUtils.isEmpty(actionTypes)) ? null : actionTypes;

            if (_limit == 0 || _actionTypes == null) {
                return shortcuts;
            }

            final String activityNameStr = activityName.flattenToShortString();
            final List<Link> ids = new ArrayList<>(); // pinned links to display
            // The package name is used as the id of the app's metadata link, and the result is
            // cast to AppMeta.
            final Link.AppMeta m = (Link.AppMeta)App.syncManager.get(appPackage);
            final boolean noMoreItems;

            if (m != null && PinnedIds.count(m.pinnedIds) != 0) {
                ids.addAll(App.syncManager.gatherLinks(Arrays.asList(m.pinnedIds)));
                // Pinned shortcut-info links of other activities are dropped before counting. That
                // way the limit check below counts only links that will actually be shown.
                removeOtherActivities(ids, activityNameStr);
                // Other links are skipped when the app shows only pinned links or when the pinned
                // ones already fill the limit. For example, 4 remaining pinned links with limit 3
                // sets this to true.
                noMoreItems = m.showOnlyPinned || ids.size() >= _limit;

            } else {
                noMoreItems = false;
            }

            List<Link> allLinks = new ArrayList<>(); // links beyond the pinned ones
            if (!noMoreItems) {
                allLinks.addAll(ConnectImpl.getFilteredLinks(appPackage, _actionTypes));
                allLinks = LinkUtils.filterActive(allLinks);

                removeOtherActivities(allLinks, activityNameStr);

                {
                    // Ids of pinned links are removed from the general pool so that a pinned link
                    // is not listed twice.
                    final Set<String> idPool = new HashSet<>();

                    for (Link l : ids) {
                        idPool.add(l.getId());
                    }

                    final Iterator<Link> it = allLinks.iterator();

                    while (it.hasNext()) {
                        final Link l = it.next();

                        if (idPool.contains(l.getId())) {
                            it.remove();
                        }
                    }
                }
            }

            final List<SearchedLink> fLinks = new ArrayList<>();

            // Pinned links keep their pinned order. Only the non-pinned links are sorted by
            // LinkUtils.recencyOrder and appended after them.
            if (noMoreItems) {
                SearchUtils.addSearchedLinks(ids, fLinks);
            }
            else {
                SearchUtils.addSearchedLinks(ids, fLinks);

                {
                    final List<SearchedLink> tmp = new ArrayList<>();
                    SearchUtils.addSearchedLinks(allLinks, tmp);
                    Collections.sort(tmp, LinkUtils.recencyOrder);
                    fLinks.addAll(tmp);
                }
            }

            // Truncation happens after ordering. For example, 2 pinned and 5 other links with
            // limit 4 give the 2 pinned plus the 2 most recent others.
            ConnectImpl.addShortcuts(context, fLinks.subList(0, Math.min(fLinks.size(), _limit)), false, shortcuts);
        }
        catch (Throwable ex) {
            DebugLog.logStackTrace("ConnectImpl-v1_1", ex);
        }

        return shortcuts;
    }

    /**
     * Ranks links of the given types by opens within startTime..endTime and returns the top
     * entries as three parallel arrays. An inverted window, a zero limit, or null or empty types
     * return a bundle with no keys.
     */
    public static Bundle getUsageStats(Context context, long startTime, long endTime, int limit, String[] types) {
        final Bundle r = new Bundle();
        // A negative limit means unlimited, the same as in getShortcuts.
        final int _limit = limit >= 0 ? limit : Integer.MAX_VALUE;

        try {
            final String _types[] = ArrayUtils.isEmpty(types) ? null : types;

            if ((endTime < startTime) || _limit == 0 || _types == null) {
                return r;
            }

            List<Link> matches = ConnectImpl.getLinksByFilter(_types);
            List<UsageEntry> top = new ArrayList<>();

            for (int i = 0; i < matches.size(); i++) {
                final Link l = matches.get(i);
                final UsageEntry ue = new UsageEntry(l);

                // lastUsed is copied whatever the window, so it can lie outside
                // startTime..endTime.
                ue.lastUsed = l.lastUsed;

                // Both ends of the window are inclusive. For example, open times 100, 200 and 300
                // with a window of 150..300 give a count of 2.
                for (int j = 0; j < l.openTimes.size; j++) {
                    final long t = l.openTimes.get(j);
                    if (t >= startTime && t <= endTime) {
                        ue.openCount++;
                    }
                }

                top.add(ue);
            }

            // Sorts by open count descending, then by last use descending, then by display label
            // ascending through StringUtils.compare, which orders null labels first.
            Collections.sort(top, new Comparator<UsageEntry>() {
                @Override
                public int compare(UsageEntry l, UsageEntry r) {
                    if (l.openCount > r.openCount) {
                        return -1;
                    }
                    if (l.openCount < r.openCount) {
                        return 1;
                    }
                    if (l.lastUsed > r.lastUsed) {
                        return -1;
                    }
                    if (l.lastUsed < r.lastUsed) {
                        return 1;
                    }

                    return StringUtils.compare(l.link.getDisplayLabel(), r.link.getDisplayLabel());
                }
            });

            top = top.subList(0, Math.min(top.size(), _limit));

            // The three arrays share indexes: shortcuts[i], openCounts[i] and lastOpens[i] all
            // describe the same link.
            final SesameShortcut[] shortcuts = new SesameShortcut[top.size()];
            final int[] openCounts = new int[shortcuts.length];
            final long[] lastOpens = new long[shortcuts.length];

            for (int i = 0; i < top.size(); i++) {
                final UsageEntry u = top.get(i);
                shortcuts[i] = ConnectImpl.toShortcut(context, u.link, false);
                openCounts[i] = u.openCount;
                lastOpens[i] = u.lastUsed;
            }

            r.putParcelableArray("shortcuts", shortcuts);
            r.putIntArray("openCounts", openCounts);
            r.putLongArray("lastOpens", lastOpens);
        }
        catch (Throwable ex) {
            DebugLog.logStackTrace("ConnectImpl-v1_1", ex);
        }

        return r;
    }



    /**
     * Holds one link's tally for the usage ranking: its open count inside the window and its
     * last-use time.
     */
    private static class UsageEntry {

        public Link link;
        public long lastUsed = 0;
        public int openCount = 0;

        public UsageEntry(Link l) {
            this.link = l;
        }
    }



    /**
     * Filters the list in place through its iterator. It drops null entries and shortcut-info deep
     * links whose activityComponent differs from activityName, a flattened short component string.
     * Every other link type is kept whatever its activity.
     */
    private static void removeOtherActivities(List<Link> list, String activityName) {
        Iterator<Link> it = list.iterator();
        while (it.hasNext()) {
            final Link l = it.next();
            if (l == null) {
                it.remove();
                continue;
            }

            if (l.getType() != Link.Type.DEEP_LINK_SHORTCUT_INFO) {
                continue;
            }

            // Remove shortcuts not belonging to the supplied activity context
            final Link.ShortcutInfoDeepLink dl = (Link.ShortcutInfoDeepLink)l;
            if (!TextUtils.equals(activityName, dl.activityComponent)) {
                it.remove();
            }
        }
    }



    /**
     * Applies any appearance keys present in the bundle, then triggers follow-up work only for
     * values that actually changed. A null bundle does nothing.
     */
    public static void applySettings(Context context, Bundle s) {
        if (s == null) {
            return;
        }

        try {
            // The current values are taken as a snapshot before any write so they can be compared
            // after the writes. osbStyle holds the search-bar color, not a style.
            String oPack = PrefsUtils.getString2(context, "selected_icon_pack", SettingsDefaults.iconPack);
            String owvStyle = LookFeelUtils.getSearchBarStyle(context, true);
            int owvBarColor = LookFeelUtils.getSearchBarColor(context, true);
            int owvIconColor = LookFeelUtils.getSearchBarIconColor(context, true);
            boolean owvHasSettings = LookFeelUtils.isSettingsIconVisible(context, true);
            boolean owvHasAssistant = LookFeelUtils.isAssistantIconVisible(context, true);
            boolean owvHasDotMenu = LookFeelUtils.isDotMenuIconVisible(context, true);
            int osbStyle = LookFeelUtils.getSearchBarColor(context, false);
            int osbIconColor = LookFeelUtils.getSearchBarIconColor(context, false);

            // Pull in modified appearance settings
            {
                // Only keys present in the bundle are written. A bundle holding just
                // "searchBarColor" leaves every other setting as it was.
                if (s.containsKey("iconPackPkg")) { PrefsUtils.putString2(context, "selected_icon_pack", s.getString("iconPackPkg")); }

                if (s.containsKey("widgetBarStyle")) { LookFeelUtils.setSearchBarStyle(context, true, s.getString("widgetBarStyle")); }
                if (s.containsKey("widgetBarColor")) { LookFeelUtils.setSearchBarColor(context, true, s.getInt("widgetBarColor")); }
                if (s.containsKey("widgetIconColor")) { LookFeelUtils.setSearchBarIconColor(context, true, s.getInt("widgetIconColor")); }
                if (s.containsKey("widgetCornerRadius")) { LookFeelUtils.setSearchBarCornerRadius(context, true, s.getInt("widgetCornerRadius")); }
                if (s.containsKey("widgetHasSettingsIcon")) { LookFeelUtils.setSettingsIconVisible(context, true, s.getBoolean("widgetHasSettingsIcon")); }
                if (s.containsKey("widgetHasAssistantIcon")) { LookFeelUtils.setAssistantIconVisible(context, true, s.getBoolean("widgetHasAssistantIcon")); }
                if (s.containsKey("widgetHasDotMenuIcon")) { LookFeelUtils.setDotMenuIconVisible(context, true, s.getBoolean("widgetHasDotMenuIcon")); }

                if (s.containsKey("searchBarStyle")) { LookFeelUtils.setSearchBarStyle(context, false, s.getString("searchBarStyle")); }
                if (s.containsKey("searchBarColor")) { LookFeelUtils.setSearchBarColor(context, false, s.getInt("searchBarColor")); }
                if (s.containsKey("searchIconColor")) { LookFeelUtils.setSearchBarIconColor(context, false, s.getInt("searchIconColor")); }
                if (s.containsKey("searchCornerRadius")) { LookFeelUtils.setSearchBarCornerRadius(context, false, s.getInt("searchCornerRadius")); }
                if (s.containsKey("searchHasSettingsIcon")) { LookFeelUtils.setSettingsIconVisible(context, false, s.getBoolean("searchHasSettingsIcon")); }
                if (s.containsKey("searchHasAssistantIcon")) { LookFeelUtils.setAssistantIconVisible(context, false, s.getBoolean("searchHasAssistantIcon")); }
                if (s.containsKey("searchHasDotMenuIcon")) { LookFeelUtils.setDotMenuIconVisible(context, false, s.getBoolean("searchHasDotMenuIcon")); }
            }

            // Values are read back after writing rather than taken from the bundle. Rewriting a
            // key with its current value therefore counts as unchanged.
            final String iconPack = PrefsUtils.getString2(context, "selected_icon_pack", SettingsDefaults.iconPack);
            final boolean iPackChanged = !TextUtils.equals(oPack, iconPack);
            final boolean wvStyleChanged = !TextUtils.equals(owvStyle, LookFeelUtils.getSearchBarStyle(context, true));
            final boolean wvBarColorChanged = owvBarColor != LookFeelUtils.getSearchBarColor(context, true);
            final boolean wvIconColorChanged = owvIconColor != LookFeelUtils.getSearchBarIconColor(context, true);
            final boolean wvHasSettingsChanged = owvHasSettings != LookFeelUtils.isSettingsIconVisible(context, true);
            final boolean wvHasAssistantChanged = owvHasAssistant != LookFeelUtils.isAssistantIconVisible(context, true);
            final boolean wvHasDotMenuChanged = owvHasDotMenu != LookFeelUtils.isDotMenuIconVisible(context, true);
            final boolean sbBarColorChanged = osbStyle != LookFeelUtils.getSearchBarColor(context, false);
            final boolean sbIconColorChanged = osbIconColor != LookFeelUtils.getSearchBarIconColor(context, false);

            {
                if (iPackChanged) {
                    // The icon-pack task runs on the shared serial executor, so it queues behind
                    // any other serial AsyncTask instead of running in parallel.
                    new BitmapUtils.IconPackTask(context, iconPack).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }

                if (wvBarColorChanged || wvIconColorChanged) {
                    // A change to the widget bar or icon color resets that bar's theme to null.
                    // The search bar is handled the same way just below.
                    LookFeelUtils.setSearchBarTheme(context, true, null);
                }

                if (sbBarColorChanged || sbIconColorChanged) {
                    LookFeelUtils.setSearchBarTheme(context, false, null);
                }

                // The widget update broadcast is sent only when the widget style, either color, or
                // an icon-visibility flag differs from the snapshot.
                if (wvStyleChanged || wvBarColorChanged || wvIconColorChanged || wvHasSettingsChanged || wvHasAssistantChanged || wvHasDotMenuChanged) {
                    context.sendBroadcast(LookFeelUtils.createWidgetUpdateIntent(context));
                }
            }
        }
        catch (Throwable ex) {
            DebugLog.logStackTrace("ConnectImpl-v1_1", ex);
        }
    }
}
