/*
 * Shared helpers for ranking, classifying, filtering and displaying Link objects. Comparators put
 * the preferred link first. searchScore and frequencyScore turn a link's search and open time
 * histories into weights that decay with age. Classification methods test a link's type and the
 * path segments of its id. filterActive, appMetaOf, isDefaultComponent, hasDeepLinks and
 * unavailableAppIds look up parents through App.syncManager, so their answers depend on what that
 * store holds. mergeLinks and indexById reconcile freshly generated links with stored ones by id.
 */
package app.links;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.core.PackageNames;
import app.permissions.PermissionUtils;
import ui.CalligraphyTypefaceSpan;
import app.tasker.TaskerUtils;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.apps.slack.SlackCtrl;
import ninja.sesame.app.edge.apps.telegram.TelegramUtils;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.models.SearchedLink;

public class LinkUtils {
    /**
     * Sorts best first: higher score, then newer lastUsed, then more opens. If all of those tie
     * and both are deep links, the one isDefaultComponent reports as its app's default wins.
     * Returning 0 leaves remaining ties in input order under a stable sort.
     */
    public static final Comparator<ScoredLink> scoreOrder = new Comparator<ScoredLink>() {
        private final int positive = 1;
        private final int negative = -1;

        public int compare(ScoredLink link1, ScoredLink link2) {
            if (link1.score > link2.score) return negative;
            if (link1.score < link2.score) return positive;

            if (link1.link.lastUsed > link2.link.lastUsed) return negative;
            if (link1.link.lastUsed < link2.link.lastUsed) return positive;

            if (link1.link.openTimes.size > link2.link.openTimes.size) return negative;
            if (link1.link.openTimes.size < link2.link.openTimes.size) return positive;

            if (link1.link.isDeepLink() && link2.link.isDeepLink()) {
                boolean isDefault1 = LinkUtils.isDefaultComponent(link1.link);
                boolean isDefault2 = LinkUtils.isDefaultComponent(link2.link);

                if (isDefault1 && !isDefault2) return negative;
                if (!isDefault1 && isDefault2) return positive;
            }

            return 0;
        }
    };

    /**
     * Ranks search results by score, then searchedCount, then open count, then recency, each
     * descending. After that a non-contact beats a contact, and a default component breaks the
     * last tie.
     */
    public static Comparator<SearchedLink> searchedOrder = new Comparator<SearchedLink>() {
        private final int positive = 1;
        private final int negative = -1;

        public int compare(SearchedLink searched1, SearchedLink searched2) {
            if (searched1.score > searched2.score) return negative;
            if (searched1.score < searched2.score) return positive;

            final Link l1 = searched1.link; final Link l2 = searched2.link;

            if (l1.searchedCount > l2.searchedCount) return negative;
            if (l1.searchedCount < l2.searchedCount) return positive;

            if (l1.openTimes.size > l2.openTimes.size) return negative;
            if (l1.openTimes.size < l2.openTimes.size) return positive;

            if (l1.lastUsed > l2.lastUsed) return negative;
            if (l1.lastUsed < l2.lastUsed) return positive;

            // contacts are ordered after other links
            final boolean l1isContact = l1.getType() == Link.Type.CONTACT, l2isContact = l2.getType() == Link.Type.CONTACT;
            if (!l1isContact && l2isContact) return negative;
            if (l1isContact && !l2isContact) return positive;

            if (searched1.link.isDeepLink() && searched2.link.isDeepLink()) {
                boolean isDefault1 = LinkUtils.isDefaultComponent(searched1.link);
                boolean isDefault2 = LinkUtils.isDefaultComponent(searched2.link);

                if (isDefault1 && !isDefault2) return negative;
                if (!isDefault1 && isDefault2) return positive;
            }

            return 0;
        }
    };

