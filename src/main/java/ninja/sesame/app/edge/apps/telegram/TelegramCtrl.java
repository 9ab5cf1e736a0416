/*
 * Turns the signed-in user's Telegram dialogs and contacts into deep links for each installed
 * Telegram package. SyncTask runs updateLinks off the main thread and broadcasts only when it
 * returns true. updateLinks fetches dialogs and then contacts through TelegramTask and resolves
 * each peer into a ChatInfo with the lookup helpers. It then merges duplicate records, downloads
 * their photos in dcId order and merges the resulting links into App.syncManager under each
 * package's AppMeta. Every API call shares one session file, which is loaded before the call and
 * saved after it, so each call starts from the session the previous call left.
 */
package ninja.sesame.app.edge.apps.telegram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.links.BitmapUtils;
import app.links.LinkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import session.ClientSession;
import session.SessionResult;
import session.TelegramException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import app.util.SystemUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.telegram.api.TelegramTask;
import ninja.sesame.app.edge.apps.telegram.api.TgJson;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import ninja.sesame.app.edge.models.Link;

public class TelegramCtrl {
    private static final String TAG = "TG_Ctrl";
    /**
     * Name of the stored session file that every API call in this class reads before running and
     * writes back afterwards.
     */
    private static final String TELEGRAM_AUTH_KEY = "telegram_authKey.json";

    /**
     * Background wrapper around updateLinks; the boolean it returns decides in onPostExecute, on
     * the main thread, whether any broadcast is sent.
     */
    public static class SyncTask extends AsyncTask<Void, String, Boolean> {
        @SuppressLint("StaticFieldLeak")
        private Context context;

        public SyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return updateLinks(context);
        }

