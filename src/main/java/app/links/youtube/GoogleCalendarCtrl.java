/*
 * Keeps per-account Google Calendar settings in one preferences JSON string, keyed by account
 * name: a day window and a map of calendars, each with a label, colour and selected flag.
 * syncCalendars pages through the account's calendar list, merges it with the saved entries and
 * saves it. It then reloads the selected calendars and fetches their upcoming events. Each kept
 * event becomes a tinted-icon deep link under the calendar app's entry in App.syncManager, diffed
 * against the account's existing links. SyncTask runs that sync off the main thread and broadcasts
 * when it succeeds.
 */
package app.links.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.links.BitmapUtils;
import app.links.LinkUtils;

import app.background.HttpUtils;
import app.core.App;
import app.core.DebugLog;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;
import app.util.MurmurHash;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;

public class GoogleCalendarCtrl
{
	private static final String LCAT = "Google.CalendarCtrl";

	/**
	 * The single preference holds a JSON object mapping each account name to an object with
	 * "maxTimeDays" and "calendars".
	 */
	private static final String PREF_KEY_CALENDAR_API_SETTINGS = "google_calendar_api_settings";

	/**
	 * Compare {@link CalendarEntry} objects by {@link CalendarEntry#displayLabel}.
	 */
	public static final Comparator<CalendarEntry> labelComparator = new Comparator<CalendarEntry>()
	{
		@Override
		public int compare(CalendarEntry o, CalendarEntry o2)
		{
			// Null entries sort after non-null ones; StringUtils.compare in turn orders a null
			// displayLabel before any non-null label.
			if (o != null && o2 == null) return -1;
			if (o == null && o2 == null) return 0;
			if (o == null && o2 != null) return 1;
			return org.apache.commons.lang3.StringUtils.compare(o.displayLabel, o2.displayLabel);
		}
	};

	/**
	 * Returns the account's settings object. When the stored JSON parses but has no entry for
	 * accountName, get returns null and getAsJsonObject throws. In that case a default with
	 * maxTimeDays 60 and an empty "calendars" is written back. If the stored string itself fails
	 * to parse, json stays null, so the default is returned without being stored.
	 */
	private static JsonObject loadSettings(Context context, String accountName)
	{
		JsonObject json = null;
		try
		{
			json = JsonParser.parseString(PrefsUtils.getString2(context, PREF_KEY_CALENDAR_API_SETTINGS, "{}")).getAsJsonObject();
			return json.get(accountName).getAsJsonObject();
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
		}
		JsonObject def = new JsonObject();
		def.addProperty("maxTimeDays", 60);
		def.add("calendars", new JsonArray());
		if (json != null)
		{
			json.add(accountName, def);
			PrefsUtils.putString2(context, PREF_KEY_CALENDAR_API_SETTINGS, json.toString());
		}
		return def;
	}

	/**
	 * Results are keyed by the stored keys, which saveCalendars always sets to each entry's id,
	 * and come back sorted by the TreeMap. An entry missing a field ends the loop, and only the
	 * entries read before it are returned.
	 */
	public static Map<String, CalendarEntry> loadCalendars(Context context, String accountName)
	{
		Map<String, CalendarEntry> out = new TreeMap<>();
		try
		{
			JsonObject json = loadSettings(context, accountName);
			// The default settings use a JsonArray for "calendars", so getAsJsonObject throws here
			// and an empty map comes back until saveCalendars stores an object.
			json = json.get("calendars").getAsJsonObject();
			for (String key : json.keySet())
			{
				JsonObject jo = json.get(key).getAsJsonObject();
				CalendarEntry entry = new CalendarEntry();
				entry.id = jo.get("id").getAsString();
				entry.displayLabel = jo.get("displayLabel").getAsString();
				entry.color = jo.get("color").getAsInt();
				entry.isSelected = jo.get("isSelected").getAsBoolean();
				out.put(key, entry);
			}
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
		}
		return out;
	}

	/**
	 * Falls back to 60 when the settings lack an integer "maxTimeDays".
	 */
	public static int getMaxTimeDays(Context context, String accountId)
	{
		int out = 60;
		try
		{
			JsonObject json = loadSettings(context, accountId);
			out = json.get("maxTimeDays").getAsInt();
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
		}
		return out;
	}