    /**
     * Null links sort after all others. Labels compare case-insensitively by lowercasing with
     * Locale.US, so the order does not shift with the device locale.
     */
    public static final Comparator<Link> labelOrder = new Comparator<Link>() {
        public int compare(Link link1, Link link2) {
            if (link1 == null && link2 != null) return 1;
            if (link1 != null && link2 == null) return -1;
            if (link1 == null && link2 == null) return 0;

            return link1.getDisplayLabel().toLowerCase(Locale.US).compareTo(link2.getDisplayLabel().toLowerCase(Locale.US));
        }
    };

    /**
     * Pure recency: newer lastUsed first, with open count only breaking exact timestamp ties;
     * score is ignored.
     */
    public static final Comparator<ScoredLink> recencyOrder = new Comparator<ScoredLink>() {
        private final int positive = 1;
        private final int negative = -1;

        public int compare(ScoredLink link1, ScoredLink link2) {
            if (link1.link.lastUsed > link2.link.lastUsed) return negative;
            if (link1.link.lastUsed < link2.link.lastUsed) return positive;

            if (link1.link.openTimes.size > link2.link.openTimes.size) return negative;
            if (link1.link.openTimes.size < link2.link.openTimes.size) return positive;

            return 0;
        }
    };

    /**
     * Same two keys as recencyOrder in the opposite priority: more opens first, then newer
     * lastUsed.
     */
    public static final Comparator<ScoredLink> usageOrder = new Comparator<ScoredLink>() {
        private final int positive = 1;
        private final int negative = -1;

        public int compare(ScoredLink link1, ScoredLink link2) {
            if (link1.link.openTimes.size > link2.link.openTimes.size) return negative;
            if (link1.link.openTimes.size < link2.link.openTimes.size) return positive;

            if (link1.link.lastUsed > link2.link.lastUsed) return negative;
            if (link1.link.lastUsed < link2.link.lastUsed) return positive;

            return 0;
        }
    };

    /**
     * These category checks look for a marker segment anywhere in the id's URI path. For example,
     * an id with path /x/common/y counts as common.
     */
    public static boolean isCommonDeepLink(Link link) {
        if (!link.isDeepLink()) return false;
        List<String> pathSegments = Uri.parse(link.getId()).getPathSegments();
        return pathSegments.contains("common");
    }

    /**
     * Only shortcut-info and backport shortcut-info links can qualify, and only with the
     * appShortcut segment in their id path.
     */
    public static boolean isAppShortcut(Link link) {
        if (!link.isDeepLink()) return false;
        if (link.getType() != Link.Type.DEEP_LINK_SHORTCUT_INFO && link.getType() != Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) return false;
        List<String> pathSegments = Uri.parse(link.getId()).getPathSegments();
        return pathSegments.contains("appShortcut");
    }

    /**
     * Unlike the other checks, this parses the id of any link type. It also counts deep links
     * whose parent is the contacts package.
     */
    public static boolean isContactLink(Link link) {
        return link.getType() == Link.Type.CONTACT ||
            (Uri.parse(link.getId()).getPathSegments().contains("contact")) ||
            (link.isDeepLink() && Objects.equals(((Link.DeepLink) link).parentId, PackageNames.contactsPackage));
    }

    public static boolean isQuickSearchLink(Link link) {
        if (!link.isDeepLink()) return false;
        List<String> pathSegments = Uri.parse(link.getId()).getPathSegments();
        return pathSegments.contains("quickSearch");
    }

    /**
     * App components are excluded even when their id path contains the user segment.
     */
    public static boolean isUserLink(Link link) {
        if (!link.isDeepLink()) return false;
        if (link.getType() == Link.Type.APP_COMPONENT) return false;
        List<String> pathSegments = Uri.parse(link.getId()).getPathSegments();
        return pathSegments.contains("user");
    }

    public static boolean isProtoLink(Link link) {
        return link.getType() == Link.Type.PROTO_LINK;
    }

    /**
     * Pinned shortcut-info links count only when versionCode is at least 10200; below that only
     * user links qualify.
     */
    public static boolean isPinnedOrUser(int versionCode, Link link) {
        return LinkUtils.isUserLink(link) || (versionCode >= 10200 && link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO && ((Link.ShortcutInfoDeepLink) link).isPinned);
    }

