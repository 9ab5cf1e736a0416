/*
 * Turns the Twitch channels an account follows into launcher deep links. A sign-in activity is
 * started for a result, and its authorization code goes to exchangeCodeForTokenAndFetchAll_async.
 * On a network coroutine that method trades the code for tokens through fetchAccessToken, which
 * stores them as JSON in preferences, and then runs updateLinks. updateLinks reads the token
 * through getAccessToken, refreshing it when it has expired, and lists the account's users. It
 * then pages through each user's follows, adds profile images in batches and merges the resulting
 * links into the sync manager. The stored auth JSON and the saved user list are the state shared
 * between calls.
 */
package app.twitch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.background.HttpUtils
import app.core.App
import app.core.DebugLog
import app.links.LinkUtils
import app.util.PrefsUtils
import app.util.StringUtils
import ninja.sesame.app.edge.apps.twitch.TwitchAuthActivity
import app.util.asString
import app.util.optStringOrNull
import kotlinx.coroutines.launch
import ninja.sesame.app.edge.R
import ninja.sesame.app.edge.models.Link
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

object TwitchController {
	/**
	 * Starts the sign-in activity with the caller's request code; a launch failure is only logged,
	 * so the caller then gets no result.
	 */
	@JvmStatic
	fun startAuthActivity(act: Activity, requestCode: Int) {
		try {
			act.startActivityForResult(Intent(act, TwitchAuthActivity::class.java), requestCode)
		} catch (ex: Throwable) {
			DebugLog.logStackTrace("TwitchCtrl", ex)
		}
	}

