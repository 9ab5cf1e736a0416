/*
 * Turns installed activities, app shortcuts, search queries and URLs into Link records, and builds
 * the URI strings that serve as their ids. Launcher query results feed mapAppLinks, which makes
 * one AppMeta per package and one AppComponent per activity and links their parent and child ids.
 * buildAppComponent and queryAppComponents make single component links, reading stored records
 * from App.syncManager for the parent and icon. Search paths (buildSearchLink, createUserLink)
 * choose among a dialer template, a per-package template, a direct URL view intent and the default
 * web template, then serialize the launch intent into the link. ParaLinks convert to ProtoLinks
 * and those to StaticIntentDeepLinks; most builders catch any Throwable, log it and return null.
 */
package app.links;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;

import app.background.HttpUtils;

import app.util.SystemUtils;
import app.util.UrlUtils;
import app.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.LinkBlacklist;
import ninja.sesame.app.edge.models.QuickSearchTemplate;

/**
 * Has only static methods and constants; the state it reads and writes lives in App.syncManager,
 * App.context and AppResources.
 */
public class LinkGen {
    /**
     * Looks up the activity with no extra flags and hands it to buildAppComponent; an unknown
     * component or any other failure is logged and gives null, so callers must handle a null
     * result.
     */
    public static Link.AppComponent getAppComponent(PackageManager pm, ComponentName component) {
        try {
            ActivityInfo info = pm.getActivityInfo(component, 0);
            Link.AppComponent link = buildAppComponent(pm, info);
            return link;
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
            return null;
        }
    }

    public static Link.AppComponent buildAppComponent(PackageManager pm, ActivityInfo info) {

        try {
            String parentId = info.packageName;
            // The id is the short flattened form: package "com.ex.app" with class
            // "com.ex.app.Main" gives "com.ex.app/.Main", the same key that mapAppLinks uses for
            // component records.
            String componentId = new ComponentName(parentId, info.name).flattenToShortString();

            // Prefer a stored link for the component, else the one for its package
            Link parentLink = App.syncManager.get(componentId);
            if (parentLink == null) {
                parentLink = App.syncManager.get(parentId);
            }

            // Here, the Link.AppComponent link's display-label will be for the Activity component
            Link.AppComponent link = new Link.AppComponent(componentId);
            // Components of packages with no stored record still get a parent id, the raw package
            // name; otherwise the key comes from LinkUtils.linkKey on whichever stored record was
            // found.
            link.parentId = (parentLink == null ? parentId : LinkUtils.linkKey(parentLink));
            link.displayLabel = StringUtils.nullToEmpty(info.loadLabel(pm));

            // The icon comes from the component, else from its application, else from the stored link
            int iconResId = info.getIconResource();
            // A zero resource id means no icon, and only then is the application's icon fetched;
            // getApplicationInfo throws for an unknown package, which lands in the catch and makes
            // the result null.
            if (iconResId == 0) {
                iconResId = pm.getApplicationInfo(parentId, 0).icon;
            }
            if (iconResId != 0) {
                link.iconUri = SystemUtils.resourceUri(parentId, iconResId);
            } else {
                // The stored link's icon is used only when both resource ids are zero; with no
                // stored link, iconUri is left unset.
                if (parentLink != null) {
                    link.iconUri = parentLink.getIconUri();
                }
            }

            return link;
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
            return null;
        }
    }

