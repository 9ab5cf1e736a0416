/*
 * Builds shortcut records for a bridge client from the app's link store in App.syncManager, and
 * records usage back into that store. The read methods gather Link objects, wrap them as
 * SearchedLink values for ordering or query matching, and then pass them through addShortcuts and
 * toShortcut. Those two turn each link into a SesameShortcut whose actions carry relay intents
 * from BridgeUtils. When a client fires an action, getActionIntent and recordLinkUse look the link
 * up again by shortcut id; a stored miss whose id has the paralink scheme is rebuilt as a fresh
 * ParaLink. The write methods change the store or preferences and post broadcasts through
 * App.mainHandler. Every public method catches Throwable, logs it under one tag, and returns null,
 * an empty or partial list, or nothing.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.links.BitmapUtils;
import app.links.LinkActions;
import app.links.LinkGen;
import app.links.LinkUtils;
import app.links.SearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.core.PackageNames;

import app.background.AppLinkController;
import app.permissions.PermissionUtils;
import app.permissions.UsageStatsUpdater;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.UrlUtils;

import app.pinned.PinnedIds;
import org.apache.commons.lang3.ArrayUtils;
import bridge.BridgeUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.bridge.LinkRelayActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;
import ninja.sesame.app.edge.settings.SettingsDefaults;
import ninja.sesame.lib.bridge.v1.SesameShortcut;
import ninja.sesame.lib.bridge.v1.ShortcutAction;

/**
 * Holds only static methods; all shared state lives in App.syncManager, the preferences and the
 * App broadcast manager.
 */
public class ConnectImpl {

	/**
	 * Starts from the package's deep links and keeps each one only if the filter word for its type
	 * is in filterArray. Types with no case below, such as PARA_LINK and NONCE_LINK, are always
	 * dropped. A null or empty filterArray makes every ArrayUtils.contains check false, so the
	 * result is empty. Example: {"deepLink"} keeps the static, delayed static, shortcut-info and
	 * backport links and drops app components and proto links.
	 */
	public static List<Link> getFilteredLinks(String packageName, String[] filterArray) {
		// collects the package's child links, filtered by link type
		List<Link> appLinks = new ArrayList<>(App.syncManager.gatherDeepLinks(packageName));
		// the contacts package also gets all contact links
		if (TextUtils.equals(packageName, PackageNames.contactsPackage) && ArrayUtils.contains(filterArray, "contact")) {
			// Contact links are gathered store-wide by type and then pass through the same type
			// filter as the package's own links.
			appLinks.addAll(App.syncManager.gatherAllLinks(Link.Type.CONTACT));
		}

		// The four flags are computed once, so the loop does not rescan filterArray for every
		// link.
		boolean appComponent = ArrayUtils.contains(filterArray, "appComponent");
		boolean deepLink = ArrayUtils.contains(filterArray, "deepLink");
		boolean tempDeepLink = ArrayUtils.contains(filterArray, "tempDeepLink");
		boolean contact = ArrayUtils.contains(filterArray, "contact");

		List<Link> filteredLinks = new ArrayList<>();
		for (Link link : appLinks) {
			// Gathered lists can hold null entries, so a null entry is skipped rather than
			// dereferenced.
			if (link == null) continue;
			switch (link.getType()) {
			case APP_COMPONENT:
				if (appComponent) filteredLinks.add(link);
				break;

			case DEEP_LINK_STATIC_INTENT:
			case DEEP_LINK_DELAYED_STATIC_INTENT:
			case DEEP_LINK_SHORTCUT_INFO:
			case DEEP_LINK_SHORTCUT_INFO_BACKPORT:
				if (deepLink) filteredLinks.add(link);
				break;

			case PROTO_LINK:
				if (tempDeepLink) filteredLinks.add(link);
				break;

			case CONTACT:
				if (contact) filteredLinks.add(link);
				break;
			}
		}
		return LinkUtils.filterActive(filteredLinks);
	}