	/**
	 * Replaces only this account's object inside the shared JSON. If the stored string cannot be
	 * parsed, the error is logged and nothing is written.
	 */
	private static void saveSettings(Context context, String accountName, JsonObject data)
	{
		try
		{
			JsonObject json = JsonParser.parseString(PrefsUtils.getString2(context, PREF_KEY_CALENDAR_API_SETTINGS, "{}")).getAsJsonObject();
			json.add(accountName, data);
			PrefsUtils.putString2(context, PREF_KEY_CALENDAR_API_SETTINGS, json.toString());
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
		}
	}

	/**
	 * Rebuilds the whole "calendars" object from the map, so calendars absent from the map are
	 * dropped from the settings. A null entry throws before anything is saved.
	 */
	public static void saveCalendars(Context context, String accountName, Map<String, CalendarEntry> map)
	{
		try
		{
			JsonObject json = new JsonObject();
			for (String key : map.keySet())
			{
				CalendarEntry entry = map.get(key);
				JsonObject jo = new JsonObject();
				jo.addProperty("id", entry.id);
				jo.addProperty("displayLabel", entry.displayLabel);
				jo.addProperty("color", entry.color);
				jo.addProperty("isSelected", entry.isSelected);
				// Entries are keyed by entry.id, not by the map's own keys.
				json.add(entry.id, jo);
			}
			JsonObject settings = loadSettings(context, accountName);
			settings.add("calendars", json);
			saveSettings(context, accountName, settings);
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
		}
	}

	public static void setMaxTimeDays(Context context, String accountName, int days)
	{
		try
		{
			JsonObject settings = loadSettings(context, accountName);
			settings.addProperty("maxTimeDays", days);
			saveSettings(context, accountName, settings);
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
		}
	}

	/**
	 * Save a single calendar entry in the preferences.
	 *
	 * @param context The context.
	 * @param accountName The account name for the settings.
	 * @param entry The entry.
	 */
	public static void saveCalendar(Context context, String accountName, CalendarEntry entry)
	{
		// Unlike saveCalendars, this adds or replaces one entry and keeps the others. It fails
		// while "calendars" is still the default JsonArray.
		try
		{
			JsonObject jo = new JsonObject();
			jo.addProperty("id", entry.id);
			jo.addProperty("displayLabel", entry.displayLabel);
			jo.addProperty("color", entry.color);
			jo.addProperty("isSelected", entry.isSelected);
			JsonObject json = loadSettings(context, accountName);
			json.get("calendars").getAsJsonObject().add(entry.id, jo);
			saveSettings(context, accountName, json);
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
		}
	}

