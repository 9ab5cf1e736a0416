/*
 * Syncs a signed-in user's Telegram conversations and contacts into the app's link store as deep
 * links under the Telegram app's meta link. syncLinks is the pipeline: guard checks, a dialogs
 * request, a contacts request, merging duplicates by kind and id, sorting by photo data center,
 * one photo download per dialog, link building, then a merge against the stored child links. Every
 * API call loads the auth from the same JSON file and writes it back afterwards, so the calls run
 * one after another and each sees the state the previous one saved. startSignIn launches the
 * sign-in screen, and both the worker and the AsyncTask at the end drive syncLinks.
 */
package ninja.sesame.app.edge.apps.telegram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.j;
import android.text.TextUtils;

import androidx.work.r;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.telegram.api.TgJson;
import ninja.sesame.app.edge.apps.telegram.api.TelegramApi;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.util.Connectivity;
import ninja.sesame.app.edge.links.LinkIconLoader;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.models.Link;

public class TelegramController {

	/**
	 * Starts SignInActivity for a result under reqCode, so the outcome reaches the caller's
	 * onActivityResult; a failure to launch is only logged, and the caller gets no signal.
	 */
	public static void startSignIn (Activity activity, int reqCode) {
		try {
			activity.startActivityForResult(new Intent(activity, SignInActivity.class), reqCode);
		} catch (Throwable err) {
			AppLog.error(err);
		}
	}

	/**
	 * Same launch as the Activity overload, but started from the given fragment so the result is
	 * delivered to it.
	 */
	public static void startSignIn (j fragment, int reqCode) {
		try {
			fragment.startActivityForResult(new Intent(fragment.m(), SignInActivity.class), reqCode);
		} catch (Throwable err) {
			AppLog.error(err);
		}
	}

