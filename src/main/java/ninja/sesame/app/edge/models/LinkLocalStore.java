/*
 * Keeps an in-memory map of Link objects by id, held in a static ConcurrentHashMap that is saved
 * to and restored from linkData.json in app-private storage. init loads the saved map and sets
 * status. loadCommonLinks and loadLinkExtras merge bundled asset data into whatever is already
 * stored. Links form a two-level tree: AppMeta parents list child ids and deep links name a
 * parentId, so removal updates both sides. Per-link extra fields live in the shared static
 * linkExtras map.
 */
package ninja.sesame.app.edge.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import android.content.Intent;

import app.core.App;
import app.core.DebugLog;
import app.util.StringUtils;
import app.util.SystemUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;

public class LinkLocalStore {
	private static final String TAG = "LinkStore";
	/**
	 * Gson type for the whole map, used by both save and load so the file round-trips as a
	 * ConcurrentHashMap of Link.
	 */
	private static final Type linkMapType = new TypeToken<ConcurrentHashMap<String, Link>>() {}.getType();

	/** Extra fields of links by link id, from json/linkExtras.json. */
	public static final Map<String, Map<String, String>> linkExtras = new ConcurrentHashMap<>();

	/**
	 * Static, so every store instance shares the same links; loadFromFile replaces the map object
	 * itself.
	 */
	private static ConcurrentHashMap<String, Link> data = new ConcurrentHashMap<>();

	/** 0 until {@link #init} has loaded the saved links, then 1. */
	private volatile int status = 0;

	public int getStatus() {
		return status;
	}

	/** Loads the saved links into the store; App.initialize runs it once at start. */
	public void init(Context context) {
		loadFromFile();
		status = 1;
	}

	/**
	 * Unchecked cast: the subtype is not checked here, so a wrong type fails with
	 * ClassCastException at the caller's assignment. A missing id returns null.
	 */
	public <T extends Link> T get(String id) {
		return (T) data.get(id);
	}

	public void put(Link link) {
		data.put(link.getId(), link);
	}

	public void putAll(Collection<? extends Link> links) {
		for (Link link : links) {
			put(link);
		}
	}

	public <T extends Link> T getOrMake(String id, Link.Type type) {
		Link ret = data.get(id);
		if (ret == null) {
			// A new AppMeta treats the id as a package name for its label and launch-intent icon,
			// with a null icon when the package has no launch intent. A new Contact uses the id as
			// its lookup URI, with a placeholder label and face icon.
			ret = Link.makeNew(type);
			ret.id = id;


			// temporary data
			if (ret instanceof Link.AppMeta) {
				Link.AppMeta temp = (Link.AppMeta) ret;
				temp.displayLabel = SystemUtils.getAppLabel(temp.id);
				Intent launch = App.context.getPackageManager().getLaunchIntentForPackage(temp.id);
				temp.iconUri = launch == null ? null : SystemUtils.getIconUri(App.context.getPackageManager(), launch.getComponent());
			}
			else if (ret instanceof Link.Contact) {
				Link.Contact temp = (Link.Contact) ret;
				temp.lookupUri = id;
				temp.displayLabel = "New Contact";
				temp.iconUri = SystemUtils.resourceUri("ninja.sesame.app.edge", R.drawable.ic_contact_face);
			}

			data.put(ret.getId(), ret);
		}

		return (T) ret;
	}

	/**
	 * Counts links of the given type whose lastUsed differs from -1.
	 */
	public int countUsedLinks(Link.Type type) {
		int ct = 0;
		for (Link l : data.values()) {
			if (l.getType() != type) {
				continue;
			}

			if (l.lastUsed != -1L) {
				ct++;
			}
		}

		return ct;
	}

	/**
	 * Keeps input order and length; an unknown id adds a null element instead of being skipped.
	 */
	public <T extends Link> List<T> gatherLinks(Collection<String> linkIds) {
		List<T> ret = new ArrayList<>();
		for (String linkId : linkIds) {
			ret.add((T) data.get(linkId));
		}

		return ret;
	}

