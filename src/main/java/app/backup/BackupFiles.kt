/*
 * Checks and restores ZIP backups of the app's data. isValidBackup opens the archive and confirms
 * that the three JSON entries exist and parse as expected. restoreBackup calls it first, then
 * reads the preferences, link data and icons fully into memory before writing anything, so a
 * corrupt entry fails the restore and leaves the app's data untouched. The current purchase flags
 * replace the backup's, and the link store is reloaded only after the new link data and icons are
 * on disk. cacheDir and getBackupCacheTmpFile give the private working files used while a backup
 * is written or checked.
 */
package app.backup

import android.content.Context
import android.os.Environment
import app.core.App
import app.core.DebugLog
import app.util.ImageUtils
import app.util.PrefsUtils
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's backup files (.sesamebak): a ZIP holding meta.json, prefs.json, linkData.json and the
 * icon_cache/ folder, as BackupDialogActivity writes it. Says where backups live, whether a file
 * is one, and restores one over the app's data.
 */
object BackupFiles {
    private const val logTag = "BackupFiles"

    /** The device folder that backups are saved to and listed from. */
    @JvmStatic
    val backupDir: String
        get() = File(Environment.getExternalStorageDirectory(), "SesameBackups").absolutePath

    /** Private cache folder for backups being written or read; shared through BackupFileProvider. */
    @JvmStatic
    fun cacheDir(ctx: Context): File {
        val dir = File(ctx.cacheDir, "backups")
        // mkdirs runs on every call, so the folder is made again if the system has cleared the
        // cache; its false result when the folder already exists is ignored.
        dir.mkdirs()
        return dir
    }

    /** A cache file that a picked or opened backup is copied to before it is checked. */
    @JvmStatic
    fun getBackupCacheTmpFile(ctx: Context): File = File(cacheDir(ctx), "restore_tmp.sesamebak")

    /**
     * True for a readable ZIP with meta.json (an object with a versionCode), prefs.json (an array)
     * and linkData.json.
     */
    @JvmStatic
    fun isValidBackup(file: File): Boolean {
        if (!file.isFile) return false
        return try {
            // use closes the archive on every path, including the early return false from inside
            // the lambda, which returns from isValidBackup itself.
            ZipFile(file).use { zip ->
                val meta = zip.getEntry("meta.json") ?: return false
                zip.getEntry("linkData.json") ?: return false
                val prefs = zip.getEntry("prefs.json") ?: return false
                val metaJson = JSONObject(zip.getInputStream(meta).use { String(it.readBytes(), Charsets.UTF_8) })
                // Parsed only to prove that prefs.json is a JSON array: a non-array or malformed
                // file throws and is reported as invalid. linkData.json must exist, but its
                // content is not parsed here.
                JSONArray(zip.getInputStream(prefs).use { String(it.readBytes(), Charsets.UTF_8) })
                // Only the presence of versionCode is checked, not its value.
                metaJson.has("versionCode")
            }
        } catch (t: Throwable) {
            // Any failure, from a file that is not a ZIP to bad JSON, is logged and counts as not
            // a backup.
            DebugLog.logException(logTag, t)
            false
        }
    }

    /**
     * Replaces the preferences (less the purchases), the link data and the icon cache with those
     * of the backup, then reloads the link store. Returns false, changing nothing, for a file that
     * is no valid backup.
     */
    @JvmStatic
    fun restoreBackup(ctx: Context, file: File): Boolean {
        // The archive is opened a second time below, after this check has closed it.
        if (!isValidBackup(file)) return false
        try {
            // Everything is collected into these first, and nothing on disk changes until the
            // archive has been read in full.
            val prefs = HashMap<String, Any>()
            val linkData: ByteArray
            val icons = HashMap<String, ByteArray>()
            ZipFile(file).use { zip ->
                val prefsJson = JSONArray(zip.getInputStream(zip.getEntry("prefs.json")).use { String(it.readBytes(), Charsets.UTF_8) })
                for (i in 0 until prefsJson.length()) {
                    // Items that are not objects, or that have an empty key or no val, are
                    // skipped.
                    val item = prefsJson.optJSONObject(i) ?: continue
                    val key = item.optString("key")
                    if (key.isEmpty() || !item.has("val")) continue
                    // An unknown type is skipped. A value that does not fit its type, say type
                    // boolean with val 5, throws and fails the whole restore before anything is
                    // written. Floats arrive as JSON doubles and are narrowed to the nearest
                    // float.
                    when (item.optString("type")) {
                        "boolean" -> prefs[key] = item.getBoolean("val")
                        "int" -> prefs[key] = item.getInt("val")
                        "long" -> prefs[key] = item.getLong("val")
                        "float" -> prefs[key] = item.getDouble("val").toFloat()
                        "string" -> prefs[key] = item.getString("val")
                    }
                }
                // linkData.json is copied byte for byte and never parsed.
                linkData = zip.getInputStream(zip.getEntry("linkData.json")).use { it.readBytes() }
                for (entry in zip.entries()) {
                    if (entry.isDirectory || !entry.name.startsWith("icon_cache/")) continue
                    // Only the file name is kept, so no entry can write outside the icon cache.
                    val name = File(entry.name).name
                    if (name.isEmpty()) continue
                    // Files with the same name in different subfolders of icon_cache/ collide, and
                    // the one listed later in the archive wins.
                    icons[name] = zip.getInputStream(entry).use { it.readBytes() }
                }
            }

            // Purchases are the store's to give: the backup's are dropped and the current ones kept.
            prefs.keys.removeAll { it.startsWith("iab_purchased_") }
            // The current purchase entries are copied in after the backup's are removed, so
            // replaceAll keeps them whatever the backup held.
            PrefsUtils.getAll2().forEach { (key, value) ->
                if (key.startsWith("iab_purchased_") && value != null) prefs[key] = value
            }
            // From here on the restore writes to the app's data. An exception in a later step
            // returns false, with the steps before it already applied.
            PrefsUtils.replaceAll(ctx, prefs)
            ctx.openFileOutput("linkData.json", Context.MODE_PRIVATE).use { it.write(linkData) }
            val iconDir = ImageUtils.getCacheDir(ctx)
            // Old icons are deleted first, so only the backup's icons remain. listFiles gives null
            // when the folder does not exist, and mkdirs then creates it.
            iconDir.listFiles()?.forEach { it.delete() }
            iconDir.mkdirs()
            for ((name, bytes) in icons) {
                File(iconDir, name).writeBytes(bytes)
            }
            // Reloaded last, after linkData.json and the icons have been written.
            App.syncManager.loadFromFile()
            return true
        } catch (t: Throwable) {
            DebugLog.logStackTrace(logTag, t)
            return false
        }
    }
}
