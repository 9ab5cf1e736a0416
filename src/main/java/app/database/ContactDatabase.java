/*
 * Opens one shared SQLite handle to sesame.db and brings its schema to version 6 before handing it
 * out. open calls createOrUpgrade only when the static handle is null or closed. createOrUpgrade
 * first creates both tables if absent, then runs each versioned upgrade step whose threshold is at
 * or above the stored version, all in one transaction, and finally reopens the handle.
 * listColumnNames and migrateTable both reach the database through open, so inside an upgrade they
 * reuse the handle that is already open instead of starting another upgrade.
 */
package app.database;

import app.contactactions.CaUtils;
import app.contactactions.ContactActionDao;
import app.core.DebugLog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ninja.sesame.app.edge.models.ContactActionComponent;

@SuppressWarnings("FieldCanBeLocal")
public final class ContactDatabase
{
    public static final ContactDatabase inst = new ContactDatabase();

    private static final boolean DEBUG = false;
    private static final String TAG = "SDB";

    /**
     * Each constant marks an upgrade step: a step runs when the stored version is less than or
     * equal to it, and DBV_6_CURR is the version written once the steps finish.
     */
    private static final int DBV_1_REFLECTION_REWRITE = 1;
    private static final int DBV_2_CMP_3TH_UPGRADE = 2;
    private static final int DBV_3_CA_INITIAL = 3;
    private static final int DBV_4_CA_LOOKUPALIASES = 4;
    private static final int DBV_5_UNIQ_LOOKUP_MIME_ACTION_IDX = 5;
    private static final int DBV_6_CURR = 6;

    private static final String DB_CREATE_ACTION_COMPONENT = "CREATE TABLE IF NOT EXISTS tblContactActionComponents (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, package TEXT, component TEXT, mimeType TEXT, actionCategory TEXT, iconUri TEXT, label TEXT, rank INTEGER, isEnabled INTEGER, isValid INTEGER)";
    private static final String DB_CREATE_ACTION = "CREATE TABLE IF NOT EXISTS tblContactActions (  _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,   lookupUri TEXT,   lookupAliases TEXT,   mimeType TEXT,   actionCategory TEXT,   defaultData TEXT,   isValid INTEGER)";
    private static final String DB_CREATE_ACTION_UNIQ_IDX = "CREATE UNIQUE INDEX idxContactActions_lookupMimeAction ON tblContactActions (lookupUri, mimeType, actionCategory)";

    /**
     * Shared by every method here; migrateTable and listColumnNames get it through open, and
     * createOrUpgrade replaces it after an upgrade.
     */
    private static SQLiteDatabase db;

    public static SQLiteDatabase open(Context ctx)
    {
        if(db == null || !db.isOpen())
            createOrUpgrade(ctx);
        return db;
    }

    public static List<String> listColumnNames(Context ctx, String tblName)
    {
        List<String> ret = new ArrayList<>();

        Cursor ccc = null;
        try
        {
            // The condition is never true, so no rows come back, but the cursor still carries the
            // table's column names; the table name is concatenated, so it must be a literal table
            // name.
            ccc = open(ctx).rawQuery("SELECT * FROM " + tblName + " WHERE 1 = 2", null);
            if(DEBUG)
                DebugLog.logDebugFormatted(TAG, "Got " + ccc.getColumnCount() + " column names for " + tblName);

            ret.addAll(Arrays.asList(ccc.getColumnNames()));

            ccc.close();
        }
        catch(Throwable t)
        {
            DebugLog.logStackTrace(TAG, t);
        }
        finally
        {
            if(ccc != null && !ccc.isClosed())
                ccc.close();
        }

        // Returns an empty list if the query threw, since the exception is only logged.
        return ret;
    }

