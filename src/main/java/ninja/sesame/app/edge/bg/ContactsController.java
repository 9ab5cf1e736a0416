/*
 * Refreshes the app's stored contact links from the Android contacts provider, then rebuilds the
 * WhatsApp chat deep links from WhatsApp's raw contacts. updateContacts does all the work
 * synchronously: it gathers phone and email rows into a map keyed by contact lookup URI, merges
 * that map into the CONTACT links already in LinkStore (first by exact lookup URI, then by
 * re-resolving stale ones), deletes unmatched links, adds new ones and prunes contacts with no
 * phone or email. It then reads WhatsApp raw contacts, collapses them by JID and merges the
 * resulting deep links under the "com.whatsapp" app link. ContactsUpdateWorker and
 * ContactsUpdateTask are two background entry points to that method; only the task skips
 * overlapping runs and broadcasts on success.
 */
package ninja.sesame.app.edge.bg;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import ninja.sesame.app.edge.AppContainer;
import ninja.sesame.app.edge.AppLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.apps.WhatsAppLinks;
import ninja.sesame.app.edge.links.LinkMerger;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.permissions.PermissionHelper;
import ninja.sesame.app.edge.util.TextFormat;

public class ContactsController {

    /**
     * WorkManager entry point that runs the full update on the worker's background thread.
     */
    public static class ContactsUpdateWorker extends Worker {
        public ContactsUpdateWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public a_2 doWork() {
            // The boolean from updateContacts is not checked, so the worker reports success both
            // when the update ran and when it returned early or failed.
            ContactsController.updateContacts();
            return a_2.SUCCESS;
        }
    }

    /**
     * AsyncTask entry point: runs the update in the background, skips the run if another task is
     * still between start and finish, and announces changed data on success.
     */
    public static class ContactsUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Number of tasks that have passed onPreExecute but not yet onPostExecute; both callbacks
         * run on the main thread, so the counter only changes there.
         */
        private static int activeTasks = 0;

        /**
         * Set from System.nanoTime just before and just after the update call in doInBackground;
         * left at zero when the run is skipped.
         */
        private long startTime;
        private long endTime;

