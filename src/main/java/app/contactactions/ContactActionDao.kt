/*
 * Stores and reads contact actions and the app components that can perform them, in two SQLite
 * tables opened through ContactDatabase. The read methods open a non-exclusive transaction, map
 * cursor rows into model objects and return whatever was collected, logging any Throwable instead
 * of throwing it. The replace methods do a mark-and-sweep sync inside one exclusive transaction:
 * every row is flagged invalid, each incoming item is inserted or updated with the flag set, and
 * rows still invalid are deleted. Every write method then broadcasts CONTACT_ACTION_DATA_UPDATED
 * so listeners can reload, with an extra naming the operation.
 */
package app.contactactions

import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.core.App
import app.core.DebugLog
import app.database.ContactDatabase
import org.apache.commons.lang3.StringUtils
import ninja.sesame.app.edge.models.ContactAction
import ninja.sesame.app.edge.models.ContactActionComponent
import ninja.sesame.app.edge.models.ContactActionJoined
import ninja.sesame.app.edge.models.Link
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Locale

object ContactActionDao {
    /**
     * Returns every stored action matching the exact lookupUri, mimeType and actionCategory
     * triple. An empty list means no match, a null cursor or an exception that was logged.
     */
    @JvmStatic
    fun queryActions(lookupUri: String, mime: String, actionStr: String): List<ContactAction> {
        val actions = ArrayList<ContactAction>()
        var db: SQLiteDatabase? = null
        try {
            System.nanoTime()
            db = ContactDatabase.open(App.context)
            // The transaction only groups the read; it is ended in finally, and nothing is
            // written, so there is nothing to commit.
            db!!.beginTransactionNonExclusive()
            val query = "SELECT * FROM tblContactActions WHERE lookupUri = ? AND mimeType = ? AND actionCategory = ?"
            val c = db.rawQuery(query, arrayOf(lookupUri, mime, actionStr))
            if (c == null) {
                DebugLog.logError("CA_DbUtils", "failed to create cursor for query")
                // Returning here still runs the finally block, which ends the open transaction.
                return actions
            }
            val iLookupUri = c.getColumnIndex("lookupUri")
            val iLookupAliases = c.getColumnIndex("lookupAliases")
            val iMimeType = c.getColumnIndex("mimeType")
            val iActionCategory = c.getColumnIndex("actionCategory")
            val iDefaultData = c.getColumnIndex("defaultData")
            while (c.moveToNext()) {
                val action = ContactAction()
                action.lookupUri = c.getString(iLookupUri)
                val strAliases = c.getString(iLookupAliases)
                // Aliases are stored as one whitespace-delimited column, as written by
                // replaceActions. For example, " a  b" splits into ["", "a", "b"], and the filter
                // leaves ["a", "b"]. A null or blank column leaves lookupAliases at its default.
                if (strAliases != null && !strAliases.isBlank()) {
                    val aliases = Regex("\\s+").split(strAliases)
                    action.lookupAliases =
                        aliases.filter { alias -> !alias.isBlank() }.toTypedArray()
                }
                action.mimeType = c.getString(iMimeType)
                action.actionCategory = c.getString(iActionCategory)
                action.defaultData = c.getString(iDefaultData)
                actions.add(action)
            }
            c.close()
            System.nanoTime()
            db.setTransactionSuccessful()
            System.nanoTime()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        } finally {
            // db is still null if opening the database threw, and inTransaction() guards against
            // ending a transaction that never began.
            if (db != null && db.inTransaction()) {
                db!!.endTransaction()
            }
        }
        return actions
    }

    /**
     * Returns the _id of the first component row matching all four keys, or -1 when there is no
     * row or the query fails. It opens no transaction of its own, and replaceComponents calls it
     * once per incoming component.
     */
    private fun findComponentId(pkg: String, cmp: String, mime: String, actionCategory: String): Long {
        var result: Long = -1
        try {
            val db = ContactDatabase.open(App.context)
            val query = "SELECT _id FROM tblContactActionComponents WHERE "+
                "package = ? AND  component = ? AND  mimeType = ? AND  actionCategory = ?"
            val c = db.rawQuery(query, arrayOf(pkg, cmp, mime, actionCategory))
            if (c != null && c.count > 0 && c.moveToFirst()) {
                result = c.getLong(0)
            }
            c?.close()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        }
        return result
    }