    /**
     * Builds a delayed link that views a URL in the given package: the id is the deeplink URI from
     * UrlUtils, the intent is a VIEW intent for that package, and the label is the caller's search
     * text. Any failure logs both inputs and returns null, which createUserLink treats as a signal
     * to fall back to templates.
     */
    private static Link.DeepLink createUrlLink(
            final String parentPkg,
            final String url,
            final String searchLabel) {

        try {
            String deepLinkUri = UrlUtils.buildDeeplinkUri(parentPkg, url).toString();
            Link.DelayedStaticIntentDeepLink link = new Link.DelayedStaticIntentDeepLink(deepLinkUri);

            link.displayLabel = searchLabel;
            // The icon starts null; the request below runs in the background and is given this
            // same link object, so the link is returned before any icon is known.
            link.iconUri = null;
            link.parentId = parentPkg;
            link.intentUri = UrlUtils.buildViewIntentUri(url, parentPkg);

            String websiteIconsUrl = String.format("https://linkicons.example/app/update/websiteIcons?url=%s", url);
            new HttpUtils.GetTask(websiteIconsUrl, new UrlUtils.SiteIconsOnComplete(link))
                .execute();

            return link;
        } catch (Throwable e) {
            DebugLog.logError(TAG, "Failed to make link from URL: parentPkg=%s, knownUrl=%s", parentPkg, url);
            DebugLog.logStackTrace(TAG, e);
            return null;
        }
    }