    public static void createOrUpgrade(Context ctx)
    {
        try
        {
            if(db == null || !db.isOpen())
            {
                if(DEBUG)
                    DebugLog.logDebugFormatted(TAG, "Opening/creating database '%s'", "sesame.db");
                db = ctx.openOrCreateDatabase("sesame.db", Context.MODE_PRIVATE, null);
                if(DEBUG)
                    DebugLog.logDebugFormatted(TAG, "DB: version=" + db.getVersion() + " at " + db.getPath());
            }

            // Running the two IF NOT EXISTS statements on every open guarantees both tables exist
            // before the version checks, so later steps can alter or rename them.
            db.beginTransaction();

            if(DEBUG)
                DebugLog.logDebugFormatted(TAG, "Creating tblContactActionComponents and tblContactActions");

            db.execSQL(DB_CREATE_ACTION_COMPONENT);
            db.execSQL(DB_CREATE_ACTION);

            db.setTransactionSuccessful();
            db.endTransaction();

            // A newly created database reports version 0, so every step below runs for it.
            final int currVer = db.getVersion();

            if(currVer < DBV_6_CURR)
            {
                if(DEBUG)
                    DebugLog.logDebugFormatted(TAG, "Upgrading database v%d -> v%d", currVer, DBV_6_CURR);

                db.beginTransaction();

                // Drops and rebuilds the component table, then refills it by passing the system
                // scan result to ContactActionDao.replaceComponents.
                if(currVer <= DBV_1_REFLECTION_REWRITE)
                {
                    if(DEBUG)
                        DebugLog.logDebugFormatted(TAG, "Resetting tblContactActionComponents");
                    db.execSQL("DROP TABLE IF EXISTS tblContactActionComponents");

                    db.execSQL(DB_CREATE_ACTION_COMPONENT);

                    // Refill the component table from a fresh scan
                    final List<ContactActionComponent> cmps = CaUtils.scanSystemForActionCmps(ctx);
                    ContactActionDao.replaceComponents(cmps, true);
                }

                if(currVer <= DBV_2_CMP_3TH_UPGRADE)
                {
                    // Adds each expected column the table lacks; for example, if the table stops
                    // at label, then rank, isEnabled and isValid are added as TEXT DEFAULT NULL.
                    final List<String> cols = listColumnNames(ctx, "tblContactActionComponents");
                    final List<String> missingCols = new ArrayList<>();
                    for(String col : ContactActionComponentColumns.COLUMNS)
                    {
                        if(!cols.contains(col))
                            missingCols.add(col);
                    }

                    if(DEBUG)
                        DebugLog.logDebugFormatted(TAG, "Table tblContactActionComponents missing cols: " + missingCols);

                    for(String col : missingCols)
                    {
                        if(DEBUG)
                            DebugLog.logDebugFormatted(TAG, "    adding column '" + col + "'");

                        db.execSQL("ALTER TABLE tblContactActionComponents ADD COLUMN " + col + " TEXT DEFAULT NULL");
                    }
                }

                // Same repair as above for tblContactActions, so the migration step below finds
                // every column it copies.
                if(currVer <= DBV_3_CA_INITIAL)
                {
                    final List<String> cols = listColumnNames(ctx, "tblContactActions");
                    final List<String> missingCols = new ArrayList<>();
                    for(String col : ContactActionColumns.COLUMNS)
                    {
                        if(!cols.contains(col))
                            missingCols.add(col);
                    }

                    if(DEBUG)
                        DebugLog.logDebugFormatted(TAG, "Table tblContactActions missing cols: " + missingCols);

                    for(String col : missingCols)
                    {
                        if(DEBUG)
                            DebugLog.logDebugFormatted(TAG, "    adding column '" + col + "'");

                        db.execSQL("ALTER TABLE tblContactActions ADD COLUMN " + col + " TEXT DEFAULT NULL");
                    }
                }

                // Copies the rows into a table rebuilt from DB_CREATE_ACTION with identical source
                // and destination columns, so columns that the previous step added as TEXT take
                // their declared types, such as isValid becoming INTEGER.
                if(currVer <= DBV_4_CA_LOOKUPALIASES)
                {
                    if(DEBUG)
                        DebugLog.logDebugFormatted(TAG, "migrating table tblContactActions to update column types");

                    final String[] cols = ContactActionColumns.COLUMNS;
                    migrateTable(ctx, "tblContactActions", DB_CREATE_ACTION,
                            cols, cols);
                }

                // The unique index allows at most one row per lookupUri, mimeType and
                // actionCategory combination.
                if(currVer <= DBV_5_UNIQ_LOOKUP_MIME_ACTION_IDX)
                {
                    if(DEBUG)
                        DebugLog.logDebugFormatted(TAG, "Creating index: " + DB_CREATE_ACTION_UNIQ_IDX);

                    db.execSQL(DB_CREATE_ACTION_UNIQ_IDX);
                }

                // The version is written inside the same transaction, so it only commits together
                // with the steps above.
                db.setVersion(DBV_6_CURR);
                db.setTransactionSuccessful();
                db.endTransaction();

                if(DEBUG)
                    DebugLog.logDebugFormatted(TAG, "Closing and re-opening DB after upgrade to reset state");
                // After the upgrade the old handle is closed and the static field gets a new one,
                // which is what open then returns.
                db.close();
                db = ctx.openOrCreateDatabase("sesame.db", Context.MODE_PRIVATE, null);
            }
        }
        catch(Throwable t)
        {
            // Failures are logged and not rethrown, so open still returns whatever handle db
            // holds.
            DebugLog.logStackTrace(TAG, t);
        }
        finally
        {
            // A step that failed before endTransaction leaves its work uncommitted; roll it back.
            if(db != null && db.isOpen() && db.inTransaction())
                db.endTransaction();
        }
    }