	/**
	 * Store-wide counterpart of getFilteredLinks with no package restriction. It uses the same
	 * mapping from filter words to link types, so the two methods must change together. The result
	 * is grouped by type in the order of the checks below; callers that care about order sort it
	 * afterwards.
	 */
	public static List<Link> getLinksByFilter(String[] filterArray) {
		List<Link> links = new ArrayList<>();

		if (ArrayUtils.contains(filterArray, "appComponent")) {
			links.addAll(App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT));
		}
		if (ArrayUtils.contains(filterArray, "deepLink")) {
			links.addAll(App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_STATIC_INTENT));
			links.addAll(App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_DELAYED_STATIC_INTENT));
			links.addAll(App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_SHORTCUT_INFO));
			links.addAll(App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT));
		}
		if (ArrayUtils.contains(filterArray, "tempDeepLink")) {
			links.addAll(App.syncManager.gatherAllLinks(Link.Type.PROTO_LINK));
		}
		if (ArrayUtils.contains(filterArray, "contact")) {
			links.addAll(App.syncManager.gatherAllLinks(Link.Type.CONTACT));
		}

		return LinkUtils.filterActive(links);
	}

	/**
	 * Returns null for NONCE_LINK and for any exception, and every caller skips a null. Each
	 * shortcut gets an "open" action at index 0; contact links may get further actions after it.
	 */
	public static SesameShortcut toShortcut(Context context, Link link, boolean isSearch) {
		try {
			Uri protoIcon = link.getIconUri();
			boolean isContact = link.getType() == Link.Type.CONTACT || LinkUtils.isContactLink(link);
			boolean isContentProviderIcon = (
				protoIcon != null && TextUtils.equals(protoIcon.getScheme(), ContentResolver.SCHEME_CONTENT)
			);
			boolean isFileIcon = (
				protoIcon != null && TextUtils.equals(protoIcon.getScheme(), ContentResolver.SCHEME_FILE)
			);

			Uri iconUri = null;
			if (isContact && isContentProviderIcon || isFileIcon) {
				// serves the icon through the app's own content provider
				iconUri = new Uri.Builder()
					.scheme(ContentResolver.SCHEME_CONTENT)
					.authority("ninja.sesame.app.provider")
					.path("images")
					.appendPath(StringUtils.hashString(link.getId()))
					.build();
			} else {
				iconUri = protoIcon;
			}
			String linkId = link.getId();
			String actionCategory = "open";
			// The category string is shared by the action and its relay intent; getActionIntent
			// treats "open" specially, so these must match.
			Intent launchIntent = BridgeUtils.createLinkRelayIntent(context, linkId, actionCategory, isSearch);
			ShortcutAction actionOpen = new ShortcutAction(
				linkId,
				0,
				actionCategory,
				0,
				null,
				null,
				launchIntent,
				isSearch
			);
			SesameShortcut shortcut = new SesameShortcut();
			shortcut.id = linkId;
			shortcut.plainLabel = link.getDisplayLabel();
			// addShortcuts later replaces this label with the highlighted alias HTML of the search
			// match.
			shortcut.htmlLabel = link.getDisplayLabel(); // no highlights by default
			shortcut.iconUri = iconUri;
			shortcut.actions = new ShortcutAction[] { actionOpen };

			// The type strings set here are the same words clients pass as filters, except
			// "quickSearch" for PARA_LINK, which no filter word selects.
			switch (link.getType()) {
			case APP_COMPONENT: {
				Link.AppComponent link2 = (Link.AppComponent) link;
				shortcut.type = "appComponent";
				shortcut.packageName = link2.parentId;
				// For app components the link id itself is the component name.
				shortcut.componentName = link2.getId();
				break;
			}

			case DEEP_LINK_STATIC_INTENT:
			case DEEP_LINK_DELAYED_STATIC_INTENT: {
				Link.DeepLink link2 = (Link.StaticIntentDeepLink) link;
				shortcut.type = "deepLink";
				shortcut.packageName = link2.parentId;
				shortcut.componentName = null;
				break;
			}

			case DEEP_LINK_SHORTCUT_INFO: {
				Link.ShortcutInfoDeepLink link2 = (Link.ShortcutInfoDeepLink) link;
				shortcut.type = "deepLink";
				shortcut.packageName = link2.parentId;
				shortcut.componentName = link2.activityComponent;
				break;
			}

			case DEEP_LINK_SHORTCUT_INFO_BACKPORT: {
				Link.ShortcutInfoBackportDeepLink link2 = (Link.ShortcutInfoBackportDeepLink) link;
				shortcut.type = "deepLink";
				shortcut.packageName = link2.parentId;
				shortcut.componentName = link2.activityComponent;
				break;
			}

			case PROTO_LINK: {
				Link.DeepLink link2 = (Link.StaticIntentDeepLink) link;
				shortcut.type = "tempDeepLink";
				shortcut.packageName = link2.parentId;
				shortcut.componentName = null;
				break;
			}

			case CONTACT: {
				Link.Contact link2 = (Link.Contact) link;
				shortcut.type = "contact";
				shortcut.packageName = PackageNames.contactsPackage;
				shortcut.componentName = null;

				// Indices continue after the open action and follow array position. Example: with
				// a phone number and an email address the actions are open 0, sms 1, call 2, email
				// 3; with only an email address, email gets 1.
				int actionIndex = shortcut.actions.length;
				if (link2.hasPhoneNumber) {
					Intent smsIntent = BridgeUtils.createLinkRelayIntent(
						context, linkId, "sms", isSearch
					);
					ShortcutAction actionSms = new ShortcutAction(
						linkId,
						actionIndex++,
						"sms",
						0,
						context.getString(R.string.contacts_smsAction_contentDesc),
						BitmapUtils.drawableUri(R.drawable.ic_contact_sms),
						smsIntent,
						isSearch
					);

					Intent callIntent = BridgeUtils.createLinkRelayIntent(
						context, linkId, "call", isSearch
					);
					ShortcutAction actionCall = new ShortcutAction(
						linkId,
						actionIndex++,
						"call",
						0,
						context.getString(R.string.contacts_callAction_contentDesc),
						BitmapUtils.drawableUri(R.drawable.ic_contact_call),
						callIntent,
						isSearch
					);

					// SMS and call are appended together because both depend on the same
					// hasPhoneNumber flag.
					shortcut.actions = ArrayUtils.addAll(shortcut.actions, new ShortcutAction[] { actionSms, actionCall });
				}
				if (link2.hasEmailAddress) {
					Intent emailIntent = BridgeUtils.createLinkRelayIntent(
						context, linkId, "email", isSearch
					);
					ShortcutAction actionEmail = new ShortcutAction(
						linkId,
						actionIndex++,
						"email",
						0,
						context.getString(R.string.contacts_emailAction_contentDesc),
						BitmapUtils.drawableUri(R.drawable.ic_contact_email),
						emailIntent,
						isSearch
					);

					shortcut.actions = ArrayUtils.addAll(shortcut.actions, new ShortcutAction[] { actionEmail });
				}
				break;
			}

			case PARA_LINK: {
				Link.ParaLink link2 = (Link.ParaLink) link;
				shortcut.type = "quickSearch";
				shortcut.packageName = link2.parentId;
				shortcut.componentName = link2.component;
				break;
			}

			// A nonce link yields no shortcut, and callers skip it.
			case NONCE_LINK:
				return null;
			}

			return shortcut;

		} catch (Throwable e) {
			// Any failure, including a cast that does not match the link's runtime class, yields
			// null instead of propagating.
			DebugLog.logStackTrace("ConnectImpl-v1", e);
			return null;
		}
	}

	/**
	 * Appends to the caller's list. An exception stops the loop but keeps the shortcuts already
	 * added, so the caller may receive a partial list.
	 */
	public static void addShortcuts(Context context, List<SearchedLink> links, boolean isSearch, List<SesameShortcut> out) {
		try {
			for (int i = 0; i < links.size(); i++) {
				SearchedLink searchedLink = links.get(i);
				// Null entries and entries without a link are skipped, so the output can be
				// shorter than the input.
				if (searchedLink == null || searchedLink.link == null) continue;

				SesameShortcut shortcut = toShortcut(context, searchedLink.link, isSearch);
				if (shortcut == null) continue;

				// Overwrites the plain default label with match highlighting built from the
				// SearchedLink.
				shortcut.htmlLabel = LinkUtils.aliasHtml(searchedLink);
				out.add(shortcut);
			}

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}
	}

	/**
	 * Resolves a fired action back to an Intent. For "open", the link's launch URI is parsed as an
	 * intent URI and returned directly. Any other category is routed to LinkRelayActivity with the
	 * link id, category and search flag as extras. The new-task flag lets the intent start from a
	 * non-activity context.
	 */
	public static Intent getActionIntent(Context context, ShortcutAction action) {
		try {
			Link link = App.syncManager.get(action.shortcutId);
			if (link == null) {
				Uri linkUri = Uri.parse(action.shortcutId);
				// Quick-search ids are not stored in the link store, so they are rebuilt from the
				// id string when the lookup misses.
				if (TextUtils.equals(linkUri.getScheme(), "paralink")) {
					link = new Link.ParaLink(action.shortcutId);
				}
			}
			if (link == null) return null;

			if (TextUtils.equals(action.category, "open")) {
				String launchIntentUri = LinkActions.getLaunchUri(link);
				// A malformed launch URI makes parseUri throw; the catch below turns that into
				// null.
				return Intent.parseUri(launchIntentUri, Intent.URI_INTENT_SCHEME);
			} else {
				return new Intent(context, LinkRelayActivity.class)
					.setAction("ninja.sesame.app.action.LINK_RELAY")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("linkId", action.shortcutId)
					.putExtra("action", action.category)
					.putExtra("isSearch", action.isSearch);
			}

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
			return null;
		}
	}

	/**
	 * Copies the set returned by LinkUtils.unavailableAppIds into a list, and returns null if that
	 * set is null or the call throws.
	 */
	public static List<String> getInstalledPackages(Context context) {
		try {
			final long start = System.nanoTime();
			final Set<String> packages = LinkUtils.unavailableAppIds(context);
			final long end = System.nanoTime();
			return packages != null ? new ArrayList<>(packages) : null;

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
			return null;
		}
	}

	/**
	 * Reads the same preference key that setIconPack writes, falling back to
	 * SettingsDefaults.iconPack when it is unset.
	 */
	public static String getSelectedIconPack(Context context) {
		try {
			return PrefsUtils.getString2(context, "selected_icon_pack", SettingsDefaults.iconPack);

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
			return null;
		}
	}

	/**
	 * Input is normalised first. An empty package name means a store-wide listing, a negative max
	 * means unlimited, and an empty filter returns an empty list, as does a max of 0. Example: max
	 * -1 becomes Integer.MAX_VALUE, so every matching link is returned.
	 */
	public static List<SesameShortcut> getAppShortcuts(Context context, String packageName, int maxShortcuts, String[] filterArray) {
		List<SesameShortcut> shortcuts = new ArrayList<>();
		try {
			if (TextUtils.isEmpty(packageName)) packageName = null;
			if (maxShortcuts < 0) maxShortcuts = Integer.MAX_VALUE;
			if (ArrayUtils.isEmpty(filterArray)) filterArray = null;
			if (maxShortcuts == 0 || filterArray == null) return shortcuts;

			final List<Link> pinnedLinks = new ArrayList<>();
			List<Link> pooledLinks = new ArrayList<>();
			boolean showedAllPinned = false;

			if (packageName != null) { // pinned links, then the app's other links
				// The link stored under a package name is expected to be an AppMeta; any other
				// class makes this cast throw, and the outer catch then returns an empty list.
				Link.AppMeta link = (Link.AppMeta) App.syncManager.get(packageName);
				if (link != null && PinnedIds.count(link.pinnedIds) != 0) {
					// adds pinned links first
					pinnedLinks.addAll(App.syncManager.gatherLinks(Arrays.asList(link.pinnedIds)));
					// remove(null) returns true while a null remains, so the empty loop strips
					// every null. This happens before the size check, so missing ids do not count
					// toward maxShortcuts.
					while (pinnedLinks.remove(null)) {} // drops ids without a stored link
					// only pinned links are used if the app asks for it or they fill the list
					if (link.showOnlyPinned || pinnedLinks.size() >= maxShortcuts) {
						// Example: with max 4 and five valid pinned links only pinned links are
						// used, and the subList below trims them to four.
						showedAllPinned = true;
					}
				}
				if (!showedAllPinned) {
					// adds the app's links, based on the filter array
					pooledLinks.addAll(getFilteredLinks(packageName, filterArray));

					// removes pinned links from the non-pinned list
					pooledLinks = LinkUtils.filterActive(pooledLinks);
					// Ids are compared through a set so that a pinned link is not listed a second
					// time among the pooled links.
					Set<String> pinnedIds = new HashSet<>();
					for (Link pinnedLink : pinnedLinks) pinnedIds.add(pinnedLink.getId());
					Iterator<Link> iterator = pooledLinks.iterator();
					while (iterator.hasNext()) {
						String id = iterator.next().getId();
						if (pinnedIds.contains(id)) iterator.remove();
					}
				}

			} else { // no package given
				// adds all links, based on the filter array
				pooledLinks.addAll(getLinksByFilter(filterArray));
				pooledLinks = LinkUtils.filterActive(pooledLinks);
			}

			List<SearchedLink> searchedLinks = new ArrayList<>();
			// Pinned links keep their pinned order; only the pooled links are sorted.
			if (showedAllPinned) { // only pinned links
				SearchUtils.addSearchedLinks(pinnedLinks, searchedLinks);

			} else { // filter, sort, and concatenate links
				SearchUtils.addSearchedLinks(pinnedLinks, searchedLinks);
				List<SearchedLink> filteredList = new ArrayList<>();
				SearchUtils.addSearchedLinks(pooledLinks, filteredList);
				// Recency sorting applies only to the pooled list, which is then appended after
				// the pinned links.
				Collections.sort(filteredList, LinkUtils.recencyOrder);
				// keeps pinned links at the top, followed by remaining recents
				searchedLinks.addAll(filteredList);
			}

			// converts searchedList into shortcuts, up to maxShortcuts
			int max = Math.min(searchedLinks.size(), maxShortcuts);
			// Math.min keeps subList in range. Example: 3 pinned links, 10 pooled links and max 5
			// give the 3 pinned links followed by the 2 most recent pooled ones. The false flag
			// marks these relay intents as not coming from search.
			addShortcuts(context, searchedLinks.subList(0, max), false, shortcuts);

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}

		return shortcuts;
	}

	/**
	 * Quick search shortcuts are built only when the query has at least two words after whitespace
	 * is normalised. Example: "weather" returns an empty list, while "weather today" produces one
	 * shortcut for each enabled app.
	 */
	public static List<SesameShortcut> getQuickSearchShortcuts(Context context, String query) {
		List<SesameShortcut> shortcuts = new ArrayList<>();

		query = org.apache.commons.lang3.StringUtils.normalizeSpace(query);
		if (!TextUtils.isEmpty(query) && org.apache.commons.lang3.StringUtils.split(query).length > 1) {
			// doing a non-trivial query; add configured app searches
			try {
				// Used when the preference is unset; every package listed in it is enabled.
				String defaultJson = "{ \"com.android.chrome\": true, \"com.google.android.googlequicksearchbox\": true, \"com.android.vending\": true, \"com.google.android.apps.maps\": true, \"com.spotify.music\": true, \"com.netflix.mediaclient\": true }";
				String prefJson = PrefsUtils.getStringDefault("quick_search_apps", defaultJson);
				// The preference holds a JSON object mapping package names to booleans. Malformed
				// JSON or a non-object throws, the catch below logs it, and the list stays empty.
				// Output follows the order of the object's entries.
				for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(prefJson).getAsJsonObject().entrySet()) {
					// one quick search shortcut for each enabled app
					JsonElement appValue = entry.getValue();
					// Only primitive values that read as true enable an app; false, null, objects
					// and arrays are skipped.
					if (appValue != null && appValue.isJsonPrimitive() && appValue.getAsBoolean()) {
						String packageName = entry.getKey();
						if (TextUtils.isEmpty(packageName)) continue;

						String linkId = LinkGen.buildSearchLink(packageName, query);
						// A package without a search link of its own yields an empty id and is
						// skipped.
						if (TextUtils.isEmpty(linkId)) continue;

						Link.ParaLink link = new Link.ParaLink(linkId);
						SesameShortcut shortcut = toShortcut(context, link, true);
						if (shortcut != null) {
							shortcuts.add(shortcut);
						}
					}
				}

			} catch (Throwable e) {
				DebugLog.logStackTrace("ConnectImpl-v1", e);
			}
		}

		return shortcuts;
	}

	/**
	 * A null or empty query, a max of 0, or an empty filter returns an empty list. Otherwise
	 * store-wide links are matched against the query, ordered by searchedOrder, and the first max
	 * are converted with the search flag set, which the relay intents and later usage recording
	 * carry.
	 */
	public static List<SesameShortcut> searchShortcuts(Context context, String query, int maxShortcuts, String[] filterArray) {
		List<SesameShortcut> shortcuts = new ArrayList<>();
		try {
			if (TextUtils.isEmpty(query)) query = null;
			if (maxShortcuts < 0) maxShortcuts = Integer.MAX_VALUE;
			if (ArrayUtils.isEmpty(filterArray)) filterArray = null;
			if (query == null || maxShortcuts == 0 || filterArray == null) return shortcuts;

			List<Link> links = getLinksByFilter(filterArray);
			List<SearchedLink> searchedLinks = new ArrayList<>();
			SearchUtils.addSearchedLinks(links, searchedLinks);
			// filterLinks returns a new list holding only the links that match the query, which
			// replaces the full wrapped list.
			searchedLinks = SearchUtils.filterLinks(query, searchedLinks, null);
			Collections.sort(searchedLinks, LinkUtils.searchedOrder);

			int max = Math.min(searchedLinks.size(), maxShortcuts);
			addShortcuts(context, searchedLinks.subList(0, max), true, shortcuts);

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}
		return shortcuts;
	}

	/**
	 * The preference is saved before the load starts, so getSelectedIconPack already reports the
	 * new pack while it loads. The serial executor runs tasks one at a time in submission order,
	 * so repeated selections are applied in the order they were made.
	 */
	public static void setIconPack(Context context, String packageName) {
		try {
			PrefsUtils.putString2(context, "selected_icon_pack", packageName);

			BitmapUtils.IconPackTask task = new BitmapUtils.IconPackTask(context, packageName);
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}
	}

	/**
	 * Uses the same two-word rule as getQuickSearchShortcuts and the same handling of a negative
	 * or zero max. Each fetched suggestion becomes a "suggestion" shortcut. A URL opens as a VIEW
	 * intent; any other text is inserted into a search template, which one depends on the
	 * quick_search_suggestion_target preference.
	 */
	public static List<SesameShortcut> getSuggestionShortcuts(Context context, String query, int maxShortcuts) {
		final List<SesameShortcut> shortcuts = new ArrayList<>();

		query = org.apache.commons.lang3.StringUtils.normalizeSpace(query);
		boolean isTrivialQuery = TextUtils.isEmpty(query) || org.apache.commons.lang3.StringUtils.split(query).length <= 1;
		if (maxShortcuts < 0) maxShortcuts = Integer.MAX_VALUE;
		if (isTrivialQuery || maxShortcuts == 0) return shortcuts;

		try {
			List<String> suggestions = SearchUtils.Suggestions.fetchSuggestions(query);
			boolean prefUseSearchEngine = TextUtils.equals(
				PrefsUtils.getStringDefault("quick_search_suggestion_target", "google_app"),
				"search_engine"
			);
			// These are declared outside the loop, but every iteration reassigns them before use.
			// That is why the unresolved branch and the icon reset below clear them, so one
			// suggestion's package or icon never leaks into the next.
			String packageName = null;
			String componentName = null;
			String label = null;
			Uri iconUri = null;
			Intent linkIntent = null;

			for (String suggestion : suggestions) {
				// Checked before each suggestion, so the list never grows past maxShortcuts.
				if (shortcuts.size() >= maxShortcuts) return shortcuts;
				try {
					if (!UrlUtils.isHttpUrl(suggestion)) {
						if (prefUseSearchEngine) {
							String template = AppResources.quickSearchTemplates.get("com.android.chrome").launchIntentUri;
							// Uri.encode escapes the suggestion before String.format inserts it.
							// Example: "best pizza" is inserted as "best%20pizza". A missing
							// template makes this throw, and only this suggestion is dropped.
							linkIntent = Intent.parseUri(String.format(template, Uri.encode(suggestion)), Intent.URI_INTENT_SCHEME);

						} else { // Google Search app
							String template = AppResources.quickSearchTemplates.get("com.google.android.googlequicksearchbox").launchIntentUri;
							linkIntent = Intent.parseUri(String.format(template, Uri.encode(suggestion)), Intent.URI_INTENT_SCHEME);
						}
					} else {
						linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(suggestion));
					}

					// When no installed activity resolves the intent, the shortcut is still built,
					// with a null package and component and therefore no icon.
					ComponentName linkComponent = linkIntent.resolveActivity(context.getPackageManager());
					if (linkComponent != null) {
						componentName = linkComponent.flattenToShortString();
						packageName = linkComponent.getPackageName();
					} else {
						componentName = null;
						packageName = null;
					}

					// the suggestion shows the icon of the app that opens it
					iconUri = null;
					// The icon is the stored icon of the app that opens the suggestion, when that
					// app has a link in the store.
					if (!TextUtils.isEmpty(packageName)) {
						Link appLink = App.syncManager.get(packageName);
						if (appLink != null) iconUri = appLink.getIconUri();
					}

					label = suggestion;
					label = org.apache.commons.lang3.StringUtils.removeStart(label, "http://");
					label = org.apache.commons.lang3.StringUtils.removeStart(label, "https://");
					// The generated paralink string becomes the shortcut id, which getActionIntent
					// and recordLinkUse later rebuild into a ParaLink. A null result skips the
					// suggestion.
					String uriString = LinkGen.buildIntentParaLink(packageName, componentName, linkIntent, label, label);
					if (uriString == null) continue;

					SesameShortcut shortcut = new SesameShortcut();
					shortcut.id = uriString;
					shortcut.type = "suggestion";
					shortcut.packageName = packageName;
					shortcut.componentName = componentName;
					shortcut.plainLabel = label;
					shortcut.htmlLabel = label;
					shortcut.iconUri = iconUri;

					// A failure while building the relay intent drops only this suggestion, and
					// the shortcut is never added half-built.
					try {
						Intent launchIntent = BridgeUtils.createLinkRelayIntent(context, uriString, "open", true);
						shortcut.actions = new ShortcutAction[] {
							new ShortcutAction(shortcut.id, 0, "open", 0, null, null, launchIntent, true)
						};

						shortcuts.add(shortcut);

					} catch (Throwable e) {
						DebugLog.logStackTrace("ConnectImpl-v1", e);
					}

				} catch (Throwable e) {
					// The per-suggestion catch lets the remaining suggestions still be processed
					// after one fails.
					DebugLog.logStackTrace("ConnectImpl-v1", e);
				}
			}

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}

		return shortcuts;
	}

	/**
	 * Requires API level N_MR1 or later because it handles ShortcutInfo. The bundle carries three
	 * arrays matched by index: shortcuts, icons and intents. If either string array is missing or
	 * shorter than the shortcut array, the loop throws and nothing is saved. A parcelable that is
	 * not a ShortcutInfo makes Arrays.copyOf throw ArrayStoreException, which is also caught.
	 */
	public static void updateAppShortcuts(Context context, final String packageName, Bundle bundle) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
			if (bundle == null) return;

			// copies the objects into properly typed arrays
			Parcelable[] parcelableShortcuts = bundle.getParcelableArray("shortcuts");
			ShortcutInfo[] dynamicShortcuts = Arrays.copyOf(
				parcelableShortcuts,
				parcelableShortcuts.length,
				ShortcutInfo[].class
			);
			String[] dynamicIconUriStrings = bundle.getStringArray("icons");
			String[] dynamicIntentUriStrings = bundle.getStringArray("intents");

			List<Link> protoLinks = new ArrayList<>();
			for (int i = 0; i < dynamicShortcuts.length; i++) {
				ShortcutInfo dynamicShortcut = dynamicShortcuts[i];
				Uri dynamicIconUri = dynamicIconUriStrings[i] == null ? null : Uri.parse(dynamicIconUriStrings[i]);
				String dynamicIntentUri = dynamicIntentUriStrings[i];

				// Entries with no ShortcutInfo or no intent URI are skipped; a missing icon is
				// allowed and passed on as null.
				if (dynamicShortcut == null || TextUtils.isEmpty(dynamicIntentUri)) continue;
				Link.ShortcutInfoDeepLink dynamicShortcutLink = LinkGen.makeShortcutLink(dynamicShortcut, dynamicIconUri, dynamicIntentUri);
				if (dynamicShortcutLink != null) {
					protoLinks.add(dynamicShortcutLink);
				}
			}
			// retrieves existing shortcut links
			List<Link> existingLinks = App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_SHORTCUT_INFO);
			// With no package name, every stored shortcut-info link takes part in the merge.
			if (!TextUtils.isEmpty(packageName)) {
				// retain only links matching the targeted package
				Iterator<Link> existingLinkIterator = existingLinks.iterator();
				while (existingLinkIterator.hasNext()) {
					Link.ShortcutInfoDeepLink l = (Link.ShortcutInfoDeepLink) existingLinkIterator.next();
					if (l != null && TextUtils.equals(l.parentId, packageName)) continue; // keeps links matching the package name
					existingLinkIterator.remove(); // drops null links and links of other packages
				}
			}

			// merges the new shortcut links with the existing ones
			List<Link> linksToSave = new ArrayList<>();
			List<Link> newBackports = new ArrayList<>();
			// mergeLinks fills the two output lists: linksToSave holds the links to store, and
			// newBackports holds the links that are removed below.
			LinkUtils.mergeLinks(protoLinks, existingLinks, linksToSave, newBackports);

			// Each link is registered in its parent's childIds before it is stored. A link whose
			// parent AppMeta is missing is not saved at all.
			for (Link l : linksToSave) {
				// add merged/new links to app's childIds before saving the merged/new link
				Link.DeepLink linkWithBackport = (Link.ShortcutInfoDeepLink) l;
				Link.AppMeta appMeta = (Link.AppMeta) App.syncManager.get(linkWithBackport.parentId);
				if (appMeta == null) {
					continue;
				}
				appMeta.childIds.add(l.getId());
				App.syncManager.put(l);
			}
			// shortcuts the launcher no longer publishes for the package are dropped
			App.syncManager.removeAll(newBackports);
			newBackports = App.syncManager.gatherAllLinks(Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT);
			App.syncManager.putAll(newBackports);

			// Broadcasts are posted to the main thread. The first tells listeners the link data
			// changed, and the second asks for the store to be persisted; the extra names the
			// caller as the source.
			App.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
						.putExtra("ninja.sesame.app.extra.DATA", "SesameConnect.updateAppShortcuts"));
					App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
						.putExtra("ninja.sesame.app.extra.DATA", "SesameConnect.updateAppShortcuts"));
				}
			});

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}
	}

	/**
	 * The action string only labels the update task; every command starts the same update on the
	 * serial executor.
	 */
	public static void runLibraryCommand(Context context, String action) {
		try {
			AppLinkController.UpdateAsyncTask updateTask = new AppLinkController.UpdateAsyncTask("LibraryCommand:" + action);
			updateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}
	}

	/**
	 * Records that an action was used. A quick-search link is converted to a stored proto link
	 * when the quick_search_save_recents preference (default true) allows it and its parent
	 * AppMeta exists. The open is then recorded, and a search is also recorded when the action
	 * came from search. Finally the store is asked to persist on the main thread.
	 */
	public static void recordLinkUse(Context context, ShortcutAction action) {
		try {
			Link link = App.syncManager.get(action.shortcutId);
			if (link == null && Objects.equals(Uri.parse(action.shortcutId).getScheme(), "paralink")) {
				link = new Link.ParaLink(action.shortcutId);
			}
			if (link == null) return;

			if (link.getType() == Link.Type.PARA_LINK && PrefsUtils.getBooleanDefault("quick_search_save_recents", true)) {
				Link.ParaLink linkAsQuickSearch = (Link.ParaLink) link;
				// if this is a QuickSearch link, use (or create) an associated ProtoLink
				Link.AppMeta linkParent = (Link.AppMeta) App.syncManager.get(linkAsQuickSearch.parentId);
				if (linkParent != null) {
					// The proto link id is looked up first, so repeated uses of the same search
					// add to one stored link instead of creating duplicates.
					link = LinkGen.toProtoLink(linkAsQuickSearch, linkParent);
					Link existingLink = App.syncManager.get(link.getId());
					if (existingLink != null) { // link exists; update it
						link = existingLink;
					} else { // link doesn't exist; add it
						// A new proto link is added to its parent's childIds before being stored,
						// the same order updateAppShortcuts uses.
						linkParent.childIds.add(link.getId());
						App.syncManager.put(link);
					}
				}
			}

			LinkActions.recordOpen(link);
			if (action.isSearch) LinkActions.recordSearch(link);

			App.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
						.putExtra("ninja.sesame.app.extra.DATA", "LinkRelay"));
				}
			});

		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}
	}

	/**
	 * Usage statistics are refreshed only when usage stats access is granted; otherwise the method
	 * does nothing.
	 */
	public static void refreshIfNeeded(Context context) {
		try {
			if (PermissionUtils.hasUsageStatsAccess()) { // don't attempt if we don't have permission
				UsageStatsUpdater.update(context);
			}
		} catch (Throwable e) {
			DebugLog.logStackTrace("ConnectImpl-v1", e);
		}
	}
}