    /**
     * Returns the number of component rows, or -1 on failure, so callers can tell an error apart
     * from an empty table, which gives 0.
     */
    @JvmStatic
    fun countComponents(): Long {
        return try {
            DatabaseUtils.queryNumEntries(ContactDatabase.open(App.context), "tblContactActionComponents")
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
            -1L
        }
    }

    /**
     * Sorts ranked components (rank above -1) ahead of unranked ones, and ranked ones by ascending
     * rank. Two components with rank exactly -1 are ordered by their app's display label, compared
     * case-insensitively, with null labels placed after non-null ones. Example: ranks 2, -1 "Zed",
     * 0 and -1 "alpha" sort to 0, 2, alpha, Zed.
     */
    private val RANK_ORDER = Comparator<ContactActionComponent> { c1, c2 ->
        // first, check whether components have valid rank values
        // give preference to components that ARE ranked
        if (c1.rank > -1 && c2.rank <= -1) return@Comparator -1
        if (c1.rank <= -1 && c2.rank > -1) return@Comparator 1

        // second, if both components are explicitly ranked, use those ranks
        if (c1.rank > -1 && c2.rank > -1) return@Comparator Integer.valueOf(c1.rank).compareTo(c2.rank)

        // third, put unranked components in alphabetical order
        // of the display label of the app each component belongs to
        if (c1.rank == -1 && c2.rank == -1) {
            // The label is looked up through syncManager on every comparison, so each sort step
            // between two unranked components costs two lookups.
            val app1 = App.syncManager.get<Link>(c1.pkg)
            val name1 = app1?.displayLabel
            val app2 = App.syncManager.get<Link>(c2.pkg)
            val name2 = app2?.displayLabel
            return@Comparator StringUtils.compare(name1, name2, false)
        }
        0
    }

    /**
     * Loads every component row and sorts it in memory with RANK_ORDER. SQL's "rank ASC" alone
     * would put -1 ahead of 0 and cannot order rows by app label.
     */
    @JvmStatic
    fun loadComponents(): List<ContactActionComponent> {
        val cmps = ArrayList<ContactActionComponent>()
        var db: SQLiteDatabase? = null
        try {
            System.nanoTime()

            db = ContactDatabase.open(App.context)
            db!!.beginTransactionNonExclusive()
            val c = db.query("tblContactActionComponents", null, null, null, null, null, "rank ASC")
            if (c == null) {
                DebugLog.logError("CA_DbUtils", "failed to create cursor for query")
                return cmps
            }
            val iPkgName = c.getColumnIndex("package")
            val iComponent = c.getColumnIndex("component")
            val iMime = c.getColumnIndex("mimeType")
            val iCategory = c.getColumnIndex("actionCategory")
            val iLabel = c.getColumnIndex("label")
            val iUri = c.getColumnIndex("iconUri")
            val iRank = c.getColumnIndex("rank")
            val iEnabled = c.getColumnIndex("isEnabled")
            while (c.moveToNext()) {
                val pkg = c.getString(iPkgName)
                val cmpName = c.getString(iComponent)
                val mime = c.getString(iMime)
                val category = c.getString(iCategory)
                val label = c.getString(iLabel)
                val uri = c.getString(iUri)
                val rank = c.getInt(iRank)
                // Any nonzero isEnabled counts as enabled here, while loadJoinedActions treats
                // only the value 1 as enabled.
                val enabled = c.getInt(iEnabled) != 0
                cmps.add(ContactActionComponent(pkg, cmpName, mime, category, label, uri, rank, enabled))
            }
            c.close()
            db.setTransactionSuccessful()

            // The sort runs after the read is marked successful but still inside the try, so a
            // comparator exception is logged and the list is returned unsorted.
            Collections.sort(cmps, RANK_ORDER)

            System.nanoTime()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        } finally {
            if (db != null && db.inTransaction()) {
                db!!.endTransaction()
            }
        }
        return cmps
    }

