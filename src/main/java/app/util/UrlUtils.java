/*
 * URL helpers that check and repair http(s) URLs and build view-intent and deeplink URIs.
 * SiteIconsOnComplete parses an icon service's JSON reply, stores the chosen icon on a Link, and
 * then broadcasts that data must be saved and that links changed.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;

import ninja.sesame.app.edge.models.Link;

import app.background.HttpUtils;
import app.core.App;
import app.core.DebugLog;
import org.apache.commons.validator.routines.UrlValidator;

public class UrlUtils {
	private static final UrlValidator httpSchemes = new UrlValidator(new String[]{"http", "https"});

	public static String withHttpScheme(String url) {
		if(isHttpUrl(url)) return url;
		final String test = "http://" + url;
		if(isHttpUrl(test)) return test;
		return null;
	}

	public static boolean isHttpUrl(String uri) {
		return httpSchemes.isValid(uri);
	}

	/**
	 * Serialises an ACTION_VIEW intent aimed at the given package into an "intent:" URI string
	 * that parseIntent-style parsing can read back.
	 */
	public static String buildViewIntentUri(@NonNull String url, String pkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(pkg);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent.toUri(Intent.URI_INTENT_SCHEME);
	}

	public static Uri buildDeeplinkUri(String protocol, String url) {
		return new Uri.Builder().scheme("deeplink")
			.authority(protocol)
			.appendPath("user")
			.appendPath("url")
			.fragment(url)
			.build();
	}

	/**
	 * Fills link.iconUri from the reply. It reads result, responseCode and url from the base
	 * callback, which must be set before run is called.
	 */
	public static class SiteIconsOnComplete extends HttpUtils.ResultCallback {
		private final Link link;

		public SiteIconsOnComplete(Link link) {
			this.link = link;
		}

		@Override
		public void run() {
			try {
				if(TextUtils.isEmpty(result)) {
					DebugLog.logError("SiteIconsOnComplete", "UrlUtils.SiteIconsOnComplete: got empty response from server: responseCode=%d", responseCode);
					return;
				}

				final JsonObject o = JsonParser.parseString(result).getAsJsonObject();
				String status = o.has("status") ? o.get("status").getAsString() : null;
				String err = o.has("error") ? o.get("error").getAsString() : null;
				JsonArray icons = o.has("icons") ? o.get("icons").getAsJsonArray() : null;

				// Rejects the reply unless status is exactly "ok", error is empty and an icons
				// array is present.
				if(!Objects.equals(status, "ok") || !TextUtils.isEmpty(err) || (icons == null)) {
					DebugLog.logError("SiteIconsOnComplete", "UrlUtils.SiteIconsOnComplete: server returned bad status=%s; error=%s", status, err);
					return;
				} else if(icons.size() == 0) {
					DebugLog.logError("SiteIconsOnComplete", "UrlUtils.SiteIconsOnComplete: no icons returned for url=%s", url);
					return;
				}

				String iconUrl = null;
				// Scans from the last icon back to the first and stops at the first one with a
				// non-empty "url". iconUrl keeps the last value seen, so it may be empty or null
				// when no entry has a URL.
				for(int i = icons.size() - 1;i >= 0;i--) {
					JsonElement tmp = icons.get(i);
					if((tmp != null) && tmp.isJsonObject()) {
						JsonObject json = tmp.getAsJsonObject();
						String tmp2 = (json.has("url") ? json.get("url").getAsString() : null);
						iconUrl = tmp2;
						if(!TextUtils.isEmpty(tmp2)) {
							break;
						}
					}
				}

				link.iconUri = Uri.parse(iconUrl);

				// now save the data
				App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA").putExtra("ninja.sesame.app.extra.DATA", "UrlUtils.urlLinkCreated"));
				App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "UrlUtils.urlLinkCreated"));
			} catch(Throwable t) {
				DebugLog.logError("SiteIconsOnComplete", "UrlUtils.SiteIconsOnComplete: failed to process server response");
				DebugLog.logStackTrace("SiteIconsOnComplete", t);
			}
		}
	}
}