    /** Recreates a table with createStr and copies the old rows from srcCols into destCols. */
    public static void migrateTable(final Context ctx, final String tblName, final String createStr,
                                    final String[] srcCols, final String[] destCols)
    {
        // This local shadows the static field; open fills it with the shared handle.
        SQLiteDatabase db = null;
        try
        {
            // The INSERT below pairs columns by position, so the two arrays must be the same
            // length; on a mismatch nothing is touched.
            if(srcCols.length != destCols.length)
            {
                DebugLog.logError(TAG, "ERROR: Migration column counts don't match: srcCols.size=" + srcCols.length + ", destCols.size=" + destCols.length);
                if(DEBUG)
                {
                    DebugLog.logDebugFormatted(TAG, "srcCols : " + srcCols);
                    DebugLog.logDebugFormatted(TAG, "destCols: " + destCols);
                }
                return;
            }

            db = open(ctx);

            // When called from createOrUpgrade this is nested inside the upgrade transaction.
            db.beginTransaction();

            // For tblContactActions this gives tblContactActions_tmpMigrationTable, which holds
            // the old rows while the new table is built.
            final String tmpTbl = tblName + "_tmpMigrationTable";

            if(DEBUG)
                DebugLog.logDebugFormatted(TAG, "Renaming table: " + tblName + " -> " + tmpTbl);
            db.execSQL("ALTER TABLE " + tblName + " RENAME TO " + tmpTbl);

            if(DEBUG)
                DebugLog.logDebugFormatted(TAG, "Running create string for " + tblName);
            // createStr must create a table named tblName, since the INSERT below targets that
            // name.
            db.execSQL(createStr);

            final String srcColsStr = TextUtils.join(", ", srcCols);
            final String dstColsStr = TextUtils.join(", ", destCols);

            // With srcCols {a, b} and destCols {x, y} this becomes INSERT INTO t (x, y) SELECT a,
            // b FROM t_tmpMigrationTable.
            final String sql = "INSERT INTO " + tblName + " (" + dstColsStr + ") "
                    + "SELECT " + srcColsStr + " FROM " + tmpTbl;

            if(DEBUG)
                DebugLog.logDebugFormatted(TAG, "Copying data from " + tmpTbl + " to " + tblName);
            if(DEBUG)
                DebugLog.logDebugFormatted(TAG, "SQL:\n" + sql);
            db.execSQL(sql);

            if(DEBUG)
                DebugLog.logDebugFormatted(TAG, "Dropping tmp table " + tmpTbl);
            db.execSQL("DROP TABLE " + tmpTbl);

            // Marked successful before the debug query so that query cannot affect the commit.
            db.setTransactionSuccessful();

            if(DEBUG)
            {
                String createSql = "N/A";
                // Reads the new table's stored CREATE statement from sqlite_master for the debug
                // log.
                Cursor ccc = db.rawQuery("SELECT sql FROM sqlite_master WHERE name = ?", new String[]{tblName});
                if(ccc.moveToFirst())
                    createSql = ccc.getString(ccc.getColumnIndex("sql"));
                ccc.close();
                DebugLog.logDebugFormatted(TAG, "New " + tblName + ":\n" + createSql);
            }
        }
        catch(Throwable t)
        {
            DebugLog.logStackTrace(TAG, t);
        }
        finally
        {
            // Ending without the success mark rolls back the rename and copy; when nested, Android
            // also rolls back the enclosing upgrade transaction when it ends.
            if(db != null && db.inTransaction())
                db.endTransaction();
        }
    }

    /**
     * All members are static, so the private constructor leaves inst as the only instance.
     */
    private ContactDatabase()
    {
    }
}