	/**
	 * Returns true only when every step through storing the links completes. It returns false on a
	 * missing meta link, no connection, no sign-in, or any thrown error, which is logged and
	 * reported. Failed photo downloads are reported but do not fail the sync.
	 */
	public static boolean syncLinks (Context ctx) {
		try {

			// The meta link has to exist because the ids of saved links are appended to its
			// childIds at the end.
			Link.AppMeta meta = (Link.AppMeta) AppContainer.LinkStore.getLink("org.telegram.messenger");
			if (meta == null) {
				AppLog.debug("TG_Ctrl: failed to get app meta link for %s", "org.telegram.messenger");
				return false;
			}

			if (!Connectivity.isOnline()) {
				AppLog.debug("TG_Ctrl: no connection for Telegram API update");
				return false;
			}

			if (!TelegramAuthStore.isSignedIn(ctx)) {
				AppLog.debug("TG_Ctrl: no authenticated Telegram user data");
				return false;
			}

			// get dialogs (conversations)
			List<TelegramDialog> dialogs = new ArrayList<>();
			{
				// Auth is written back only after the response passes the check below; a failing
				// call throws first and skips the save.
				TelegramAuth auth = TgJson.loadAuth(ctx, "telegram_authKey.json");
				TelegramResult resp = TelegramApi.invoke(auth, TelegramApi.MESSAGES_GET_DIALOGS, 0, 0, 100);
				// Both the full list and the slice form are accepted; each exposes the same four
				// arrays, so only their source differs below.
				if (resp.error != null || (!(resp.value instanceof TL.MessagesDialogs) && !(resp.value instanceof TL.MessagesDialogsSlice))) {
					throw new TelegramException(resp.error, "TelegramCtrl").withResult(resp);
				}
				TgJson.saveAuth(ctx, "telegram_authKey.json", auth);
				TL.Dialog[] dms;
				TL.Message[] msgs;
				TL.User[] users;
				TL.Chat[] photos;
				if (resp.value instanceof TL.MessagesDialogs) {
					TL.MessagesDialogs result = (TL.MessagesDialogs) resp.value;
					dms = result.dialogs;
					msgs = result.messages;
					photos = result.chats;
					users = result.users;
				} else {
					TL.MessagesDialogsSlice result = (TL.MessagesDialogsSlice) resp.value;
					dms = result.dialogs;
					msgs = result.messages;
					photos = result.chats;
					users = result.users;
				}
				// A dialog is left out when it is null, when its user or chat is missing from the
				// side arrays, or when that entry is deleted, empty, forbidden or left.
				for (int i = 0; i < dms.length; i++) {
					TL.Dialog dm = dms[i];
					if (dm == null) {
						continue;
					}
					TelegramDialog d = new TelegramDialog();
					TL.Peer peer = dm.peer;
					if (peer != null) {
						if (peer instanceof TL.PeerUser) {
							d.id = ((TL.PeerUser) peer).userId;
							d.isUser = true;
							int j = indexOfPeer(users, d.id);
							if (j == -1) {
								continue;
							}
							TL.User peerDir = users[j];
							if (peerDir == null
								|| peerDir instanceof TL.UserDeleted // skip deleted and empty users
								|| peerDir instanceof TL.UserEmpty) {
								continue;
							}
							// populate title
							d.title = displayName(peerDir);
							// photo file location
							d.peer = getInputPeer(peerDir);
							// get lastUsed
							{
								// lastUsed comes from the first message indexOfDialog matches and
								// stays -1 without one. The date is in seconds and 1000L makes the
								// product a long: an int product would overflow for any date above
								// 2,147,483 seconds.
								int k = indexOfDialog(msgs, d.isUser, d.id);
								if (k != -1
									&& msgs[k] != null) {
									int n = getDialogDate(msgs[k]);
									if (n != -1) {
										d.lastUsed = n * 1000L; //ms
									}
								}
							}
						} else
						if (peer instanceof TL.PeerChat) {
							d.id = ((TL.PeerChat) peer).chatId;
							d.isUser = false;
							int j = indexOfPhoto(photos, d.id);
							if (j == -1) {
								continue;
							}
							TL.Chat photo = photos[j];
							// indexOfPhoto only returns indices of GroupChat, ChatForbidden or
							// ChatEmpty entries, so once the other two are excluded the entry is a
							// GroupChat and the casts hold.
							if (photo != null
								&& !(photo instanceof TL.ChatForbidden)
								&& !(photo instanceof TL.ChatEmpty)
								&& !((TL.GroupChat) photo).left) { // skip forbidden, empty and left chats
								d.title = ((TL.GroupChat) photo).title;
								d.peer = getPhotoPeer((TL.GroupChat) photo);
								// get lastUsed
								{
									int k = indexOfDialog(msgs, d.isUser, d.id);
									if (k != -1 && msgs[k] != null) {
										int n = getDialogDate(msgs[k]);
										if (n != -1) {
											d.lastUsed = n * 1000L; //ms
										}
									}
								}
							} else {
								continue;
							}
						}
						dialogs.add(d);
					}
				}
			}
			// dialogs populated

			// add contacts to dialogs (keep existing metadata for existing dialogs)
			{
				// Auth is reloaded because the dialogs call above saved an updated copy to the
				// file.
				TelegramAuth auth = TgJson.loadAuth(ctx, "telegram_authKey.json");
				TelegramResult resp = TelegramApi.invoke(auth, TelegramApi.CONTACTS_GET_CONTACTS, org.apache.commons.b.g.a('0', 32));
				if (resp.error != null || (!(resp.value instanceof TL.ContactsList) && !(resp.value instanceof TL.ContactsNotModified))) {
					throw new TelegramException(resp.error, "TelegramCtrl").withResult(resp);
				}
				TgJson.saveAuth(ctx, "telegram_authKey.json", auth);
				// ContactsNotModified adds nothing, so the contact loop runs only for a
				// ContactsList, which makes the cast below hold.
				if (!(resp.value instanceof TL.ContactsNotModified)) {
					TL.Contact[] cons;
					TL.User[] users;
					{
						TL.ContactsList result = (TL.ContactsList) resp.value;
						cons = result.contacts;
						users = result.users;
					}
					for (int i = 0; i < cons.length; i++) {
						TL.Contact con = cons[i];
						if (con == null) {
							continue;
						}
						{
							// Contacts get lastUsed -1 so that, when the same user also appears as
							// a dialog, the max in the merge keeps the dialog's real date.
							TelegramDialog d = new TelegramDialog();
							d.id = con.userId;
							d.isUser = true;
							int j = indexOfPeer(users, d.id);
							if (j == -1) {
								continue;
							}
							TL.User peer = users[j];
							if (peer == null
								|| peer instanceof TL.UserDeleted // skip deleted and empty users
								|| peer instanceof TL.UserEmpty) {
								continue;
							}
							// populate title
							d.title = displayName(peer);
							// photo file location
							d.peer = getInputPeer(peer);
							// get lastUsed
							d.lastUsed = -1;
							dialogs.add(d);
						}
					}
				}
			}
			// contacts added

			// remove duplicate dialogs
			{
				// Keys keep users and chats apart even with equal numeric ids, e.g. "user:42" and
				// "chat:42". The first entry per key wins, and dialogs were added before contacts,
				// so a dialog's title is kept. Later duplicates only fill a missing photo location
				// and raise lastUsed, e.g. 5000 and -1 give 5000.
				Map<String, TelegramDialog> map = new TreeMap<>();
				for (TelegramDialog dialog : dialogs) {
					String key = (dialog.isUser ? "user" : "chat") + ":" + dialog.id;
					if (!map.containsKey(key)) {
						map.put(key, dialog);
					} else {
						TelegramDialog other = map.get(key);
						other.peer = LinkMerger.coalesce(other.peer, dialog.peer);
						other.lastUsed = Math.max(other.lastUsed, dialog.lastUsed);
					}
				}
				dialogs.clear();
				// Values come out in string key order, e.g. "chat:10", "chat:9", "user:1"; the
				// sort is stable, so ties on dcId keep that order.
				dialogs.addAll(map.values());
				// sort by photo location data center; dialogs without photo first
				Collections.sort(dialogs, new Comparator<TelegramDialog>() {
					@Override
					public int compare (TelegramDialog lhs, TelegramDialog rhs) {
						int n = 0;
						if (lhs.peer == null && rhs.peer == null) {
							n = 0;
						} else if (lhs.peer == null) {
							n = -1;
						} else if (rhs.peer == null) {
							n = 1;
						} else if (lhs.peer.dcId < rhs.peer.dcId) {
							n = -1;
						} else if (lhs.peer.dcId == rhs.peer.dcId) {
							n = 0;
						} else if (lhs.peer.dcId > rhs.peer.dcId) {
							n = 1;
						}
						return n;
					}
				});
			}// duplicates removed

			// fetch photos for dialogs
			for (TelegramDialog dialog : dialogs) {
				if (dialog.peer == null) {
					continue;
				}
				TelegramResult result = downloadFile(ctx, dialog.peer);
				// Photo fields are filled whenever an UploadFile came back, even when an error was
				// also set.
				TL.UploadFile file = result.value instanceof TL.UploadFile ? (TL.UploadFile) result.value : null;
				if (file != null) {
					dialog.photo = file.type;
					// These bytes are what buildDeepLink passes to LinkIconLoader.storeIcon.
					dialog.photoHash = file.bytes;
				}
				// A failed download is logged and reported, and the loop moves on; that dialog's
				// photo fields stay null.
				if (result.error == null && file != null) {
					 // ok
				} else {
					AppLog.error(result.error);
					if (result.error instanceof TelegramException) {
						AppLog.ErrorReporter.reportWithDetails("TelegramCtrl.TelegramException", result.error, ((TelegramException) result.error).getDetails());
					} else {
						AppLog.ErrorReporter.report("TelegramCtrl", result.error);
					}
				}
			}
			// photos fetched

			// build links for dialogs
			List<Link> dialogLinks = new ArrayList<>();
			// One link per dialog, in the sorted order.
			for (int i = 0; i < dialogs.size(); i++) {
				dialogLinks.add(buildDeepLink(ctx, dialogs.get(i)));
			}

			// manually inject "New Conversation" link
			Link.StaticIntentDeepLink newConvo = new Link.StaticIntentDeepLink("deeplink://org.telegram.messenger/common#NewConversation");
			newConvo.parentId = "org.telegram.messenger";
			newConvo.displayLabel = ctx.getString(2131689750);
			newConvo.iconUri = Connectivity.resourceUri("ninja.sesame.app.edge", R.drawable.ic_telegram_new_convo);
			newConvo.intentUri = "intent:#Intent;action=new_dialog;component=org.telegram.messenger/org.telegram.ui.LaunchActivity;end";
			dialogLinks.add(newConvo);

			// merge generated links with database data

			// remove old component links
			List<Link.DeepLink> existingLinks = AppContainer.LinkStore.getChildLinks("org.telegram.messenger");
			Iterator<Link.DeepLink> it = existingLinks.iterator();
			while (it.hasNext()) {
				if (it.next().getType() == Link.Type.APP_COMPONENT) {
					it.remove();
				}
			}

			List<Link> saveLinks = new ArrayList<>();
			List<Link> dropLinks = new ArrayList<>();
			// LinkMerger.merge fills the two output lists. Saved links are stored and their ids
			// appended to the meta link's children, and dropped links are removed from the store.
			LinkMerger.merge(dialogLinks, existingLinks, saveLinks, dropLinks);

			// update meta-link
			for (Link save : saveLinks) {
				meta.childIds.add(save.getId());
				AppContainer.LinkStore.putLink(save);
			}
			AppContainer.LinkStore.removeLinks(dropLinks);

		} catch (Throwable err) {
			AppLog.error(err);
			if (err instanceof TelegramException) {
				AppLog.ErrorReporter.reportWithDetails("TelegramCtrl.TelegramException", err, ((TelegramException) err).getDetails());
			} else {
				AppLog.ErrorReporter.report("TelegramCtrl", err);
			}
			return false;
		}
		return true;
	}

