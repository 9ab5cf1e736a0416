package ninja.sesame.app.edge.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.google.a.i;
import com.google.a.l;
import com.google.a.o;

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

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.App;
import ninja.sesame.app.edge.Logger;
import ninja.sesame.app.edge.util.JsonUtil;
import ninja.sesame.app.edge.util.LinkIds;
import ninja.sesame.app.edge.util.AssetReader;
import ninja.sesame.app.edge.util.LinkLauncher;
import ninja.sesame.app.edge.LinkExtrasStore;

/**
 * Links live in a static concurrent map keyed by link id, so every instance shares the same data.
 * It is saved to linkData.json in private app storage.
 */
public class LinkLocalStore {
	private static ConcurrentHashMap<String, Link> data = new ConcurrentHashMap<>();

	/**
	 * The cast is unchecked, so a wrong T fails at the caller's assignment, not here. Returns null
	 * when the id is absent.
	 */
	public <T extends Link> T get(String id) {
		return (T) data.get(id);
	}

	public void put(Link link) {
		data.put(link.getId(), link);
	}

	/**
	 * A new App link gets its label and icon looked up by id. A new Contact uses the id as
	 * lookupUri and gets a placeholder label and face icon.
	 */
	public <T extends Link> T getOrMake(String id, Link.Type type) {
		Link ret = data.get(id);
		if (ret == null) {
			ret = Link.makeNew(type);
			ret.id = id;

			// temporary data
			if (ret instanceof Link.App) {
				Link.App temp = (Link.App) ret;
				temp.displayLabel = LinkLauncher.getAppLabel(temp.id);
				temp.iconUri = LinkLauncher.getAppIconUri(temp.id);
			}
			else if (ret instanceof Link.Contact) {
				Link.Contact temp = (Link.Contact) ret;
				temp.lookupUri = id;
				temp.displayLabel = "New Contact";
				temp.iconUri = LinkLauncher.getResourceUri("ninja.sesame.app.edge", R.drawable.ic_contact_face);
			}

			data.put(ret.getId(), ret);
		}

		return (T) ret;
	}

