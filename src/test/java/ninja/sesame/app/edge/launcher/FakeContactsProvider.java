/*
 * Answers contact queries from two static row lists that tests fill through addData and
 * addRawContact. query picks a list by the URI path. It keeps the rows that pass each filter the
 * selection text names, and copies the projected columns of those rows into a MatrixCursor. Both
 * lists are static, so rows stay from one test to the next until a test clears them.
 */
package ninja.sesame.app.edge.launcher;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's contacts provider, as the host's part of the tests: data rows and raw contacts the
 * test puts in place, filtered by the columns the query's selection names.
 */
public class FakeContactsProvider extends ReadOnlyProvider {
    /**
     * Each data row maps ContactsContract column names to values; a projected column that addData
     * never set reads back as null in the cursor.
     */
    public static final List<Map<String, Object>> data = new ArrayList<>();
    public static final List<Map<String, Object>> rawContacts = new ArrayList<>();

    /** Adds a data row: contact id, lookup key, name, mime type, value, raw contact id, visible. */
    public static Map<String, Object> addData(long contactId, String lookupKey, String name, String mime,
                                              String value, long rawId, int visible) {
        Map<String, Object> row = new HashMap<>();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.LOOKUP_KEY, lookupKey);
        row.put(ContactsContract.Data.DISPLAY_NAME, name);
        row.put(ContactsContract.Data.MIMETYPE, mime);
        row.put(ContactsContract.Data.DATA1, value);
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        row.put(ContactsContract.Data.IN_VISIBLE_GROUP, visible);
        // Contact counts and times always start at zero and every row is primary; the returned map
        // lets a test change these after adding.
        row.put(ContactsContract.Data.TIMES_CONTACTED, 0);
        row.put(ContactsContract.Data.LAST_TIME_CONTACTED, 0L);
        row.put(ContactsContract.Data.IS_PRIMARY, 1);
        data.add(row);
        return row;
    }

    public static void addRawContact(long rawId, String accountType) {
        Map<String, Object> row = new HashMap<>();
        row.put(ContactsContract.RawContacts._ID, rawId);
        row.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        rawContacts.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> argList = args == null ? new ArrayList<>() : Arrays.asList(args);
        String sel = selection == null ? "" : selection;
        List<Map<String, Object>> source;
        // The list is picked by path prefix, so a path such as /raw_contacts/5 still reads
        // rawContacts.
        if (uri.getPath().startsWith("/raw_contacts")) source = rawContacts;
        else if (uri.getPath().startsWith("/data")) source = data;
        else source = new ArrayList<>(); // phone lookups and the rest find nothing
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : source) {
            // Args are matched as a set, not by position: with selection "mimetype IN (?,?)" and
            // args [A, B], a row whose mime type is A or B passes. A raw contact row has no mime
            // type, so its value reads as "null" here.
            if (!matches(row, sel, argList, ContactsContract.Data.MIMETYPE)) continue;
            if (!matches(row, sel, argList, ContactsContract.RawContacts.ACCOUNT_TYPE)) continue;
            // Raw ids are stored as long and compared as text: with args ["5", "7"], a row with
            // rawId 5 passes because String.valueOf(5L) is "5".
            if (sel.contains(ContactsContract.Data.RAW_CONTACT_ID + " IN")
                    && !argList.contains(String.valueOf(row.get(ContactsContract.Data.RAW_CONTACT_ID)))) continue;
            // The visible-group filter ignores the args and keeps only rows whose stored value
            // equals the Integer 1, as addData stores an int visible flag.
            if (sel.contains(ContactsContract.Data.IN_VISIBLE_GROUP + " = ?")
                    && !Integer.valueOf(1).equals(row.get(ContactsContract.Data.IN_VISIBLE_GROUP))) continue;
            Object[] values = new Object[projection.length];
            // A projection column the row lacks becomes null in that cursor row.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** A row passes a column the selection names when its value is one of the arguments. */
    private static boolean matches(Map<String, Object> row, String sel, List<String> args, String column) {
        // This is a substring test on the selection text; a selection that never names the column
        // leaves every row in.
        if (!sel.contains(column)) return true;
        return args.contains(String.valueOf(row.get(column)));
    }
}
