/*
 * Serves the launcher-facing bridge as a read-only ContentProvider with three paths under
 * "ninja.sesame.app.provider". "links" returns app and shortcut rows, ranked by frequency with
 * pinned links first; "search" returns query matches plus optional web-search rows; "images"
 * serves icon files. query() checks the caller, works out which link types are wanted, and builds
 * candidate lists from App.syncManager and LinkUtils. It then hands them to createLinkCursor,
 * which turns each link into a row of the requested columns. Icon URIs written by createLinkCursor
 * point back at openAssetFile, which finds the link by hashing link ids.
 */
package ninja.sesame.app.edge.bridge;

import app.contactactions.ContactUtils;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.links.BitmapUtils;
import app.links.LinkGen;
import app.links.LinkUtils;
import app.links.SearchUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.core.App;
import app.core.DebugLog;
import app.core.PackageNames;

import app.pinned.PinnedIds;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.models.SearchedLink;

import app.util.PrefsUtils;
import app.util.StringUtils;

import app.launcher.BridgeUtils;
import app.launcher.NovaProvider;
import app.launcher.NovaUtils;

/**
 * Every entry point falls back to App.context when getContext() is null. Failures are logged
 * rather than thrown, except bad projections, bad counts and unmatched query paths.
 */
public class LinkProvider extends ContentProvider {

    private static final String TAG = "LinkProvider";

    /**
     * Match codes returned by uriMatcher; the three values only need to be distinct from each
     * other and from UriMatcher.NO_MATCH.
     */
    private static final int IMAGES_CODE = 1010;
    private static final int LINKS_CODE = 1020;
    private static final int SEARCH_CODE = 1030;