	public List<Link> gatherShallowLinks() {
		List<Link> ret = new ArrayList<>(data.values().size());
		for (Link l : data.values()) {
			if (!l.isDeepLink()) {
				ret.add(l);
			}
		}

		return ret;
	}

	/**
	 * With a parentId, returns the parent's existing children in childIds order when the parent is
	 * an AppMeta, and an empty list otherwise. With null, returns every deep link in the store.
	 */
	public <T extends Link> List<T> gatherDeepLinks(String parentId) {
		List<T> ret = new ArrayList<>();

		if (parentId != null) {
			Link parent = get(parentId);
			if (parent instanceof Link.AppMeta) {
				for (String childId : ((Link.AppMeta) parent).childIds) {
					// a child removed alone leaves its id behind in the parent
					Link child = get(childId);
					if (child != null) {
						ret.add((T) child);
					}
				}
			}
		}
		else {
			for (Link l : data.values()) {
				if (l.isDeepLink()) {
					ret.add((T) l);
				}
			}
		}

		return ret;
	}

	public List<Link> gatherAllLinks() {
		List<Link> ret = new ArrayList<>(data.values());
		return ret;
	}

	public <T extends Link> List<T> gatherAllLinks(Link.Type type) {
		List<T> ret = new ArrayList<>(data.values().size());
		for (Link l : data.values()) {
			if (l.getType() != type) {
				continue;
			}

			ret.add((T) l);
		}

		return ret;
	}

	/**
	 * Removes only this id; children and the parent's childIds entry stay.
	 */
	public boolean removeSolo(String linkId) {
		// remove the link
		Link removed = data.remove(linkId);
		return removed != null;
	}

	/**
	 * Removes a link together with its direct children and unhooks it from its parent's childIds.
	 * Only one level of children is followed, since each child goes through removeSolo.
	 */
	public boolean removeTree(String topId) {
		// cleanup refs to parent
		Link l = get(topId);
		if (l instanceof Link.DeepLink && ((Link.DeepLink) l).parentId != null) {
			Link parent = get(((Link.DeepLink) l).parentId);
			if (parent instanceof Link.AppMeta) {
				((Link.AppMeta) parent).childIds.remove(topId);
			}
		}

		// remove child nodes
		if (l instanceof Link.AppMeta && ((Link.AppMeta) l).childIds != null) {
			for (String childId : ((Link.AppMeta) l).childIds) {
				removeSolo(childId);
			}
		}

		return removeSolo(topId);
	}

	public boolean removeAllById(Collection<String> linkIds) {
		// Drops ids straight from the key set with no parent or child cleanup; returns true if any
		// id was present.
		boolean ret = data.keySet().removeAll(linkIds);
		return ret;
	}

	/**
	 * Each link goes through removeTree, so parent references and children are cleaned up too.
	 */
	public void removeAll(Collection<? extends Link> links) {
		for (Link l : links) {
			removeTree(l.getId());
		}
	}

	public int size() {
		return data.size();
	}

	public void saveToFile() {
		Context context = App.context;

		try {
			// The whole map is written as one JSON object in UTF-8; an IOException is only logged.
			String json = JsonFormatter.gson.toJson(data, linkMapType);

			String fileName = "linkData.json";
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(json.getBytes("UTF-8"));
			outputStream.close();
		}
		catch (IOException e) {
			DebugLog.dumpDebugData(TAG, "ERROR: could not save link data to linkData.json", e, "linkCount=" + data.size());
		}
	}

	public void loadFromFile() {
		Context context = App.context;

		boolean defaultFirstLinkDataLoad = true;
		SharedPreferences prefs = App.context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);