    /**
     * Returns the icon Uri of one matching component, or null when no row matches or an error
     * occurs. With a null or empty pkg it searches all packages and takes the first row ordered by
     * enabled first, then lowest rank. In that order -1 sorts ahead of 0 among enabled rows.
     */
    @JvmStatic
    fun findIconUri(pkg: String?, mime: String, actionCategory: String): Uri? {
        var iconUri: Uri? = null
        var db: SQLiteDatabase? = null
        try {
            db = ContactDatabase.open(App.context)
            db!!.beginTransactionNonExclusive()
            var c: Cursor?
            if (pkg == null || pkg.isEmpty()) {
                val query = "SELECT iconUri FROM tblContactActionComponents WHERE "+
                    " mimeType = ? AND  actionCategory = ? ORDER BY isEnabled DESC, rank ASC"
                c = db.rawQuery(query, arrayOf(mime, actionCategory))
            } else {
                val query = "SELECT iconUri FROM tblContactActionComponents WHERE "+
                    " package = ? AND  mimeType = ? AND  actionCategory = ?"
                // With a package given there is no ORDER BY, so if several rows share the triple,
                // which one's icon is returned is unspecified.
                c = db.rawQuery(query, arrayOf(pkg, mime, actionCategory))

            }
            if (c != null && c!!.count > 0 && c!!.moveToFirst()) {
                iconUri = Uri.parse(c!!.getString(0))
            }
            if (c != null) {
                c!!.close()
            }
            db.setTransactionSuccessful()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        } finally {
            if (db != null && db.inTransaction()) {
                db!!.endTransaction()
            }
        }
        return iconUri
    }

    /**
     * Returns the stored actions for one contact, each paired with a component whose mimeType and
     * actionCategory match, restricted to ranked and enabled components and ordered by component
     * rank.
     */
    @JvmStatic
    fun loadJoinedActions(lookupUri: String): List<ContactActionJoined> {
        val actions = ArrayList<ContactActionJoined>()
        var db: SQLiteDatabase? = null
        try {
            System.nanoTime()
            db = ContactDatabase.open(App.context)
            db!!.beginTransactionNonExclusive()
            System.nanoTime()

            // The implicit cross join produces one row per action-component pair. An action with
            // two matching enabled components therefore appears twice, once per component. Columns
            // are aliased so that getColumnIndex can find them by plain names.
            val query = "SELECT "+
                "tblContactActions.lookupUri AS lookupUri, "+
                "tblContactActions.lookupAliases AS lookupAliases, "+
                "tblContactActions.mimeType AS mimeType, "+
                "tblContactActions.actionCategory AS actionCategory, "+
                "tblContactActions.defaultData AS defaultData, "+
                "tblContactActionComponents.package AS package, "+
                "tblContactActionComponents.component AS component, "+
                "tblContactActionComponents.label AS label, "+
                "tblContactActionComponents.iconUri AS iconUri, "+
                "tblContactActionComponents.rank AS rank, "+
                "tblContactActionComponents.isEnabled AS isEnabled FROM tblContactActions, tblContactActionComponents WHERE "+
                "tblContactActions.mimeType = tblContactActionComponents.mimeType AND "+
                "tblContactActions.actionCategory = tblContactActionComponents.actionCategory AND "+
                "lookupUri = ? AND rank > -1 AND isEnabled = 1 ORDER BY rank ASC"

            val args = arrayOf(lookupUri)

            val c = db.rawQuery(query, args)

            val iLookupUri = c.getColumnIndex("lookupUri")
            val iLookupAliases = c.getColumnIndex("lookupAliases")
            val iMimeType = c.getColumnIndex("mimeType")
            val iActionCategory = c.getColumnIndex("actionCategory")
            val iDefaultData = c.getColumnIndex("defaultData")

            val iPkgName = c.getColumnIndex("package")
            val iComponent = c.getColumnIndex("component")
            val iLabel = c.getColumnIndex("label")
            val iUri = c.getColumnIndex("iconUri")
            val iRank = c.getColumnIndex("rank")
            val iEnabled = c.getColumnIndex("isEnabled")

            while (c.moveToNext()) {
                val action = ContactActionJoined()
                action.lookupUri = c.getString(iLookupUri)
                val strAliases = c.getString(iLookupAliases)
                if (strAliases != null && !strAliases.isBlank()) {
                    val aliases = Regex("\\s+").split(strAliases)
                    action.lookupAliases =
                            aliases.filter { alias -> !alias.isBlank() }.toTypedArray()
                }
                action.mimeType = c.getString(iMimeType)
                action.actionCategory = c.getString(iActionCategory)
                action.defaultData = c.getString(iDefaultData)

                action.pkg = c.getString(iPkgName)
                action.cmp = c.getString(iComponent)
                action.label = c.getString(iLabel)
                action.iconUri = c.getString(iUri)
                action.rank = c.getInt(iRank)
                // The WHERE clause already keeps only isEnabled = 1, so this flag is true for
                // every row returned.
                action.isEnabled = c.getInt(iEnabled) == 1

                actions.add(action)
            }
            c.close()
            db.setTransactionSuccessful()
            System.nanoTime()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        } finally {
            if (db != null && db.inTransaction()) {
                db!!.endTransaction()
            }
        }
        return actions
    }

