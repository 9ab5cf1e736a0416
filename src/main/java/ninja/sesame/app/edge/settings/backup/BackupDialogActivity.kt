/*
 * Builds a ZIP backup of preferences, link data and cached icons as a file in the cache directory,
 * then delivers it to one of three destinations picked in a spinner. The backup button launches
 * startBackup on the main coroutine scope. That method runs createBackupFile on the background
 * dispatcher, then copies the file into the backup directory, hands it to a document picker, or
 * shares it through a content URI. The picker path spans two calls: pendingBackupFile carries the
 * temporary file from startBackup to onActivityResult, which copies it to the chosen URI. The
 * device-storage path may stop to request storage access and resume through
 * startBackupIfPermitted.
 */
package ninja.sesame.app.edge.settings.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.core.content.FileProvider
import app.backup.BackupFiles
import app.ui.binding.DataBackupDialogBinding
import app.core.App
import app.core.DebugLog
import app.debug.BuildInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.ImageUtils
import ninja.sesame.app.edge.R
import app.permissions.PermissionUtils
import app.util.IoJsonUtils
import app.util.PrefsUtils
import app.util.StringUtils
import app.util.ViewUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class BackupDialogActivity : Activity() {
    private val logTag = "BackupDialog"
    /**
     * Always false, so every debugLogging branch is skipped. Set it to true to get the conditional
     * log lines.
     */
    private val debugLogging = false
    private lateinit var binding: DataBackupDialogBinding
    /**
     * Holds the temporary backup file only between launching the create-document picker in
     * startBackup and its result in onActivityResult. onActivityResult reads and clears it, so a
     * later result cannot pick up the same file.
     */
    private var pendingBackupFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBackupDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The order of these labels fixes spinner positions 0, 1 and 2, which are the cases of the
        // when in startBackup. Reordering the labels changes which destination each choice runs.
        val adapterChoices = arrayOf<String>(
            getString(R.string.settings_backRest_backupDialogOption_deviceStorage),
            getString(R.string.settings_backRest_backupDialogOption_documentStorage),
            getString(R.string.settings_backRest_backupDialogOption_share)
        )

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            android.R.id.text1, adapterChoices)
        binding.whereSpinner.setAdapter(adapter)

        binding.cancelButton.setOnClickListener { _: View ->
            finish()
        }

        // -1 tells startBackup to read the destination from the spinner instead of using a fixed
        // index.
        binding.backupButton.setOnClickListener { _: View ->
            startBackup(-1)
        }

        // The bar starts hidden and is only shown once a backup is underway.
        binding.progressBar.hide()
    }

    override fun onStart() {
        super.onStart()
        // Refills the name field with a fresh timestamp each time the activity becomes visible.
        // This also replaces any name typed before the activity was stopped, for example while the
        // document picker was in front.
        setDefaultBackupName()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (debugLogging) {
            DebugLog.logConditional(debugLogging, logTag, "onRequestPermissionsResult: reqCode=" + requestCode + ", " +
                    PermissionUtils.describePermissionGrants(permissions, grantResults))
        }
        // Only request code 102, the code startBackup passes to requestStorageAccess, resumes the
        // backup. startBackupIfPermitted checks access again, so a denied request does nothing and
        // the dialog stays open.
        when (requestCode) {
            102 -> startBackupIfPermitted()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (debugLogging) {
            val resultCodeStr = if (resultCode == RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"
            DebugLog.logConditional(debugLogging, logTag, "onActivityResult: requestCode=" + requestCode + ", resultsCode=" + resultCodeStr + ", " +
                        "data=" + StringUtils.intentToString(data))
        }

        // The field is read and cleared before any checks, so the file reference is used up once
        // whatever the outcome.
        val backupFile = pendingBackupFile
        pendingBackupFile = null

        // 0xaa is the request code startBackup passes to startActivityForResult for the
        // create-document intent. A cancelled picker returns RESULT_CANCELED and falls to the else
        // branch.
        val isCreateDocResponse = (requestCode == 0xaa) && (resultCode == RESULT_OK)
        val hasDataUri = (data?.data != null)
        // The file must still exist in the cache directory, because it was written in an earlier
        // call.
        val hasBackupFile = (backupFile != null) && backupFile.exists()

        when {
            isCreateDocResponse && hasDataUri && hasBackupFile -> {
                // Save the backup file to the destination
                App.coroMain.launch {
                    // Set only after the whole copy completes. An exception or a null output
                    // stream leaves it false, which selects the storage error toast.
                    var success = false

                    // The copy runs on the background dispatcher. The toast and finish() after
                    // withContext run back on the main thread.
                    withContext(App.backgroundExecutor.coroutineContext) {
                        var inStream: FileInputStream? = null
                        var outStream: OutputStream? = null
                        try {
                            inStream = FileInputStream(backupFile)
                            val destUri = data!!.data
                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "DestUri=" + destUri)
                            }
                            // openOutputStream can return null for a URI. That case is logged and
                            // treated as failure rather than thrown.
                            outStream = contentResolver.openOutputStream(destUri!!)
                            if (outStream == null) {
                                DebugLog.logDebugFormatted(logTag, "Unable to open destination: output stream is null for " + destUri)
                            } else {
                                if (debugLogging) {
                                    DebugLog.logConditional(debugLogging, logTag, "Copying existing backup file to destUri")
                                }
                                // Streams the cached ZIP into the provider's output stream in
                                // 16384-byte chunks.
                                inStream.copyTo(outStream, 16384)
                                success = true
                            }
                        } catch (e: Throwable) {
                            DebugLog.logStackTrace(logTag, e)
                        } finally {
                            IoJsonUtils.closeInputStream(inStream)
                            IoJsonUtils.closeOutputStream(outStream)
                        }
                    }

                    if (success) {
                        if (debugLogging) {
                            DebugLog.logConditional(debugLogging, logTag, "Done copying backup file")
                        }
                        Toast.makeText(App.context, R.string.settings_backRest_backupSuccessToast, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(App.context, R.string.settings_backRest_backupStorageErrorToast, Toast.LENGTH_SHORT).show()
                    }

                    // Runs after either toast, so the dialog closes only once the copy has ended.
                    finish()
                }
            }
            else -> {
                // finish is not called here, so after a cancelled picker the dialog stays open and
                // the user can start another backup.
                DebugLog.logError(logTag, "Failed to backup with Document Provider: " +
                        "isCreateDocResponse=" + isCreateDocResponse + ", hasDataUri=" + hasDataUri + ", hasBackupFile=" + hasBackupFile)
            }
        }
    }

    /**
     * Returns the coroutine's Job, which both callers ignore. A method of 0, 1 or 2 forces that
     * destination, and any negative value falls back to the spinner position. Everything runs on
     * the main thread except the two file copies and createBackupFile, which move to the
     * background dispatcher so the busy state and progress bar can show while the ZIP is written.
     */
    private fun startBackup(method: Int): Job {
        return App.coroMain.launch {
            // Get the desired filename
            val fileNoExt = binding.filenameEdit.text.toString()

            // A name that is empty or only whitespace stops the backup before any file is written
            // and refills the field with a timestamp.
            if (fileNoExt.isBlank()) {
                Toast.makeText(App.context, R.string.settings_backRest_backupNoNameErrorToast,
                    Toast.LENGTH_SHORT).show()
                setDefaultBackupName()
                return@launch
            } else {
                // Indicate the operation is in-progress
                ViewUtils.setDialogState(binding.dialogContainer, ViewUtils.STATE_BUSY)
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.show()

                val startTime = System.nanoTime()
                // The .sesamebak extension is added here. The same full name is reused for the
                // device file, the picker title and the share title.
                val backupFile = withContext(App.backgroundExecutor.coroutineContext) {
                    createBackupFile("$fileNoExt.sesamebak")
                }
                // The difference is in nanoseconds, and it only reaches the log when debugLogging
                // is on.
                val stopTime = System.nanoTime()
                if (debugLogging) {
                    DebugLog.logTagged(logTag, "Backup took " + StringUtils.formatMillis(stopTime - startTime))
                }

                binding.progressBar.hide()
                ViewUtils.setDialogState(binding.dialogContainer, ViewUtils.STATE_IDLE)
                // createBackupFile returns null on any exception, so this single check covers
                // every failure while writing. By this point the dialog is already back in the
                // idle state.
                if (backupFile == null) {
                    DebugLog.logError(logTag, "Failed to create temporary backup file")
                    Toast.makeText(App.context, R.string.settings_backRest_backupCreationErrorToast,
                        Toast.LENGTH_SHORT).show()

                    setDefaultBackupName()
                    return@launch
                } else {
                    if (debugLogging) {
                        DebugLog.logConditional(debugLogging, logTag, "Temporary backup file: " + backupFile.absolutePath)
                    }
                }

                // Where to save
                var selectedWhereIndex = method
                // Example: the backup button passes -1, so the spinner position is used.
                // startBackupIfPermitted passes 0 and goes straight to device storage whatever the
                // spinner shows.
                if (selectedWhereIndex < 0) {
                    // Get the user's selected destination
                    selectedWhereIndex = binding.whereSpinner.getSelectedItemPosition()
                }

                when (selectedWhereIndex) {
                    // Device storage. Without write access the backup is abandoned for now. Both
                    // the lambda passed to requestStorageAccess and onRequestPermissionsResult
                    // lead to startBackupIfPermitted, which calls startBackup(0) and so builds a
                    // new temporary file.
                    0 -> {
                        // Check for required permissions
                        if (!PermissionUtils.hasWriteStorageAccess(App.context)) {
                            // Request the MANAGE_EXTERNAL_STORAGE permission
                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "Requesting MANAGE_EXTERNAL_STORAGE permission for backup")
                            }
                            PermissionUtils.requestStorageAccess(this@BackupDialogActivity, true,
                                102) {
                                startBackupIfPermitted()
                            }

                            // The temporary file is removed because the retry writes a fresh ZIP.
                            // The activity stays open while access is requested.
                            backupFile.delete()
                            return@launch
                        }

                        // Copy the temp backup file to the backup directory using a plain File API
                        try {
                            val backupDir = File(BackupFiles.backupDir)
                            // mkdirs returns false when the directory already exists, so its
                            // result is only logged and never treated as an error.
                            val success = backupDir.mkdirs()
                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "BackupDir=" + backupDir.absolutePath + " (mkdirs=" + success + ")")
                            }

                            // Uses the same base name as the temporary file. copyTo with overwrite
                            // set to true replaces an earlier backup of the same name.
                            val destFile = File(backupDir, "$fileNoExt.sesamebak")
                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "Copying tmp backup file to " + destFile.absolutePath)
                            }

                            val bufferSize = 16384
                            // The copy runs on the background dispatcher. The toast after it runs
                            // back on the main dispatcher.
                            withContext(App.backgroundExecutor.coroutineContext) {
                                backupFile.copyTo(destFile, true, bufferSize)
                            }

                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "Deleting tmp backup file " + backupFile.absolutePath)
                            }

                            Toast.makeText(App.context, R.string.settings_backRest_backupSuccessToast,
                                Toast.LENGTH_SHORT).show()
                        } catch (t: Throwable) {
                            DebugLog.logException(logTag, t)
                            Toast.makeText(App.context, R.string.settings_backRest_backupStorageErrorToast,
                                Toast.LENGTH_SHORT).show()
                        }

                        // Reached on both success and failure, so this branch always closes the
                        // dialog.
                        finish()
                        return@launch
                    }
                    // Document storage. The picker result arrives in onActivityResult, which does
                    // the copy and calls finish, so this branch leaves the activity open.
                    1 -> {
                        try {
                            // Request the user choose where to save the backup file
                            val createDocIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                            createDocIntent.setType("application/vnd.ninja.sesame.app.backup")
                            createDocIntent.putExtra(Intent.EXTRA_TITLE, "$fileNoExt.sesamebak")
                            createDocIntent.addCategory(Intent.CATEGORY_OPENABLE)

                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "Starting intent for DocumentProvider: " + StringUtils.intentToString(createDocIntent))
                            }
                            // Set before the picker starts so onActivityResult can find the file
                            // when the result arrives.
                            pendingBackupFile = backupFile
                            startActivityForResult(createDocIntent, 0xaa)
                        } catch (t: Throwable) {
                            DebugLog.logException(logTag, t)
                            Toast.makeText(App.context, R.string.settings_backRest_backupStorageErrorToast,
                                Toast.LENGTH_SHORT).show()
                        }

                        return@launch
                    }
                    // Share. The file stays in the cache directory and is exposed as a content URI
                    // through the FileProvider authority named below.
                    2 -> {
                        try {
                            // Send the backup file using Intent.ACTION_SEND
                            val fileUri = FileProvider.getUriForFile(App.context, "ninja.sesame.app.provider.files", backupFile)
                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "Sharing file: " + fileUri, fileUri)
                            }

                            val createDocIntent = Intent(Intent.ACTION_SEND)
                            createDocIntent.setType("application/vnd.ninja.sesame.app.backup")
                            createDocIntent.putExtra(Intent.EXTRA_TITLE, "$fileNoExt.sesamebak")
                            createDocIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                            // Grants the receiving app read access to the content URI in
                            // EXTRA_STREAM.
                            createDocIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                            if (debugLogging) {
                                DebugLog.logConditional(debugLogging, logTag, "Starting share intent: " + StringUtils.intentToString(createDocIntent))
                            }
                            startActivity(createDocIntent)
                        } catch (t: Throwable) {
                            DebugLog.logException(logTag, t)
                            Toast.makeText(App.context, R.string.settings_backRest_backupStorageErrorToast,
                                Toast.LENGTH_SHORT).show()
                        }

                        // finish runs as soon as the share activity is started, not after the
                        // receiver has read the file.
                        finish()
                        return@launch
                    }
                }
            }
        }
    }

    private fun setDefaultBackupName() {
        // Locale.US keeps the digits ASCII whatever the device locale. Because the pattern stops
        // at seconds, two backups made within the same second get the same default name.
        val nowStr = SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US).format(Date())
        binding.filenameEdit.setText(nowStr)
    }

    /**
     * Writes meta.json, prefs.json, linkData.json and the icon_cache folder into a ZIP in the
     * cache directory, in that order. Returns the file, or null if any step throws. All reads and
     * compression run synchronously on the calling thread, which is why startBackup calls it on
     * the background dispatcher.
     */
    private fun createBackupFile(fileName: String): File? {
        var outStream: OutputStream? = null

        try {
            // The file we're writing
            val backupFile = File(BackupFiles.cacheDir(App.context), fileName)
            if (debugLogging) {
                DebugLog.logConditional(debugLogging, logTag, "Creating cached backup: " + backupFile.absolutePath)
            }

            // Output stream for result file
            outStream = FileOutputStream(backupFile)
            // Closing zipStream also closes outStream. outStream is kept in its own variable so
            // the catch block can close it if the ZIP stream never reaches close.
            val zipStream = ZipOutputStream(outStream)

            // Default compression for standard entries
            zipStream.setLevel(Deflater.DEFAULT_COMPRESSION)

            // Write meta.json
            do {
                // Each do-while(false) block runs exactly once and only serves to scope local
                // names such as entry and jsonStr.
                val meta = JSONObject()
                meta.put("createdOn", StringUtils.formatDate(System.currentTimeMillis()))
                meta.put("versionCode", 37000)
                meta.put("versionName", "3.7.0")
                meta.put("build", BuildInfo.buildNumber)

                // Add the meta.json entry
                val jsonStr = meta.toString()
                val entry = ZipEntry("meta.json")
                if (debugLogging) {
                    DebugLog.logConditional(debugLogging, logTag, "    adding entry '" + entry.name + "' (len=" + jsonStr.length + ")")
                }
                zipStream.putNextEntry(entry)
                // The JSON text is encoded as UTF-8 explicitly, so the entry does not depend on
                // the platform charset.
                zipStream.write(jsonStr.toByteArray(Charsets.UTF_8))
                zipStream.closeEntry()
            } while (false)

            // Write prefs.json
            do {
                // Read all prefs into a JSONArray
                val allPrefs = PrefsUtils.getAll2()
                // The two debug keys are taken out of allPrefs below, before any value is read, so
                // their entries are not serialized.
                val prefKeys = allPrefs.keys

                // Remove these prefs so that they're excluded from backups
                allPrefs.remove("dbg_timing_data")
                allPrefs.remove("dbg_event_data")

                if (debugLogging) {
                    DebugLog.logConditional(debugLogging, logTag, "    serializing " + prefKeys.size + " prefs")
                }

                val jsonAllPrefs = JSONArray()

                for (key in prefKeys) {
                    val item = JSONObject()
                    // Each pref becomes an object with type, key and val. For example, Boolean
                    // true under key k gives {"type":"boolean","key":"k","val":true}. A value of
                    // any other type, or null, matches no branch, and an empty object is still
                    // added to the array.
                    when (val v = allPrefs[key]) {
                        is Boolean -> {
                            item.put("type", "boolean")
                            item.put("key", key)
                            item.put("val", v)
                        }
                        is Int -> {
                            item.put("type", "int")
                            item.put("key", key)
                            item.put("val", v)
                        }
                        is Long -> {
                            item.put("type", "long")
                            item.put("key", key)
                            item.put("val", v)
                        }
                        is Float -> {
                            item.put("type", "float")
                            item.put("key", key)
                            item.put("val", v)
                        }
                        is String -> {
                            item.put("type", "string")
                            item.put("key", key)
                            item.put("val", v)
                        }
                    }

                    if (debugLogging) {
                        DebugLog.logConditional(debugLogging, logTag, "        " + item)
                    }
                    jsonAllPrefs.put(item)
                }

                // Add the prefs.json entry
                val jsonStr = jsonAllPrefs.toString()
                val entry = ZipEntry("prefs.json")
                if (debugLogging) {
                    DebugLog.logConditional(debugLogging, logTag, "    adding entry '" + entry.name + "' (len=" + jsonStr.length + ")")
                }
                zipStream.putNextEntry(entry)
                zipStream.write(jsonStr.toByteArray(Charsets.UTF_8))
                zipStream.closeEntry()
            } while (false)

            // Write linkData.json (a raw copy)
            do {
                val copyInBufferSize = 16384

                val linkDataFileName = "linkData.json"

                val entry = ZipEntry(linkDataFileName)
                if (debugLogging) {
                    DebugLog.logConditional(debugLogging, logTag, "    writing entry '" + entry.name + "'")
                }
                zipStream.putNextEntry(entry)
                // openFileInput reads from the app's private files directory and throws
                // FileNotFoundException if linkData.json is absent. That exception makes
                // createBackupFile return null.
                App.context.openFileInput(linkDataFileName).use {
                    it.copyTo(zipStream, copyInBufferSize)
                }
                zipStream.closeEntry()
            } while (false)

            // Write all icon cache files (if any exist)
            do {
                // A directory with a slash at the end causes ZipEntry.isDirectory() to return true
                val iconCacheKey = "icon_cache/"
                // Store icon entries without compression
                zipStream.setLevel(Deflater.NO_COMPRESSION)
                // Add "icon_cache/" entry, closed at once so no path leaves it open
                zipStream.putNextEntry(ZipEntry(iconCacheKey))
                // The directory entry is written even when the icon directory is empty or cannot
                // be listed.
                zipStream.closeEntry()

                // Iterate the icon cache directory and write files
                val iconCacheDir = ImageUtils.getCacheDir(App.context)
                // listFiles returns null when the path is not a directory or an I/O error occurs.
                // In that case no icon entries are written.
                val iconCacheFiles = iconCacheDir.listFiles()
                // Check for null
                if (iconCacheFiles != null) {
                    val copyInBufferSize = 16384

                    if (debugLogging) {
                        DebugLog.logConditional(debugLogging, logTag, "    created folder '" + iconCacheKey + "' for " + iconCacheFiles.size + " icon files")
                    }

                    for (f in iconCacheFiles) {
                        // Entries are flat: each name is icon_cache/ followed by the file name,
                        // with no deeper path.
                        val entry = ZipEntry(iconCacheKey + f.name)
                        zipStream.putNextEntry(entry)

                        if (debugLogging) {
                            DebugLog.logTagged(logTag, "    adding file " + entry.name)
                        }

                        FileInputStream(f).use {
                            it.copyTo(zipStream, copyInBufferSize)
                        }
                        zipStream.closeEntry()
                    }

                    // Restores the default level after the uncompressed icon entries, matching the
                    // level set at the start of the method.
                    zipStream.setLevel(Deflater.DEFAULT_COMPRESSION)
                }
            } while (false)

            // Flush and close the output stream so buffers are flushed
            zipStream.flush()
            // close writes the ZIP central directory. Without it the file on disk would not be a
            // readable archive.
            zipStream.close()
            IoJsonUtils.closeOutputStream(outStream)

            if (debugLogging) {
                DebugLog.logConditional(debugLogging, logTag, "Finished writing ZIP file: " + backupFile.length() + " bytes")
            }
            return backupFile
        } catch (t: Throwable) {
            try {
                DebugLog.logStackTrace(logTag, t)
            } finally {
                // Closing outStream here releases the file handle when the failure came before
                // zipStream.close.
                if (outStream != null) IoJsonUtils.closeOutputStream(outStream)
            }
        }

        return null
    }

    /**
     * Shared by both permission paths. It does nothing unless access has now been granted, so
     * after a denial the dialog stays open.
     */
    private fun startBackupIfPermitted() {
        if (PermissionUtils.hasWriteStorageAccess(App.context)) {
            startBackup(0)
        }
    }

    /**
     * After super.finish(), overridePendingTransition(0, 0) replaces the exit animation with none.
     * Because this override covers every finish call in the activity, every close skips the
     * animation.
     */
    override fun finish() {
        super.finish()

        // Remove finish activity animation
        overridePendingTransition(0, 0)
    }
}