		String json = null;
		try {
			FileInputStream inputStream = context.openFileInput("linkData.json");
			json = StringUtils.readStream(inputStream);
			inputStream.close();
		}
		catch (Throwable t) {
			boolean isFileNotFound = t instanceof FileNotFoundException;
			// A missing file is logged only when the first-load flag is already false, while any
			// other read error is always logged. For example, a fresh install gives
			// FileNotFoundException with the flag still true, so nothing is logged.
			boolean isFirstLoad = isFileNotFound ? prefs.getBoolean("first_link_data_load", defaultFirstLinkDataLoad) : false;
			boolean isGenuinelyProblematicOutcome = isFileNotFound && !isFirstLoad || !isFileNotFound;
			if (!isGenuinelyProblematicOutcome) {
				// a missing file on the first load is expected
			}
			else {
				DebugLog.dumpDebugData(TAG, "ERROR: could not read link data from linkData.json", t, json, data);
			}
		}

		// The flag is cleared after every load attempt, so a missing file on any later load is
		// reported.
		prefs.edit().putBoolean("first_link_data_load", false).apply();

		if (json != null) {
			try {
				// This replaces the map wholesale. If parsing throws, the previous map stays and
				// the user sees a toast.
				data = JsonFormatter.gson.fromJson(json, linkMapType);
			}
			catch (Throwable t) {
				DebugLog.dumpDebugData(TAG, "ERROR: unable to deserialize saved json", t, json);

				String msg = "Unfortunately, Sesame had an error. Your apps list needs to be reset. The error has been reported.";
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		}

		// Gson returns null for empty input, so an empty map is substituted.
		if (data == null) {
			data = new ConcurrentHashMap<>();
		}

		// clear out bad data
		Set<String> badIds = new HashSet<>();
		// Bad ids are collected first and removed after the scan; dropped are nonce links, links
		// with a null id and deep links with no parent.
		for (String id : data.keySet()) {
			Link l = data.get(id);
			if (l == null) {
				badIds.add(id);
				continue;
			}

			if (l.getType() == Link.Type.NONCE_LINK) {
				badIds.add(id);
			}
			else if (l.getId() == null) {
				badIds.add(id);
			}
			else if (l.isDeepLink() && ((Link.DeepLink) l).parentId == null) {
				badIds.add(id);
			}
		}
		if (!badIds.isEmpty()) {
			DebugLog.logError(TAG, "WARN: removing %d links for bad data: %s", badIds.size(), badIds);

			for (String id : badIds) {
				removeTree(id);
			}
		}
	}

	public void loadCommonLinks() {
		String json = null;
		Set<String> commonLinkIds = new TreeSet<>();
		try {
			Type linkArrayType = new TypeToken<Link[]>() {}.getType();

			String fileName = "json/commonLinks.json";
			json = StringUtils.readAsset(App.context, fileName);

			Link[] links = JsonFormatter.gson.fromJson(json, linkArrayType);
			for (int i = 0; i < links.length; i++) {
				Link l = links[i];
				String parentId = l instanceof Link.DeepLink ? ((Link.DeepLink) l).parentId : null;
				// Top-level links are stored directly. A deep link is kept only if its parent is
				// already stored as an AppMeta; it then joins the parent's childIds and takes the
				// parent's icon. A deep link whose parent app is not in the store is skipped and
				// not recorded.
				if (parentId == null || parentId.isEmpty()) {
					put(l);
				}
				else {
					Link parent = get(parentId);
					if (!(parent instanceof Link.AppMeta)) {
						continue;
					}
					put(l);
					((Link.AppMeta) parent).childIds.add(l.getId());
					l.iconUri = parent.iconUri;
				}

				// Ids recorded here survive the cleanup below.
				commonLinkIds.add(l.getId());
			}

			DebugLog.logInfo("loaded %d common links", links.length);
		}
		catch (Throwable t) {
			DebugLog.dumpDebugData(TAG, "ERROR: could not read common links json from json/commonLinks.json", t, json, data);
		}

		// remove any old common links
		try {
			// Any stored id whose URI path starts with the segment "common" but was not loaded
			// just now is removed, and removing while iterating is allowed on a ConcurrentHashMap
			// key set. If the asset failed to load, the set is empty and every such link is
			// removed.
			for (String linkId : data.keySet()) {
				Uri uri = Uri.parse(linkId);
				List<String> path = uri.getPathSegments();
				if (path != null && !path.isEmpty() && path.get(0).equals("common")) {
					if (!commonLinkIds.contains(linkId)) {
						removeTree(linkId);
					}
				}
			}
		}
		catch (Throwable t) {
			DebugLog.dumpDebugData(TAG, "ERROR: could not read clean out old common links", t, json, data);
		}
	}