        @Override
        protected void onPreExecute() {
            // Incremented before the background work starts, so a task created while another is
            // still in flight already sees a count above one.
            activeTasks++;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Example: task A is running (count 1) and task B is started (count 2); B returns
            // false here without querying anything, and its onPostExecute brings the count back to
            // 1.
            if (activeTasks > 1) {
                return false;
            }
            startTime = System.nanoTime();
            boolean res = updateContacts();
            endTime = System.nanoTime();
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Decremented for every task, skipped ones included, so the count returns to zero once
            // all tasks have finished.
            activeTasks--;

            // Only a completed update notifies: first a local broadcast saying link data changed,
            // then an app-wide broadcast asking for persistent data to be stored, both tagged with
            // "ContactsCtrl" as the data source.
            if (result) {
                AppContainer.LocalBroadcaster.sendBroadcast(new Intent(
                        "ninja.sesame.app.action.LINK_DATA_UPDATED"
                ).putExtra("ninja.sesame.app.extra.DATA", "ContactsCtrl"));

                AppContainer.AppContextHolder.sendBroadcast(new Intent(
                        "ninja.sesame.app.action.STORE_PERSISTENT_DATA"
                ).putExtra("ninja.sesame.app.extra.DATA", "ContactsCtrl"));
            }
        }
    }

    /**
     * Blocking scan-and-merge of contacts into LinkStore, followed by the WhatsApp deep-link pass;
     * both wrappers above call it off the main thread. Returns false when the permission is
     * missing, when the contacts query stage throws, or when the WhatsApp stage throws. Returns
     * true when everything ran, and also when WhatsApp is not indexed or its queries return null.
     * Errors in the middle merge stage are only logged.
     */
    public static boolean updateContacts() {
        final Context context = AppContainer.AppContextHolder;

        // Without READ_CONTACTS nothing is queried or changed, and the stored links stay as they
        // were.
        if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            return false;
        }

        // Lowers the priority of whichever thread runs the update so the long scan yields CPU to
        // other work; the priority is not restored afterwards.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        final ContentResolver cr = context.getContentResolver();

        // Lookup-URI string → contact assembled from that contact's rows. One contact yields
        // several Data rows (one per phone number or email address), and they all accumulate into
        // the same entry.
        final Map<String, Link.Contact> linkCache = new TreeMap<>();

        try {
            // Selects Data rows that have a primary display name and a lookup key, belong to a
            // visible group, and are phone or email rows. The selection arguments follow the order
            // of the "?" marks: "1" for IN_VISIBLE_GROUP, then the phone and email MIME types. No
            // sort order is given.
            final Cursor cursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.LOOKUP_KEY,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.PHOTO_URI,
                            ContactsContract.Data.TIMES_CONTACTED,
                            ContactsContract.Data.LAST_TIME_CONTACTED,

                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,

                            ContactsContract.CommonDataKinds.Email.ADDRESS,
                            ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.LABEL,
                            ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                            ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY
                    },

                    String.format(Locale.US, "%s IS NOT NULL" +
                            " AND %s IS NOT NULL" +
                            " AND %s = ?" +
                            " AND (%s = ? OR %s = ?)",
                            ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                            ContactsContract.Data.LOOKUP_KEY,
                            ContactsContract.Data.IN_VISIBLE_GROUP,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.MIMETYPE),

                    new String[]{
                            "1",
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    },

                    null
            );

            // A null cursor is only logged. The merge still runs with an empty cache, so no stored
            // contact link finds a match and all of them are removed below.
            if (cursor == null) {
                AppLog.logMessage("ContactsCtrl: failed to create cursor for contacts query");
            }
            else {
                // cache column indices //

                int colPhoneNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Phone and email constants name the same generic data columns, so each matching
                // pair resolves to the same index; the row's MIME type decides how the value is
                // read.
                int colPhoneContactId = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int colPhoneLookupKey = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                int colPhoneDisplayName = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int colPhonePhotoUri = cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);
                int colTimesContacted = cursor.getColumnIndex(ContactsContract.Data.TIMES_CONTACTED);
                int colLastContacted = cursor.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED);

                int colPhoneMimeType = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int colPhoneNormNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
                int colPhoneType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int colPhoneCustomLabel = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                int colPhoneIsPrimary = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY);
                int colPhoneIsSuperPrimary = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY);
                int colEmailAddress = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int colEmailType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                int colEmailCustomLabel = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
                int colEmailIsPrimary = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY);
                int colEmailIsSuperPrimary = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY);

                // Each row is one phone number or one email address of one contact.
                while (cursor.moveToNext()) {
                    // Per-row guard: a row that fails to read is reported and skipped, and the
                    // scan goes on with the next row.
                    try {
                        final long contactId = cursor.getLong(colPhoneContactId);
                        final String lookupKey = cursor.getString(colPhoneLookupKey);
                        final String displayName = cursor.getString(colPhoneDisplayName);
                        final String photoUri = cursor.getString(colPhonePhotoUri);
                        final int timesContacted = cursor.getInt(colTimesContacted);
                        final long lastContacted = cursor.getLong(colLastContacted);
                        final String mimeType = cursor.getString(colPhoneMimeType);

                        // The lookup URI combines the stable lookup key with the current contact
                        // id. Its string form is both the cache key and the lookupUri saved on the
                        // link, which is what stored links are matched by later.
                        final Uri lookupUri = ContactsContract.Contacts.getLookupUri(
                                contactId, lookupKey
                        );
                        final String cacheKey = lookupUri.toString();

                        Link.Contact contactLink = linkCache.get(lookupUri.toString());

                        // The first row seen for a contact creates its entry; later rows reuse it.
                        if (contactLink == null) {
                            contactLink = new Link.Contact();
                            linkCache.put(cacheKey, contactLink);
                        }

                        final Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.setData(lookupUri);

                        // These contact-level fields are rewritten for every row of the same
                        // contact. The values come from the aggregate contact, so each row repeats
                        // them and the last write gives the same result. The view intent carries
                        // FLAG_ACTIVITY_NEW_TASK so it can be started from a non-activity context,
                        // and it is stored as an intent: URI string.
                        contactLink.intentUri = launchIntent.toUri(Intent.URI_INTENT_SCHEME);
                        contactLink.displayLabel = displayName;
                        contactLink.lookupUri = cacheKey;
                        // A null or empty photo column leaves the link without an icon instead of
                        // holding an empty Uri.
                        contactLink.iconUri = (TextUtils.isEmpty(photoUri) ? null : Uri.parse(photoUri));

                        contactLink.timesContacted = timesContacted;
                        contactLink.lastUsed = lastContacted;

                        // Objects.equals accepts a null MIME type, which then matches neither
                        // branch, so the row adds no number or address.
                        if (Objects.equals(mimeType, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            final String phoneNumber = cursor.getString(colPhoneNumber);
                            final String phoneNormalizedNumber = cursor.getString(colPhoneNormNumber);
                            final boolean isPrimary = cursor.getInt(colPhoneIsPrimary) != 0;
                            final boolean isSuperPrimary = cursor.getInt(colPhoneIsSuperPrimary) != 0;
                            int phoneTypeId = cursor.getInt(colPhoneType);
                            String phoneTypeLabel = cursor.getString(colPhoneCustomLabel);

                            // Each predefined type replaces the LABEL column with a localized
                            // string. TYPE_CUSTOM and any type not listed keep the LABEL value,
                            // which may be null.
                            switch (phoneTypeId) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Assistant);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Callback);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Car);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                    phoneTypeLabel = context.getString(2131689580);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_FaxHome);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_FaxWork);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Home);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_ISDN);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Main);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_MMS);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Mobile);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Other);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                    phoneTypeLabel = context.getString(2131689589);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Pager);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Radio);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Telex);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_TTYTDD);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_Work);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_WorkMobile);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                    phoneTypeLabel = context.getString(R.string.phoneNumberType_WorkPager);
                                    break;
                            }

                            final Link.Contact.PhoneNumber numberData = new Link.Contact.PhoneNumber();
                            numberData.number = phoneNumber;
                            numberData.normalizedNumber = phoneNormalizedNumber;
                            numberData.type = phoneTypeLabel;
                            numberData.isPrimary = isPrimary;
                            numberData.isSuperPrimary = isSuperPrimary;

                            // Numbers are appended without a duplicate check, so two rows with the
                            // same number give two entries.
                            contactLink.phoneNumbers.add(numberData);
                        }
                        else if (Objects.equals(mimeType, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            final String emailAddress = cursor.getString(colEmailAddress);
                            final boolean isPrimary = cursor.getInt(colEmailIsPrimary) != 0;
                            final boolean isSuperPrimary = cursor.getInt(colEmailIsSuperPrimary) != 0;
                            final int emailTypeId = cursor.getInt(colEmailType);
                            String emailTypeLabel = cursor.getString(colEmailCustomLabel);

                            // Same rule as for phones: listed email types get a localized label,
                            // and any other type keeps the LABEL column.
                            switch (emailTypeId) {
                                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                    emailTypeLabel = context.getString(R.string.emailType_Home);
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                                    emailTypeLabel = context.getString(R.string.emailType_Other);
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                    emailTypeLabel = context.getString(R.string.emailType_Work);
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                                    emailTypeLabel = context.getString(R.string.emailType_Mobile);
                                    break;
                            }

                            final Link.Contact.EmailAddress emailData = new Link.Contact.EmailAddress();
                            emailData.address = emailAddress;
                            emailData.type = emailTypeLabel;
                            emailData.isPrimary = isPrimary;
                            emailData.isSuperPrimary = isSuperPrimary;

                            contactLink.emailAddresses.add(emailData);
                        }
                    } catch (Throwable error) {
                        AppLog.ErrorReporter.report("ContactsUpdateTask.lookupContacts.innerLoop", error);
                        AppLog.logError(error);
                    }
                }

                // Reached only after the loop finishes normally. A throw while querying or reading
                // indices goes to the outer catch below.
                cursor.close();
            }
        } catch (Throwable error) {
            // A failure before or during the scan returns false before the merge, so the store is
            // left untouched by this run.
            AppLog.ErrorReporter.report("ContactsUpdateTask.lookupContacts", error);
            AppLog.logError(error);
            return false;
        }

        try {
            // Stored contact links are removed from this list as they are matched. Whatever
            // remains after both passes is treated as deleted from the provider.
            final List<Link> unmergedContactLinks = AppContainer.LinkStore.getLinks(Link.Type.CONTACT);
            final Iterator<Link> unmergedLinkIter = unmergedContactLinks.iterator();

            while (unmergedLinkIter.hasNext()) {
                try {
                    final Link.Contact unmergedLink = (Link.Contact)unmergedLinkIter.next();
                    // Stored CONTACT links are cast to Link.Contact. A link whose cast fails is
                    // reported and stays in the list, so it is removed below.
                    final Link.Contact updatedLink = linkCache.get(unmergedLink.lookupUri);

                    if (updatedLink != null) {
                        // The stored link object is kept and updated from the fresh one rather
                        // than replaced. Removing the key from the cache stops the contact from
                        // being added again as a new link further down.
                        unmergedLink.updateData(updatedLink);
                        linkCache.remove(unmergedLink.lookupUri);
                        unmergedLinkIter.remove();
                    }
                } catch (Throwable error) {
                    AppLog.ErrorReporter.report("ContactsUpdateTask.merge.innerLoop_00", error);
                    AppLog.logError(error);
                }
            }

            // now handle links which might not have a matching lookupUri any longer //

            final Iterator<Link> stillUnmergedLinkIter = unmergedContactLinks.iterator();

            // Second pass for stale lookup URIs, whose contact id changes when the provider
            // re-aggregates contacts. lookupContact resolves the stored URI through its lookup key
            // to the contact's current URI (null if the contact is gone), and getLookupUri turns
            // that back into a current lookup URI. Example: a link stored with key K and old id 12
            // misses in the first pass when the contact is now id 40; here it resolves to id 40,
            // and the rebuilt lookup URI with K and 40 matches the cache key.
            while (stillUnmergedLinkIter.hasNext()) {
                try {
                    final Link.Contact unmergedLink = (Link.Contact)stillUnmergedLinkIter.next();
                    final Uri unmergedLookupUri = Uri.parse(unmergedLink.lookupUri);
                    final Uri photoLookupUri = ContactsContract.Contacts.lookupContact(cr, unmergedLookupUri);

                    if (photoLookupUri != null) {
                        final Uri altLookupUri = ContactsContract.Contacts.getLookupUri(cr, photoLookupUri);

                        // If no current lookup URI can be built, the stored URI is tried again as
                        // the key.
                        final Link.Contact updatedLink = linkCache.get((altLookupUri == null ? unmergedLookupUri : altLookupUri).toString());

                        if (updatedLink != null) {
                            unmergedLink.updateData(updatedLink);
                            linkCache.remove((altLookupUri == null ? unmergedLookupUri : altLookupUri).toString());
                            stillUnmergedLinkIter.remove();
                        }
                    }
                } catch (Throwable error) {
                    // A link that fails here, for example one whose lookupUri cannot be parsed,
                    // stays in the list and is removed with the other unmatched links.
                    AppLog.ErrorReporter.report("ContactsUpdateTask.merge.innerLoop_01", error);
                    AppLog.logError(error);
                }
            }

            // anything that's left no longer exists in the contacts provider //

            AppContainer.LinkStore.removeLinks(unmergedContactLinks);
            // Every link still in the list matched in neither pass and was just removed from the
            // store.
            unmergedContactLinks.clear();

            // finally, if there's anything left in linkCache, they are unknown to us //

            for (final String unknownLookupUri : linkCache.keySet()) {
                try {
                    final Link.Contact unknownLink = linkCache.get(unknownLookupUri);

                    final String stableId = TextFormat.toPathSegment(unknownLink.displayLabel);
                    final String randomId = UUID.randomUUID().toString();

                    unknownLink.id = new Uri.Builder()
                            .scheme("sesame")
                            .authority("com.android.contacts")
                            .appendPath("contact")
                            .appendPath(stableId)
                            .encodedFragment(randomId)
                            .build().toString();

                    AppContainer.LinkStore.addLink(unknownLink);
                } catch (Throwable error) {
                    AppLog.ErrorReporter.report("ContactsUpdateTask.merge.innerLoop_02", error);
                    AppLog.logError(error);
                }
            }

            // The cache is no longer needed once every entry has been merged or added.
            linkCache.clear();

            // drop contacts that have neither a phone number nor an email address //

            final List<Link> finalUnmergedLinkList = AppContainer.LinkStore.getLinks(Link.Type.CONTACT);
            final Iterator<Link> finalUnmergedLinkIter = finalUnmergedLinkList.iterator();

            // Runs over a fresh read of the store, so it covers both updated and newly added
            // links. There is no per-item try here: a failure ends the merge stage through the
            // outer catch, and the WhatsApp stage still runs.
            while (finalUnmergedLinkIter.hasNext()) {
                final Link.Contact contact = (Link.Contact)finalUnmergedLinkIter.next();
                if (contact.emailAddresses.isEmpty() && contact.phoneNumbers.isEmpty()) {
                    AppContainer.LinkStore.removeLink(contact.getId());
                    finalUnmergedLinkIter.remove();
                }
            }
        } catch (Throwable error) {
            // Merge-stage errors are only logged and reported. The method goes on and can still
            // return true.
            AppLog.ErrorReporter.report("ContactsUpdateTask.merge", error);
            AppLog.logError(error);
        }

        /////////////////////////////////////////////////////////////////
        // WhatsApp Contacts /////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////

        try {
            // make sure we've got this app indexed properly, first //

            final Link.AppMeta whatsAppItem = (Link.AppMeta) AppContainer.LinkStore.getLink("com.whatsapp");
            // The WhatsApp app link is looked up by package name; new deep links are attached to
            // it below. A link of another type makes the cast throw, which the stage's catch turns
            // into false.
            if (whatsAppItem == null) {
                return true; // which is not an error; we just haven't got this app
            }

            // build a map of raw contact records, indexed by RawContact.ID //

            final List<Integer> rawContactIds = new ArrayList<>();

            // Collects only raw contacts whose account type is "com.whatsapp". Their ids limit the
            // Data query below.
            final Cursor rawContactsCursor = cr.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.RawContacts._ID
                    },
                    ContactsContract.RawContacts.ACCOUNT_TYPE+" = ?",
                    new String[]{
                            "com.whatsapp"
                    },
                    null
            );
            // Returning here is not a failure: the contacts stage has already finished.
            if (rawContactsCursor == null) {
                return true;
            }

            // gather ids of WhatsApp raw contacts //

            int colRawId = rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID);

            while (rawContactsCursor.moveToNext()) {
                final int rawId = rawContactsCursor.getInt(colRawId);

                rawContactIds.add(rawId);
            }
            // Closed right after the ids are copied out, before the next query opens a cursor.
            rawContactsCursor.close();

            // create a map of {rawfId => WhatsAppContact} entries for all WhatsApp raw records //

            final TreeMap<Integer, WhatsAppContact> waContacts = new TreeMap<>();
            // One accumulator per raw contact, keyed by raw id so Data rows can be routed to it.
            for (final int rawId : rawContactIds) {
                waContacts.put(rawId, new WhatsAppContact(rawId));
            }

            // for our query, we'll substitute whereclause terms for each raw contact ID //

            final String[] whereClauseIdPlaceholders = new String[rawContactIds.size()];
            // queryArgs holds the N raw ids first, then three MIME types, matching the order of
            // the "?" marks in the selection. Example: ids [5, 9] give "raw_contact_id IN (?,?)
            // AND (mimetype = ? OR mimetype = ? OR mimetype = ?)" with args ["5", "9", name type,
            // phone type, profile type].
            final String[] queryArgs = new String[rawContactIds.size()+3];

            for (int i = 0; i < rawContactIds.size(); i++) {
                whereClauseIdPlaceholders[i] = "?";
                queryArgs[i] = Integer.toString(rawContactIds.get(i));
            }

            queryArgs[rawContactIds.size()+0] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            queryArgs[rawContactIds.size()+1] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            queryArgs[rawContactIds.size()+2] = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

            // query the data table and pull display name, type, phone #, and JID for each of them //

            final Cursor waCursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.RAW_CONTACT_ID,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.PHOTO_URI,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Data.LAST_TIME_CONTACTED,
                    },
                    ContactsContract.Data.RAW_CONTACT_ID+" IN ("+TextUtils.join(",", whereClauseIdPlaceholders)+")"+
                            " AND ("+
                            ContactsContract.Data.MIMETYPE+" = ?"+
                            " OR "+
                            ContactsContract.Data.MIMETYPE+" = ?"+
                            " OR "+
                            ContactsContract.Data.MIMETYPE+" = ?"+
                            ")",

                    queryArgs,

                    ContactsContract.Data.RAW_CONTACT_ID
            );
            // As above, a null cursor ends the WhatsApp stage without reporting a failure.
            if (waCursor == null) {
                return true;
            }

            int waColRawId = waCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
            int waColMimeType = waCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            int waColDisplayName = waCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int waColPhotoUri = waCursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);
            int waColPhoneNumber = waCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int waColLastContacted = waCursor.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED);

            while (waCursor.moveToNext()) {
                try {
                    final int rawId = waCursor.getInt(waColRawId);
                    // A row whose raw id was not gathered above is skipped.
                    final WhatsAppContact c = waContacts.get(rawId);
                    if (c == null) {
                        continue;
                    }

                    // name, phone number and JID all live in the data1 column of their rows //
                    final String mimeType = waCursor.getString(waColMimeType);
                    // A switch on a null string throws, so a row without a MIME type ends up in
                    // the per-row catch.
                    switch (mimeType) {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                            // The structured-name value is taken first. The DISPLAY_NAME column is
                            // only used below while the name is still empty.
                            c.displayName = waCursor.getString(waColPhoneNumber);
                            break;
                        }
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                            c.phoneNumber = waCursor.getString(waColPhoneNumber);
                            break;
                        }
                        case "vnd.android.cursor.item/vnd.com.whatsapp.profile": {
                            c.jid = waCursor.getString(waColPhoneNumber);
                            break;
                        }
                    }

                    // The first non-empty photo seen for a raw contact is kept and later rows do
                    // not replace it.
                    if (TextUtils.isEmpty(c.photoUri)) {
                        c.photoUri = waCursor.getString(waColPhotoUri);
                    }

                    if (TextUtils.isEmpty(c.displayName)) {
                        c.displayName = waCursor.getString(waColDisplayName);
                    }

                    // Starting from -1, this keeps the largest LAST_TIME_CONTACTED across the
                    // contact's rows; a value of 0 from the provider still raises it to 0.
                    c.lastContacted = Math.max(waCursor.getLong(waColLastContacted), c.lastContacted);
                } catch (Throwable caughtError) {
                    AppLog.ErrorReporter.report("ContactsUpdateTask.whatsAppContacts.loop", caughtError);
                    AppLog.logError(caughtError);
                }
            }
            waCursor.close();

            // Second chance for photo and contact time through the phone lookup table, which
            // matches the WhatsApp number against regular contacts.
            for (final WhatsAppContact waContact : waContacts.values()) {
                // fill in a missing photo or contact time from the phone lookup table //

                if ((!TextUtils.isEmpty(waContact.photoUri)) && (waContact.lastContacted > 0)) {
                    continue;
                }

                // PhoneLookup needs a number, so a contact without one keeps whatever it has.
                if (TextUtils.isEmpty(waContact.phoneNumber)) {
                    continue;
                }

                // Uri.encode escapes characters such as "+" and spaces so the number stays a
                // single path segment of the filter URI.
                final Uri photoQueryUri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(waContact.phoneNumber)
                );

                final Cursor photoCursor = cr.query(
                    photoQueryUri,
                    new String[]{
                            ContactsContract.PhoneLookup.PHOTO_URI,
                            ContactsContract.PhoneLookup.LAST_TIME_CONTACTED
                    },
                    null,
                    null,
                    null
                );

                // Null and empty results are only logged; the contact keeps its current values.
                if (photoCursor == null) {
                    AppLog.logMessage("ContactsUpdateTask.WhatsApp: photo query got null result: "+photoQueryUri);
                }
                else if (photoCursor.getCount() == 0) {
                    AppLog.logMessage("ContactsUpdateTask.WhatsApp: photo query got no rows: "+photoQueryUri);
                    photoCursor.close();
                }
                else {
                    final int photoCursorColPhotoUri = photoCursor.getColumnIndex(
                            ContactsContract.PhoneLookup.PHOTO_URI
                    );
                    final int photoCursorColLastContacted = photoCursor.getColumnIndex(
                            ContactsContract.PhoneLookup.LAST_TIME_CONTACTED
                    );

                    // Across all matching contacts, the first non-empty photo is taken and the
                    // largest contact time is kept.
                    while (photoCursor.moveToNext()) {
                        if (TextUtils.isEmpty(waContact.photoUri)) {
                            final String photoUri = photoCursor.getString(photoCursorColPhotoUri);
                            if (!TextUtils.isEmpty(photoUri)) {
                                waContact.photoUri = photoUri;
                            }
                        }
                        waContact.lastContacted = Math.max(photoCursor.getLong(photoCursorColLastContacted), waContact.lastContacted);
                    }
                    photoCursor.close();
                }
            }

            // JID → merged contact. Several raw contacts can carry the same JID; they are
            // collapsed into one entry here, and raw contacts without a JID are dropped.
            final TreeMap<String, WhatsAppContact> waContactMap = new TreeMap<>();
            for (WhatsAppContact contact : waContacts.values()) {
                if (contact == null) continue;
                if (TextUtils.isEmpty(contact.jid)) {
                    continue;
                }
                final WhatsAppContact matchContact = waContactMap.get(contact.jid);
                if (matchContact == null) {
                    waContactMap.put(contact.jid, contact);
                }
                else {
                    // keep the more recent contact //

                    final WhatsAppContact newer;
                    final WhatsAppContact older;

                    // The higher raw id counts as newer. Example: raw ids 7 and 12 share a JID.
                    // The object stored first (7) stays in the map and is rewritten with id 12,
                    // takes 12's name, number and photo where these are non-empty and falls back
                    // to 7's otherwise, and keeps the larger lastContacted.
                    if (matchContact.rawContactId < contact.rawContactId) {
                        newer = contact;
                        older = matchContact;
                    }
                    else {
                        newer = matchContact;
                        older = contact;
                    }

                    matchContact.rawContactId = newer.rawContactId;
                    matchContact.displayName = (!TextUtils.isEmpty(newer.displayName) ? newer.displayName : older.displayName);
                    matchContact.phoneNumber = (!TextUtils.isEmpty(newer.phoneNumber) ? newer.phoneNumber : older.phoneNumber);
                    matchContact.photoUri = (!TextUtils.isEmpty(newer.photoUri) ? newer.photoUri : older.photoUri);
                    matchContact.lastContacted = Math.max(newer.lastContacted, older.lastContacted);
                }
            }

            // Freshly built deep links for this run, before they are matched against stored ones.
            final List<Link.DeepLink> newWhatsAppDeepLinks = new ArrayList<>();

            for (final WhatsAppContact contact : waContactMap.values()) {
                // Contacts without a JID or a display name produce no deep link.
                if (TextUtils.isEmpty(contact.jid) || TextUtils.isEmpty(contact.displayName)) {
                    continue;  // we need a JID and a DisplayName
                }

                // The id and intent URI both come from WhatsAppLinks, built from the JID and
                // display name. The id is what matches these links against stored deep links
                // below.
                final String intentId = WhatsAppLinks.buildId(contact.jid, contact.displayName, false);
                final String intentUri = WhatsAppLinks.buildIntentUri(contact.jid, contact.displayName);

                final Link.StaticIntentDeepLink deepLink = new Link.StaticIntentDeepLink(intentId);
                deepLink.displayLabel = contact.displayName;
                deepLink.parentId = "com.whatsapp";
                // No icon when neither the raw contacts nor the phone lookup gave a photo.
                deepLink.iconUri = (contact.photoUri == null ? null : Uri.parse(contact.photoUri));
                deepLink.lastUsed = contact.lastContacted;
                deepLink.intentUri = intentUri;

                newWhatsAppDeepLinks.add(deepLink);
            }

            final Map<String, Link.DeepLink> unmergedDeepLinks = new TreeMap<>();

            // Only stored WhatsApp deep links that LinkMerger reports as mergeable take part. The
            // others are neither updated nor removed by this method.
            for (final Link.DeepLink link : AppContainer.LinkStore.getDeepLinks("com.whatsapp")) {
                if (!LinkMerger.isMergeable(link)) continue;
                unmergedDeepLinks.put(link.getId(), link);
            }

            for (final Link.DeepLink link : newWhatsAppDeepLinks) {
                final Link.DeepLink match = unmergedDeepLinks.get(link.getId());

                // An existing link is updated in place, and lastUsed keeps the larger value so a
                // fresh -1 cannot lower it. Example: stored 1000, new -1 → 1000. Removing the id
                // from the map marks the link as still present.
                if (match != null) {
                    match.updateData(link);
                    match.lastUsed = Math.max(match.lastUsed, link.lastUsed);
                    unmergedDeepLinks.remove(link.getId());
                }
                else {
                    // A link not yet stored is registered as a child of the WhatsApp app link and
                    // added to the store.
                    whatsAppItem.childIds.add(link.getId());
                    AppContainer.LinkStore.addLink(link);
                }
            }

            newWhatsAppDeepLinks.clear();

            // Mergeable stored links that this run did not produce again are taken out of the
            // store.
            AppContainer.LinkStore.removeLinks(unmergedDeepLinks.values());
            unmergedDeepLinks.clear();
        } catch (Throwable error) {
            // A failure here returns false, though the contact links were already updated earlier
            // in this run.
            AppLog.ErrorReporter.report("ContactsUpdateTask.whatsAppContacts", error);
            AppLog.logError(error);
            return false;
        }

        // Reached after both stages ran, even if the merge stage logged an error.
        return true;
    }

    /**
     * Mutable accumulator for one WhatsApp raw contact, filled from its Data rows and then from
     * the phone lookup.
     */
    private static class WhatsAppContact {
        /**
         * Raw contact id; when two entries are merged by JID, the surviving one takes the higher
         * id.
         */
        public int rawContactId;
        /**
         * -1 means no contact time seen yet. Any timestamp from the provider is larger, so the
         * first Math.max replaces it.
         */
        public long lastContacted = -1;
        public String displayName;
        public String photoUri;
        public String phoneNumber;
        /**
         * JID from the WhatsApp profile row; contacts without one are dropped when entries are
         * collapsed by JID.
         */
        public String jid;

        public WhatsAppContact(int rawContactId) {
            this.rawContactId = rawContactId;
        }
    }
}