	/**
	 * Returns true only when every request succeeds and the merge has run; each earlier failure
	 * returns false before any link is put into the sync manager.
	 */
	@JvmStatic
	fun updateLinks(): Boolean {
		try {
			// The Twitch app's metadata entry is required: its id becomes each link's parent, and
			// its childIds list receives the ids of new links.
			val appMeta = App.syncManager.get("tv.twitch.android.app") as Link.AppMeta? ?: run {
				DebugLog.logError("TwitchCtrl", "Twitch app not installed, cancelling update")
				return false
			}
			val accessToken = getAccessToken(false)
			if (accessToken.isNullOrBlank()) {
				DebugLog.logError("TwitchCtrl", "Unable to get Twitch access token, cancelling update")
				return false
			}
			// Alternating header names and values; Helix requests need both the client id and the
			// bearer token.
			val authHeaders = arrayOf(
				"Client-ID", "YOUR_TWITCH_CLIENT_ID",
				"Authorization", "Bearer $accessToken")

			val follows = ArrayList<FollowInfoPack>()
			run {
				// Get user IDs for this account
				val userIds = run {
					val resp = HttpUtils.get("https://api.twitch.tv/helix/users", null, authHeaders)
					// On success the fresh list replaces the saved one; on failure the list saved
					// by an earlier run is used, so follows can still be fetched.
					if (!resp.failed) {
						val json = JSONObject(resp.body)
						val data = json.getJSONArray("data")
						val users = ArrayList<UserInfoPack>()
						for (i in 0 until data.length()) {
							try {
								val j = data.getJSONObject(i)
								val userId = UserInfoPack()
								userId.userId = j.optString("id")
								// Users without an id are dropped, since the id is sent as from_id
								// below.
								if (userId.userId.isNullOrBlank()) {
									continue
								}
								userId.login = j.optString("login")
								userId.displayName = j.optString("display_name")
								userId.iconUrl = j.optString("profile_image_url")

								users.add(userId)
							} catch (ex: Throwable) {
								DebugLog.logStackTrace("TwitchCtrl", ex)
							}
						}

						saveUsers(users)
						users
					} else {
						DebugLog.logStackTrace("TwitchCtrl", resp.error)
						loadUsers()
					}
				}
				// An empty response with nothing saved ends the update with false.
				if (userIds.isNullOrEmpty()) {
					return false
				}

				for (user in userIds) {
					if (user.userId.isNullOrBlank()) {
						continue
					}
					val currentUserFollows = ArrayList<FollowInfoPack>()
					var pageCursor: String? = null
					// Each page holds up to 100 follows, and the loop runs until the response has
					// no cursor or a blank one. A failed page aborts the whole update rather than
					// keeping partial results.
					while (true) {
						val queryParams = if (pageCursor.isNullOrBlank()) {
							arrayOf("first", 100.asString(), "from_id", user.userId)
						} else {
							arrayOf("first", 100.asString(), "from_id", user.userId, "after", pageCursor)
						}
						val resp = HttpUtils.get("https://api.twitch.tv/helix/users/follows", queryParams, authHeaders)
						if (resp.failed) {
							DebugLog.logStackTrace("TwitchCtrl", resp.error)
							return false
						}

						val json = JSONObject(resp.body)
						val followedChannelCount = json.optInt("total", -1)
						val paginationMeta = json.optJSONObject("pagination")
						pageCursor = paginationMeta?.optString("cursor")

						val data = json.getJSONArray("data")
						for (i in 0 until data.length()) {
							try {
								val j = data.getJSONObject(i)
								// Entries missing to_id, to_login or to_name are skipped. A
								// missing or unparseable followed_at makes Instant.parse throw,
								// which yields -1.
								val id = j.optStringOrNull("to_id") ?: continue
								val login = j.optStringOrNull("to_login") ?: continue
								val displayLabel = j.optStringOrNull("to_name") ?: continue
								val followedOn = j.optStringOrNull("followed_at").let {
									try {
										Instant.parse(it).toEpochMilli()
									} catch (ex: Throwable) {
										-1L
									}
								}
								val followInfo = FollowInfoPack(
									id = id,
									type = "channel",
									login = login,
									displayLabel = displayLabel,
									followedOn = followedOn,
									dataUri = "twitch://stream/$login")

								currentUserFollows.add(followInfo)
							} catch (ex: Throwable) {
								DebugLog.logStackTrace("TwitchCtrl", ex)
							}
						}

						if (!pageCursor.isNullOrBlank()) {
							continue
						}

						break
					}
					// Follows are added only after all of a user's pages load; a channel followed
					// by two users appears twice.
					follows.addAll(currentUserFollows)
				}
			}

			// With 250 follows, chunked(100) gives batches of 100, 100 and 50, each sent as one
			// users request that repeats the id parameter once per follow. id is non-null here
			// because entries without to_id were skipped.
			for (followBatch in follows.chunked(100)) {
				val idQueryList = ArrayList<String>()
				for (follow in followBatch) {
					idQueryList.add("id")
					idQueryList.add(follow.id!!)
				}

				val resp = HttpUtils.get("https://api.twitch.tv/helix/users", idQueryList.toTypedArray(), authHeaders)
				if (resp.failed) {
					DebugLog.logStackTrace("TwitchCtrl", resp.error)
					return false
				}
				val json = JSONObject(resp.body)
				val data = json.getJSONArray("data")
				for (i in 0 until data.length()) {
					try {
						val j = data.getJSONObject(i)
						val userId = j.optString("id")
						if (userId.isNullOrBlank()) {
							continue
						}
						val profileImg = j.optString("profile_image_url")
						// Matches each returned record to its follow by id; a follow with no
						// matching record keeps a null iconUri.
						for (follow in followBatch) {
							if (follow.id == userId) {
								follow.iconUri = profileImg
								break
							}
						}
					} catch (ex: Throwable) {
						DebugLog.logStackTrace("TwitchCtrl", ex)
					}
				}
				// Turns blank strings returned by optString into null, so link building handles
				// only one form of "no icon".
				for (follow in followBatch) {
					if (follow.iconUri.isNullOrBlank()) {
						follow.iconUri = null
					}
				}
			}

			val linksFromData = ArrayList<Link>()
			// Convert followed streams into Links
			for (follow in follows) {
				val linkId = Uri.Builder()
					.scheme("deeplink")
					.authority("tv.twitch.android.app")
					.appendPath("content")
					.appendPath(follow.type)
					.appendPath(follow.login)
					.appendPath(follow.id)
					.fragment(follow.displayLabel)
					.build()
					.toString()
				// Using CLEAR_TASK together with NEW_TASK opens the stream in a fresh Twitch task.
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(follow.dataUri))
					.setPackage("tv.twitch.android.app")
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

				val link = Link.StaticIntentDeepLink(linkId)
				link.parentId = appMeta.id
				link.displayLabel = follow.displayLabel
				link.iconUri = if (follow.iconUri.isNullOrBlank()) null else Uri.parse(follow.iconUri)
				link.intentUri = StringUtils.intentToString(intent)
				// lastUsed holds the follow time in epoch millis, or -1 when that time is unknown.
				link.lastUsed = follow.followedOn ?: -1L
				linksFromData.add(link)
			}

			// Drops null entries and APP_COMPONENT links, so only deep links take part in the
			// merge and the app's component links are never in the remove list.
			val linksFromCache = App.syncManager.gatherDeepLinks<Link.DeepLink>("tv.twitch.android.app")
			val cacheIterator = linksFromCache.iterator()
			while (cacheIterator.hasNext()) {
				val link = cacheIterator.next()
				if (link == null || link.type == Link.Type.APP_COMPONENT) {
					cacheIterator.remove()
				}
			}

			val linksToAdd = ArrayList<Link>()
			val linksToRemove = ArrayList<Link>()
			// mergeLinks fills the add and remove lists. Each new link is registered as a child of
			// the app entry before it is stored.
			LinkUtils.mergeLinks(linksFromData, linksFromCache, linksToAdd, linksToRemove)
			for (link in linksToAdd) {
				appMeta.childIds.add(link.id)
				App.syncManager.put(link)
			}
			App.syncManager.removeAll(linksToRemove)

			return true
		} catch (ex: Throwable) {
			DebugLog.logStackTrace("TwitchCtrl", ex)
			return false
		}
	}

	/**
	 * Runs on networkExecutor, and toasts are posted to coroMain because Toast needs the main
	 * thread. Both broadcasts are sent whatever updateLinks returns.
	 */
	fun exchangeCodeForTokenAndFetchAll_async(code: String) {
		App.networkExecutor.launch {
			if (fetchAccessToken("code", code)) {
				App.coroMain.launch {
					Toast.makeText(App.context, R.string.settings_perms_twitchAddingShortcutsToast, Toast.LENGTH_SHORT).show()
				}
				updateLinks()
				App.broadcastManager.sendBroadcast(Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "Twitch data updated"))
				App.broadcastManager.sendBroadcast(Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA").putExtra("ninja.sesame.app.extra.DATA", "TwitchCtrl"))
			} else {
				App.coroMain.launch {
					Toast.makeText(App.context, R.string.settings_perms_twitchSignInErrorToast, Toast.LENGTH_SHORT).show()
				}
			}
		}
	}

	/**
	 * Refreshes the token when forced, when it is absent or when the time is past expiresOn. A
	 * missing expiresOn defaults to -1 and therefore counts as expired. With no refresh token, the
	 * stored auth is cleared and null is returned. After a refresh the token is read back from
	 * preferences, because fetchAccessToken stores the token and returns only success.
	 */
	fun getAccessToken(forceRefresh: Boolean): String? {
		try {
			var authObj = JSONObject(PrefsUtils.getStringDefault("twitch_auth_granted", "{}"))
			var accessToken = authObj.optStringOrNull("accessToken")
			val refreshToken = authObj.optStringOrNull("refreshToken")
			val expiresOn = authObj.optLong("expiresOn", -1L)
			val isExpired = System.currentTimeMillis() > expiresOn
			if (forceRefresh || accessToken.isNullOrBlank() || isExpired) {
				if (refreshToken.isNullOrBlank()) {
					PrefsUtils.putString2(App.context, "twitch_auth_granted", null)
					return null
				} else {
					if (!fetchAccessToken("refresh_token", refreshToken!!)) {
						return null
					}

					authObj = JSONObject(PrefsUtils.getStringDefault("twitch_auth_granted", "{}"))
					accessToken = authObj.optStringOrNull("accessToken")
				}
			}
			return accessToken
		} catch (ex: Throwable) {
			DebugLog.logStackTrace("TwitchCtrl", ex)
			return null
		}
	}

	/**
	 * tokenType is the form field name, either "code" or "refresh_token", and its value is the
	 * grant. The response must carry status "ok" along with both tokens and expiresIn; a missing
	 * field throws and yields false.
	 */
	private fun fetchAccessToken(tokenType: String, tokenValue: String): Boolean {
		val now = System.currentTimeMillis()
		try {
			val resp = HttpUtils.postForm(
				"https://acme.example/app/auth/twitch",
				null,
				null,
				arrayOf(tokenType, tokenValue))
			if (resp.failed) {
				DebugLog.logStackTrace("TwitchCtrl", resp.error)
				return false
			}

			val json = JSONObject(resp.body)
			if (json.optString("status") != "ok") {
				DebugLog.logError("TwitchCtrl", "Acme Server encountered an error when exchanging a token for Twitch authentication")
				return false
			}

			val accessToken = json.getString("accessToken")
			val refreshToken = json.getString("refreshToken")
			// now is taken before the request. If expiresIn is 3600, the duration is 3,600,000 ms
			// and expiresOn is now + 3,300,000.
			val expirationDuration = json.getInt("expiresIn") * 1000L
			val expiresOn = now + expirationDuration - 300000L // 5 minutes before the reported expiry

			val authObj = JSONObject()
			authObj.put("accessToken", accessToken)
			authObj.put("refreshToken", refreshToken)
			authObj.put("expiresOn", expiresOn)
			val authStr = authObj.toString()
			PrefsUtils.putStringDefault("twitch_auth_granted", authStr)
			return true
		} catch (ex: Throwable) {
			DebugLog.logStackTrace("TwitchCtrl", ex)
			return false
		}
	}

	/**
	 * Returns null when nothing is saved or on any parse error; each entry needs userId and login,
	 * or the whole load fails.
	 */
	private fun loadUsers(): List<UserInfoPack>? {
		try {
			val str = PrefsUtils.getStringDefault("twitch_user_data", null)
			if (str.isNullOrBlank()) {
				return null
			}

			val data = ArrayList<UserInfoPack>()
			val json = JSONArray(str)
			for (i in 0 until json.length()) {
				val j = json.getJSONObject(i)
				val obj = UserInfoPack().apply {
					userId = j.getString("userId")
					login = j.getString("login")
					displayName = j.optString("displayName")
					iconUrl = j.optString("iconUrl") }
				data.add(obj)
			}
			return data
		} catch (ex: Throwable) {
			return null
		}
	}

	/**
	 * A null or empty list clears the saved value. Errors are swallowed, so a failed save leaves
	 * the previous data in place.
	 */
	private fun saveUsers(users: List<UserInfoPack>?) {
		try {
			if (users.isNullOrEmpty()) {
				PrefsUtils.putStringDefault("twitch_user_data", null)
				return
			}

			val json = JSONArray()
			for (user in users) {
				val j = JSONObject()
				j.put("userId", user.userId)
				j.put("login", user.login)
				j.put("displayName", user.displayName)
				j.put("iconUrl", user.iconUrl)
				json.put(j)
			}

			PrefsUtils.putStringDefault("twitch_user_data", json.toString())
		} catch (ex: Throwable) {}
	}

	/**
	 * UserInfoPack fields match the keys that saveUsers and loadUsers use. FollowInfoPack is
	 * mutable because iconUri is set after the follow is created.
	 */
	private data class UserInfoPack(
		var userId: String? = null,
		var login: String = "",
		var displayName: String? = null,
		var iconUrl: String? = null)
	private data class FollowInfoPack(
		var id: String? = null,
		var type: String? = null,
		var login: String? = null,
		var displayLabel: String? = null,
		var followedOn: Long? = null,
		var iconUri: String? = null,
		var dataUri: String? = null)
}