	/**
	 * Rebuilds linkExtras from the asset. Objects without "id" are skipped. Each map keeps
	 * every field, including id. A later entry with the same id replaces the earlier fields.
	 */
	public void loadLinkExtras() {
		String json = null;

		try {
			String fileName = "json/linkExtras.json";
			json = StringUtils.readAsset(App.context, fileName);

			JsonArray linkExtrasArray = (JsonArray) com.google.gson.JsonParser.parseString(json);

			LinkLocalStore.linkExtras.clear();
			for (int i = 0; i < linkExtrasArray.size(); i++) {
				JsonObject obj = linkExtrasArray.get(i).getAsJsonObject();
				if (!obj.has("id")) {
					continue;
				}

				String id = obj.get("id").getAsString();
				Map<String, String> linkExtras = LinkLocalStore.linkExtras.get(id);
				if (linkExtras == null) {
					linkExtras = new TreeMap<>();
					LinkLocalStore.linkExtras.put(id, linkExtras);
				}

				linkExtras.clear();

				for (Map.Entry<String, JsonElement> en : obj.entrySet()) {
					String key = en.getKey();
					// Array values are kept as their JSON text so searchLabels can be parsed back
					// with Gson below; other values go through getAsString.
					String value = en.getValue().isJsonArray() ? en.getValue().toString() : en.getValue().getAsString();
					linkExtras.put(key, value);
				}
			}

			DebugLog.logInfo("loaded %d link extras", LinkLocalStore.linkExtras.size());

			// apply special cases
			for (String linkId : LinkLocalStore.linkExtras.keySet()) {
				// Only links already in the store are touched.
				if (!data.containsKey(linkId)) {
					continue;
				}

				Link link = get(linkId);
				if (link == null) {
					continue;
				}

				Link deepLink = null;
				// For an AppMeta with a default component, that component's link is also looked up
				// through App.syncManager so it can receive the same labels.
				if (link.getType() == Link.Type.APP_META && ((Link.AppMeta) link).defaultComponent != null) {
					deepLink = App.syncManager.get(((Link.AppMeta) link).defaultComponent);
				}

				Map<String, String> extras = LinkLocalStore.linkExtras.get(linkId);

				// search labels
				if (extras.containsKey("searchLabels")) {
					String searchLabelJson = extras.get("searchLabels");
					String[] searchLabels = JsonFormatter.gson.fromJson(searchLabelJson, String[].class);
					// Labels are set on AppMeta links and static-intent deep links, and passed on
					// to the default component when it is a static-intent deep link.
					if (link.getType() == Link.Type.APP_META) {
						link.searchLabels = searchLabels;
					}
					if (link.getType() == Link.Type.DEEP_LINK_STATIC_INTENT) {
						((Link.StaticIntentDeepLink) link).searchLabels = searchLabels;
					}

					if (deepLink != null && deepLink.getType() == Link.Type.DEEP_LINK_STATIC_INTENT) {
						((Link.StaticIntentDeepLink) deepLink).searchLabels = searchLabels;
					}
				}
			}
		}
		catch (Throwable t) {
			DebugLog.dumpDebugData(TAG, "ERROR: could not read link extras json from json/linkExtras.json", t, json, data);
		}
	}

	public JsonElement getJson() {
		// Copying into a TreeMap makes the JSON keys come out sorted by id, giving stable output.
		TreeMap<String, Link> orderedData = new TreeMap<>(data);
		Type type = new TypeToken<TreeMap<String, Link>>() {}.getType();
		JsonElement ret = JsonFormatter.gson.toJsonTree(orderedData, type);
		return ret;
	}
}