	/**
	 * Scans linearly and returns the first entry of any of the seven user kinds with a matching
	 * id, or -1. Deleted and empty users can match, so callers can find them and then reject them.
	 * Null entries never match.
	 */
	private static int indexOfPeer (TL.User[] peers, int id) {
		for (int i = 0, j = peers.length; i < j; i++) {
			TL.User peer = peers[i];
			if (peer instanceof TL.UserContact) {
				if (((TL.UserContact) peer).id == id)
					return i;
			} else
			if (peer instanceof TL.UserForeign) {
				if (((TL.UserForeign) peer).id == id)
					return i;
			} else
			if (peer instanceof TL.UserRequest) {
				if (((TL.UserRequest) peer).id == id)
					return i;
			} else
			if (peer instanceof TL.UserSelf) {
				if (((TL.UserSelf) peer).id == id)
					return i;
			} else
			if (peer instanceof TL.UserSelfLegacy) {
				if (((TL.UserSelfLegacy) peer).id == id)
					return i;
			} else
			if (peer instanceof TL.UserDeleted) {
				if (((TL.UserDeleted) peer).id == id)
					return i;
			} else
			if (peer instanceof TL.UserEmpty) {
				if (((TL.UserEmpty) peer).id == id)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Builds "first last" from whichever fields the user kind carries. When both names are empty,
	 * it falls back to the username, then the phone, then "User #" plus the id.
	 */
	private static String displayName (TL.User peerDir) {
		String first = null,
			last = null,
			username = null,
			phone = null,
			id = null;
		if (peerDir instanceof TL.UserContact) {
			first = ((TL.UserContact) peerDir).firstName;
			last = ((TL.UserContact) peerDir).lastName;
			username = ((TL.UserContact) peerDir).username;
			phone = ((TL.UserContact) peerDir).phone;
			id = Integer.toString(((TL.UserContact) peerDir).id);
		} else
		if (peerDir instanceof TL.UserForeign) {
			first = ((TL.UserForeign) peerDir).firstName;
			last = ((TL.UserForeign) peerDir).lastName;
			username = ((TL.UserForeign) peerDir).username;
			id = Integer.toString(((TL.UserForeign) peerDir).id);
		} else
		if (peerDir instanceof TL.UserRequest) {
			first = ((TL.UserRequest) peerDir).firstName;
			last = ((TL.UserRequest) peerDir).lastName;
			username = ((TL.UserRequest) peerDir).username;
			phone = ((TL.UserRequest) peerDir).phone;
			id = Integer.toString(((TL.UserRequest) peerDir).id);
		} else
		if (peerDir instanceof TL.UserSelf) {
			first = ((TL.UserSelf) peerDir).firstName;
			last = ((TL.UserSelf) peerDir).lastName;
			username = ((TL.UserSelf) peerDir).username;
			phone = ((TL.UserSelf) peerDir).phone;
			id = Integer.toString(((TL.UserSelf) peerDir).id);
		} else
		if (peerDir instanceof TL.UserSelfLegacy) {
			first = ((TL.UserSelfLegacy) peerDir).firstName;
			last = ((TL.UserSelfLegacy) peerDir).lastName;
			phone = ((TL.UserSelfLegacy) peerDir).phone;
			id = Integer.toString(((TL.UserSelfLegacy) peerDir).id);
		} else
		if (peerDir instanceof TL.UserDeleted) {
			first = ((TL.UserDeleted) peerDir).firstName;
			last = ((TL.UserDeleted) peerDir).lastName;
			username = ((TL.UserDeleted) peerDir).username;
			id = Integer.toString(((TL.UserDeleted) peerDir).id);
		} else
		if (peerDir instanceof TL.UserEmpty) {
			id = Integer.toString(((TL.UserEmpty) peerDir).id);
		}
		// Examples: first "Ana" and last null give "Ana"; first empty and last "Lee" give " Lee",
		// which the trim turns into "Lee"; nothing set on a UserEmpty with id 7 gives "User #7".
		String s = "";
		if (!TextUtils.isEmpty(first)) {
			s += first;
		}
		if (!TextUtils.isEmpty(last)) {
			s += " " + last;
		}
		if (TextUtils.isEmpty(s)) {
			if (!TextUtils.isEmpty(username)) {
				s = username;
			} else
			if (!TextUtils.isEmpty(phone)) {
				s = phone;
			}
			else {
				s = "User #" + id;
			}
		}
		s = s.trim();
		return s;
	}

	/**
	 * Returns the small photo's file location if it is a FileLocation, otherwise the big one's,
	 * otherwise null. Deleted and empty users carry no photo, so they return null.
	 */
	private static TL.FileLocation getInputPeer (TL.User peerDir) {
		TL.UserProfilePhoto photo = null;
		if (peerDir instanceof TL.UserContact) {
			photo = ((TL.UserContact) peerDir).photo;
		} else
		if (peerDir instanceof TL.UserForeign) {
			photo = ((TL.UserForeign) peerDir).photo;
		} else
		if (peerDir instanceof TL.UserRequest) {
			photo = ((TL.UserRequest) peerDir).photo;
		} else
		if (peerDir instanceof TL.UserSelf) {
			photo = ((TL.UserSelf) peerDir).photo;
		} else
		if (peerDir instanceof TL.UserSelfLegacy) {
			photo = ((TL.UserSelfLegacy) peerDir).photo;
		} else
		if (peerDir instanceof TL.UserDeleted) {
			// no photo
		} else
		if (peerDir instanceof TL.UserEmpty) {
			// no photo
		}
		// small photo preferred, big photo as fallback
		if (photo != null && !(photo instanceof TL.UserProfilePhotoEmpty)) {
			// A photo that is neither null nor UserProfilePhotoEmpty is cast to
			// UserProfilePhotoSet.
			TL.UserProfilePhotoSet photoEntity = (TL.UserProfilePhotoSet) photo;
			if (photoEntity.photoSmall instanceof TL.FileLocation) {
				return (TL.FileLocation) photoEntity.photoSmall;
			} else
			if (photoEntity.photoBig instanceof TL.FileLocation) {
				return (TL.FileLocation) photoEntity.photoBig;
			}
		}
		return null;
	}

	/**
	 * Returns the first message whose recipient peer matches the kind and id, or, for a user, whose
	 * sender matches the id. If the recipient is of the other kind, the sender id is compared
	 * instead. Empty messages are never matched.
	 */
	private static int indexOfDialog (TL.Message[] dialogs, boolean isUser, int id) {
		for (int i = 0, j = dialogs.length; i < j; i++) {
			int id_ = -1;
			TL.Peer peer_ = null;
			TL.Message msg = dialogs[i];
			if (msg instanceof TL.MessageRegular) {
				id_ = ((TL.MessageRegular) msg).fromId;
				peer_ = ((TL.MessageRegular) msg).toId;
			} else
			if (msg instanceof TL.MessageForwarded) {
				id_ = ((TL.MessageForwarded) msg).fromId;
				peer_ = ((TL.MessageForwarded) msg).toId;
			} else
			if (msg instanceof TL.MessageService) {
				id_ = ((TL.MessageService) msg).fromId;
				peer_ = ((TL.MessageService) msg).toId;
			} else
			if (msg instanceof TL.MessageEmpty) {
				// skip empty messages
				continue;
			}
			boolean isMatch = false;
			if (isUser
				&& peer_ instanceof TL.PeerUser) {
				if (((TL.PeerUser) peer_).userId == id || id_ == id) {
					isMatch = true;
				}
			} else
			if (!isUser
				&& peer_ instanceof TL.PeerChat) {
				if (((TL.PeerChat) peer_).chatId == id) {
					isMatch = true;
				}
			} else {
				if (id_ == id) {
					isMatch = true;
				}
			}
			if (isMatch) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the message date in seconds, or -1 for empty or other message kinds; callers treat
	 * -1 as no date.
	 */
	private static int getDialogDate (TL.Message msg) {
		if (msg instanceof TL.MessageRegular) {
			return ((TL.MessageRegular) msg).date;
		} else
		if (msg instanceof TL.MessageForwarded) {
			return ((TL.MessageForwarded) msg).date;
		} else
		if (msg instanceof TL.MessageService) {
			return ((TL.MessageService) msg).date;
		} else
		if (msg instanceof TL.MessageEmpty) {
			// empty messages have no date
		}
		return -1;
	}

	/**
	 * Same linear scan as indexOfPeer over the three chat kinds; returns the first id match or -1,
	 * and null entries never match.
	 */
	private static int indexOfPhoto (TL.Chat[] photos, int id) {
		for (int i = 0, j = photos.length; i < j; i++) {
			TL.Chat msg = photos[i];
			if (msg instanceof TL.GroupChat) {
				if (((TL.GroupChat) msg).id == id)
					return i;
			} else
			if (msg instanceof TL.ChatForbidden) {
				if (((TL.ChatForbidden) msg).id == id)
					return i;
			} else
			if (msg instanceof TL.ChatEmpty) {
				if (((TL.ChatEmpty) msg).id == id)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Same small-then-big preference as getInputPeer; only a GroupChat can carry a photo here.
	 */
	private static TL.FileLocation getPhotoPeer (TL.Chat msg) {
		TL.ChatPhoto photoDir = null;
		if (msg instanceof TL.GroupChat) {
			photoDir = ((TL.GroupChat) msg).photo;
		} else
		if (msg instanceof TL.ChatForbidden) {
			// no photo
		} else
		if (msg instanceof TL.ChatEmpty) {
			// no photo
		}
		// small photo preferred, big photo as fallback
		if (photoDir != null && !(photoDir instanceof TL.ChatPhotoEmpty)) {
			TL.ChatPhotoSet photoDirEntity = (TL.ChatPhotoSet) photoDir;
			if (photoDirEntity.photoSmall instanceof TL.FileLocation) {
				return (TL.FileLocation) photoDirEntity.photoSmall;
			} else
			if (photoDirEntity.photoBig instanceof TL.FileLocation) {
				return (TL.FileLocation) photoDirEntity.photoBig;
			}
		}
		return null;
	}

	/**
	 * Always returns the response. On failure its error is replaced by a TelegramException
	 * carrying the file location and the response. Unlike syncLinks' calls, auth is saved here
	 * whatever the outcome. peer is never null, because the caller skips dialogs without a
	 * location.
	 */
	private static TelegramResult downloadFile (Context ctx, TL.FileLocation peer) {
		TelegramAuth auth = TgJson.loadAuth(ctx, "telegram_authKey.json");
		TelegramResult resp = TelegramApi.invoke(auth, TelegramApi.UPLOAD_GET_FILE, peer);
		if (resp.error != null
			|| !(resp.value instanceof TL.UploadFile)) {
			AppLog.debug("TG_Ctrl: failed to download Telegram file: %s: %s", peer, peer.describe());
			AppLog.debug("TG_Ctrl: retVal.value=%s", resp.value);
			AppLog.error(resp.error);
			resp.error = new TelegramException(resp.error, "failed to download Telegram file").withFileLocation(peer).withResult(resp);
		}
		TgJson.saveAuth(ctx, "telegram_authKey.json", auth);
		return resp;
	}

	/**
	 * Mutable holder passed between the sync steps. An id or lastUsed of -1 means unset, and peer
	 * is the photo location used for sorting and downloading.
	 */
	private static class TelegramDialog {
		public int id = -1;
		public boolean isUser = false;
		public String title = null;
		public TL.FileType photo = null;
		public byte[] photoHash = null;
		public long lastUsed = -1;
		public TL.FileLocation peer;
	}

	private static Link.StaticIntentDeepLink buildDeepLink (Context ctx, TelegramDialog dialog) {
		String linkId = new Uri.Builder().scheme("deeplink").authority("org.telegram.messenger").appendPath("contact").appendPath(dialog.isUser ? "dialog" : "groupChat").appendPath(Integer.toString(dialog.id)).toString();
		Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(linkId);
		link.parentId = "org.telegram.messenger";
		link.displayLabel = dialog.title;
		// The icon is stored under the link id from the downloaded bytes, which stay null when no
		// photo was fetched.
		link.iconUri = LinkIconLoader.storeIcon(ctx, linkId, dialog.photoHash);
		link.intentUri = new Intent(Intent.ACTION_VIEW).setPackage("org.telegram.messenger").setData(
			dialog.isUser ? Uri.parse("tg://openmessage?user_id=" + dialog.id) : Uri.parse("tg://openmessage?chat_id=" + dialog.id)).toUri(Intent.URI_INTENT_SCHEME);
		link.lastUsed = dialog.lastUsed;
		return link;
	}

	public static class TelegramUpdateWorker extends r {
		@Override
		public r.a_2 h () {
			// The app-wide context holder is used because no context is passed to this method.
			Context ctx = AppContainer.AppContextHolder;
			boolean shouldRetry = false;
			// retry only while still signed in, up to the attempt limit
			if (!syncLinks(ctx)
				&& TelegramAuthStore.isSignedIn(ctx)
				&& d() <= 2
				) {
				shouldRetry = true;
			}
			return shouldRetry ? r.a_2.RETRY : r.a_2.SUCCESS;
		}
	}

	/**
	 * Runs syncLinks off the main thread and announces a successful result from onPostExecute.
	 */
	public static class TelegramUpdateTask extends AsyncTask<Void, Void, Boolean> {

		@SuppressLint("StaticFieldLeak")
		private Context context;

		public TelegramUpdateTask (Context ctx) {
			this.context = ctx;
		}

		@Override
		protected Boolean doInBackground (Void... params) {
			return syncInBackground(params);
		}

		@Override
		protected void onPostExecute (Boolean result) {
			onSyncFinished(result);
		}

		protected Boolean syncInBackground (Void... params) {
			return syncLinks(this.context);
		}

		/**
		 * On success it sends two broadcasts tagged "TG_Ctrl": a local one saying link data was
		 * updated, and a system one asking for persistent data to be stored. On false nothing is
		 * sent.
		 */
		protected void onSyncFinished (Boolean success) {
			if (success) {
				AppContainer.LocalBroadcaster.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
					.putExtra("ninja.sesame.app.extra.DATA", "TG_Ctrl"));
				AppContainer.AppContextHolder.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
					.putExtra("ninja.sesame.app.extra.DATA", "TG_Ctrl"));
			}
		}
	}
}