    /**
     * Sum of Gaussian weights of the search times, in half-hour buckets.
     */
    public static float searchScore(Link link, long now) {
        float score = 0f;
        final int halfHour = 30 * 60 * 1000;
        final long[] times = link.searchTimes.items;
        final int size = link.searchTimes.size;

        // Each search adds its weight. A search 2 hours ago is bucket 4 and adds
        // 3·exp(-16/2048) ≈ 2.98. A search 32 hours ago is bucket 64 and adds 3·exp(-2) ≈ 0.41.
        // No searches scores 0.
        for (int k = 0; k < size; ++k) {
            final long t = now - times[k];
            // Integer division floors to whole half hours, so any search under 30 minutes old is
            // bucket 0 and adds the full 3.
            final int bucket = (int) (t / halfHour);
            score += (float) (Math.exp(-(bucket * bucket / 2048.0)) * 3.0);
        }

        return score;
    }

    /**
     * Sums a weight per open that decays with the number of quarter hours since the open.
     **/
    public static float frequencyScore(Link link, long now) {
        float score = 0f;
        final int quarterHour = 15 * 60 * 1000;
        final long[] times = link.openTimes.items;
        final int size = link.openTimes.size;

        for (int k = 0; k < size; ++k) {
            final long t = now - times[k];
            // Each open adds 1/(0.1 + 0.9·bucket). An open within the last 15 minutes adds 10, and
            // one an hour ago (bucket 4) adds 1/3.7 ≈ 0.27, so very recent opens dominate the sum.
            final int bucketIndex = (int) (t / quarterHour);
            final float multiplier = bucketIndex * 0.9f;
            score += (1 / (0.1f + multiplier));
        }

        return score;
    }

    /**
     * Returns b only when a is null and b is not. In every other case, including both null, a is
     * returned.
     */
    public static <T> T coalesce(T a, T b) {
        if (a != null && b == null) return a;
        else if (a == null && b != null) return b;
        else return a;
    }

    /**
     * Entries are kept sorted by id in a TreeMap. Null links are skipped, and a later link with a
     * duplicate id replaces the earlier one.
     */
    public static <T extends Link> Map<String, T> indexById(Collection<T> links) {
        final Map<String, T> map = new TreeMap<>();
        for (final T l : links) {
            if (l == null) continue;
            map.put(l.getId(), l);
        }
        return map;
    }

    /**
     * Removes dynamic shortcut-info links of the given parent. Non-dynamic ones, other parents'
     * shortcuts and all other types are kept in their original order.
     */
    public static List<Link> withoutDynamicShortcuts(List<? extends Link> links, String parentId) {
        List<Link> trimmed = new ArrayList<>(links.size());
        for (Link link : links) {
            if (link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO) {
                Link.ShortcutInfoDeepLink siLink = (Link.ShortcutInfoDeepLink) link;
                if (Objects.equals(siLink.parentId, parentId) && siLink.isDynamic) continue;
            }
            trimmed.add(link);
        }
        return trimmed;
    }

    /** True when the package has both a dynamic shortcut and another non-component deep link.  */
    public static boolean hasDynamicShortcutAndOther(List<? extends Link> links, String packageName) {
        // ShortcutInfo exists only from API 25 (N_MR1), so older devices always get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return false;

        boolean hasDynamicShortcut = false, hasOther = false;
        for (Link link : links) {
            if (!link.isDeepLink()) continue;
            Link.DeepLink deepLink = (Link.DeepLink) link;
            if (!Objects.equals(deepLink.parentId, packageName)) continue;

            if (deepLink.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO) {
                hasDynamicShortcut |= ((Link.ShortcutInfoDeepLink) deepLink).isDynamic;
            } else {
                // App components never count as the other link, and the loop returns as soon as
                // both flags are set.
                hasOther |= (deepLink.getType() != Link.Type.APP_COMPONENT);
            }

            if (hasDynamicShortcut && hasOther) return true;
        }

        return hasDynamicShortcut && hasOther;
    }