	/**
	 * Sync Google Calendar app links to the database.
	 *
	 * @return True if successful, false otherwise.
	 */
	public static boolean syncCalendars(GoogleSignInAccount account, String accessToken)
	{
		try
		{
			// The calendar app's metadata is looked up by package name; its id becomes the parent
			// of every event link, and new link ids are added to its childIds.
			Link.AppMeta meta = (Link.AppMeta) App.syncManager.get("com.google.android.calendar");
			if (meta == null)
			{
				DebugLog.logError(LCAT, "Google Calendar is not installed");
				return false;
			}

			// ensure user has permitted the required scope
			if (!GoogleAuthController.hasScope(account, GoogleAuthController.CALENDAR_SCOPE))
			{
				DebugLog.logError(LCAT, "Google sign-in account does not have permission for scope " + GoogleAuthController.CALENDAR_SCOPE);
				return false;
			}

			final String accountName = account.getEmail();
			// accountId, not the raw email, forms the first path segment of every event deep link.
			final String accountId = GoogleAuthController.accountKey(accountName);

			// load the latest list of calendars; add them to the settings
			Map<String, CalendarEntry> savedCalendars = loadCalendars(App.context, accountName);
			Map<String, CalendarEntry> calToSave = new TreeMap<>();
			String nextPage = null;
			do
			{
				// The params are rebuilt on each pass, so at most one pageToken pair is ever
				// appended.
				String[] params = {
					"maxResults", "250",
					"minAccessRole", "reader",
					"fields", "nextPageToken,items(id,summary,backgroundColor)",
				};
				if (!TextUtils.isEmpty(nextPage))
				{
					params = ArrayUtils.addAll(params, new String[] {
						"pageToken", nextPage
					});
				}
				HttpUtils.HttpResponse response = HttpUtils.get(
					"https://www.googleapis.com/calendar/v3/users/me/calendarList",
					params,
					new String[] { "Authorization", "Bearer " + accessToken });
				if (response.failed)
				{
					if (response.statusCode == 404)
					{
						// A 404 leaves the loop without saving, so the previously stored calendar
						// list stays as it was.
						break;
					}
					DebugLog.logStackTrace(LCAT, response.error);
					return false;
				}
				JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
				nextPage = json.has("nextPageToken") ? json.get("nextPageToken").getAsString() : null;
				JsonArray items = json.getAsJsonArray("items");

				for (int i = 0; i < items.size(); i++)
				{
					JsonElement jcal = items.get(i);
					if (jcal == null || !jcal.isJsonObject())
					{
						continue;
					}
					json = jcal.getAsJsonObject();
					final String id = json.get("id").getAsString();
					final String displayLabel = json.get("summary").getAsString();
					// Color.parseColor throws on an unrecognised value, and that aborts the whole
					// sync through the outer catch.
					final int color = Color.parseColor(json.get("backgroundColor").getAsString());

					// A known calendar keeps its isSelected choice while its label and colour are
					// refreshed; a newly seen one starts selected.
					CalendarEntry entry = savedCalendars.get(id);
					if (entry != null)
					{
						entry.displayLabel = displayLabel;
						entry.color = color;
					}
					else
					{
						entry = new CalendarEntry();
						entry.id = id;
						entry.displayLabel = displayLabel;
						entry.color = color;
						entry.isSelected = true;
					}
					calToSave.put(id, entry);
				}
				// Saving happens only after the last page, so a failure on any page saves nothing.
				// Calendars no longer listed by the API are dropped from the settings.
				if (TextUtils.isEmpty(nextPage))
				{
					saveCalendars(App.context, accountName, calToSave);
				}
			} while (!TextUtils.isEmpty(nextPage));

			// aggregate the selected calendars
			List<CalendarInfo> calendars = new ArrayList<>();
			{
				// The list is read back from the preferences, so selection comes from what was
				// just saved. After a 404 it comes from the older stored list instead.
				Map<String, CalendarEntry> rc = loadCalendars(App.context, accountName);
				for (CalendarEntry entry : rc.values())
				{
					if (!entry.isSelected)
					{
						continue;
					}
					CalendarInfo calendar = new CalendarInfo();
					calendar.id = entry.id;
					calendar.color = entry.color;
					calendars.add(calendar);
				}
			}

			// query calendars and latest events
			final SimpleDateFormat parseLocal, parse;
			// Both patterns parse RFC 3339 offsets such as "+02:00"; the X zone pattern is only
			// used on API 24 and above.
			if (Build.VERSION.SDK_INT >= 24)
			{
				parseLocal = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssX", Locale.US);
			}
			else
			{
				parseLocal = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZZZZZ", Locale.US);
			}
			parse = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			final int maxTimeDays = getMaxTimeDays(App.context, accountName);
			final Date now = new Date();
			final Date max;
			{
				final Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				// A maxTimeDays of 60 sets max to 60 calendar days after now, and that bounds the
				// event query.
				cal.add(Calendar.DATE, maxTimeDays);
				max = cal.getTime();
			}
			final String timeMinString, timeMaxString;
			{
				final SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
				timeMinString = output.format(now);
				timeMaxString = output.format(max);
			}

			// a 404 on any calendar stops fetching events for the remaining calendars
			calendarLoop:
			for (CalendarInfo calendar : calendars)
			{
				// The calendar id is URI-encoded because it becomes a path segment of the events
				// URL.
				final String escapedId = Uri.encode(calendar.id);
				final String url = String.format(Locale.US, "https://www.googleapis.com/calendar/v3/calendars/%s/events", escapedId);
				String[] params = {
					"maxResults", "2500",
					"timeMin", timeMinString,
					"timeMax", timeMaxString,
					"orderBy", "startTime",
					"singleEvents", "true",
					"fields", "nextPageToken,items(id,recurringEventId,created,updated,summary,start,htmlLink)",
				};
				nextPage = null;
				// ids is per calendar. With singleEvents=true each recurring instance arrives
				// separately, so only the first instance of a series is kept. Because results are
				// ordered by startTime, that is the earliest instance in the window.
				Set<String> ids = new HashSet<>();
				List<EventInfo> events = calendar.events;
				do
				{
					// The base params are copied each page so that pageToken pairs never
					// accumulate in params.
					String[] query = Arrays.copyOf(params, params.length);
					if (!TextUtils.isEmpty(nextPage))
					{
						query = ArrayUtils.addAll(query, new String[] {
							"pageToken", nextPage
						});
					}
					HttpUtils.HttpResponse response = HttpUtils.get(
						url,
						query,
						new String[] { "Authorization", "Bearer " + accessToken });
					if (response.failed)
					{
						if (response.statusCode == 404)
						{
							break calendarLoop;
						}
						DebugLog.logStackTrace(LCAT, response.error);
						return false;
					}
					JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
					nextPage = json.has("nextPageToken") ? json.get("nextPageToken").getAsString() : null;
					JsonArray items = json.getAsJsonArray("items");
					for (int i = 0; i < items.size(); i++)
					{
						// The per-event try means an event that fails to parse, for example one
						// without a "start" object, is logged and skipped without ending the
						// calendar.
						try
						{
							JsonElement jevent = items.get(i);
							if (jevent == null || !jevent.isJsonObject())
							{
								continue;
							}
							json = jevent.getAsJsonObject();

							final String id = JsonFormatter.getString(json, "id", null);
							String rid = JsonFormatter.getString(json, "recurringEventId", null);
							JsonObject start = json.getAsJsonObject("start");
							String created = JsonFormatter.getString(json, "created", null);
							String updated = JsonFormatter.getString(json, "updated", null);
							String summary = JsonFormatter.getString(json, "summary", null);
							String htmlLink = JsonFormatter.getString(json, "htmlLink", null);

							if (!TextUtils.isEmpty(rid))
							{
								if (ids.contains(rid))
								{
									continue;
								}
								ids.add(rid);
							}
							else
							{
								// A non-recurring event is identified by its own id; a recurring
								// one by its series id, so the link stays stable as the next
								// instance changes.
								rid = id;
							}

							if (TextUtils.isEmpty(rid))
							{
								continue;
							}
							if (TextUtils.isEmpty(summary))
							{
								continue;
							}
							if (TextUtils.isEmpty(htmlLink))
							{
								continue;
							}

							long startTime = -1;
							if (start.has("dateTime"))
							{
								startTime = parseLocal.parse(start.get("dateTime").getAsString()).getTime();
							}
							else if (start.has("date"))
							{
								// An all-day "date" is parsed as midnight in the device's default
								// time zone.
								startTime = parse.parse(start.get("date").getAsString()).getTime();
							}

							long endTime = -1;
							if (startTime != -1)
							{
								// endTime comes from the "updated" timestamp, or from "created"
								// when that is missing, and stays -1 when both are. The trailing
								// ".123Z" is rewritten first, so "T10:15:30.123Z" becomes
								// "T10:15:30+00:00" to match parseLocal.
								if (!TextUtils.isEmpty(updated)) endTime = parseLocal.parse(updated.replaceFirst("\\.[0-9]{3}Z$", "+00:00")).getTime();
								else if (!TextUtils.isEmpty(created)) endTime = parseLocal.parse(created.replaceFirst("\\.[0-9]{3}Z$", "+00:00")).getTime();
							}
							else
							{
								DebugLog.logError(LCAT, "unable to get start time from %s", start);
								continue;
							}

							EventInfo event = new EventInfo();
							event.id = rid;
							event.title = summary;
							event.link = htmlLink;
							event.startTime = startTime;
							event.endTime = endTime;
							events.add(event);
						}
						catch (Throwable error)
						{
							DebugLog.logStackTrace(LCAT, error);
						}
					}
				} while (!TextUtils.isEmpty(nextPage));
			}

			// convert data to links
			final List<Link> links = new ArrayList<>();
			{
				// get the default calendar icon
				final Resources resources = App.context.getResources();
				final Uri defaultIcon = BitmapUtils.drawableUri(R.drawable.ic_event);
				final float outerIconSize = resources.getDimension(R.dimen.omni_defaultIcon_outerIconSize);
				final float innerIconSize = resources.getDimension(R.dimen.omni_defaultIcon_innerIconSize);
				final Bitmap iconShape = BitmapUtils.loadBitmap(App.context,
					SystemUtils.resourceUri("ninja.sesame.app.edge", R.drawable.bg_circle_white));
				final Drawable iconEvent = ResourcesCompat.getDrawable(resources, R.drawable.ic_event, null);
				final Rect iconEventBounds = BitmapUtils.getInnerBounds(outerIconSize, innerIconSize);

				// convert to links
				final SimpleDateFormat format = new SimpleDateFormat("MMM dd", Locale.getDefault());
				final Date date = new Date();
				for (CalendarInfo calendar : calendars)
				{
					// make a calendar path
					int calHash = MurmurHash.murmurHash3(calendar.id, 0, calendar.id.length(), 0);
					// calHash is written as four big-endian bytes and passed to bytesToHex, so it
					// yields the same path segment for the same calendar id on every sync.
					final String calPath = "cal_" + StringUtils.bytesToHex(ByteBuffer.allocate(4).putInt(calHash).array());

					// loop over events
					for (EventInfo event : calendar.events)
					{
						String uri = new Uri.Builder()
							.scheme("deeplink")
							.authority("com.google.android.calendar")
							.path(accountId)
							.appendPath("content")
							.appendPath(calPath)
							.appendPath("event")
							.appendPath(event.id)
							.fragment(event.title)
							.build()
							.toString();
						// One Date instance is reused and reset for each event before formatting
						// its label.
						date.setTime(event.startTime);
						String displayLabel = format.format(date) + ": " + event.title;
						Uri icon = defaultIcon;
						// Without a usable colour or bitmap resources, the event keeps the shared
						// default icon URI.
						if (calendar.color != -1 && iconShape != null && iconEvent != null)
						{
							// The white circle is copied so that the shared iconShape is never
							// drawn on.
							Bitmap tmp = iconShape.copy(Bitmap.Config.ARGB_8888, true);
							Canvas canvas = new Canvas(tmp);
							// mutate keeps the colour filter from affecting other users of the
							// ic_event drawable. Bounds and filter are reset for every event, so
							// the single mutated instance can be reused.
							Drawable layerEvent = iconEvent.mutate();
							layerEvent.setBounds(iconEventBounds);
							// SRC_IN paints the glyph's opaque pixels in the calendar colour and
							// leaves the rest transparent.
							layerEvent.setColorFilter(new PorterDuffColorFilter(calendar.color, PorterDuff.Mode.SRC_IN));
							layerEvent.draw(canvas);
							icon = BitmapUtils.saveIcon(App.context, uri, tmp);
						}
						// Opening the event's htmlLink is restricted to the calendar app's
						// package, in a fresh task.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.link));
						intent.setPackage("com.google.android.calendar");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(uri);
						link.parentId = meta.getId();
						link.displayLabel = displayLabel;
						link.iconUri = icon;
						link.intentUri = StringUtils.intentToString(intent);
						links.add(link);
					}
				}
			}

			// merge the new links with the existing children into links to insert and links to remove
			final List<Link.DeepLink> oldLinks = GoogleAuthController.getAccountLinks(accountName, "com.google.android.calendar");
			List<Link> insert = new ArrayList<>(), remove = new ArrayList<>();
			// mergeLinks splits the links into ones to insert and ones to remove, using the new
			// links and the account's current calendar children.
			LinkUtils.mergeLinks(links, oldLinks, insert, remove);

			// apply changes
			for (Link link : insert)
			{
				// Each inserted link is registered as a child of the calendar app's metadata
				// before it is stored.
				meta.childIds.add(link.getId());
				App.syncManager.put(link);
			}
			App.syncManager.removeAll(remove);
		}
		catch (Throwable error)
		{
			DebugLog.logStackTrace(LCAT, error);
			return false;
		}
		return true;
	}

