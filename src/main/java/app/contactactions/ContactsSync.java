/*
 * Rebuilds the app's contact links from the device contacts provider and, when a WhatsApp app link
 * exists, the WhatsApp chat links beneath it. syncContacts reads phone and email data rows into a
 * map keyed by lookup URI. It then reconciles that map against the CONTACT links held by
 * App.syncManager: matches are updated, unmatched links are dropped and the rest are added. Links
 * with neither phone nor email are pruned and the contact action set is rebuilt. A WhatsApp pass
 * turns that account's raw contacts into ContactRecords, merges them by JID and syncs the
 * resulting deep links, while ContactsUpdateTask runs the whole sync in the background and
 * broadcasts on success.
 */
package app.contactactions;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import app.core.App;
import app.core.DebugLog;
import intents.IntentFactory;
import app.links.LinkUtils;
import ninja.sesame.app.edge.models.Link;
import app.permissions.PermissionUtils;
import app.util.PrefsUtils;
import app.util.StringUtils;

/**
 * Stateless holder for the sync routine; all shared state lives in App.syncManager and the
 * contacts provider.
 */
public class ContactsSync {

    /**
     * Returns false without the contacts permission, or when phase 1 or the WhatsApp phase throws.
     * Failures in the link reconciliation or action rebuild are only logged, and the method goes
     * on. Within each loop, a failing row or link is logged and skipped so one bad entry does not
     * abort the pass.
     */
    public static boolean syncContacts() {
        if (!PermissionUtils.isPermissionGranted(App.context, Manifest.permission.READ_CONTACTS)) return false;

        // Lowers the priority of the calling thread, which is the AsyncTask worker when run
        // through ContactsUpdateTask, so the long provider queries yield to the UI.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        final ContentResolver cr = App.context.getContentResolver();

        //---- Phase 1: Identify device contacts, creating a map of Contacts for sync ----//

        final Map<String, Link.Contact> contacts = new TreeMap<>();

        try {
            final String clause;
            final String[] args;
            // With the preference on, contacts outside visible groups are included; otherwise the
            // extra IN_VISIBLE_GROUP = "1" term limits rows to visible ones, which is why args
            // gains a leading "1".
            if (PrefsUtils.getBooleanDefault("contacts_show_hidden", false)) {
                clause = String.format(Locale.US, "%s IS NOT NULL AND %s IS NOT NULL AND (%s = ? OR %s = ?)",
                        ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.Data.MIMETYPE, ContactsContract.Data.MIMETYPE);
                args = new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
            } else {
                clause = String.format(Locale.US, "%s IS NOT NULL AND %s IS NOT NULL AND %s = ? AND (%s = ? OR %s = ?)",
                        ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.Data.IN_VISIBLE_GROUP, ContactsContract.Data.MIMETYPE, ContactsContract.Data.MIMETYPE);
                args = new String[]{ "1",
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
            }

            // Only phone and email data rows with a non-null display name and lookup key come
            // back, so every collected contact has at least one of the two flags set.
            Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                            ContactsContract.Data.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY,
                            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_URI,
                            ContactsContract.Data.TIMES_CONTACTED, ContactsContract.Data.LAST_TIME_CONTACTED,
                            ContactsContract.Data.MIMETYPE },
                    clause, args, null);

            if (c == null) {
                DebugLog.logDebugFormatted("ContactsCtrl", "failed to create cursor for contacts query");
            } else {
                final int colContactId = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                final int colLookupKey = c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                final int colDisplayName = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                final int colPhotoUri = c.getColumnIndex(ContactsContract.Data.PHOTO_URI);
                final int colTimesContacted = c.getColumnIndex(ContactsContract.Data.TIMES_CONTACTED);
                final int colMimeType = c.getColumnIndex(ContactsContract.Data.MIMETYPE);

                while (c.moveToNext()) {
                    try {
                        final String lookupKey = c.getString(colLookupKey);
                        final String displayName = c.getString(colDisplayName);
                        final String photoUri = c.getString(colPhotoUri);

                        final String mimeType = c.getString(colMimeType);
                        final boolean hasPhoneNumber = TextUtils.equals(
                                mimeType, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        final boolean hasEmailAddress = TextUtils.equals(
                                mimeType, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                        // Rows lacking a contact id or a times-contacted value are skipped, as
                        // both are needed to build the lookup URI and fill the count.
                        if (!c.isNull(colContactId) && !c.isNull(colTimesContacted)) {
                            final long contactId = c.getLong(colContactId);
                            final int timesContacted = c.getInt(colTimesContacted);
                            // The lookup URI combines id and lookup key, and its string form is
                            // the identity used to match stored links later.
                            final Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                            final String lookupUriString = lookupUri.toString();

                            Link.Contact contact = contacts.get(lookupUriString);
                            if (contact == null) {
                                contact = new Link.Contact();
                                contacts.put(lookupUriString, contact);
                            }

                            final Intent i = new Intent(Intent.ACTION_VIEW);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(lookupUri);

                            // The view intent is stored as an intent-scheme URI string, so the
                            // link can be relaunched without keeping an Intent object.
                            contact.intentUri = i.toUri(Intent.URI_INTENT_SCHEME);
                            contact.displayLabel = displayName;
                            contact.lookupUri = lookupUriString;
                            contact.iconUri = TextUtils.isEmpty(photoUri) ? null : Uri.parse(photoUri);
                            contact.timesContacted = timesContacted;
                            // Flags are OR-ed across rows: a contact with one phone row and one
                            // email row ends with both true, while label, icon and count are
                            // simply overwritten by the last row read.
                            contact.hasPhoneNumber |= hasPhoneNumber;
                            contact.hasEmailAddress |= hasEmailAddress;
                        }
                    } catch (Throwable t) {
                        DebugLog.logException("ContactsCtrl", t);
                    }
                }
                c.close();
            }
        } catch (Throwable t) {
            DebugLog.logException("ContactsCtrl", t);
            return false;
        }

        //---- Phase 2: redraw Contacts links based on collected contacts ----//

        try {

            // Existing CONTACT links; the list is consumed so that only links without a matching
            // device contact remain in it at the end.
            final List<Link> links = App.syncManager.gatherAllLinks(Link.Type.CONTACT);
            Iterator<Link> linkIterator = links.iterator();

            // Phase 1: Check current contacts for updated versions, and store them back.
            while (linkIterator.hasNext()) {
                try {
                    final Link.Contact linkContact = (Link.Contact) linkIterator.next();

                    // First pass matches on the stored lookup URI string exactly; a match updates
                    // the link and removes the entry from both collections so later passes neither
                    // re-add nor delete it.
                    final Link.Contact updateData = contacts.get(linkContact.lookupUri);
                    if (updateData != null) {
                        linkContact.updateData(updateData);
                        contacts.remove(linkContact.lookupUri);
                        linkIterator.remove();
                    }
                } catch (Throwable t) {
                    DebugLog.logException("ContactsCtrl", t);
                }
            }

            // Phase 2: Iterate over unhandled current links again, checking for possibly-updated lookup-URIs.
            linkIterator = links.iterator();
            while (linkIterator.hasNext()) {
                try {
                    final Link.Contact linkContact = (Link.Contact) linkIterator.next();

                    // Second pass handles links whose lookup key changed: lookupContact resolves
                    // the old URI to a contact, and getLookupUri yields its current lookup URI to
                    // retry the map with.
                    final Uri lookupUri = Uri.parse(linkContact.lookupUri);
                    final Uri contactUri = ContactsContract.Contacts.lookupContact(cr, lookupUri);
                    // No matching contact on the device; the link stays in the list and is removed
                    // below.
                    if (contactUri == null) continue;

                    final Uri lookupUriUpdate = ContactsContract.Contacts.getLookupUri(cr, contactUri);
                    // Falls back to the stored URI if the provider gives no current one.
                    final String lookupUriStr = (lookupUriUpdate == null ? lookupUri : lookupUriUpdate).toString();
                    final Link.Contact updateData = contacts.get(lookupUriStr);
                    if (updateData != null) {
                        linkContact.updateData(updateData);
                        contacts.remove(lookupUriStr);
                        linkIterator.remove();
                    }
                } catch (Throwable t) {
                    DebugLog.logException("ContactsCtrl", t);
                }
            }

            // Links left without a matching device contact are dropped.
            App.syncManager.removeAll(links);
            // The local list is cleared only after removeAll has dropped those stale links from
            // the sync manager.
            links.clear();

            // Phase 3: store the remaining, newly found contacts under fresh ids.
            final Iterator<String> lookupUriIterator = contacts.keySet().iterator();
            // Whatever remains in the contacts map matched no existing link and is stored as a new
            // link.
            String sanitizedLabel;

            Link.Contact linkContact;
            while (lookupUriIterator.hasNext()) {
                final String lookupUri = lookupUriIterator.next();
                try {
                    linkContact = contacts.get(lookupUri);

                    if (linkContact == null) {
                        continue;
                    }

                    sanitizedLabel = StringUtils.alphanumericOnly(linkContact.getDisplayLabel());
                    // The random UUID fragment keeps ids distinct even when two contacts share the
                    // same sanitized label.
                    final String uuid = UUID.randomUUID().toString();

                    linkContact.id = new Uri.Builder()
                            .scheme("sesame")
                            .authority(ContactsContract.AUTHORITY)
                            .appendPath("contact")
                            .appendPath(sanitizedLabel)
                            .encodedFragment(uuid)
                            .build().toString();

                    App.syncManager.put(linkContact);

                } catch (Throwable t) {
                    DebugLog.logException("ContactsCtrl", t);
                }
            }

            contacts.clear();
            // Re-reads all CONTACT links, both updated and new, to prune any that end up with
            // neither a phone number nor an email address.
            final List<Link> diff = App.syncManager.gatherAllLinks(Link.Type.CONTACT);

            // Contacts without any phone number or email address are removed.
            linkIterator = diff.iterator();
            while (linkIterator.hasNext()) {
                linkContact = (Link.Contact) linkIterator.next();
                if (!linkContact.hasEmailAddress && !linkContact.hasPhoneNumber) {
                    // removeTree is called with the link id, so the link and whatever hangs
                    // beneath it are dropped together.
                    App.syncManager.removeTree(linkContact.getId());
                    linkIterator.remove();
                }
            }
        } catch (Throwable t) {
            DebugLog.logException("ContactsCtrl", t);
        }

        //---- Phase 3: Recreate contact action set ----//
        try {
            // Rebuilt after the links so the action set reflects the same contacts scan.
            ContactActionDao.replaceActions(CaUtils.scanContactsForActions(App.context));
        } catch (Throwable t) {
            DebugLog.logException("ContactsCtrl", t);
        }

        //---- Optional Phase 4: Handle WhatsApp contact links ----//
        try {
            // The WhatsApp pass runs only if the app's metadata link is present; its absence is
            // still a successful sync.
            final Link.AppMeta appMetaLink = (Link.AppMeta) App.syncManager.get("com.whatsapp");
            if (appMetaLink == null) {
                return true;
            }

            final List<Integer> rawContactIds = new ArrayList<>();
            // Collects the ids of raw contacts belonging to the com.whatsapp account type.
            final Cursor rawIdCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] { ContactsContract.RawContacts._ID },
                    ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                    new String[] { "com.whatsapp" }, null);
            if (rawIdCursor == null) {
                return true;
            }

            final int colIdCursor = rawIdCursor.getColumnIndex(ContactsContract.RawContacts._ID);
            while (rawIdCursor.moveToNext()) {
                rawContactIds.add(rawIdCursor.getInt(colIdCursor));
            }
            rawIdCursor.close();

            final Map<Integer, ContactRecord> contactRecords = new TreeMap<>();
            for (final int id : rawContactIds) {
                // Each record's rank is its raw contact id, used later to choose which record's
                // values win when records share a JID.
                contactRecords.put(id, new ContactRecord(id));
            }

            final String[] placeholders = new String[rawContactIds.size()];
            // For raw ids [12, 40] the selection becomes RAW_CONTACT_ID IN (?,?) and args holds
            // "12", "40" followed by the structured-name, phone and WhatsApp-profile mime types.
            final String[] args = new String[rawContactIds.size() + 3]; // + number of used mime-types.
            for (int n = 0; n < rawContactIds.size(); n++) {
                placeholders[n] = "?";
                args[n] = Integer.toString(rawContactIds.get(n));
            }
            args[args.length - 3] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            args[args.length - 2] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            args[args.length - 1] = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

            final Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                            ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_URI,
                            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.LAST_TIME_CONTACTED },
                    ContactsContract.Data.RAW_CONTACT_ID + " IN (" + TextUtils.join(",", placeholders) + ") AND " +
                            "(" + ContactsContract.Data.MIMETYPE + " = ? OR " +
                            ContactsContract.Data.MIMETYPE + " = ? OR " +
                            ContactsContract.Data.MIMETYPE + " = ?)",
                    args, ContactsContract.Data.RAW_CONTACT_ID);
            if (c == null) {
                return true;
            }

            final int colRawContactId = c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
            final int colMimeType = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
            final int colName = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            final int colPhotoUri = c.getColumnIndex(ContactsContract.Data.PHOTO_URI);
            final int colPhone = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int colLastContacted = c.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED);

            while (c.moveToNext()) {
                try {
                    // Rows are sorted by raw contact id, but lookup goes through the map so order
                    // does not matter for correctness.
                    final ContactRecord rec = contactRecords.get(c.getInt(colRawContactId));
                    if (rec == null) continue;

                    // The data1 column holds the value of each mime-type.
                    switch (c.getString(colMimeType)) {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            // StructuredName and Phone.NUMBER both read data1, so a
                            // structured-name row fills the name from the same column used for
                            // phone numbers.
                            rec.name = c.getString(colPhone);
                            break;

                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            rec.phone = c.getString(colPhone);
                            break;

                        case "vnd.android.cursor.item/vnd.com.whatsapp.profile":
                            rec.jid = c.getString(colPhone);
                            break;

                        // A null mime type makes the switch throw, which the per-row catch logs
                        // before moving to the next row.
                        default:
                            break;
                    }

                    // The first non-empty photo wins; DISPLAY_NAME only fills the name if no
                    // earlier row supplied one.
                    if (TextUtils.isEmpty(rec.photoUri)) rec.photoUri = c.getString(colPhotoUri);
                    if (TextUtils.isEmpty(rec.name)) rec.name = c.getString(colName);
                    // lastContacted starts at -1, so any real timestamp, including 0, replaces it.
                    rec.lastContacted = Math.max(c.getLong(colLastContacted), rec.lastContacted);
                } catch (Throwable t) {
                    DebugLog.logException("ContactsCtrl", t);
                }
            }
            c.close();

            for (final ContactRecord contactRecord : contactRecords.values()) {
                // A phone lookup is needed only when the record has a phone and still lacks a
                // photo or a positive last-contacted time.
                if ((!TextUtils.isEmpty(contactRecord.photoUri) && contactRecord.lastContacted > 0)
                        || TextUtils.isEmpty(contactRecord.phone)) {
                    continue;
                }

                // PhoneLookup matches the number against all device contacts, letting a WhatsApp
                // record borrow photo and contact time from other accounts' contacts with that
                // number.
                final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(contactRecord.phone));

                final Cursor pc = cr.query(lookupUri,
                        new String[] { ContactsContract.Data.PHOTO_URI, ContactsContract.Data.LAST_TIME_CONTACTED },
                        null, null, null);
                if (pc == null) {
                    DebugLog.logDebugFormatted("ContactsCtrl",
                            "ContactsUpdateTask.WhatsApp: photo query got null result: " + lookupUri);
                    continue;
                } else if (pc.getCount() == 0) {
                    DebugLog.logDebugFormatted("ContactsCtrl",
                            "ContactsUpdateTask.WhatsApp: photo query got no rows: " + lookupUri);
                    continue;
                }

                final int colPhotoUriPC = pc.getColumnIndex(ContactsContract.Data.PHOTO_URI);
                final int colLastContactedPC = pc.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED);
                // Over several matching rows, the first non-empty photo is kept and the latest
                // last-contacted time wins.
                while (pc.moveToNext()) {
                    if (TextUtils.isEmpty(contactRecord.photoUri)) {
                        final String photoUri = pc.getString(colPhotoUriPC);
                        if (!TextUtils.isEmpty(photoUri)) {
                            contactRecord.photoUri = photoUri;
                        }
                    }

                    contactRecord.lastContacted = Math.max(pc.getLong(colLastContactedPC), contactRecord.lastContacted);
                }
                pc.close();
            }

            final Map<String, ContactRecord> contactRecordsMap = new TreeMap<>();

            // Merge records sharing a JID, preferring the values of the higher-ranked record.
            ContactRecord exRec;
            // Records without a JID are dropped; records sharing a JID fold into the first one
            // stored, taking each field from the higher rank when non-empty. Example: stored rank
            // 12 with no name, incoming rank 40 named Bo, so the result has rank 40 and name Bo.
            for (ContactRecord rec : contactRecords.values()) {
                if (rec == null || TextUtils.isEmpty(rec.jid)) continue;

                exRec = contactRecordsMap.get(rec.jid);
                if (exRec == null) {
                    contactRecordsMap.put(rec.jid, rec);
                    continue;
                }

                final ContactRecord firstRec = (exRec.rank >= rec.rank) ? exRec : rec;
                final ContactRecord lastRec = (exRec.rank >= rec.rank) ? rec : exRec;
                exRec.rank = firstRec.rank;
                exRec.name = TextUtils.isEmpty(firstRec.name) ? lastRec.name : firstRec.name;
                exRec.phone = TextUtils.isEmpty(firstRec.phone) ? lastRec.phone : firstRec.phone;
                exRec.photoUri = TextUtils.isEmpty(firstRec.photoUri) ? lastRec.photoUri : firstRec.photoUri;
                exRec.lastContacted = Math.max(firstRec.lastContacted, lastRec.lastContacted);
            }

            final List<Link> links = new ArrayList<>();

            for (final ContactRecord contactRecord : contactRecordsMap.values()) {
                // A link needs both a JID and a name, since both feed the id and launch intent.
                if (TextUtils.isEmpty(contactRecord.jid) || TextUtils.isEmpty(contactRecord.name)) {
                    continue;
                }

                // The id is derived from JID and name via IntentFactory, and it is this id that
                // matches against links from earlier syncs.
                final String id = IntentFactory.buildLinkId(contactRecord.jid, contactRecord.name, false);
                final String launchIntentUri = IntentFactory.buildIntentUri(contactRecord.jid, contactRecord.name);

                final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(id);
                link.displayLabel = contactRecord.name;
                // Parents each chat link to the WhatsApp app link so it is listed under that app.
                link.parentId = "com.whatsapp";
                link.iconUri = (contactRecord.photoUri == null) ? null : Uri.parse(contactRecord.photoUri);
                link.intentUri = launchIntentUri;
                links.add(link);
            }

            final Map<String, Link> existingLinks = new TreeMap<>();
            //noinspection unchecked
            Iterator<Link.DeepLink> it = App.syncManager.<Link.DeepLink>gatherDeepLinks("com.whatsapp").iterator();
            while(it.hasNext()) {
                Link iterLink = it.next();
                // Only the chat links this sync made take part in matching. Other WhatsApp deep
                // links are neither updated nor removed here.
                if (IntentFactory.isChatLinkId(iterLink.getId())) existingLinks.put(iterLink.getId(), iterLink);
            }

            // New ids are registered as children of the app link and stored; known ids get fresh
            // data and leave existingLinks, so only stale chat links remain there.
            for (final Link newLink : links) {
                Link existingLink = existingLinks.get(newLink.getId());

                // Check for new contacts
                if (existingLink == null) {
                    appMetaLink.childIds.add(newLink.getId());
                    App.syncManager.put(newLink);
                } else {
                    // Existing link: take over the new data
                    existingLink.updateData(newLink);
                    existingLinks.remove(newLink.getId());
                }
            }

            // Remove existing WhatsApp contact links that no longer have a matching record
            links.clear();
            // Chat links whose id was not regenerated this run are deleted.
            App.syncManager.removeAll(existingLinks.values());
            existingLinks.clear();

        } catch (Throwable t) {
            DebugLog.logException("ContactsCtrl", t);
            return false;
        }

        return true;
    }

    /**
     * Runs syncContacts on the AsyncTask worker and, on success, broadcasts that link data changed
     * and should be persisted.
     */
    public static class ContactsUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Counts tasks started and not yet finished; it rises in onPreExecute and falls in
         * onPostExecute, both on the main thread.
         */
        private static int runningCount = 0;

        /**
         * Bracket the syncContacts call with System.nanoTime readings.
         */
        private long startNanos, endNanos;

        @Override
        protected void onPreExecute() {
            runningCount++;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // A second task started while another is still pending skips the sync and reports
            // failure, so no broadcasts follow it.
            if (runningCount > 1) return false;

            startNanos = System.nanoTime();
            final boolean success = ContactsSync.syncContacts();
            endNanos = System.nanoTime();

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Decremented before the success check, so a skipped or failed run also releases its
            // count.
            runningCount--;
            if (!success) return;
            App.broadcastManager.sendBroadcast(
                    new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                            .putExtra("ninja.sesame.app.extra.DATA", "ContactsCtrl"));
            App.broadcastManager.sendBroadcast(
                    new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                            .putExtra("ninja.sesame.app.extra.DATA", "ContactsCtrl"));
        }
    }

    /**
     * Gathers one WhatsApp raw contact's fields across its data rows before merging by JID.
     */
    private static class ContactRecord {
        public String name, photoUri, jid, phone;
        /**
         * Starts at -1 so Math.max with any provider timestamp replaces it.
         */
        public long lastContacted = -1L;
        /**
         * Initialized to the raw contact id; higher values win field conflicts during the JID
         * merge.
         */
        public int rank;

        public ContactRecord(int rank) {
            this.rank = rank;
        }
    }
}