	/**
	 * A lastUsed of -1 marks a link as never used, so it is not counted.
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
	 * Missing ids add null entries, so positions match the order of linkIds.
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
	 * With a parentId, returns that parent's children in childIds order, or an empty list if the
	 * parent is absent. With null, returns every deep link.
	 */
	public <T extends Link> List<T> gatherDeepLinks(String parentId) {
		List<T> ret = new ArrayList<>();

		if (parentId != null) {
			Link.App parent = get(parentId);
			if (parent != null) {
				for (String childId : parent.childIds) {
					ret.add((T) get(childId));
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
	 * Removes only this entry. The parent's childIds and any children are left as they are.
	 */
	public boolean removeSolo(String linkId) {
		// remove the link
		Link removed = data.remove(linkId);
		return removed != null;
	}

	/**
	 * Unlinks the link from its parent, removes its direct children one level deep, then removes
	 * the link. Returns true only if topId itself was present.
	 */
	public boolean removeTree(String topId) {
		// cleanup refs to parent
		Link l = get(topId);
		if (l != null && l.parentId != null) {
			Link parent = get(l.parentId);
			if (parent != null) {
				parent.childIds.remove(topId);
			}
		}

		// remove child nodes
		if (l != null && l.childIds != null) {
			for (String childId : l.childIds) {
				removeSolo(childId);
			}
		}

		return removeSolo(topId);
	}

	/**
	 * Removes keys only, with no parent or child cleanup, unlike removeAll.
	 */
	public boolean removeAllById(Collection<String> linkIds) {
		boolean ret = data.keySet().removeAll(linkIds);
		return ret;
	}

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
			String json = JsonUtil.gson.b(data, JsonUtil.linkMapType);

			String fileName = "linkData.json";
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(json.getBytes("UTF-8"));
			outputStream.close();
		}
		catch (IOException e) {
			Logger.error("ERROR: could not save link data to linkData.json", e);
			Logger.log(AssetReader.describeError("ERROR: could not save link data to linkData.json", e, "linkCount=" + data.size()));
		}
	}

	public void loadFromFile() {
		Context context = App.context;

		boolean defaultFirstLinkDataLoad = true;
		SharedPreferences prefs = App.context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);

		String json = null;
		try {
			FileInputStream inputStream = context.openFileInput("linkData.json");
			json = AssetReader.readFully(inputStream);
			inputStream.close();
		}
		catch (Throwable t) {
			boolean isFileNotFound = t instanceof FileNotFoundException;
			boolean isFirstLoad = isFileNotFound ? prefs.getBoolean("first_link_data_load", defaultFirstLinkDataLoad) : false;
			// Logged unless the file is simply missing on the first load. A missing file on a
			// later load, or any other error, is always logged.
			boolean isGenuinelyProblematicOutcome = isFileNotFound && !isFirstLoad || !isFileNotFound;
			if (!isGenuinelyProblematicOutcome) {
				// a missing file on the first load is expected
			}
			else {
				Logger.error("ERROR: could not read link data from linkData.json");
				Logger.log(AssetReader.describeError("ERROR: could not read link data from linkData.json", t, json, data));
			}
		}

		// Cleared after every attempt, so only the very first run can have a silently missing
		// file.
		prefs.edit().putBoolean("first_link_data_load", false).apply();

		if (json != null) {
			try {
				// On a parse failure, data keeps its earlier contents and the user sees a toast.
				// Gson returns null for empty input, which is handled below.
				data = JsonUtil.gson.a(json, JsonUtil.linkMapType);
			}
			catch (Throwable t) {
				Logger.error("ERROR: unable to deserialize saved json");
				Logger.log(AssetReader.describeError("unable to deserialize saved json", t, json));

				String msg = "Unfortunately, Sesame had an error. Your apps list needs to be reset. The error has been reported.";
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		}

		if (data == null) {
			data = new ConcurrentHashMap<>();
		}

		// clear out bad data
		Set<String> badIds = new HashSet<>();
		// Drops null entries, nonce links, links without an id and deep links without a parent.
		// removeTree also removes their direct children.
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
			else if (l.isDeepLink() && l.parentId == null) {
				badIds.add(id);
			}
		}
		if (!badIds.isEmpty()) {
			Logger.error("WARN: removing %d links for bad data: %s", badIds.size(), badIds);

			for (String id : badIds) {
				removeTree(id);
			}
		}
	}

	/**
	 * Loads bundled common links. A child is kept only if its parent is already in the store, and
	 * it takes the parent's icon. Afterwards, stored links whose first path segment is "common"
	 * and that were not loaded this time are removed.
	 */
	public void loadCommonLinks() {
		String json = null;
		Set<String> commonLinkIds = new TreeSet<>();
		try {
			Type linkArrayType = new com.google.a.c.a_2<Link[]>() {}.getType();

			String fileName = "json/commonLinks.json";
			json = AssetReader.readAsset(fileName);

			Link[] links = JsonUtil.gson.a(json, linkArrayType);
			for (int i = 0; i < links.length; i++) {
				Link l = links[i];
				String parentId = l.parentId;
				if (parentId == null || parentId.isEmpty()) {
					put(l);
				}
				else {
					Link parent = get(parentId);
					if (parent == null) {
						continue;
					}
					put(l);
					parent.childIds.add(l.getId());
					l.iconUri = parent.iconUri;
				}

				commonLinkIds.add(l.getId());
			}

			Logger.log("loaded %d common links", links.length);
		}
		catch (Throwable t) {
			Logger.error("ERROR: could not read common links json from json/commonLinks.json");
			Logger.log(AssetReader.describeError("ERROR: could not read common links json from json/commonLinks.json", t, json, data));
		}

		// remove any old common links
		try {
			// Removing during iteration is allowed here because ConcurrentHashMap iterators are
			// weakly consistent.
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
			Logger.error("ERROR: could not read clean out old common links");
			Logger.log(AssetReader.describeError("ERROR: could not read clean out old common links", t, json, data));
		}
	}

	/**
	 * Rebuilds LinkExtrasStore from the asset. Objects without "id" are skipped. Each map keeps
	 * every field, including id. A later entry with the same id replaces the earlier fields.
	 */
	public void loadLinkExtras() {
		String json = null;

		try {
			String fileName = "json/linkExtras.json";
			json = AssetReader.readAsset(fileName);

			i linkExtrasArray = (i) JsonUtil.parser.a(json);

			LinkExtrasStore.linkExtras.clear();
			for (int i = 0; i < linkExtrasArray.a(); i++) {
				o obj = linkExtrasArray.a(i).l();
				if (!obj.a("id")) {
					continue;
				}

				String id = obj.b("id").c();
				Map<String, String> linkExtras = LinkExtrasStore.linkExtras.get(id);
				if (linkExtras == null) {
					linkExtras = new TreeMap<>();
					LinkExtrasStore.linkExtras.put(id, linkExtras);
				}

				linkExtras.clear();

				for (Map.Entry<String, l> en : obj.a()) {
					String key = en.getKey();
					String value = en.getValue().h() ? en.getValue().toString() : en.getValue().c();
					linkExtras.put(key, value);
				}
			}

			Logger.log("loaded %d link extras", LinkExtrasStore.linkExtras.size());

			// apply special cases
			for (String linkId : LinkExtrasStore.linkExtras.keySet()) {
				if (!data.containsKey(linkId)) {
					continue;
				}

				Link link = get(linkId);
				// Covers a link removed between the containsKey check and this get.
				if (link == null) {
					continue;
				}

				Link deepLink = null;
				if (link.getType() == Link.Type.APP_LINK) {
					String idSuffix = LinkIds.deepLinkIdFor(link.getId());
					deepLink = App.linkStore.get(idSuffix);
				}

				Map<String, String> extras = LinkExtrasStore.linkExtras.get(linkId);

				// search labels
				if (extras.containsKey("searchLabels")) {
					String searchLabelJson = extras.get("searchLabels");
					String[] searchLabels = JsonUtil.gson.a(searchLabelJson, String[].class);
					if (link.getType() == Link.Type.APP_LINK) {
						((Link.App) link).searchLabels = searchLabels;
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
			Logger.error("ERROR: could not read link extras json from json/linkExtras.json");
			Logger.log(AssetReader.describeError("ERROR: could not read link extras json from json/linkExtras.json", t, json, data));
		}
	}

	public l getJson() {
		// Copied into a TreeMap so the output is sorted by id and keeps a stable order.
		TreeMap<String, Link> orderedData = new TreeMap<>(data);
		Type type = new com.google.a.c.a_2<TreeMap<String, Link>>() {}.getType();
		l ret = JsonUtil.gson.a(orderedData, type);
		return ret;
	}
}