	/**
	 * Holds a selected calendar's id and colour and collects its fetched events; the events list
	 * is filled in place through a shared reference.
	 */
	private static class CalendarInfo
	{
		public String id;
		public int color;
		public List<EventInfo> events = new ArrayList<>();
	}

	private static class EventInfo
	{
		public String id;
		public String title;
		public String link;
		/**
		 * Times are epoch milliseconds; endTime is -1 when the event had neither an updated nor a
		 * created timestamp.
		 */
		public long startTime;
		public long endTime;
	}

	/**
	 * Runs syncCalendars on a background thread; the result is handled in onPostExecute on the
	 * main thread.
	 */
	public static class SyncTask extends AsyncTask<Void, Void, Boolean>
	{
		private final GoogleSignInAccount account;
		private final String accessToken;

		public SyncTask(GoogleSignInAccount account, String accessToken)
		{
			this.account = account;
			this.accessToken = accessToken;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return syncCalendars(account, accessToken);
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// syncCalendars always returns a non-null Boolean, so unboxing it here is fine. On
			// failure nothing is broadcast.
			if (success)
			{
				// The first broadcast tells listeners the link data changed, and the second asks
				// for it to be persisted; both carry LCAT as their extra.
				App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
					.putExtra("ninja.sesame.app.extra.DATA", LCAT));
				App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
					.putExtra("ninja.sesame.app.extra.DATA", LCAT));
			}
		}
	}

	/**
	 * One persisted calendar record as it is stored under the account's "calendars" object.
	 */
	public static class CalendarEntry
	{
		public String id;
		public String displayLabel;
		/**
		 * An ARGB colour as produced by Color.parseColor from the API's backgroundColor.
		 */
		public int color;
		public boolean isSelected;
	}
}