    /**
     * Built in onCreate and read by getType and query, so those calls depend on onCreate having
     * reached its first statement.
     */
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        try {
            // Paths have no wildcards, so only the exact paths "images", "links" and "search"
            // match; "images/<hash>" yields NO_MATCH here but is still handled by openAssetFile,
            // which reads only the last segment.
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI("ninja.sesame.app.provider", "images", IMAGES_CODE);
            uriMatcher.addURI("ninja.sesame.app.provider", "links", LINKS_CODE);
            uriMatcher.addURI("ninja.sesame.app.provider", "search", SEARCH_CODE);

            // App.initialize runs only when some context is available; if neither getContext() nor
            // App.context exists, the app is left uninitialized.
            Context context = getContext();
            if (context == null) {
                context = App.context;
            }
            if (context != null) {
                App.initialize(context);
            }
        } catch (Throwable error) {
            DebugLog.logException(TAG, error);
        }
        // Returns true even when setup threw, so the system still treats the provider as loaded
        // and later calls may see a null uriMatcher or uninitialized App state.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        int matchCode = uriMatcher.match(uri);
        switch (matchCode) {
            case LINKS_CODE:
            case SEARCH_CODE:
                return "vnd.android.cursor.item/vnd.ninja.sesame.app.link";
            case IMAGES_CODE:
                return "image/*";
            default:
                return null;
        }
    }

    /**
     * Only launcher callers may open icons; anyone else gets FileNotFoundException before any link
     * lookup happens.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        System.nanoTime();

        String callingPackageName = getCallingPackage();
        if (!BridgeUtils.isCallerLauncher(null, null, this, null)) {
            String error = String.format(Locale.US,
                    "Calling app %s does not have permission to access Sesame Asset Provider", callingPackageName);
            DebugLog.logDebugFormatted("LinkProvider.openAssetFile", "Failed to verify app. " + error);
            throw new FileNotFoundException(error);
        }

        AssetFileDescriptor assetFile = null;
        Throwable error = null;

        try {
            String incomingFile = uri.getLastPathSegment();
            // A bare images URI carries no file name, so there is nothing to open and null is
            // returned.
            if (Objects.equals(incomingFile, "images")) {
                return null;
            }

            // Icon files are named by the hash of the link id
            Link linkMatch = null;
            // Linear scan that hashes every known link id until one matches, so cost grows with
            // the number of links and the first match wins if two ids hash alike.
            for (Link link : App.syncManager.gatherAllLinks()) {
                String linkIdFile = StringUtils.hashString(link.getId());
                if (Objects.equals(linkIdFile, incomingFile)) {
                    linkMatch = link;
                    break;
                }
            }
            if (linkMatch == null) {
                DebugLog.logDebugFormatted("LinkProvider.openAssetFile", "ERROR: failed to find link matching '%s'", incomingFile);
                throw new FileNotFoundException(String.format(Locale.US, "not data found for file %s", uri.toString()));
            }

            // The real icon lives at the link's own icon URI; this provider only relays it.
            Uri fileUri = linkMatch.getIconUri();
            if (fileUri == null) {
                DebugLog.logDebugFormatted("LinkProvider.openAssetFile", "ERROR: link %s has no iconUri", linkMatch.getId());
                throw new FileNotFoundException(String.format(Locale.US, "not data found for file %s", linkMatch.getId()));
            }

            Context context = getContext();
            if (context == null) {
                context = App.context;
            }
            // The descriptor is opened through the resolver with the caller's mode, so the
            // underlying content or file provider applies its own access rules.
            ContentResolver contentResolver = context.getContentResolver();
            assetFile = contentResolver.openAssetFileDescriptor(fileUri, mode);
        } catch (Throwable openError) {
            error = openError;
        }

        // FileNotFoundException and SecurityException thrown inside the try are rethrown
        // unchanged. Any other failure is only logged, and null is returned to the caller.
        if (error != null) {
            if (error instanceof SecurityException) throw (SecurityException) error;
            if (error instanceof FileNotFoundException) throw (FileNotFoundException) error;
            DebugLog.logDebugFormatted("LinkProvider.openAssetFile", "ERROR: failed to open file for URI %s", uri);
            DebugLog.logException("LinkProvider.openAssetFile", error);
        }

        System.nanoTime();

        return assetFile;
    }

    /**
     * Returns null for missing context, rejected callers or failures while building results. It
     * returns an empty cursor for empty searches or requests that resolve to no types, and it
     * throws IllegalArgumentException for bad columns, a bad count or an unmatched path.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, final String selection, String[] selectionArgs, String sortOrder) {
        // Without any context nothing can be resolved or localized, so the query yields null
        // rather than an empty cursor.
        final Context context = getContext() == null ? App.context : getContext();
        if (context == null) {
            return null;
        }

        System.nanoTime();

        // Rejected callers get null. Unknown callers trigger a debug data dump with the URI and
        // arguments, while known but non-launcher callers only get a log line.
        String callingPackageName = getCallingPackage();
        if (!BridgeUtils.isCallerLauncher(null, null, this, null)) {
            if (!BridgeUtils.isCallerKnown(null, null, this, null)) {
                DebugLog.dumpDebugData(TAG, "accessDenied", null, "__AUTO_REPORT__", "callingPkg=" + callingPackageName, uri, projection, selectionArgs);
            } else {
                DebugLog.logDebugFormatted(TAG, "Failed to verify app. Calling app %s is not enabled as a Sesame Link Provider", callingPackageName);
            }
            return null;
        }

        // Default to all result columns when no projection is given
        projection = projection == null ? NovaProvider.resultColumns : projection;
        // Every requested column must be one of NovaProvider.resultColumns; a single unknown name
        // fails the whole query rather than being dropped.
        for (String projectionColumn : projection) {
            if (!ArrayUtils.contains(NovaProvider.resultColumns, projectionColumn)) {
                throw new java.lang.IllegalArgumentException("column '" + projectionColumn + "' in projection is not a valid column name");
            }
        }

        // count limits the rows returned: a missing or empty value means unlimited, "0" yields no
        // rows, "-3" also becomes unlimited, and "abc" throws IllegalArgumentException.
        String countParam = uri.getQueryParameter("count");
        int maxCount = Integer.MAX_VALUE;
        if (!TextUtils.isEmpty(countParam)) {
            try {
                maxCount = Integer.parseInt(countParam);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("'count' must be an integer, got '" + countParam + "'", nfe);
            }
            // If user passes count < 0, we will return Integer.MAX_VALUE (all)
            maxCount = maxCount < 0 ? Integer.MAX_VALUE : maxCount;
        }

        // selectionArgs doubles as a package filter for links requests and as the query text for
        // search requests.
        final boolean hasAppRestrictions = !ArrayUtils.isEmpty(selectionArgs);

        // A links request without packages lists apps, and a links request with packages lists
        // those packages' components; the two flags are exclusive, and neither is set for search.
        int uriMatch = uriMatcher.match(uri);
        final boolean isAppRequest = uriMatch == LINKS_CODE && !hasAppRestrictions;
        final boolean isAppComponentsRequest = uriMatch == LINKS_CODE && hasAppRestrictions;
        final boolean isSearchRequest = uriMatch == SEARCH_CODE;

        // types is a comma-separated list, for example "app,contact" wants apps and contacts but
        // not shortcuts; unrecognized entries are ignored.
        String typesParam = uri.getQueryParameter("types");
        final boolean hasTypesParam = !TextUtils.isEmpty(typesParam);

        final boolean wantsApps = uriMatch == SEARCH_CODE;
        final boolean wantsShortcuts = uriMatch == SEARCH_CODE;
        final boolean wantsContacts = uriMatch == SEARCH_CODE;
        boolean newWantsApps = false;
        boolean newWantsShortcuts = false;
        boolean newWantsContacts = false;
        // An explicit types parameter replaces all defaults, including the search defaults, so
        // "types=contact" on search returns only contacts.
        if (hasTypesParam) {
            String[] types = typesParam.split(",");
            newWantsApps = ArrayUtils.contains(types, "app");
            newWantsShortcuts = ArrayUtils.contains(types, "shortcut");
            newWantsContacts = ArrayUtils.contains(types, "contact");
        } else {
            // App defaults
            newWantsApps = isAppRequest;
            // Component listings default to shortcuts, and add contacts only when the contacts
            // package is among the requested packages.
            newWantsShortcuts = isAppComponentsRequest;
            newWantsContacts = isAppComponentsRequest && ArrayUtils.contains(selectionArgs, PackageNames.contactsPackage);
            // Search defaults
            newWantsApps = newWantsApps || wantsApps;
            newWantsShortcuts = newWantsShortcuts || wantsShortcuts;
            newWantsContacts = newWantsContacts || wantsContacts;
        }

        // Search requests always continue here, even with no types, and end with matches only from
        // para links. Other requests with nothing wanted get an empty cursor with the requested
        // columns.
        if (!newWantsApps && !newWantsShortcuts && !newWantsContacts && !isSearchRequest) {
            DebugLog.logDebugFormatted(TAG, "Query requested no types, and no defaults were found");
            return new MatrixCursor(projection, 0);
        }

        // Load pinned
        List<Link> pinned = new ArrayList<>();
        boolean onlyPinned = false;
        // Pins are loaded only when exactly one package is requested; with two or more packages no
        // pinned links are used.
        if (isAppComponentsRequest && hasAppRestrictions && selectionArgs.length == 1) {
            String packageName = selectionArgs[0];
            // The cast assumes the sync manager stores an AppMeta under a package name; any other
            // stored type would throw ClassCastException here.
            Link.AppMeta appMeta = (Link.AppMeta) App.syncManager.get(packageName);
            if (appMeta != null && PinnedIds.count(appMeta.pinnedIds) != 0) {
                pinned.addAll(App.syncManager.gatherLinks(Arrays.asList(appMeta.pinnedIds)));
                // Drop pinned ids that resolved to no link
                boolean removed = false;
                // List.remove(Object) removes one occurrence per call, so the loop repeats until
                // every null entry from unresolved pinned ids is gone.
                do {
                    removed = pinned.remove(null);
                } while (removed);
                // Unpinned links are skipped when the app shows only pins or when pins already
                // fill the limit, for example 3 pins with count=3.
                onlyPinned = appMeta.showOnlyPinned || pinned.size() >= maxCount;
            }
        }

        // Load links
        List<Link> unpinned = new LinkedList<>();
        // When onlyPinned is true the unpinned list stays empty, so links below is also empty and
        // only the pinned list feeds the result.
        if (!onlyPinned) {
            if (isAppComponentsRequest) {
                // Each requested package contributes links only if it resolves to an active app
                // meta. Empty names and unknown packages are skipped silently, and duplicate
                // package names add their links twice.
                for (String packageName : selectionArgs) {
                    if (!TextUtils.isEmpty(packageName)) {
                        Link appLink = App.syncManager.get(packageName);
                        if (appLink != null) {
                            Link appMeta = LinkUtils.appMetaOf(appLink);
                            if (appMeta != null && appMeta.active) {
                                unpinned.addAll(LinkUtils.collectLinks(appMeta.getId(), newWantsApps, newWantsShortcuts, newWantsContacts));
                            }
                        }
                    }
                }
            } else {
                unpinned.addAll(LinkUtils.collectLinks(null, newWantsApps, newWantsShortcuts, newWantsContacts));
            }
        }

        // Inactive links are removed here, after collection, so both the per-package and global
        // paths share the same filter.
        List<Link> links = LinkUtils.filterActive(unpinned);

        String contactPkg = PackageNames.contactsPackage;
        // For the contacts package, LinkUtils.withoutDynamicShortcuts is applied only when
        // LinkUtils.hasDynamicShortcutAndOther reports true for that package.
        if (LinkUtils.hasDynamicShortcutAndOther(links, contactPkg)) {
            links = LinkUtils.withoutDynamicShortcuts(links, contactPkg);
        }

        Cursor cursor = null;
        switch (uriMatch) {
            // SEARCH REQUEST
            case SEARCH_CODE: {
                // Any failure while searching is caught below, leaving cursor null, so the caller
                // receives null instead of a partial result.
                try {
                    String query = "";
                    // Only the first selection argument is the query text; later arguments are
                    // ignored for search.
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        query = StringUtils.nullToEmpty(selectionArgs[0]).trim();
                    }
                    if (TextUtils.isEmpty(query)) {
                        return new MatrixCursor(projection, 0);
                    }

                    System.nanoTime();
                    // Links are wrapped as SearchedLink so filterLinks can attach match data;
                    // filterLinks then writes the matches into filterOutput, which is sorted by
                    // LinkUtils.searchedOrder.
                    List<SearchedLink> searchedLinks = SearchUtils.addSearchedLinks(links, null);
                    System.nanoTime();

                    System.nanoTime();
                    List<SearchedLink> filterOutput = new ArrayList<>();
                    SearchUtils.filterLinks(query, searchedLinks, filterOutput);
                    Collections.sort(filterOutput, LinkUtils.searchedOrder);
                    System.nanoTime();

                    // Newer launcher versions receive all para links folded into one extra row.
                    // Older ones receive each para link as its own ordinary search row.
                    if (NovaUtils.isAtLeastVersion53004(context)) {
                        // Para links only when more than one result fits and the query is longer than one character
                        List<Link.ParaLink> paraLinks = new ArrayList<>();
                        // Because empty queries returned earlier, query.length() > 1 here behaves
                        // the same as the != 1 test in the other branch.
                        if (maxCount > 1 && query.length() > 1) {
                            String paraLinksJson = PrefsUtils.getStringDefault("quick_search_apps",
                                    "{ \"com.android.chrome\": true, \"com.google.android.googlequicksearchbox\": true, \"com.android.vending\": true, \"com.google.android.apps.maps\": true, \"com.spotify.music\": true, \"com.netflix.mediaclient\": true }");
                            // The quick_search_apps preference is a JSON object mapping package
                            // names to booleans; the built-in default enables six packages.
                            // Invalid JSON or a non-object throws and ends the search through the
                            // catch below.
                            JsonObject config = JsonParser.parseString(paraLinksJson).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
                                JsonElement enabledElement = entry.getValue();
                                // Only primitive entries that read as true enable a package;
                                // false, null, arrays and objects are skipped.
                                if (enabledElement != null && enabledElement.isJsonPrimitive() && enabledElement.getAsBoolean()) {
                                    String packageName = entry.getKey();
                                    if (TextUtils.isEmpty(packageName)) {
                                        continue;
                                    }
                                    // Entries for which LinkGen.buildSearchLink returns an empty
                                    // string are skipped, so enabled packages without a search
                                    // link add nothing.
                                    String fuzzyLink = LinkGen.buildSearchLink(packageName, query);
                                    if (TextUtils.isEmpty(fuzzyLink)) {
                                        continue;
                                    }
                                    paraLinks.add(new Link.ParaLink(fuzzyLink));
                                }
                            }
                        }

                        // All para links share a single row, so leave room for one
                        int incomingCount = paraLinks.isEmpty() ? 0 : 1;
                        // With count=5, 10 matches and any para links, offset is min(10, 5 - 1) =
                        // 4, giving 4 match rows plus the one combined para row; with no para
                        // links all 5 rows are matches.
                        int offset = Math.min(filterOutput.size(), Math.max(0, maxCount - incomingCount));
                        filterOutput = filterOutput.subList(0, offset);
                        cursor = createLinkCursor(context, projection, filterOutput, query, paraLinks);
                    } else {
                        // Para links only when more than one result fits and the query is not a single character
                        List<SearchedLink> paraLinks = new ArrayList<>();
                        // In this branch each para link becomes a SearchedLink labelled with its
                        // display label, so it travels through createLinkCursor like any match.
                        if (maxCount > 1 && query.length() != 1) {
                            String paraLinksJson = PrefsUtils.getStringDefault("quick_search_apps",
                                    "{ \"com.android.chrome\": true, \"com.google.android.googlequicksearchbox\": true, \"com.android.vending\": true, \"com.google.android.apps.maps\": true, \"com.spotify.music\": true, \"com.netflix.mediaclient\": true }");
                            JsonObject config = JsonParser.parseString(paraLinksJson).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
                                JsonElement enabledElement = entry.getValue();
                                if (enabledElement != null && enabledElement.isJsonPrimitive() && enabledElement.getAsBoolean()) {
                                    String packageName = entry.getKey();
                                    if (TextUtils.isEmpty(packageName)) {
                                        continue;
                                    }
                                    String fuzzyLink = LinkGen.buildSearchLink(packageName, query);
                                    if (TextUtils.isEmpty(fuzzyLink)) {
                                        continue;
                                    }
                                    Link.ParaLink paraLink = new Link.ParaLink(fuzzyLink);
                                    paraLinks.add(new SearchedLink(paraLink, paraLink.getDisplayLabel()));
                                }
                            }
                        }

                        // Subtract the number of paraLinks we will add
                        int paraLinksEndIndex = paraLinks.size();
                        // With count=5, 10 matches and 3 para links, offset is min(10, 2) = 2,
                        // then the 3 para links are appended, giving 5 rows; para links always sit
                        // after the kept matches.
                        int offset = Math.min(filterOutput.size(), Math.max(0, maxCount - paraLinksEndIndex));
                        filterOutput = filterOutput.subList(0, offset);
                        // addAll goes through the subList view, which grows the backing ArrayList;
                        // the next subList still caps the total at maxCount, which matters when
                        // count=1 and para links exceed it.
                        filterOutput.addAll(paraLinks);
                        filterOutput = filterOutput.subList(0, Math.min(maxCount, filterOutput.size()));
                        cursor = createLinkCursor(context, projection, filterOutput, query, null);
                    }
                } catch (Throwable error) {
                    DebugLog.logDebugFormatted(TAG, "ERROR: failed to generate search results for Sesame Link Provider");
                    DebugLog.logException(TAG, error);
                }

                break;
            }
            // LINK REQUEST
            case LINKS_CODE: {
                // Failures here are caught below and leave cursor null, so the links request then
                // returns null.
                try {
                    long currentTime = System.currentTimeMillis();
                    List<ScoredLink> scoredLinks = new ArrayList<>();
                    // When only pins are shown they keep their stored order and all get score 0,
                    // with no frequency scoring.
                    if (onlyPinned) {
                        for (Link pin : pinned) {
                            scoredLinks.add(new ScoredLink(pin, 0f));
                        }
                    } else {
                        for (Link link : links) {
                            // Pins are excluded from scoring by List.contains, which uses the
                            // links' equals, so a pinned link never appears twice.
                            if (!pinned.contains(link)) {
                                float score = LinkUtils.frequencyScore(link, currentTime);
                                scoredLinks.add(new ScoredLink(link, score));
                            }
                        }
                        // Scored links are ordered by LinkUtils.scoreOrder, which uses the
                        // frequency scores computed from the current time above.
                        Collections.sort(scoredLinks, LinkUtils.scoreOrder);
                        // Pinned links go first, in their pinned order
                        if (!pinned.isEmpty()) {
                            // The double reversal puts pins in front in their own order: scored
                            // [A, B] and pins [P1, P2] become [B, A] and [P2, P1], then [B, A, P2,
                            // P1], then [P1, P2, A, B]. The second reversal of pinned restores
                            // that list.
                            Collections.reverse(scoredLinks);
                            Collections.reverse(pinned);
                            for (Link pin : pinned) {
                                scoredLinks.add(new ScoredLink(pin, 0f));
                            }
                            Collections.reverse(pinned);
                            Collections.reverse(scoredLinks);
                        }
                    }
                    // Truncation happens after pins are placed, so with count=2 and two pins only
                    // the pins are returned.
                    scoredLinks = scoredLinks.subList(0, Math.min(scoredLinks.size(), maxCount));
                    cursor = createLinkCursor(context, projection, scoredLinks, null, null);
                } catch (Throwable error) {
                    DebugLog.logDebugFormatted(TAG, "Failed to generate links results for Sesame Link Provider");
                    DebugLog.logException(TAG, error);
                }

                break;
            }
            default: {
                // Reached only with an explicit types parameter on a path that is neither links
                // nor search, such as images. Without types such requests returned an empty cursor
                // earlier.
                throw new IllegalArgumentException("URI does not match any expected pattern");
            }
        }

        System.nanoTime();

        return cursor;
    }

    /**
     * The provider is read-only; insert stores nothing and returns null, and delete and update
     * below report zero rows changed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return 0;
    }

    /**
     * Builds one row per scored link, then appends one combined search row when paraLinks is
     * non-empty. A non-empty searchQuery marks every relay intent as a search click, and any
     * failure closes the partial cursor and returns null.
     */
    private MatrixCursor createLinkCursor(Context context,
                                          String[] projection,
                                          List<? extends ScoredLink> scoredLinks,
                                          String searchQuery,
                                          List<Link.ParaLink> paraLinks) {
        final boolean isSearch = !TextUtils.isEmpty(searchQuery);
        final boolean hasParaLinks = paraLinks != null && !paraLinks.isEmpty();

        MatrixCursor cursor = null;
        Throwable error = null;

        try {
            // The row count is only an initial capacity hint for MatrixCursor; adding more rows
            // would still work.
            final int numRows = scoredLinks.size() + (hasParaLinks ? 1 : 0);
            cursor = new MatrixCursor(projection, numRows);

            // One relay intent aimed at LinkRelayActivity is reused for every row, with only its
            // extras changing per column, so each serialized intent captures the extras set at
            // that moment.
            Intent clickIntent = new Intent("ninja.sesame.app.action.LINK_RELAY");
            clickIntent.setClassName("ninja.sesame.app.edge", LinkRelayActivity.class.getName());
            // isSearch is set once and is present on every relay intent in this cursor, including
            // contact and save actions.
            clickIntent.putExtra("isSearch", isSearch);
            for (ScoredLink scoredLink : scoredLinks) {
                // Create values array for this link;
                Object[] values = new Object[projection.length];
                // Values default to null, so any column without a matching case, or a case that
                // breaks without assigning, yields a null cell.
                for (int columnPos = 0; columnPos < projection.length; columnPos++) {
                    // Clear extras so nothing carries over from the previous column
                    clickIntent.removeExtra("linkId");
                    clickIntent.removeExtra("action");

                    String column = projection[columnPos];
                    switch (column) {
                        case "uri":
                            // The link id is the row's uri and is also what gets hashed for icon
                            // file names and passed as linkId to the relay activity.
                            values[columnPos] = scoredLink.link.getId();
                            break;
                        case "packageName":
                            values[columnPos] = LinkUtils.linkKey(scoredLink.link);
                            break;
                        case "componentName": {
                            // Component resolution order: an app component's own id, an app meta's
                            // default component, a para link's component, then a deep link's
                            // parent app default component, otherwise null.
                            String component = scoredLink.link.getType() == Link.Type.APP_COMPONENT ? scoredLink.link.getId() : null;
                            if (component == null && scoredLink.link.getType() == Link.Type.APP_META) {
                                values[columnPos] = ((Link.AppMeta) scoredLink.link).defaultComponent;
                                break;
                            }
                            if (component == null && scoredLink.link.getType() == Link.Type.PARA_LINK) {
                                component = ((Link.ParaLink) scoredLink.link).component;
                            }
                            // A deep link whose parent id is empty or unknown falls through and
                            // ends with a null component.
                            if (component == null && scoredLink.link.isDeepLink()) {
                                Link.DeepLink deepLink = (Link.DeepLink) scoredLink.link;
                                String parentId = deepLink.parentId;
                                if (!TextUtils.isEmpty(parentId)) {
                                    Link.AppMeta appMeta = (Link.AppMeta) App.syncManager.get(parentId);
                                    if (appMeta != null) {
                                        values[columnPos] = appMeta.defaultComponent;
                                        break;
                                    }
                                }
                            }
                            values[columnPos] = component;
                            break;
                        }
                        case "iconUri": {
                            Uri iconUri = scoredLink.link.getIconUri();
                            boolean isContactLink = scoredLink.link.getType() == Link.Type.CONTACT || LinkUtils.isContactLink(scoredLink.link);
                            // A content icon is rewritten only for contact links, while a file
                            // icon is rewritten for any link type.
                            boolean isContentUri = iconUri != null && Objects.equals(iconUri.getScheme(), "content");
                            boolean isFileUri = iconUri != null && Objects.equals(iconUri.getScheme(), "file");
                            // Serve these icons through this provider's images path
                            if ((isContactLink && isContentUri) || isFileUri) {
                                iconUri = new Uri.Builder()
                                        .scheme("content")
                                        .authority("ninja.sesame.app.provider")
                                        .path("images")
                                        .appendPath(StringUtils.hashString(scoredLink.link.getId()))
                                        .build();
                                values[columnPos] = iconUri.toString();
                                break;
                            }
                            // App metas and components leave iconUri null, while other links pass
                            // their own icon URI through unchanged, or null if they have none.
                            boolean isComponentIcon = scoredLink.link.getType() == Link.Type.APP_COMPONENT;
                            boolean isMetaIcon = scoredLink.link.getType() == Link.Type.APP_META;
                            if (isComponentIcon || isMetaIcon) {
                                // Apps and components get no icon uri
                                break;
                            }
                            values[columnPos] = iconUri == null ? null : iconUri.toString();
                            break;
                        }
                        case "displayLabel":
                            values[columnPos] = scoredLink.link.getDisplayLabel();
                            break;
                        case "searchResultLabel":
                            // Only rows built from SearchedLink, the search results, get
                            // highlighted alias HTML; links-request rows get null.
                            values[columnPos] = scoredLink instanceof SearchedLink ? LinkUtils.aliasHtml((SearchedLink) scoredLink) : null;
                            break;
                        case "intentUri": {
                            // intentUri always relays through Sesame
                            clickIntent.putExtra("linkId", scoredLink.link.getId());
                            values[columnPos] = clickIntent.toUri(Intent.URI_INTENT_SCHEME);
                            break;
                        }
                        case "directIntentUri": {
                            // The link's own intent, or the last back stack intent of a backport shortcut
                            String intentUri = scoredLink.link.intentUri;
                            // A backport shortcut without its own intent falls back to the last
                            // back stack intent; an empty back stack leaves the cell null.
                            if (TextUtils.isEmpty(intentUri) && scoredLink.link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) {
                                Link.ShortcutInfoBackportDeepLink shortcutInfoBackportLink = (Link.ShortcutInfoBackportDeepLink) scoredLink.link;
                                if (!ArrayUtils.isEmpty(shortcutInfoBackportLink.backStackIntents)) {
                                    intentUri = shortcutInfoBackportLink.backStackIntents[shortcutInfoBackportLink.backStackIntents.length - 1];
                                }
                            }
                            values[columnPos] = intentUri;
                            break;
                        }
                        case "type": {
                            Link link = scoredLink.link;
                            // Type classification checks app, then contact, then para link, and
                            // everything else, including proto links, is reported as shortcut.
                            if (link.getType() == Link.Type.APP_META || link.getType() == Link.Type.APP_COMPONENT) {
                                values[columnPos] = "app";
                            } else if (LinkUtils.isContactLink(link)) {
                                values[columnPos] = "contact";
                            } else if (link.getType() == Link.Type.PARA_LINK) {
                                values[columnPos] = "search";
                            } else {
                                values[columnPos] = "shortcut";
                            }
                            break;
                        }
                        case "typeData": {
                            Link link = scoredLink.link;
                            // Contact rows get a JSON object with the contact's lookup key and,
                            // when available, SMS, call and email actions whose relay intents
                            // carry the contact id and the action name.
                            if (link.getType() == Link.Type.CONTACT) {
                                Link.Contact contactLink = (Link.Contact) link;

                                clickIntent.putExtra("linkId", contactLink.getId());

                                JsonObject typeData = new JsonObject();
                                // The lookup key comes from the stored lookup URI; a null
                                // lookupUri would make Uri.parse throw, and that throw reaches the
                                // outer catch and discards the whole cursor.
                                String lookup = ContactUtils.getLookupKey(Uri.parse(contactLink.lookupUri));
                                typeData.addProperty("lookup", lookup);
                                JsonArray actions = new JsonArray();
                                // SMS and call are both offered only for contacts with a phone
                                // number; each action serializes the intent right after setting
                                // its action extra, so sms and call differ only in that extra.
                                if (contactLink.hasPhoneNumber) {
                                    // SMS
                                    {
                                        clickIntent.putExtra("action", "sms");

                                        JsonObject action = new JsonObject();
                                        action.addProperty("type", "sms");
                                        action.addProperty("label", context.getString(R.string.contacts_smsAction_contentDesc));
                                        action.addProperty("intent", StringUtils.intentToString(clickIntent));
                                        action.addProperty("directIntent", (String) null);
                                        action.addProperty("icon", BitmapUtils.drawableUri(R.drawable.ic_contact_sms).toString());
                                        actions.add(action);
                                    }

                                    // CALL
                                    {
                                        clickIntent.putExtra("action", "call");

                                        JsonObject action = new JsonObject();
                                        action.addProperty("type", "call");
                                        action.addProperty("label", context.getString(R.string.contacts_callAction_contentDesc));
                                        action.addProperty("intent", StringUtils.intentToString(clickIntent));
                                        action.addProperty("directIntent", (String) null);
                                        action.addProperty("icon", BitmapUtils.drawableUri(R.drawable.ic_contact_call).toString());
                                        actions.add(action);
                                    }
                                }

                                // The email action overwrites the action extra left by the phone
                                // actions before serializing, so each action carries only its own
                                // name.
                                if (contactLink.hasEmailAddress) {
                                    // EMAIL
                                    clickIntent.putExtra("action", "email");
                                    {
                                        JsonObject action = new JsonObject();
                                        action.addProperty("type", "email");
                                        action.addProperty("label", context.getString(R.string.contacts_emailAction_contentDesc));
                                        action.addProperty("intent", StringUtils.intentToString(clickIntent));
                                        action.addProperty("directIntent", (String) null);
                                        action.addProperty("icon", BitmapUtils.drawableUri(R.drawable.ic_contact_email).toString());
                                        actions.add(action);
                                    }
                                }
                                // The actions key is omitted entirely when the contact has neither
                                // phone nor email.
                                if (actions.size() > 0) {
                                    typeData.add("actions", actions);
                                }
                                values[columnPos] = typeData.size() > 0 ? typeData.toString() : null;
                            } else if (link.getType() == Link.Type.PROTO_LINK) {
                                // A proto link gets a single save action: its relay intent carries
                                // the link id and action "save", and the link's own intent is
                                // offered as the direct intent.
                                Link.ProtoLink protoLink = (Link.ProtoLink) link;
                                clickIntent.putExtra("linkId", protoLink.getId());
                                clickIntent.putExtra("action", "save");
                                JsonObject action = new JsonObject();
                                action.addProperty("label", protoLink.getDisplayLabel());
                                action.addProperty("intent", clickIntent.toUri(Intent.URI_INTENT_SCHEME));
                                action.addProperty("directIntent", protoLink.intentUri);
                                action.addProperty("icon", BitmapUtils.drawableUri(R.drawable.ic_save).toString());
                                JsonArray actionList = new JsonArray();
                                actionList.add(action);
                                JsonObject typeData = new JsonObject();
                                typeData.add("actions", actionList);
                                String data = typeData.toString();
                                values[columnPos] = data;
                            } else {
                                values[columnPos] = null;
                            }

                            break;
                        }
                    }
                }

                // The row is added only after all columns are filled, so a failure mid-row adds
                // nothing for that link.
                cursor.addRow(values);
            }

            // Extras left by the last link row are cleared so they cannot leak into the combined
            // search row.
            clickIntent.removeExtra("linkId");
            clickIntent.removeExtra("action");

            // All para links go into one search row at the end of the cursor
            if (hasParaLinks) {
                JsonArray actions = new JsonArray();
                for (Link.ParaLink paraLink : paraLinks) {
                    // The first search label, when present, names each para action; otherwise the
                    // display label is used.
                    String label = ArrayUtils.isEmpty(paraLink.searchLabels) ?
                            paraLink.getDisplayLabel() :
                            paraLink.searchLabels[0];
                    // Each action's relay intent carries its own para link id, serialized before
                    // the next loop pass overwrites it.
                    clickIntent.putExtra("linkId", paraLink.getId());
                    JsonObject action = new JsonObject();
                    action.addProperty("label", label);
                    action.addProperty("package", paraLink.parentId);
                    action.addProperty("component", paraLink.component);
                    action.addProperty("intent", clickIntent.toUri(Intent.URI_INTENT_SCHEME));
                    action.addProperty("directIntent", paraLink.intentUri);
                    actions.add(action);
                }
                JsonObject typeData = new JsonObject();
                typeData.add("actions", actions);

                // Row-level intents come from the first para link, so tapping the row itself opens
                // that first entry, while the individual entries are in typeData.
                Link totalLink = paraLinks.get(0);

                // Create values array for this link;
                Object[] values = new Object[projection.length];
                // The combined row has no id, package, component, icon or highlight, and its label
                // is the raw search query.
                for (int columnPos = 0; columnPos < projection.length; columnPos++) {
                    String column = projection[columnPos];
                    switch (column) {
                        case "uri":
                        case "packageName":
                        case "componentName":
                        case "searchResultLabel":
                        case "iconUri":
                            values[columnPos] = null;
                            break;
                        case "intentUri":
                            // intentUri always relays through Sesame
                            clickIntent.putExtra("linkId", totalLink.getId());
                            String intentUri = clickIntent.toUri(Intent.URI_INTENT_SCHEME);
                            values[columnPos] = intentUri;
                            break;
                        case "directIntentUri":
                            values[columnPos] = totalLink.intentUri;
                            break;
                        case "displayLabel":
                            values[columnPos] = searchQuery;
                            break;
                        case "type":
                            values[columnPos] = "search";
                            break;
                        case "typeData":
                            values[columnPos] = typeData.toString();
                            break;
                    }
                }

                cursor.addRow(values);
            }
        } catch (Throwable generalError) {
            error = generalError;
        }

        // On failure the partially built cursor is closed and null is returned, so callers never
        // get a half-filled result.
        if (error != null) {
            DebugLog.logDebugFormatted(TAG, "ERROR: failed to create cursor for links");
            DebugLog.logException(TAG, error);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }
}