    public static String buildShortcutUri(String parentPkg, String shortcutId, ComponentName activity) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(LINK_SCHEME_DEEP);
        b.authority(parentPkg);
        b.appendEncodedPath(LINK_NAME_APPSHORTCUT);
        b.appendEncodedPath(shortcutId);
        b.encodedFragment(activity.flattenToShortString());
        return b.build().toString();
    }

    public static Link.ShortcutInfoDeepLink makeShortcutLink(ShortcutInfo si, Uri iconUri, String intentUri) {
        // ShortcutInfo exists only from API 25 (N_MR1), so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return null;
        }
        try {
            // A shortcut with no activity makes buildShortcutUri throw, and the catch turns that
            // into a null result.
            String id = buildShortcutUri(si.getPackage(), si.getId(), si.getActivity());
            Link.ShortcutInfoDeepLink shortcutLink = new Link.ShortcutInfoDeepLink(id);
            shortcutLink.parentId = si.getPackage();
            // The long label is used when it is non-empty, otherwise the short label, and a
            // missing short label becomes an empty string.
            shortcutLink.displayLabel = StringUtils.nullToEmpty(TextUtils.isEmpty(si.getLongLabel())
                    ? si.getShortLabel() : si.getLongLabel());
            shortcutLink.iconUri = iconUri;
            shortcutLink.activityComponent = (si.getActivity() == null ? null : si.getActivity().flattenToShortString());
            shortcutLink.shortcutId = si.getId();
            shortcutLink.rank = si.getRank();
            shortcutLink.isDynamic = si.isDynamic();
            shortcutLink.isPinned = si.isPinned();
            shortcutLink.intentUri = intentUri;
            return shortcutLink;
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
            return null;
        }
    }

    /*
     * Builds a ParaLink URI that runs the given query in the app of the given package,
     * or returns null when no template or handler applies.
     *
     * params:
     *     parentPkg             the app id part of the paralink
     *     query                 use this query string to populate search parameters
     */
    public static String buildSearchLink(String parentPkg, String query) {

        // The route is chosen from four facts: whether the package has its own quick-search
        // template, whether a dialer component belongs to it, whether it is on the link-handler
        // list, and whether the query reads as a URL.
        Map<String,QuickSearchTemplate> searchTemplates = AppResources.quickSearchTemplates;

        boolean quickSearchAvailable = searchTemplates.containsKey(parentPkg);
        // dialerAppComponents is keyed by component id, so the dialer of a package is found by parent
        boolean hasPhoneSearch = LinkUtils.findByParent(AppResources.dialerAppComponents.values(), parentPkg) != null;
        boolean hasIntentHandler = ArrayUtils.contains(AppResources.appLinkHandlers, parentPkg);
        // A non-empty result from withHttpScheme is what marks the query as a URL, and that same
        // string is the URL resolved later in the handler branch.
        String url = UrlUtils.withHttpScheme(query);
        boolean queryLooksLikeUrl = !TextUtils.isEmpty(url);

        String paralinkUri = null;

        // The template route needs the package's own template and no dialer, and it loses to the
        // handler branch only when the query is a URL and the app handles links. For example, a
        // template app queried with "hello" uses its template, but if it is also a link handler
        // and the query is "example.com", the handler branch runs.
        if (quickSearchAvailable && !hasPhoneSearch && (!queryLooksLikeUrl || !hasIntentHandler)) {
            Link appMeta = App.syncManager.get(parentPkg);
            // A missing synced record or template returns null at once; no other route is tried.
            if (appMeta == null) return null;

            QuickSearchTemplate qsTemplate = searchTemplates.get(parentPkg);
            if (qsTemplate == null) return null;

            String displayLabel = appMeta.getDisplayLabel() + ": " + query;
            // appMeta.getId() is passed as the package, and buildTemplateParaLink looks it up in
            // syncManager again and casts it to AppMeta.
            paralinkUri = buildTemplateParaLink(qsTemplate, appMeta.getId(), query, displayLabel, query);
        }

        else if (hasPhoneSearch) {
            // The dialer component is looked up a second time, and its own display label, not the
            // app's, prefixes the query in the result label.
            Link.AppComponent component = (Link.AppComponent) LinkUtils.findByParent(AppResources.dialerAppComponents.values(), parentPkg);
            if (component == null) return null;

            String displayLabel = component.getDisplayLabel() + ": " + query;
            paralinkUri = buildDialerParaLink(component, query, displayLabel, query);
        }

        else if (hasIntentHandler) {
            Link appMeta = App.syncManager.get(parentPkg);
            if (appMeta == null) return null;

            if (queryLooksLikeUrl) {

                // Prefer a component of the handler app that opens the URL directly
                Link handlerMeta = LinkUtils.appMetaOf(appMeta);
                // When appMetaOf gives null, no direct view is attempted and only the default web
                // template below is tried.
                if (handlerMeta != null) {
                    String parentId = handlerMeta.getId();
                    // Pinning the package before resolving limits the match to the handler app's
                    // activities; a null component means that app cannot open this URL, and the
                    // web template fallback runs.
                    Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(parentId);
                    ComponentName cmp = testIntent.resolveActivity(App.context.getPackageManager());
                    if (cmp != null) {
                        String displayLabel = appMeta.getDisplayLabel() + ": " + query;
                        paralinkUri = buildIntentParaLink(
                                parentId, cmp.flattenToShortString(), testIntent, displayLabel, query);
                    }
                }
            }

            // Reached when the query is not a URL or no activity resolved. The default web
            // template runs the query, but the authority and component of the ParaLink still come
            // from the handler app's record.
            if (paralinkUri == null) {
                QuickSearchTemplate qsTemplate = searchTemplates.get(DEFAULT_QSWEB_ID);
                if (qsTemplate == null) return null;

                String displayLabel = appMeta.getDisplayLabel() + ": " + query;
                paralinkUri = buildTemplateParaLink(qsTemplate, appMeta.getId(), query, displayLabel, query);
            }
        }

        // Null when no branch applies, such as a package with no template and no dialer that is
        // not a link handler.
        return paralinkUri;
    }

    /**
     * Always uses the shared dialer template rather than a per-package one, and aims the intent at
     * the component's parent id.
     */
    private static String buildDialerParaLink(
            Link.AppComponent cmpLink,
            String query,
            String displayLabel,
            String searchLabel) {

        try {
            String dialerId = cmpLink.parentId;
            QuickSearchTemplate qsTemplate = AppResources.quickSearchTemplates.get(DEFAULT_QSDIALER_ID);
            if (qsTemplate == null) return null;

            // The template's launchIntentUri is a format string that receives the query after
            // Uri.encode, so "555 123" is inserted as "555%20123".
            String quickSearchUri = String.format(qsTemplate.launchIntentUri, Uri.encode(query));
            Intent quickSearchIntent = StringUtils.parseIntent(quickSearchUri);
            quickSearchIntent.setPackage(dialerId);
            // NEW_TASK together with CLEAR_TASK starts the target in a fresh task, clearing any
            // task it already had, whenever the link is launched.
            quickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            quickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The whole intent, serialized as an intent: URI, becomes the fragment, so the link
            // carries everything needed to relaunch the search.
            String intentUriFrag = quickSearchIntent.toUri(Intent.URI_INTENT_SCHEME);

            Uri.Builder paraLinkBuilder = new Uri.Builder();
            paraLinkBuilder.scheme(LINK_SCHEME_PARA);
            paraLinkBuilder.authority(dialerId);
            paraLinkBuilder.appendEncodedPath(LINK_PATH_USER);
            paraLinkBuilder.appendEncodedPath(LINK_NAME_QUICKSEARCH);
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_COMPONENT, cmpLink.getId());
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_DISPLAYLABEL, displayLabel);
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_SEARCHLABEL, searchLabel);
            paraLinkBuilder.fragment(intentUriFrag);

            String paraLinkUri = paraLinkBuilder.build().toString();
            return paraLinkUri;

        } catch (Throwable e) {
            DebugLog.logError(TAG, "failed to create dialer ParaLink ID: cmpLink=%s, query='%s', displayLabel='%s'," +
                    " searchLabel='%s'", cmpLink, query, displayLabel, searchLabel);
            DebugLog.logStackTrace(TAG, e);
        }
        return null;
    }

    /*
     * Builds a ParaLink URI whose fragment holds the given launch intent.
     *
     * params:
     *      parentPkg       set the intent's package to this
     *      cmpId           component to store in the ParaLink; the app's default component when empty
     *      launchIntent    this is the intent that ParaLink needs to launch query in search box;
     *                      the caller must enter the query into this intent before passing to ParaLinks
     *      displayLabel    use this for the ParaLink result display label
     *      searchLabel     use this for the ParaLink search label
     */
    public static String buildIntentParaLink(
            String parentPkg,
            String cmpId,
            Intent launchIntent,
            String displayLabel,
            String searchLabel) {

        try {
            // A missing record returns null; a record of any other type fails the cast, and the
            // catch logs it and returns null.
            Link.AppMeta link = (Link.AppMeta) App.syncManager.get(parentPkg);
            if (link == null) return null;
            // The caller's intent object is changed in place: it keeps the package and flags added
            // here after the call returns.
            launchIntent.setPackage(parentPkg);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String intentUriFrag = launchIntent.toUri(Intent.URI_INTENT_SCHEME);

            Uri.Builder paraLinkBuilder = new Uri.Builder();
            paraLinkBuilder.scheme(LINK_SCHEME_PARA);
            paraLinkBuilder.authority(parentPkg);
            paraLinkBuilder.appendEncodedPath(LINK_PATH_USER);
            paraLinkBuilder.appendEncodedPath(LINK_NAME_QUICKSEARCH);
            paraLinkBuilder.appendQueryParameter(
                    LINK_PARAM_COMPONENT, (TextUtils.isEmpty(cmpId) ? link.defaultComponent : cmpId));
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_DISPLAYLABEL, displayLabel);
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_SEARCHLABEL, searchLabel);
            paraLinkBuilder.fragment(intentUriFrag);

            String paraLinkUri = paraLinkBuilder.build().toString();
            return paraLinkUri;

        } catch (Throwable e) {
            DebugLog.logError(TAG, "failed to create ParaLink ID: parentPkg=%s, intent='%s', displayLabel='%s'," +
                    " searchLabel='%s'", parentPkg, StringUtils.intentToString(launchIntent), displayLabel, searchLabel);
            DebugLog.logStackTrace(TAG, e);
        }
        return null;
    }

    /**
     * Produces the same URI shape as the other ParaLink builders, but the component parameter is
     * always the app's default component and the intent comes from the given template filled with
     * the encoded query.
     */
    private static String buildTemplateParaLink(
            QuickSearchTemplate qsTemplate,
            String parentPkg,
            String query,
            String displayLabel,
            String searchLabel) {

        try {
            // The stored record for parentPkg must be an AppMeta; a missing one returns null, and
            // any exception from the cast, formatting or intent parsing is logged with the
            // template and gives null.
            Link.AppMeta link = (Link.AppMeta) App.syncManager.get(parentPkg);
            if (link == null) return null;

            String quickSearchUri = String.format(qsTemplate.launchIntentUri, Uri.encode(query));
            Intent quickSearchIntent = StringUtils.parseIntent(quickSearchUri);
            quickSearchIntent.setPackage(parentPkg);
            quickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            quickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String intentUriFrag = quickSearchIntent.toUri(Intent.URI_INTENT_SCHEME);

            Uri.Builder paraLinkBuilder = new Uri.Builder();
            paraLinkBuilder.scheme(LINK_SCHEME_PARA);
            paraLinkBuilder.authority(parentPkg);
            paraLinkBuilder.appendEncodedPath(LINK_PATH_USER);
            paraLinkBuilder.appendEncodedPath(LINK_NAME_QUICKSEARCH);
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_COMPONENT, link.defaultComponent);
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_DISPLAYLABEL, displayLabel);
            paraLinkBuilder.appendQueryParameter(LINK_PARAM_SEARCHLABEL, searchLabel);
            paraLinkBuilder.fragment(intentUriFrag);

            String paraLinkUri = paraLinkBuilder.build().toString();
            return paraLinkUri;

        } catch (Throwable e) {
            DebugLog.logError(TAG, "failed to create QuickSearch ParaLink ID: qsTemplate=%s, query='%s', " +
                    "displayLabel='%s', searchLabel='%s'", qsTemplate, query, displayLabel, searchLabel);
            DebugLog.logStackTrace(TAG, e);
        }
        return null;
    }

    /*
     * Converts the given ParaLink into a ProtoLink
     */
    public static Link.ProtoLink toProtoLink(Link.ParaLink link, Link.AppMeta appMeta) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(LINK_SCHEME_DEEP);
        builder.authority(link.parentId);
        List<String> pathList = Uri.parse(link.getId()).getPathSegments();
        if (pathList != null) {
            for (String path : pathList) {
                builder.appendEncodedPath(path);
            }
        }

        // Append the display label as a path segment
        String pathLabel = StringUtils.alphanumericOnly(link.getDisplayLabel());
        builder.appendPath(pathLabel);

        if (!TextUtils.isEmpty(link.component)) {
            builder.appendQueryParameter(LINK_PARAM_COMPONENT, link.component);
        }
        // Because the fragment comes from the intent URI, two ParaLinks with the same path and
        // label but different intents get different ids.
        builder.encodedFragment(StringUtils.md5Hex(link.intentUri));

        String protoLinkId = builder.build().toString();
        Link.ProtoLink protoLink = new Link.ProtoLink(protoLinkId);
        protoLink.parentId = link.parentId;
        protoLink.displayLabel = link.getDisplayLabel();
        // The history drawable marks the link as a ProtoLink; toStaticIntentDeepLink checks for
        // this exact URI and clears it.
        protoLink.iconUri = BitmapUtils.drawableUri(R.drawable.ic_history);
        protoLink.intentUri = link.intentUri;
        // The field is assigned, not copied, so the ProtoLink and the ParaLink share the same
        // searchLabels object.
        protoLink.searchLabels = link.searchLabels;
        protoLink.lastUsed = link.lastUsed;
        return protoLink;
    }

    /*
     * Converts a ProtoLink into a StaticIntentDeepLink
     */
    public static Link.StaticIntentDeepLink toStaticIntentDeepLink(Link.ProtoLink protoLink) {

        // Keeping the ProtoLink's id means the promoted link takes the same key under which the
        // ProtoLink was stored.
        Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(protoLink.getId());
        link.updateData(protoLink);
        // The ProtoLink's history placeholder icon is dropped here, so it never shows as the icon
        // of the promoted link.
        if (Objects.equals(link.iconUri, BitmapUtils.drawableUri(R.drawable.ic_history))) {
            link.iconUri = null;
        }
        // The usage lists are appended to whatever the new link holds, and lastUsed is set after
        // updateData so the ProtoLink's value is the one kept.
        link.openTimes.addAll(protoLink.openTimes);
        link.searchTimes.addAll(protoLink.searchTimes);
        link.lastUsed = protoLink.lastUsed;
        return link;
    }

    /*
     * Creates a user link that runs the given query in the parent link's app
     */
    public static Link.DeepLink createUserLink(Link parentLink, String userQuery) {
        // Stays null when an exception is caught, so failures return null just as the early
        // returns do.
        Link.DeepLink newLink = null;
        try {

            // Condense whitespace before normalizing the query
            String query = userQuery.trim().replaceAll("\\s+", " ");
            String searchName = java.text.Normalizer.normalize(query, java.text.Normalizer.Form.NFC);
            String parentPkg = LinkUtils.linkKey(parentLink);

            if (TextUtils.isEmpty(parentPkg)) return null;

            // A URL query for a link-handling app opens the URL directly
            if (ArrayUtils.contains(AppResources.appLinkHandlers, parentPkg)) {
                // A URL query for a link-handling app becomes a URL link; if createUrlLink fails
                // and returns null, the code falls through to the template path.
                String url = UrlUtils.withHttpScheme(query);
                if (!TextUtils.isEmpty(url)) {
                    newLink = createUrlLink(parentPkg, url, query);
                    if (newLink != null) {
                        return newLink;
                    }
                }
            }

            QuickSearchTemplate qsTemplate = null;
            // Template priority: the shared dialer template when the package owns a dialer
            // component, then the package's own template, then the default web template; when none
            // exists the result is null.
            if (LinkUtils.findByParent(AppResources.dialerAppComponents.values(), parentPkg) != null) {
                Link.AppComponent cmpLink = (Link.AppComponent) LinkUtils.findByParent(AppResources.dialerAppComponents.values(), parentPkg);
                if (cmpLink == null) return null;
                qsTemplate = AppResources.quickSearchTemplates.get(DEFAULT_QSDIALER_ID);
            }

            if (qsTemplate == null) {
                qsTemplate = AppResources.quickSearchTemplates.get(parentPkg);
            }

            if (qsTemplate == null) {
                qsTemplate = AppResources.quickSearchTemplates.get(DEFAULT_QSWEB_ID);
            }

            if (qsTemplate == null) return null;

            // The link URI is keyed by the normalized query
            Uri.Builder linkUriBuilder = new Uri.Builder()
                    .scheme(LINK_SCHEME_DEEP)
                    .authority(parentPkg)
                    .appendPath(LINK_PATH_USER)
                    .appendPath(LINK_NAME_QUICKSEARCH)
                    .fragment(searchName);
            String linkUri = linkUriBuilder.build().toString();
            // Reusing an existing record under this id keeps its other state, while its parent,
            // label, icon and intent are overwritten below; the stored record must be a DeepLink
            // or the cast throws into the catch.
            Link.DeepLink link = (Link.DeepLink) App.syncManager.get(linkUri);

            if (link == null) {
                // needsDelay picks the delayed subclass only when the link is new; an existing
                // record keeps its type.
                link = qsTemplate.needsDelay
                        ? new Link.DelayedStaticIntentDeepLink(linkUri)
                        : new Link.StaticIntentDeepLink(linkUri);
            }

            link.parentId = parentPkg;
            link.displayLabel = searchName;
            link.iconUri = null;

            // The intent gets the trimmed query, encoded, rather than the NFC form used for the id
            // and label, and unlike the ParaLink builders it adds no task flags.
            String quickSearchUri = String.format(qsTemplate.launchIntentUri, Uri.encode(query));
            Intent quickSearchIntent = StringUtils.parseIntent(quickSearchUri);
            quickSearchIntent.setPackage(parentPkg);
            link.intentUri = quickSearchIntent.toUri(Intent.URI_INTENT_SCHEME);

            newLink = link;

        } catch (Throwable e) {
            DebugLog.logError(TAG, "failed to make user-created link for link=%s with query='%s'", parentLink, userQuery);
            DebugLog.logStackTrace(TAG, e);
        }

        return newLink;
    }

    /**
     * Both record kinds share one sorted map because their keys differ in form: "pkg" for an
     * AppMeta and "pkg/.Cls" for an AppComponent. Each package's AppMeta is created at its first
     * accepted activity.
     */
    public static Map<String, Link> mapAppLinks(PackageManager pm, List<ResolveInfo> resolveList) {

        Map<String, Link> appLinks = new TreeMap<>();

        for (ResolveInfo resolveInfo : resolveList) {

            try {
                ActivityInfo actInfo = resolveInfo.activityInfo;
                ApplicationInfo appInfo = actInfo.applicationInfo;
                String basePkg = appInfo.packageName;

                // Skip activities that aren't exported or accessible
                if (!SystemUtils.isExportedAndAccessible(App.context, actInfo)) continue;
                // Skip system packages on the blacklist
                if (LinkBlacklist.onList(basePkg, actInfo.name)) continue;

                Intent baseIntent = pm.getLaunchIntentForPackage(basePkg);
                // Packages with no launch intent are skipped completely, so none of their
                // activities gets a record.
                if (baseIntent == null) continue;

                ComponentName cmpName = baseIntent.getComponent();
                ComponentName activityHandle = new ComponentName(actInfo.packageName, actInfo.name);

                if (!appLinks.containsKey(basePkg)) {
                    Link.AppMeta parentLink = new Link.AppMeta(basePkg);
                    parentLink.displayLabel = StringUtils.nullToEmpty(pm.getApplicationLabel(appInfo));
                    parentLink.iconUri = (appInfo.icon != 0 ? SystemUtils.resourceUri(basePkg, appInfo.icon) : null);
                    parentLink.intentUri = baseIntent.toUri(Intent.URI_INTENT_SCHEME);
                    // The first accepted activity is a provisional default, replaced below when a
                    // later activity matches the component of the launch intent.
                    parentLink.defaultComponent = activityHandle.flattenToShortString();

                    appLinks.put(parentLink.getId(), parentLink);
                }

                Link.AppMeta parentLink = (Link.AppMeta) appLinks.get(basePkg);

                String componentLinkId = activityHandle.flattenToShortString();
                Link.AppComponent componentLink = new Link.AppComponent(componentLinkId);
                componentLink.displayLabel = StringUtils.nullToEmpty(actInfo.loadLabel(pm));
                componentLink.intentUri = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(activityHandle)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .toUri(Intent.URI_INTENT_SCHEME);
                int iconResId = actInfo.getIconResource();
                componentLink.iconUri = (iconResId != 0 ? SystemUtils.resourceUri(basePkg, iconResId) : null);

                appLinks.put(componentLink.getId(), componentLink);

                // Parent and child are linked both ways: the component points to the package id,
                // and the package lists the component id in childIds.
                componentLink.parentId = parentLink.getId();
                parentLink.childIds.add(componentLink.getId());

                // The component of the app's launch intent becomes its default component
                if (activityHandle.equals(cmpName)) {
                    parentLink.defaultComponent = componentLink.getId();
                }

            } catch (Throwable e) {
                // Continue with the app's own PackageManager after a failure
                PackageManager appPm = App.context.getPackageManager();
                DebugLog.logStackTrace(TAG, e);
                // Any activity whose processing throws is skipped, although its parent AppMeta may
                // already be in the map.
                pm = appPm;
            }
        }

        return appLinks;
    }

    public static List<ResolveInfo> queryLauncherActivities(PackageManager pm, String basePkg, boolean isDefault) {

        // Queries launcher activities, narrowed to one package when basePkg is non-empty; an empty
        // or null basePkg covers all packages.
        Intent queryIntent = new Intent(Intent.ACTION_MAIN);
        queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (!TextUtils.isEmpty(basePkg)) {
            queryIntent.setPackage(basePkg);
        }

        // MATCH_ALL is always set, and isDefault only adds GET_META_DATA.
        int flags = PackageManager.MATCH_ALL | (isDefault ? PackageManager.GET_META_DATA : 0);

        List<ResolveInfo> resolveList = pm.queryIntentActivities(queryIntent, flags);

        return resolveList;
    }

    /*
     * Create a list of Link.Component records for each Component which resolves to the given intent
     */
    public static List<Link.AppComponent> queryAppComponents(Context context, Intent resolveIntent, boolean defaultsOnly) {

        // The list is returned empty, never null, when nothing resolves or the query throws;
        // entries added before a throw are kept.
        List<Link.AppComponent> cmpLinks = new ArrayList<>();

        try {

            PackageManager pm = context.getPackageManager();
            int flags = PackageManager.GET_META_DATA
                    | (defaultsOnly ? PackageManager.MATCH_DEFAULT_ONLY : PackageManager.MATCH_ALL);

            List<ResolveInfo> resolveList = pm.queryIntentActivities(resolveIntent, flags);
            for (ResolveInfo resolveInfo : resolveList) {
                if (resolveInfo == null) continue;
                if (resolveInfo.activityInfo == null) continue;
                if (!SystemUtils.isExportedAndAccessible(context, resolveInfo.activityInfo)) continue;

                Link.AppComponent activityLink = buildAppComponent(pm, resolveInfo.activityInfo);
                if (activityLink == null) continue;

                // Each link gets a copy of the resolve intent, so the caller's intent is not
                // changed, restricted to the parentId chosen in buildAppComponent.
                Intent componentIntent = new Intent(resolveIntent);
                componentIntent.setPackage(activityLink.parentId);
                // This intent is stored through StringUtils.intentToString, whereas the other
                // builders here use Intent.toUri with URI_INTENT_SCHEME.
                String componentIntentUri = StringUtils.intentToString(componentIntent);
                activityLink.intentUri = componentIntentUri;

                cmpLinks.add(activityLink);
            }

        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
        }

        return cmpLinks;
    }

    /**
     * Tag used in every log call from this class.
     */
    private static final String TAG = "LinkGen";

    /**
     * The deeplink scheme marks link ids such as shortcut, user-query and ProtoLink ids, while the
     * paralink scheme marks the quick-search ParaLink URIs.
     */
    private static final String LINK_SCHEME_DEEP = "deeplink";
    private static final String LINK_SCHEME_PARA = "paralink";
    private static final String LINK_PATH_USER = "user";
    private static final String LINK_NAME_QUICKSEARCH = "quickSearch";
    private static final String LINK_NAME_APPSHORTCUT = "appShortcut";
    private static final String LINK_PARAM_COMPONENT = "component";
    private static final String LINK_PARAM_DISPLAYLABEL = "displayLabel";
    private static final String LINK_PARAM_SEARCHLABEL = "searchLabel";
    /**
     * These two package names serve as keys into AppResources.quickSearchTemplates for the shared
     * web template and the shared dialer template.
     */
    private static final String DEFAULT_QSWEB_ID = "com.android.chrome";
    private static final String DEFAULT_QSDIALER_ID = "com.android.phone";
}
