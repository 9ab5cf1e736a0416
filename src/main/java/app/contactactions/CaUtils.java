/*
 * Builds the two lists behind contact actions. scanSystemForActionCmps lists the components that
 * can act: three fixed entries that run call, message and email through the app's own activity,
 * then each activity that resolves a view intent for one of the MimeTypes data types.
 * scanContactsForActions queries the contacts data table for phone, email and those same types,
 * and turns each contact's rows into one action per data type and category, with a default value
 * for each. Both use appMimes and categoryOf, so a data type maps to the same category in both
 * lists.
 */
package app.contactactions;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.App;
import app.core.DebugLog;
import app.util.SystemUtils;
import ninja.sesame.app.edge.models.ContactAction;
import ninja.sesame.app.edge.models.ContactActionComponent;

/**
 * Finds the contact actions of the device: the components that act on contact data (the
 * system's call, message and email actions, and the apps that declare their own contact data
 * types), and the actions each contact offers, for the tables of ContactActionDao.
 */
public final class CaUtils {
    private static final String TAG = "CaUtils";

    /** The app's own component that runs the system actions (call, sms, email). */
    public static final String systemComponent = "ninja.sesame.app.edge/ninja.sesame.app.edge.links.ContactActionActivity";

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    private CaUtils() {}

    /** The action category of an app's own contact data type, e.g. "...voip.call" gives "call". */
    static String categoryOf(String mime) {
        // Lower-cased with a fixed locale, so the checks do not depend on the device language. The
        // order of the checks matters: a type holding both words, such as ...videocall, is matched
        // as video before call, and a type with none of the words falls to view.
        final String lower = mime.toLowerCase(java.util.Locale.US);
        if (lower.contains("video")) return "video";
        if (lower.contains("call") || lower.contains("audio")) return "call";
        if (lower.contains("message") || lower.contains("profile")) return "message";
        return "view";
    }

    /**
     * A new list on every call, in the order of the four MimeTypes groups, so callers may add to
     * it without changing later results.
     */
    private static List<String> appMimes() {
        final List<String> mimes = new ArrayList<>();
        for (String[] group : new String[][]{MimeTypes.whatsappMimes, MimeTypes.viberMimes, MimeTypes.skypeMimes, MimeTypes.tachyonMimes}) {
            for (String mime : group) mimes.add(mime);
        }
        return mimes;
    }

    /**
     * The system actions (ranked, enabled) followed by every installed activity that views one of
     * the known contact data types of other apps (unranked, off until the user turns them on).
     */
    public static List<ContactActionComponent> scanSystemForActionCmps(Context ctx) {
        final List<ContactActionComponent> out = new ArrayList<>();
        // Ranks 0, 1 and 2 put call, message and email first, all turned on; the scanned entries
        // below get rank -1 and start turned off.
        out.add(new ContactActionComponent("android", systemComponent, PHONE, "call", "Call", null, 0, true));
        out.add(new ContactActionComponent("android", systemComponent, PHONE, "sms", "Message", null, 1, true));
        out.add(new ContactActionComponent("android", systemComponent, EMAIL, "email", "Email", null, 2, true));
        try {
            final PackageManager pm = ctx.getPackageManager();
            for (String mime : appMimes()) {
                final Intent view = new Intent(Intent.ACTION_VIEW);
                // Each data type is tried with a contacts data URI, so the activities that filter
                // on that content URI and type resolve.
                view.setDataAndType(Uri.parse("content://com.android.contacts/data/1"), mime);
                // An activity that handles several of the types is added once per type, each time
                // with that type's category.
                for (ResolveInfo ri : pm.queryIntentActivities(view, 0)) {
                    final ActivityInfo ai = ri.activityInfo;
                    if (ai == null) continue;
                    final ComponentName cn = new ComponentName(ai.packageName, ai.name);
                    final Uri icon = SystemUtils.getIconUri(pm, cn);
                    out.add(new ContactActionComponent(ai.packageName, cn.flattenToString(), mime, categoryOf(mime),
                            String.valueOf(ri.loadLabel(pm)), icon == null ? null : icon.toString(), -1, false));
                }
            }
        } catch (Throwable t) {
            // An error while scanning is logged, and the list built so far is returned; it always
            // holds at least the three system entries.
            DebugLog.logException(TAG, t);
        }
        return out;
    }

    /**
     * One action per contact, data type and category: call and sms for the contact's phone
     * number, email for its address, and the apps' own data rows; the default data is the
     * contact's primary (else first) value. Empty without the contacts permission.
     */
    public static List<ContactAction> scanContactsForActions(Context ctx) {
        final Map<String, ContactAction> actions = new LinkedHashMap<>();
        // Without READ_CONTACTS the query is never made, and an empty list comes back.
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<>();
        }
        final List<String> mimes = appMimes();
        // Phone and email go first, so the selection args begin with them; the rest follow the
        // appMimes order.
        mimes.add(0, PHONE);
        mimes.add(1, EMAIL);
        final StringBuilder where = new StringBuilder(ContactsContract.Data.MIMETYPE + " IN (");
        // One placeholder per type: with six types the clause reads mimetype IN (?,?,?,?,?,?), and
        // the args are bound in the same order.
        for (int i = 0; i < mimes.size(); i++) where.append(i == 0 ? "?" : ",?");
        where.append(")");
        final String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.IS_PRIMARY};
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                where.toString(), mimes.toArray(new String[0]), null)) {
            if (c == null) return new ArrayList<>();
            while (c.moveToNext()) {
                // Indexes 0 to 4 follow the projection order above, so changing one means changing
                // the other.
                final long contactId = c.getLong(0);
                final String lookupKey = c.getString(1);
                final String mime = c.getString(2);
                final String data = c.getString(3);
                final boolean primary = c.getInt(4) != 0;
                // Rows without a lookup key or a type cannot form an action key and are dropped.
                if (lookupKey == null || mime == null) continue;
                final String lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey).toString();
                // A phone number yields two actions (call and sms), an email address one, and any
                // other type one action with its categoryOf category.
                final String[] categories = PHONE.equals(mime) ? new String[]{"call", "sms"}
                        : EMAIL.equals(mime) ? new String[]{"email"} : new String[]{categoryOf(mime)};
                for (String category : categories) {
                    // The key allows one action per contact, type and category, so several numbers
                    // of one contact share a single call action.
                    final String key = lookupUri + "|" + mime + "|" + category;
                    ContactAction action = actions.get(key);
                    if (action == null) {
                        action = new ContactAction();
                        action.lookupUri = lookupUri;
                        action.mimeType = mime;
                        action.actionCategory = category;
                        // The first row seen sets the default, and a later primary row replaces
                        // it. Example: numbers A (not primary) then B (primary) give call and sms
                        // the default B. If B comes first and A later, B stays. If two rows are
                        // primary, the later one wins.
                        action.defaultData = data;
                        actions.put(key, action);
                    } else if (primary) {
                        action.defaultData = data;
                    }
                }
            }
        } catch (Throwable t) {
            // On an error, the actions gathered before it are still returned.
            DebugLog.logException(TAG, t);
        }
        // LinkedHashMap keeps the order in which each key was first seen.
        return new ArrayList<>(actions.values());
    }
}