    /**
     * Makes tblContactActions match the given list. Matching rows keep their defaultData, rows for
     * new triples are inserted, and rows for triples not in the list are deleted. Everything runs
     * in one exclusive transaction, so readers see either the old set or the new one.
     */
    @JvmStatic
    fun replaceActions(actions: List<ContactAction>) {
        var db: SQLiteDatabase? = null
        try {
            System.nanoTime()
            db = ContactDatabase.open(App.context)
            db!!.beginTransaction()
            System.nanoTime()

            val values = ContentValues()
            values.put("isValid", 0)

            // Zero updated rows means the table was empty. In that case the per-action existence
            // lookup is skipped and every action is inserted.
            var isEmpty = db.update("tblContactActions", values, null, null) == 0
            val findExistingQuery = "SELECT _id FROM tblContactActions WHERE " +
                    "  lookupUri = ? AND " +
                    "  mimeType = ? AND " +
                    "  actionCategory = ?"
            // These compiled statements are reused for every action. Each bind call overwrites the
            // previous iteration's value at that index.
            val findExisting = db.compileStatement(findExistingQuery)
            val insertQuery = "INSERT INTO tblContactActions (" +
                    "lookupUri, " +
                    "lookupAliases, " +
                    "mimeType, " +
                    "actionCategory, " +
                    "defaultData, " +
                    "isValid)" +
                     "VALUES (?, ?, ?, ?, ?, ?)"
            val insert = db.compileStatement(insertQuery)
            val updateQuery = "UPDATE tblContactActions SET " +
                    "lookupAliases = ?, " +
                    "isValid = ? " +
                    "WHERE _id = ?"
            val update = db.compileStatement(updateQuery)
            var existingId: Long
            var aliases: String?

            for (action in actions) {
                // A failure on one action is logged and the loop moves on. That action's existing
                // row stays invalid, so the sweep after the loop deletes it.
                try {
                    // convert String[] of aliases to single space-delimited column value
                    aliases = if (null != action.lookupAliases && action.lookupAliases.size > 0) {
                        action.lookupAliases.joinToString(" ")
                    } else {
                        null
                    }
                    System.nanoTime()

                    // check whether this is already in the DB
                    existingId = -1
                    if (!isEmpty) {
                        try {
                            findExisting.clearBindings()
                            findExisting.bindString(1, action.lookupUri)
                            findExisting.bindString(2, action.mimeType)
                            findExisting.bindString(3, action.actionCategory)
                            // simpleQueryForLong throws when the query returns no row. The catch
                            // below absorbs that and leaves existingId at -1, which means insert.
                            existingId = findExisting.simpleQueryForLong()
                        } catch (t: Throwable) {              // catches errors about no rows returned
                            // NO-OP
                        }

                    }
                    System.nanoTime()

                    // if it doesn't exist, insert with valid flag = 1 (otherwise, update aliases and valid flag)
                    if (existingId == -1L) {
                        insert.bindString(1, action.lookupUri)
                        if (aliases == null) {
                            insert.bindNull(2)
                        } else {
                            insert.bindString(2, aliases)
                        }
                        insert.bindString(3, action.mimeType)
                        insert.bindString(4, action.actionCategory)
                        if (action.defaultData == null) {
                            insert.bindNull(5)
                        } else {
                            insert.bindString(5, action.defaultData)
                        }
                        insert.bindLong(6, 1)
                        insert.executeInsert()
                    } else {
                        if (null == aliases) {
                            update.bindNull(1)
                        } else {
                            update.bindString(1, aliases)
                        }
                        update.bindLong(2, 1)
                        update.bindLong(3, existingId)
                        update.executeUpdateDelete()
                    }
                } catch (t: Throwable) {
                    DebugLog.logStackTrace("CA_DbUtils", t)
                }

            }
            // Sweep step: this removes every row not re-marked valid during the loop, which covers
            // triples missing from the input list.
            db.delete("tblContactActions", "isValid = ?", arrayOf("0"))
            System.nanoTime()

            db.setTransactionSuccessful()
            System.nanoTime()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        } finally {
            if (db != null && db.inTransaction()) {
                db!!.endTransaction()
            }
        }
        // This sits outside the try, so listeners are notified even when the transaction was
        // rolled back after an error.
        App.broadcastManager.sendBroadcast(Intent("ninja.sesame.app.action.CONTACT_ACTION_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "setActionRows()"))
    }

    /**
     * Applies the same mark-and-sweep sync to tblContactActionComponents. Components are keyed by
     * package, component, mimeType and actionCategory, and label and iconUri are refreshed on
     * every matched row.
     */
    @JvmStatic
    fun replaceComponents(actionCmps: List<ContactActionComponent>, containsComponentState: Boolean) {
        var db: SQLiteDatabase? = null
        try {
            System.nanoTime()
            db = ContactDatabase.open(App.context)
            db!!.beginTransaction()
            System.nanoTime()

            val values = ContentValues()

            // clear existing isValid values on every row in the DB
            // when done iterating, use remaining constraints to delete rows that weren't updated
            values.put("isValid", 0)
            // Every row starts invalid. Any row the loop does not insert or update stays at 0 and
            // is deleted afterwards.
            db.update("tblContactActionComponents", values, null, null)

            for (action in actionCmps) {
                // The ContentValues object is shared across iterations. Clearing it stops the
                // previous row's rank and isEnabled from carrying into an update when
                // containsComponentState is false.
                values.clear()
                values.put("package", action.pkg)
                values.put("component", action.cmp)
                values.put("mimeType", action.mimeType)
                values.put("actionCategory", action.actionCategory)
                values.put("label", action.label)
                values.put("iconUri", action.iconUri)
                values.put("isValid", 1)

                // new rows take rank and enabled state from the component object;
                // existing rows keep theirs unless containsComponentState is set
                val existingId = findComponentId(action.pkg, action.cmp, action.mimeType, action.actionCategory)
                if (existingId == -1L) {
                    values.put("rank", action.rank)
                    values.put("isEnabled", action.isEnabled)
                    db.insert("tblContactActionComponents", null, values)
                } else {
                    if (containsComponentState) {
                        values.put("rank", action.rank)
                        values.put("isEnabled", action.isEnabled)
                    }

                    // throw away resulting of update (number of rows)
                    db.update("tblContactActionComponents", values, "_id = ?", arrayOf(String.format(Locale.US, "%d", existingId)))
                }
            }
            // Deletes components absent from actionCmps. An empty list therefore empties the
            // table.
            db.delete("tblContactActionComponents", "isValid = ?", arrayOf("0"))
            System.nanoTime()

            db.setTransactionSuccessful()
            System.nanoTime()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        } finally {
            if (db != null && db.inTransaction()) {
                db!!.endTransaction()
            }
        }
        // As in replaceActions, this broadcast is sent whether or not the transaction committed.
        App.broadcastManager.sendBroadcast(Intent("ninja.sesame.app.action.CONTACT_ACTION_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "setComponents()"))
    }

    /**
     * Sets defaultData on every action row matching the triple, and a null defaultData stores
     * NULL. If no row matches, nothing changes and no error is raised, but the broadcast is still
     * sent.
     */
    @JvmStatic
    fun updateDefaultData(lookupUri: String, mime: String, actionCat: String, defaultData: String?) {
        var db: SQLiteDatabase? = null
        try {
            db = ContactDatabase.open(App.context)
            db!!.beginTransaction()

            val values = ContentValues()
            values.put("defaultData", defaultData)
            db.update("tblContactActions", values, "lookupUri = ? AND mimeType = ? AND actionCategory = ?", arrayOf(lookupUri, mime, actionCat))
            db.setTransactionSuccessful()
        } catch (t: Throwable) {
            DebugLog.logStackTrace("CA_DbUtils", t)
        } finally {
            if (db != null && db.inTransaction()) {
                db!!.endTransaction()
            }
        }

        App.broadcastManager.sendBroadcast(Intent("ninja.sesame.app.action.CONTACT_ACTION_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "updateActionDefault()"))
    }
}
