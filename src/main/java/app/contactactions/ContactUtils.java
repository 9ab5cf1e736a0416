/*
 * Read-only helpers over the Android contacts provider. resolveContactId turns a lookup URI into a
 * contact ID: it asks the provider through lookupContactUri and falls back to the URI's last path
 * segment. queryContactDataByLookup parses that ID and passes it to queryContactData, which
 * filters the data table by contact, by optional account and by optional MIME type. The methods
 * that touch the provider first check READ_CONTACTS and return an empty list or null without it.
 * Failures inside their try blocks are logged under TAG and never propagate. The label helpers map
 * email and phone type codes to localized strings.
 */
package app.contactactions;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.DebugLog;

import app.permissions.PermissionUtils;

import app.util.VarArgs;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

import kotlin.jvm.internal.Intrinsics;

public final class ContactUtils {
    public static final ContactUtils INSTANCE = new ContactUtils();
    private ContactUtils() { }

    ///////////////////////////////////////////////////////////////////////////
    //
    // :: Fields
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final boolean DEBUG = false;
    /**
     * DEBUG is a compile-time false, so the logTagged traces are skipped and only caught stack
     * traces reach the log under this tag.
     */
    private static final String TAG = "ContactUtils";

    ///////////////////////////////////////////////////////////////////////////
    //
    // :: Functions
    //
    ///////////////////////////////////////////////////////////////////////////

    public static final Link.Contact findContactByLookupUri(List<? extends Link.Contact> contacts, final String targetLookupUri) {
        Intrinsics.checkNotNullParameter(contacts, "contacts");
        Intrinsics.checkNotNullParameter(targetLookupUri, "targetLookupUri");
        // Returns the first non-null contact whose lookupUri matches per Intrinsics.areEqual, or null. A
        // Throwable during iteration is logged and yields null.
        Link.Contact resultContact = null;

        try {
            for (final Link.Contact contact: contacts) {
                if(contact != null) {
                    // A contact with a null lookupUri never matches, because targetLookupUri has
                    // already been checked non-null. The break keeps the first match when several
                    // contacts share a URI.
                    if(Intrinsics.areEqual(contact.lookupUri, targetLookupUri)) {
                        resultContact = contact;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }

        return resultContact;
    }

    public static final List<VarArgs> queryContactData(
            final Context ctx, int contactId, final String account, final String mime,
            String... colNames) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(colNames, "colNames");
        // The list stays empty without READ_CONTACTS or when the provider returns no cursor. Rows
        // added before a caught failure are kept and returned.
        final List<VarArgs> result = new ArrayList<>();
        Cursor c = null;

        try {
            if(!PermissionUtils.isPermissionGranted(ctx, Manifest.permission.READ_CONTACTS)) return result;

            if(DEBUG) DebugLog.logTagged(TAG, "getting column '%s' for contactId=%d", Arrays.toString(colNames), contactId);

            // Build the query
            String where = ContactsContract.Data.CONTACT_ID + " = ?";
            // Example: contactId 42 with account a and mime m gives the selection CONTACT_ID = ?
            // AND ACCOUNT_TYPE_AND_DATA_SET = ? AND MIMETYPE = ? with args {"42", a, m}. A null
            // account or mime drops its clause and its arg.
            String[] whereArgs = new String[] { Integer.toString(contactId) };

            // AND account
            if(account != null) {
                where += " AND " + ContactsContract.Data.ACCOUNT_TYPE_AND_DATA_SET + " = ?";
                // ArrayUtils.add returns a new, longer array instead of growing the old one, so
                // the result must be reassigned. Args are appended in the same order as their
                // placeholders.
                whereArgs = ArrayUtils.add(whereArgs, account);
            }

            // AND mime
            if(mime != null) {
                where += " AND " + ContactsContract.Data.MIMETYPE + " = ?";
                whereArgs = ArrayUtils.add(whereArgs, mime);
            }

            // Perform query
            c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, colNames, where, whereArgs, null);
            if(c == null) return result;
            final int cols = c.getColumnCount();
            if(DEBUG) DebugLog.logTagged(TAG, "got %d rows, %d cols", c.getCount(), cols);

            while(c.moveToNext()) {
                // One array per row, sized to the cursor's column count and filled in projection
                // order.
                Object[] column = new Object[cols];

                for(int i=0; i < cols; i++) {
                    // Every value is read with getString, so callers receive strings, or null for
                    // SQL NULL, whatever the column's stored type.
                    column[i] = c.getString(i);
                }

                result.add(VarArgs.of(column));
            }
        } catch(Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        } finally {
            // This runs on success, on early return and on caught failure alike, so the cursor is
            // closed on every path that opened it.
            if(c != null && !c.isClosed()) c.close();
        }

        return result;
    }

    /**
     * Queries for data on a contact, but accepts the lookup Uri and resolves the contact ID itself.
     */
    public static final List<VarArgs> queryContactDataByLookup(final Context ctx, final String lookupStr,
                                                               final String account, final String mime,
                                                               String... colNames) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(lookupStr, "lookupStr");
        Intrinsics.checkNotNullParameter(colNames, "colNames");
        final List<VarArgs> result = new ArrayList<>();

        try {
            // The permission is checked here as well as inside queryContactData, so that no lookup
            // resolution runs without it.
            if (!PermissionUtils.isPermissionGranted(ctx, Manifest.permission.READ_CONTACTS))
                return result;

            final Uri lookupUri = Uri.parse(lookupStr);
            // This may return the lookup URI's own last path segment when the provider cannot
            // resolve the contact.
            final String contactId = resolveContactId(ctx, lookupUri);

            if(DEBUG) DebugLog.logTagged(TAG, "getting column '%s' for lookupUri=%s", Arrays.toString(colNames), lookupStr);
            // Integer.parseInt throws NumberFormatException for a null or non-numeric ID, for
            // example when the fallback segment is a lookup key. It is caught below and the list
            // stays empty. Arrays.copyOf hands the varargs a fresh array.
            result.addAll(queryContactData(ctx, Integer.parseInt(contactId), account, mime, Arrays.copyOf(colNames, colNames.length)));
        } catch(Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }

        return result;
    }