    public static boolean isDefaultComponent(Link link) {
        // Any failure, such as the parent record not being an AppMeta, yields false instead of an
        // exception.
        try {
            if (link.getType() != Link.Type.APP_COMPONENT) return false;
            Link.AppMeta appMeta = (Link.AppMeta) App.syncManager.get(((Link.AppComponent) link).parentId);
            if (appMeta == null) return false;
            return Objects.equals(appMeta.defaultComponent, link.getId());
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Existing links matching a source link are updated in place and put into "merged", new ones are added as they are.
     * Existing links without a match end up in "deleted".
     */
    public static void mergeLinks(Collection<? extends Link> source, Collection<? extends Link> existing, final Collection<Link> merged, Collection<Link> deleted) {
        try {
            // Matched existing links are removed from the index as they are found. Whatever
            // remains afterwards had no source counterpart and goes to deleted.
            final Map<String, ? extends Link> indexed = LinkUtils.indexById(existing);
            for (Link l : source) {
                if (l == null) continue;

                // A second source link with an already matched id finds nothing and is added as
                // new. Example: existing {a,b} and source {a,c} give merged [updated a, c] and
                // deleted [b].
                final Link e = indexed.remove(l.getId());
                if (e == null) merged.add(l);
                else {
                    e.updateData(l);
                    merged.add(e);
                }
            }
            deleted.addAll(indexed.values());
        } catch (Throwable error) {
            // Errors are logged and swallowed, so merged and deleted may be left partly filled.
            DebugLog.logStackTrace(TAG, error);
        }
    }

    /**
     * Keeps non-null active links in input order. Deep links also need a non-empty parentId whose
     * record in syncManager exists and is active. Contacts need an active contacts-app record.
     */
    public static <T extends Link> List<T> filterActive(Collection<T> input) {
        final List<T> filtered = new ArrayList<>(input.size());
        for (T l : input) {
            if (l == null) continue;
            if (!l.active) continue;

            if (l.isDeepLink()) {
                Link.DeepLink dl = (Link.DeepLink) l;
                if (TextUtils.isEmpty(dl.parentId)) continue;

                final Link parent = App.syncManager.get(dl.parentId);
                if (parent == null || !parent.active) continue;
            }

            if (l.getType() == Link.Type.CONTACT) {
                Link.AppMeta parent = (Link.AppMeta) App.syncManager.get(PackageNames.contactsPackage);
                if (parent == null || !parent.active) continue;
            }
            filtered.add(l);
        }
        return filtered;
    }

    /**
     * Resolves the owning app: an AppMeta is its own owner, contacts belong to the contacts
     * package, and deep links use parentId. Anything else, or an empty parentId, gives null.
     */
    public static Link.AppMeta appMetaOf(Link l) {
        if (l == null) return null;

        if (l.getType() == Link.Type.APP_META) return (Link.AppMeta) l;
        else if (l.getType() == Link.Type.CONTACT) {
            return (Link.AppMeta) App.syncManager.get(PackageNames.contactsPackage);
        } else if (l.isDeepLink()) {
            Link.DeepLink dl = (Link.DeepLink) l;
            if (TextUtils.isEmpty(dl.parentId)) return null;
            return (Link.AppMeta) App.syncManager.get(dl.parentId);
        } else return null;
    }

    /** True when any child of the app is a link other than an app component.  */
    public static boolean hasDeepLinks(Link.AppMeta meta) {
        if (meta == null) return false;
        try {
            // Children that syncManager cannot resolve come back null and are skipped. Any
            // exception is logged and reported as false.
            for (Link link : App.syncManager.gatherLinks(meta.childIds)) {
                if (link != null && link.getType() != Link.Type.APP_COMPONENT) return true;
            }
        } catch (Throwable error) {
            DebugLog.logStackTrace(TAG, error);
        }
        return false;
    }

    private static String TAG = "LinkUtils";

    /**
     * Search results show the highlighted alias, falling back to the label when the alias is
     * empty. Contacts and links without a parent app show their label. Other links are prefixed
     * with the parent label, as in "Parent: Child".
     */
    public static CharSequence displayText(ScoredLink scored) {
        if (scored instanceof SearchedLink) {
            SearchedLink searched = (SearchedLink) scored;
            CharSequence alias = LinkUtils.highlightAlias(searched);

            return TextUtils.isEmpty(alias) ? searched.link.getDisplayLabel() : alias;
        }

        else if (scored.link.getType() == Link.Type.CONTACT) {
            return scored.link.getDisplayLabel();
        } else {
            Link.AppMeta parent = LinkUtils.appMetaOf(scored.link);

            if (parent == null) {
                return scored.link.getDisplayLabel();
            } else {
                return parent.getDisplayLabel() + ": " + scored.link.getDisplayLabel();
            }
        }
    }

    public static Spanned highlightAlias(SearchedLink link) {
        final SpannableString alias = new SpannableString(link.alias);

        // isMatched is indexed by character position in alias, and a value of 1 bolds that single
        // character. isMatched must not be longer than alias, or setSpan throws.
        for (int k = 0; k < link.isMatched.length; ++k) {
            // keep this logic in sync with aliasHtml()!
            if (link.isMatched[k] == 1) alias.setSpan(new CalligraphyTypefaceSpan(AppResources.boldFont), k, k + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return alias;
    }

    /** Like highlightAlias(), but returns the matched characters in bold HTML.  */
    public static String aliasHtml(SearchedLink link) {
        final SpannableString alias = new SpannableString(link.alias);

        for (int k = 0; k < link.isMatched.length; ++k) {
            // keep this logic in sync with highlightAlias()!
            if (link.isMatched[k] == 1) alias.setSpan(new StyleSpan(Typeface.BOLD), k, k + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        final String html = Html.toHtml(alias);
        // Each matched character gets its own bold span, so closing-then-opening tag pairs are
        // removed to merge runs. Matches on a and b in abc give <b>ab</b>c instead of
        // <b>a</b><b>b</b>c.
        return html.replaceAll("</b><b>", "").trim();
    }

    /**
     * Returns the first link whose linkKey equals parentId. Links without a key are skipped, and
     * null means no match.
     */
    public static Link findByParent(Collection<? extends Link> links, String parentId) {
        for (Link link : links) {
            if (link == null) continue;
            final String myParent = linkKey(link);
            if (TextUtils.isEmpty(myParent)) continue;
            if (Objects.equals(parentId, myParent)) {
                return link;
            }
        }
        return null;
    }

    /**
     * The key groups a link under an app id: deep links use their parent, app metadata its own id,
     * and contacts the contacts package. Other types have no key.
     */
    public static String linkKey(Link link) {
        if (link == null) return null;

        if (link.isDeepLink()) return ((Link.DeepLink) link).parentId;
        else if (link.getType() == Link.Type.APP_META) return link.getId();
        else if (link.getType() == Link.Type.CONTACT) return PackageNames.contactsPackage;
        else return null;
    }

    /**
     * Keys are collected in iteration order with duplicates kept. Null links and links with an
     * empty key add nothing.
     */
    public static List<String> keysOf(Collection<? extends Link> links) {
        final List<String> keys = new ArrayList<>();
        for (Link link : links) {
            if (link == null) continue;
            final String k = linkKey(link);
            if (TextUtils.isEmpty(k)) continue;
            keys.add(k);
        }
        return keys;
    }

    public static List<String> displayLabels(List<? extends Link> links) {
        final List<String> labels = new ArrayList<>(links.size());
        for (Link l : links) labels.add(l.getDisplayLabel());
        return labels;
    }

    /** Ids of active apps that are in the known set below or that have links other than app components.  */
    public static Set<String> unavailableAppIds(Context context) {
        final Set<String> unavailable = new TreeSet<>();

        try {
            final Set<String> knownNoHandler = new TreeSet<>();

            knownNoHandler.addAll(AppResources.quickSearchTemplates.keySet());
            Collections.addAll(knownNoHandler, AppResources.appLinkHandlers);
            knownNoHandler.addAll(LinkUtils.keysOf(AppResources.dialerAppComponents.values()));

            final Intent createIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            // Packages whose components answer ACTION_CREATE_SHORTCUT are added too.
            knownNoHandler.addAll(LinkUtils.keysOf(LinkGen.queryAppComponents(context, createIntent, false)));

            // A missing contacts permission or storage access adds the matching source id to the
            // set.
            if (!PermissionUtils.isPermissionGranted(context, android.Manifest.permission.READ_CONTACTS)) knownNoHandler.add(PackageNames.contactsPackage);

            if (!PermissionUtils.hasReadOrManageStorageAccess(App.context)) {
                knownNoHandler.add("sesame://device-files/");
            }

			/* various optional auth systems */

            final String reddit = PrefsUtils.getStringDefault("reddit_auth_granted", null);
            // Each optional integration below adds its fixed id only while its state is missing:
            // an absent auth preference, no loaded teams, a false readiness flag or no sign-in.
            if (reddit == null) Collections.addAll(knownNoHandler, AppResources.redditBrowsers);

            if (SlackCtrl.loadTeams().isEmpty()) knownNoHandler.add("com.Slack");

            final String spotify = PrefsUtils.getStringDefault("spotify_auth_granted", null);
            if (spotify == null) knownNoHandler.add("com.spotify.music");

            final boolean[] taskerReady = TaskerUtils.queryTaskerPrefs();
            if (!taskerReady[0] || !taskerReady[1]) knownNoHandler.add(PackageNames.taskerPackage);

            if (!TelegramUtils.isSignedIn(context)) knownNoHandler.add("org.telegram.messenger");

            final String twitch = PrefsUtils.getStringDefault("twitch_auth_granted", null);
            if (twitch == null) knownNoHandler.add("tv.twitch.android.app");

            final List<Link.AppMeta> payload = App.syncManager.gatherAllLinks(Link.Type.APP_META);

            for (Link.AppMeta meta : payload) {
                if (!meta.active) continue;

                if (knownNoHandler.contains(meta.getId())) {
                    unavailable.add(meta.getId());
                    continue;
                }

                boolean hasDeepLinks = false;
                for (String childId : meta.childIds) {
                    final Link child = App.syncManager.get(childId);
                    // Children missing from syncManager are ignored, and the first non-component
                    // child is enough.
                    if (child == null || child.getType() == Link.Type.APP_COMPONENT) continue;
                    hasDeepLinks = true;
                    break;
                }
                if (hasDeepLinks) unavailable.add(meta.getId());
            }

        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            return null;
        }

        return unavailable;
    }

    /**
     * Contacts, when allowed, come first. With both flags every deep link matching query is added.
     * With exactly one flag, the XOR branch keeps only components or only non-components. With
     * neither flag, only contacts can be returned.
     */
    public static List<Link> collectLinks(String query, boolean allowComponents, boolean allowMeta, boolean allowContacts) {
        List<Link> collect = new LinkedList<>();

        if (allowContacts) collect.addAll(App.syncManager.gatherAllLinks(Link.Type.CONTACT));

        if (allowComponents && allowMeta) {
            collect.addAll(App.syncManager.gatherDeepLinks(query));
        }
        else if (allowComponents ^ allowMeta) {
            List<Link.DeepLink> byId = App.syncManager.gatherDeepLinks(query);
            for (Link.DeepLink dLink : byId) {
                if (allowComponents && dLink.getType() == Link.Type.APP_COMPONENT) collect.add(dLink);
                if (allowMeta && dLink.getType() != Link.Type.APP_COMPONENT) collect.add(dLink);
            }
        }

        return collect;
    }
}