        @Override
        protected void onPostExecute(Boolean dataUpdated) {
            // True only when updateLinks got through its final merge loop; any early exit or
            // caught error yields false and sends nothing.
            if (dataUpdated) {
                App.broadcastManager.sendBroadcast(
                    new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", TAG));
                // Persistence is requested after the update notice, and both intents carry TAG as
                // their extra.
                App.broadcastManager.sendBroadcast(
                    new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA").putExtra("ninja.sesame.app.extra.DATA", TAG));
            }
        }
    }

    /**
     * Mutable record for one user or group chat, taken from a dialog or a contact; later steps
     * fill the photo fields, and the dedup step merges records with the same kind and id.
     */
    private static class ChatInfo {
        public int id = -1;                        //user or chat id
        public String username = null;             //user username
        public boolean isUser = false;             //true: user
        public String title = null;                //user or chat title
        public TL.StorageFile photoFileType = null;   //photo file type, from the download result
        public TL.FileLocation photoLocation = null; //photo location
        public byte[] photoData = null;            //photo data
        /**
         * Last message date in milliseconds, or -1 when unknown; contact records always keep -1,
         * so the Math.max merge prefers a dialog record's time.
         */
        public long lastMessageTime = -1;
    }

    /**
     * Opens SignInActivity with resultCode as the request code, so the caller's onActivityResult
     * receives it; a failed launch is logged and swallowed, and the caller then gets no result.
     */
    public static void startSignInForResult(Activity activity, int resultCode) {
        try {
            activity.startActivityForResult(new Intent(activity, SignInActivity.class), resultCode);
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
        }
    }

    /**
     * Fragment variant of the same launch, so the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void startSignInFromFragment(Fragment fragment, int resultCode) {
        try {
            fragment.startActivityForResult(new Intent(fragment.getActivity(), SignInActivity.class), resultCode);
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
        }
    }

    /**
     * Rebuilds all Telegram links and returns true only when the whole pass finished. The three
     * preconditions are checked in order: a supported package installed, a network connection and
     * a signed-in user. Each failure logs and returns false before any API call. Any Throwable
     * aborts the pass, and failures before the final loop leave syncManager untouched.
     */
    public static boolean updateLinks(Context context) {
        try {
            // Refreshes AppResources.telegramPackages, which both the precondition check and the
            // final per-package loop read.
            AppResources.loadAppLists(context);
            if (ArrayUtils.isEmpty(AppResources.telegramPackages)) {
                DebugLog.logError(TAG, "failed to detect supported Telegram apps: pkgs=%s", Arrays.toString(AppResources.telegramPackages));
                return false;
            }

            if (!SystemUtils.isNetworkConnected()) {
                DebugLog.logError(TAG, "no connection for Telegram API update");
                return false;
            }

            if (!TelegramUtils.isSignedIn(context)) {
                DebugLog.logError(TAG, "no authenticated Telegram user data");
                return false;
            }

            List<ChatInfo> predefinedPeers = new ArrayList<>();

            // The session is read fresh from the file and written back only after a valid
            // response, because a failed call throws before the save.
            ClientSession session = TgJson.load(context, TELEGRAM_AUTH_KEY);
            SessionResult promise = TelegramTask.execute(session, TelegramTask.getDialogsPhases, 0, 0, 100);
            // Either dialogs shape is accepted; an error or any other value becomes a
            // TelegramException carrying the result, which the catch block dumps.
            if (promise.error != null || !(promise.value instanceof TL.MessagesDialogs || promise.value instanceof TL.MessagesDialogsSlice)) {
                throw new TelegramException(promise.error, "TelegramCtrl").addData(promise);
            }
            TgJson.save(context, TELEGRAM_AUTH_KEY, session);

            TL.Dialog2[] dialogArr;
            TL.MessageBase[] messageArr;
            TL.ChatBase[] chatArr;
            TL.User[] userArr;
            // Both response types carry the same four arrays, so the rest of the method works on
            // the extracted arrays whichever type arrived.
            if (promise.value instanceof TL.MessagesDialogs) {
                TL.MessagesDialogs dialogs = (TL.MessagesDialogs)promise.value;
                dialogArr = dialogs.dialogs;
                messageArr = dialogs.messages;
                chatArr = dialogs.chats;
                userArr = dialogs.users;
            } else {
                TL.MessagesDialogsSlice dialogsSlice = (TL.MessagesDialogsSlice) promise.value;
                dialogArr = dialogsSlice.dialogs;
                messageArr = dialogsSlice.messages;
                chatArr = dialogsSlice.chats;
                userArr = dialogsSlice.users;
            }

            // Each dialog yields at most one ChatInfo. It is skipped when it is null, when its
            // peer is neither a user nor a chat, when the matching user or chat is missing from
            // the response, or when that entry is deleted, empty, forbidden or left.
            for (int i = 0; i < dialogArr.length; i++) {
                TL.Dialog2 dialog = dialogArr[i];
                if (dialog == null) {   //sanity check against malicious/corrupt data
                    continue;
                }

                ChatInfo chatInfo = new ChatInfo();
                TL.Peer peer = dialog.peer;
                if (peer == null) {
                    continue;
                } else if (peer instanceof TL.PeerUser) {
                    TL.PeerUser peerUser = (TL.PeerUser)peer;
                    chatInfo.id = peerUser.userId;
                    chatInfo.isUser = true;
                } else if (peer instanceof TL.PeerChat) {
                    TL.PeerChat peerChat = (TL.PeerChat)peer;
                    chatInfo.id = peerChat.chatId;
                    chatInfo.isUser = false;
                } else {
                    //other peer types carry no details, so they produce no link
                    continue;
                }

                // findUserIndex also returns deleted and empty users, so the check that follows is
                // what drops them.
                if (chatInfo.isUser) {
                    int userIndex = findUserIndex(userArr, chatInfo.id);
                    if (userIndex == -1) {
                        continue;
                    }

                    TL.User user = userArr[userIndex];
                    if (user == null) {  //sanity check against malicious/corrupt data
                        continue;
                    } else if (user instanceof TL.UserDeleted || user instanceof TL.UserEmpty) {
                        continue;
                    }

                    chatInfo.title = getDisplayName(user);
                    chatInfo.photoLocation = getPhotoFile(user);
                    chatInfo.username = getUsername(user);

                    // The last message is found by its destination peer; with no match,
                    // lastMessageTime stays -1.
                    int dialogIndex = findDialogIndex(messageArr, chatInfo.isUser, chatInfo.id);
                    if (dialogIndex != -1) {
                        TL.MessageBase message = messageArr[dialogIndex];
                        if (message != null) {
                            int duration = getDurationSeconds(message);
                            if (duration != -1) {
                                // Multiplying by 1000L does the math in long: e.g. 3,000,000
                                // seconds gives 3,000,000,000 ms, which is past the int limit of
                                // 2,147,483,647.
                                chatInfo.lastMessageTime = duration * 1000L;
                            }
                        }
                    }
                } else {  //chat
                    int chatIndex = findChatIndex(chatArr, chatInfo.id);
                    if (chatIndex == -1) {
                        continue;
                    }

                    TL.ChatBase chat = chatArr[chatIndex];
                    if (chat == null) {
                        continue;
                    } else if (chat instanceof TL.ChatEmpty || chat instanceof TL.ChatForbidden) {
                        continue;
                    }

                    // findChatIndex only matches Chat, ChatEmpty or ChatForbidden, and the
                    // last two were dropped above, so this cast holds.
                    TL.Chat mega = (TL.Chat)chat;
                    // Chats the user has left produce no link.
                    if (mega.left) {
                        continue;
                    }

                    chatInfo.title = mega.title;
                    chatInfo.photoLocation = getChatFile(mega);

                    //if chatInfo.photoLocation is null, we can still link to the chat, just without the icon
                    int dialogIndex = findDialogIndex(messageArr, chatInfo.isUser, chatInfo.id);
                    if (dialogIndex != -1) {
                        TL.MessageBase message = messageArr[dialogIndex];
                        if (message != null) {
                            int duration = getDurationSeconds(message);
                            if (duration != -1) {
                                chatInfo.lastMessageTime = duration * 1000L;
                            }
                        }
                    }
                }

                predefinedPeers.add(chatInfo);
            }

            // The contacts call reloads the session saved after the dialogs call and follows the
            // same load, execute, save order.
            session = TgJson.load(context, TELEGRAM_AUTH_KEY);
            promise = TelegramTask.execute(session, TelegramTask.getContactsPhases, StringUtils.repeat('0', 32));
            if (promise.error != null || !(promise.value instanceof TL.ContactsContacts || promise.value instanceof TL.ContactsContactsNotModified)) {
                throw new TelegramException(promise.error, "TelegramCtrl").addData(promise);
            }
            TgJson.save(context, TELEGRAM_AUTH_KEY, session);

            // A not-modified reply carries no contact list, so only the dialog records feed the
            // remaining steps.
            if (!(promise.value instanceof TL.ContactsContactsNotModified)) {
                TL.ContactsContacts contactsMega = (TL.ContactsContacts)promise.value;
                TL.Contact[] contactArr = contactsMega.contacts;
                TL.User[] contactUserArr = contactsMega.users;

                // Contacts only add user records. This covers people who have no dialog, and
                // copies of dialog users are merged below.
                for (int i = 0; i < contactArr.length; i++) {
                    TL.Contact contact = contactArr[i];
                    if (contact == null) {  //sanity check against malicious/corrupt data
                        continue;
                    }

                    ChatInfo chatInfo = new ChatInfo();
                    chatInfo.id = contact.userId;
                    chatInfo.isUser = true;

                    // The user is looked up in the contacts response's own users array, not in the
                    // dialogs one.
                    int userIndex = findUserIndex(contactUserArr, chatInfo.id);
                    if (userIndex == -1) {
                        continue;
                    }

                    TL.User user = contactUserArr[userIndex];
                    if (user == null) {  //sanity check against malicious/corrupt data
                        continue;
                    } else if (user instanceof TL.UserDeleted || user instanceof TL.UserEmpty) {
                        continue;
                    }

                    chatInfo.title = getDisplayName(user);
                    chatInfo.username = getUsername(user);
                    chatInfo.photoLocation = getPhotoFile(user);
                    chatInfo.lastMessageTime = -1;

                    predefinedPeers.add(chatInfo);
                }
            }

            //ensure that we have no duplicate contacts
            Map<String, ChatInfo> uniqueDataMap = new TreeMap<>();
            // Keys combine kind and id, so user:42 and chat:42 stay separate. The first record for
            // a key keeps its title and username, and dialog records are added before contact
            // records, so dialog data wins.
            for (ChatInfo chatInfo : predefinedPeers) {
                String key = (chatInfo.isUser ? "user" : "chat") + ":" + chatInfo.id;
                if (!uniqueDataMap.containsKey(key)) {
                    uniqueDataMap.put(key, chatInfo);
                } else {
                    ChatInfo existing = uniqueDataMap.get(key);
                    existing.photoLocation = LinkUtils.coalesce(existing.photoLocation, chatInfo.photoLocation);   //use the first valid photo
                    // Contacts carry -1, so merging a dialog record with time 5000 and its contact
                    // record gives max(5000, -1) = 5000.
                    existing.lastMessageTime = Math.max(existing.lastMessageTime, chatInfo.lastMessageTime);
                }
            }
            predefinedPeers.clear();
            // TreeMap values come out in string order of their keys: every chat: entry precedes
            // every user: entry, and user:10 precedes user:9.
            predefinedPeers.addAll(uniqueDataMap.values());

            //group chat photos by data center
            Collections.sort(predefinedPeers, new Comparator<ChatInfo>() {
                @Override
                public int compare(ChatInfo chatInfo1, ChatInfo chatInfo2) {
                    // Puts records without a photo first and orders the rest by ascending dcId.
                    // Collections.sort is stable, so records with equal dcId keep the key order
                    // from the TreeMap.
                    TL.FileLocation file1 = chatInfo1.photoLocation;
                    if (file1 == null && chatInfo2.photoLocation == null) {
                        return 0;  //both null
                    } else if (file1 == null) {
                        return -1; //null first
                    }

                    TL.FileLocation file2 = chatInfo2.photoLocation;
                    if (file2 == null) {
                        return 1;  //null first
                    }

                    if (file1.dcId < file2.dcId) {
                        return -1;
                    } else if (file1.dcId == file2.dcId) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            // Downloads run one at a time in sorted order, so files with the same dcId are fetched
            // back to back; records without a photo are skipped and keep null photoData.
            for (ChatInfo chatInfo : predefinedPeers) {
                TL.FileLocation file = chatInfo.photoLocation;
                if (file == null) {
                    continue;
                }

                // downloadFile saves the session after each download, whether or not it succeeded.
                promise = downloadFile(context, file);
                TL.UploadFile fileData;
                if (promise.value instanceof TL.UploadFile) {
                    fileData = (TL.UploadFile)promise.value;
                } else {
                    fileData = null;
                }
                // Photo bytes and type are stored only for an UploadFile result; a failed download
                // leaves the record without photo data and does not stop the loop.
                if (fileData != null) {
                    chatInfo.photoFileType = fileData.type;
                    chatInfo.photoData = fileData.bytes;
                }

                //skip successful downloads and download failures that were already reported
                if (promise.error == null && fileData != null
                    || (promise.error instanceof TelegramException && StringUtils.equals(promise.error.getMessage(), "failed to download Telegram file"))) {
                    continue;
                }

                //log the response error, if possible
                if (promise.error instanceof TelegramException) {
                    TelegramException telegramError = (TelegramException) promise.error;
                    DebugLog.dumpDebugData(TAG, "TelegramCtrl.TelegramException", telegramError, telegramError.getDebugData());
                } else {
                    DebugLog.logException(TAG, promise.error);
                }
            }

            // Every installed Telegram package gets its own links, all built from the same records
            // and downloaded photos.
            for (String appId : AppResources.telegramPackages) {
                // A package with no AppMeta in syncManager is logged and skipped, and the
                // remaining packages are still processed.
                Link.AppMeta appLink = (Link.AppMeta)App.syncManager.get(appId);
                if (appLink == null) {
                    DebugLog.logError(TAG, "failed to get AppMeta for %s", appId);
                    continue;
                }

                List<Link> appLinks = new ArrayList<>();
                for (int i = 0; i < predefinedPeers.size(); i++) {
                    // One link per record, in the sorted record order.
                    appLinks.add(createDeepLink(context, predefinedPeers.get(i), appId));
                }

                // Only this package also gets a static New Conversation link, whose intent starts
                // the app's LaunchActivity with the new_dialog action.
                if (TextUtils.equals(appId, "org.telegram.messenger")) {
                    String scheme = "deeplink";
                    String authority = appId;
                    String deeplink = "common#NewConversation";
                    String uri = scheme + "://" + authority + "/" + deeplink;
                    Link.StaticIntentDeepLink newIntentLink = new Link.StaticIntentDeepLink(uri);
                    newIntentLink.parentId = appId;
                    newIntentLink.displayLabel = context.getString(R.string.links_common_telegramNewConversation);
                    newIntentLink.iconUri = SystemUtils.resourceUri("ninja.sesame.app.edge", R.drawable.ic_telegram_new_convo);
                    newIntentLink.intentUri = "intent:#Intent;action=new_dialog;component=org.telegram.messenger/org.telegram.ui.LaunchActivity;end";

                    appLinks.add(newIntentLink);
                }

                // The package's current deep links form the old side of the merge, once the
                // APP_COMPONENT entries are removed below.
                List<Link.DeepLink> allLinks = App.syncManager.gatherDeepLinks(appId);
                for (Iterator<Link.DeepLink> iter = allLinks.iterator(); iter.hasNext(); ) {
                    Link.DeepLink link = iter.next();
                    if (link.getType() == Link.Type.APP_COMPONENT) {
                        iter.remove();  //leave just the deep links for later processing
                    }
                }

                List<Link> insertLinks = new ArrayList<>();
                ArrayList<Link> deleteLinks = new ArrayList<>();
                // appLinks is the new set and allLinks the existing one; mergeLinks fills
                // insertLinks and deleteLinks, which the next two steps apply.
                LinkUtils.mergeLinks(appLinks, allLinks, insertLinks, deleteLinks);

                // Each inserted link is added to the AppMeta's child ids before it is stored.
                for (Link link : insertLinks) {
                    appLink.childIds.add(link.getId());
                    App.syncManager.put(link);
                }

                App.syncManager.removeAll(deleteLinks);
            }

            return true;
        } catch (Throwable e) {
            // A TelegramException carries response data, which is dumped in full; other errors get
            // a plain exception log. Both reach the false return below.
            if (e instanceof TelegramException) {
                TelegramException telegramError = (TelegramException)e;
                DebugLog.dumpDebugData(TAG, "TelegramCtrl.TelegramException", telegramError, telegramError.getDebugData());
            } else {
                DebugLog.logException(TAG, e);
            }
        }

        return false;
    }

    /**
     * Fetches one file with a freshly loaded session. On an error or a non-UploadFile value it
     * logs the location and replaces the error with a TelegramException that wraps the old error
     * and the result. The caller therefore gets a SessionResult instead of an exception.
     */
    private static SessionResult downloadFile(Context context, TL.FileLocation fileLocation) {
        ClientSession session = TgJson.load(context, TELEGRAM_AUTH_KEY);
        SessionResult promise = TelegramTask.execute(session, TelegramTask.getFilePhases, fileLocation);
        if (promise.error != null || !(promise.value instanceof TL.UploadFile)) {
            DebugLog.logError(TAG, "failed to download Telegram file: %s: %s", fileLocation, fileLocation.describe());
            DebugLog.logError(TAG, "retVal.value=%s", promise.value);
            promise.error = new TelegramException(promise.error, "failed to download Telegram file").addData(fileLocation).addData(promise);
        }

        // Unlike the dialogs and contacts calls, this call saves the session even after a failed
        // download.
        TgJson.save(context, TELEGRAM_AUTH_KEY, session);
        return promise;
    }

    private static Link.StaticIntentDeepLink createDeepLink(Context context, ChatInfo chatInfo, String appId) {
        String scheme = "deeplink";
        String authority = appId;
        String path = "contact";
        String subPath = (chatInfo.isUser ? "dialog" : "groupChat");
        String objectId = Integer.toString(chatInfo.id);
        String uri = new Uri.Builder().scheme(scheme).authority(authority).appendPath(path).
            appendPath(subPath).appendPath(objectId).toString();
        Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(uri);
        link.parentId = appId;
        link.displayLabel = chatInfo.title;

        // The icon comes from BitmapUtils.cacheIcon, given the link URI and the downloaded bytes;
        // those bytes are null when no photo was fetched.
        link.iconUri = BitmapUtils.cacheIcon(context, uri, chatInfo.photoData);
        link.intentUri = new Intent(Intent.ACTION_VIEW).setPackage(appId).setData(
            (chatInfo.isUser ? Uri.parse("tg://openmessage?user_id=" + chatInfo.id) : Uri.parse("tg://openmessage?chat_id=" + chatInfo.id))).toUri(Intent.URI_INTENT_SCHEME);
        return link;
    }

    /**
     * Linear scan that returns the index of the first user, among the seven handled subtypes,
     * whose id matches, or -1. Null entries and other subtypes never match. Deleted and empty
     * users are returned too, so callers reject them themselves.
     */
    private static int findUserIndex(TL.User[] userArr, int userId) {
        for (int i = 0; i < userArr.length; i++) {
            TL.User user = userArr[i];
            if (user instanceof TL.UserContact) {
                TL.UserContact contact = (TL.UserContact)user;
                if (contact.userId == userId) {
                    return i;
                }
            } else if (user instanceof TL.UserForeign) {
                TL.UserForeign otherUser = (TL.UserForeign)user;
                if (otherUser.userId == userId) {
                    return i;
                }
            } else if (user instanceof TL.UserSelfAlt) {
                TL.UserSelfAlt selfContact = (TL.UserSelfAlt)user;
                if (selfContact.userId == userId) {
                    return i;
                }
            } else if (user instanceof TL.UserSelf) {
                TL.UserSelf self = (TL.UserSelf)user;
                if (self.userId == userId) {
                    return i;
                }
            } else if (user instanceof TL.UserRequest) {
                TL.UserRequest self = (TL.UserRequest)user;
                if (self.userId == userId) {
                    return i;
                }
            } else if (user instanceof TL.UserDeleted) {
                TL.UserDeleted deletedUser = (TL.UserDeleted)user;
                if (deletedUser.userId == userId) {
                    return i;
                }
            } else if (user instanceof TL.UserEmpty) {
                TL.UserEmpty emptyUser = (TL.UserEmpty)user;
                if (emptyUser.userId == userId) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Builds a label from first name plus last name. When both are missing it falls back in turn
     * to the username, the phone and then User #id. Which fields exist depends on the subtype;
     * e.g. UserForeign has no phone and UserRequest has no username.
     */
    private static String getDisplayName(TL.User user) {
        String cleanFirst, cleanLast, cleanUser, cleanPhone, idText;
        String firstName = null, lastName = null, username = null, phoneNumber = null, idRaw = null;
        if (user instanceof TL.UserContact) {
            TL.UserContact contact = (TL.UserContact)user;
            firstName = contact.firstName;
            lastName = contact.lastName;
            username = contact.username;
            phoneNumber = contact.phone;
            idRaw = Integer.toString(contact.userId);
        } else if (user instanceof TL.UserForeign) {
            TL.UserForeign otherUser = (TL.UserForeign)user;
            firstName = otherUser.firstName;
            lastName = otherUser.lastName;
            username = otherUser.username;
            idRaw = Integer.toString(otherUser.userId);
        } else if (user instanceof TL.UserSelfAlt) {
            TL.UserSelfAlt selfContact = (TL.UserSelfAlt)user;
            firstName = selfContact.firstName;
            lastName = selfContact.lastName;
            username = selfContact.username;
            phoneNumber = selfContact.phone;
            idRaw = Integer.toString(selfContact.userId);
        } else if (user instanceof TL.UserSelf) {
            TL.UserSelf self = (TL.UserSelf)user;
            firstName = self.firstName;
            lastName = self.lastName;
            username = self.username;
            idRaw = Integer.toString(self.userId);
        } else if (user instanceof TL.UserRequest) {
            TL.UserRequest self = (TL.UserRequest)user;
            firstName = self.firstName;
            lastName = self.lastName;
            phoneNumber = self.phone;
            idRaw = Integer.toString(self.userId);
        } else if (user instanceof TL.UserDeleted) {
            TL.UserDeleted deletedUser = (TL.UserDeleted)user;
            firstName = deletedUser.firstName;
            lastName = deletedUser.lastName;
            username = deletedUser.username;
            idRaw = Integer.toString(deletedUser.userId);
        } else if (user instanceof TL.UserEmpty) {
            TL.UserEmpty emptyUser = (TL.UserEmpty)user;
            idRaw = Integer.toString(emptyUser.userId);
        }

        cleanFirst = firstName;
        cleanLast = lastName;
        cleanUser = username;
        cleanPhone = phoneNumber;
        idText = idRaw;

        if (TextUtils.isEmpty(cleanFirst)) {
            cleanFirst = "";
        }

        // First name Ann and last name Lee give "Ann Lee"; with no first name and last name Lee,
        // this builds " Lee", which the final trim turns into "Lee".
        if (!TextUtils.isEmpty(cleanLast)) {
            cleanFirst += " " + cleanLast;
        }

        // The fallbacks are reached only when both names are missing; e.g. no names and username
        // ann gives "ann".
        if (TextUtils.isEmpty(cleanFirst)) {
            //no name: fall back to user identifier
            if (!TextUtils.isEmpty(cleanUser)) {
                cleanFirst = cleanUser;
            } else if (!TextUtils.isEmpty(cleanPhone)) {
                cleanFirst = cleanPhone;
            } else {
                cleanFirst = "User #" + idText;
            }
        }

        return cleanFirst.trim();
    }

    /**
     * Prefers the small photo over the big one. Returns null when there is no photo, the photo is
     * empty, or the user is of an unlisted subtype such as UserDeleted. Anything else is cast to
     * UserProfilePhoto.
     */
    private static TL.FileLocation getPhotoFile(TL.User user) {
        TL.UserProfilePhotoBase photoBase = null;
        if (user instanceof TL.UserContact) {
            photoBase = ((TL.UserContact)user).photo;
        } else if (user instanceof TL.UserForeign) {
            photoBase = ((TL.UserForeign)user).photo;
        } else if (user instanceof TL.UserSelfAlt) {
            photoBase = ((TL.UserSelfAlt)user).photo;
        } else if (user instanceof TL.UserSelf) {
            photoBase = ((TL.UserSelf)user).photo;
        } else if (user instanceof TL.UserRequest) {
            photoBase = ((TL.UserRequest)user).photo;
        } else if (user instanceof TL.UserEmpty) {
            photoBase = null;
        }

        if (photoBase == null || photoBase instanceof TL.UserProfilePhotoEmpty) {
            return null;
        }

        TL.UserProfilePhoto photo = (TL.UserProfilePhoto)photoBase;
        // Both sizes are checked with instanceof, so a photo whose sizes are another location type
        // yields null.
        if (photo.smallPhoto instanceof TL.FileLocation) {
            return (TL.FileLocation) photo.smallPhoto;
        }
        if (photo.bigPhoto instanceof TL.FileLocation) {
            return (TL.FileLocation) photo.bigPhoto;
        }

        return null;
    }

    /**
     * Returns the index of the first message whose toPeer is the given user or chat, or -1. Only
     * Message, MessageForwarded and MessageService are read, and MessageEmpty is skipped.
     */
    private static int findDialogIndex(TL.MessageBase[] messageArr, boolean isUser, int id) {
        for (int i = 0; i < messageArr.length; i++) {
            TL.MessageBase message = messageArr[i];
            int messageId = -1;
            TL.Peer peer = null;
            if (message instanceof TL.Message) {
                TL.Message normalMessage = (TL.Message)message;
                messageId = normalMessage.msgId;
                peer = normalMessage.toPeer;
            } else if (message instanceof TL.MessageForwarded) {
                TL.MessageForwarded forwardedMessage = (TL.MessageForwarded)message;
                messageId = forwardedMessage.msgId;
                peer = forwardedMessage.toPeer;
            } else if (message instanceof TL.MessageService) {
                TL.MessageService serviceMessage = (TL.MessageService) message;
                messageId = serviceMessage.msgId;
                peer = serviceMessage.toPeer;
            } else if (message instanceof TL.MessageEmpty) {
                //empty messages never match
                continue;
            }

            if (isUser && peer instanceof TL.PeerUser) {
                TL.PeerUser userPeer = (TL.PeerUser)peer;
                if (userPeer.userId == id) {
                    return i;
                }
            } else if (!isUser && peer instanceof TL.PeerChat) {
                TL.PeerChat chatPeer = (TL.PeerChat)peer;
                if (chatPeer.chatId == id) {
                    return i;
                }
            } else if (messageId == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the date field, in seconds, of the three dated subtypes and -1 for any other
     * message, which callers treat as no time.
     */
    private static int getDurationSeconds(TL.MessageBase message) {
        if (message instanceof TL.Message) {
            TL.Message normalMessage = (TL.Message)message;
            return normalMessage.date;
        } else if (message instanceof TL.MessageForwarded) {
            TL.MessageForwarded forwardedMessage = (TL.MessageForwarded)message;
            return forwardedMessage.date;
        } else if (message instanceof TL.MessageService) {
            TL.MessageService serviceMessage = (TL.MessageService)message;
            return serviceMessage.date;
        }

        return -1;
    }

    /**
     * Works like findUserIndex, but for chats: it returns the first Chat, ChatEmpty or
     * ChatForbidden with the id, else -1, and callers then drop the last two kinds.
     */
    private static int findChatIndex(TL.ChatBase[] chatArr, int chatId) {
        for (int i = 0; i < chatArr.length; i++) {
            TL.ChatBase chat = chatArr[i];
            if (chat instanceof TL.Chat) {
                TL.Chat fullChat = (TL.Chat)chat;
                if (fullChat.chatId == chatId) {
                    return i;
                }
            } else if (chat instanceof TL.ChatEmpty) {
                TL.ChatEmpty emptyChat = (TL.ChatEmpty)chat;
                if (emptyChat.chatId == chatId) {
                    return i;
                }
            } else if (chat instanceof TL.ChatForbidden) {
                TL.ChatForbidden restrictedChat = (TL.ChatForbidden)chat;
                if (restrictedChat.chatId == chatId) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Mirrors getPhotoFile for chats: null when there is no photo or the photo is empty, otherwise
     * the small location, then the big one.
     */
    private static TL.FileLocation getChatFile(TL.Chat chat) {
        TL.ChatPhotoBase photoBase = null;
        if (chat instanceof TL.Chat) {
            photoBase = chat.photo;
        }

        if (photoBase == null || photoBase instanceof TL.ChatPhotoEmpty) {
            return null;
        }

        TL.ChatPhoto photo = (TL.ChatPhoto)photoBase;
        if (photo.smallPhoto instanceof TL.FileLocation) {
            return (TL.FileLocation) photo.smallPhoto;
        }
        if (photo.bigPhoto instanceof TL.FileLocation) {
            return (TL.FileLocation) photo.bigPhoto;
        }

        return null;
    }

    /**
     * Only five subtypes are read for a username; UserRequest, UserEmpty and any other subtype
     * return null.
     */
    private static String getUsername(TL.User user) {
        String username = null;
        if (user instanceof TL.UserContact) {
            TL.UserContact contact = (TL.UserContact)user;
            username = contact.username;
        } else if (user instanceof TL.UserForeign) {
            TL.UserForeign otherUser = (TL.UserForeign)user;
            username = otherUser.username;
        } else if (user instanceof TL.UserSelfAlt) {
            TL.UserSelfAlt selfContact = (TL.UserSelfAlt)user;
            username = selfContact.username;
        } else if (user instanceof TL.UserSelf) {
            TL.UserSelf self = (TL.UserSelf)user;
            username = self.username;
        } else if (user instanceof TL.UserDeleted) {
            TL.UserDeleted deletedUser = (TL.UserDeleted)user;
            username = deletedUser.username;
        }

        return username;
    }
}