    /**
     * Attempts to resolve the contact ID from the lookup Uri of a contact.
     *
     * @param lookupUri A lookup Uri to a contact.
     */
    public static final String resolveContactId(Context ctx, Uri lookupUri) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(lookupUri, "lookupUri");

        try {
            // cUri is null when READ_CONTACTS is missing or the provider finds no contact. A
            // non-null result is a contact content URI whose last segment is the numeric ID.
            final Uri cUri = lookupContactUri(ctx, lookupUri);
            if(cUri != null) {
                return cUri.getLastPathSegment();
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }

        // For a URI of the form .../contacts/lookup/KEY/123 this fallback returns 123, but for
        // .../contacts/lookup/KEY it returns KEY, which is not numeric.
        return lookupUri.getLastPathSegment();
    }

    public static final int parseContactId(Uri lookupUri) {
        Intrinsics.checkNotNullParameter(lookupUri, "lookupUri");

        try {
            // Unlike resolveContactId, this makes no provider query. .../lookup/KEY/123 gives 123,
            // while .../lookup/KEY or a null last segment throws NumberFormatException and yields
            // -1.
            return Integer.parseInt(lookupUri.getLastPathSegment());
        } catch(Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }

        return -1;
    }

    /**
     * Resolves a contact lookup Uri to the contact's content Uri; null without the contacts permission.
     *
     * @param lookupUri A lookup Uri to a contact.
     */
    public static final Uri lookupContactUri(Context ctx, Uri lookupUri) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(lookupUri, "lookupUri");

        try {
            if(PermissionUtils.isPermissionGranted(ctx, Manifest.permission.READ_CONTACTS)) {
                // lookupContact returns null when no contact matches the lookup key.
                return ContactsContract.Contacts.lookupContact(ctx.getContentResolver(), lookupUri);
            }
        } catch(Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // :: Utils
    //
    ///////////////////////////////////////////////////////////////////////////

    public static final String getEmailTypeLabel(final Resources res, final int type, String label) {
        Intrinsics.checkNotNullParameter(res, "res");
        // Null becomes empty text, so the result is never null. Known types are replaced by a
        // localized resource string, and any other type, such as a custom one, keeps the caller's
        // label.
        if (label == null) label = "";

        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                label = res.getString(R.string.contacts_emailType_home);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                label = res.getString(R.string.contacts_emailType_work);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                label = res.getString(R.string.contacts_emailType_other);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                label = res.getString(R.string.contacts_emailType_mobile);
                break;
        }

        return label;
    }

    public static final String getPhoneTypeLabel(final Resources res, final int type, String label) {
        Intrinsics.checkNotNullParameter(res, "res");
        if (label == null) label = "";

        // Phone types follow the same pattern as getEmailTypeLabel: a type absent from this switch
        // returns the caller's label, or empty text.
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                label = res.getString(R.string.contacts_phoneType_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                label = res.getString(R.string.contacts_phoneType_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                label = res.getString(R.string.contacts_phoneType_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                label = res.getString(R.string.contacts_phoneType_faxWork);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                label = res.getString(R.string.contacts_phoneType_faxHome);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                label = res.getString(R.string.contacts_phoneType_pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                label = res.getString(R.string.contacts_phoneType_other);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                label = res.getString(R.string.contacts_phoneType_callback);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                label = res.getString(R.string.contacts_phoneType_car);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                label = res.getString(R.string.contacts_phoneType_companyMain);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                label = res.getString(R.string.contacts_phoneType_isdn);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                label = res.getString(R.string.contacts_phoneType_main);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                label = res.getString(R.string.contacts_phoneType_otherFax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                label = res.getString(R.string.contacts_phoneType_radio);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                label = res.getString(R.string.contacts_phoneType_telex);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                label = res.getString(R.string.contacts_phoneType_ttyTdd);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                label = res.getString(R.string.contacts_phoneType_workMobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                label = res.getString(R.string.contacts_phoneType_workPager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                label = res.getString(R.string.contacts_phoneType_assistant);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                label = res.getString(R.string.contacts_phoneType_mms);
                break;
        }

        return label;
    }
    public static final String getLookupKey(Uri lookupUri) {
        Intrinsics.checkNotNullParameter(lookupUri, "lookupUri");
        List<String> segments = lookupUri.getPathSegments();
        // Example: path segments [contacts, lookup, KEY, 123] give index 1, and the pre-increment
        // moves it to 2. That is below size 4, so KEY is returned. When the lookup segment is
        // missing or has nothing after it, the method returns null. Short-circuit evaluation skips
        // the increment when the index is -1.
        int indexLookup = segments.indexOf("lookup");

        return (indexLookup != -1 && ++indexLookup < segments.size()) ? segments.get(indexLookup) : null;
    }
}
