/*
 * Restores app data from a backup file, picked either from the app's backup directory or through
 * the system document picker. Each time the activity resumes, updateUi asks for storage permission
 * once, then fills a spinner with valid ".sesamebak" files, newest first. Both routes end in
 * showWarningDialog. When the user confirms, it runs BackupFiles.restoreBackup off the main
 * thread, refreshes link data, restarts the overlay service if it is enabled, and closes the
 * activity. A picked document is first copied into a cache temp file and validated, and that copy
 * is deleted after a successful restore.
 */
package ninja.sesame.app.edge.settings.backup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.core.app.ActivityCompat
import app.background.LinkDataUpdater
import app.backup.BackupFiles
import app.core.App
import app.core.DebugLog
import app.permissions.PermissionUtils
import app.ui.binding.DataRestoreDialogBinding
import app.util.IoJsonUtils
import app.util.PrefsUtils
import app.util.StringUtils
import app.util.ViewUtils
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.launch
import org.apache.commons.io.filefilter.FileFilterUtils
import org.apache.commons.io.filefilter.WildcardFileFilter
import kotlinx.coroutines.withContext
import ninja.sesame.app.edge.R
import ninja.sesame.app.edge.overlay.OverlayService

class RestoreDialogActivity : Activity() {

    private val restoreClickListener = View.OnClickListener {
        onRestoreClick(it)
    }
    private lateinit var bind: DataRestoreDialogBinding
    private val logTag = "RestoreDialog"
    /**
     * Set once the storage prompt has been shown, so that updateUi, which runs again on every
     * resume, does not keep asking after a denial.
     */
    private var permissionRequested = false
    /**
     * Gates the verbose logTagged calls; errors and exceptions are logged regardless.
     */
    private var debugEnabled = false

    private inner class OpenBackupClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                    "application/vnd.ninja.sesame.app.backup",
                    "application/zip",
                    "application/x-zip",
                    "application/octet-stream",
                ))
                if (debugEnabled) {
                    DebugLog.logTagged(logTag, "Open doc intent: ${StringUtils.intentToString(intent)}")
                }
                startActivityForResult(intent, 171)
            } catch (error: Throwable) {
                DebugLog.logException(logTag, error)
                Toast.makeText(this@RestoreDialogActivity, R.string.settings_backRest_restoreErrorToast, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onCancelClick(view: View) {
        finish()
    }

    private fun onRestoreClick(view: View) {
        // The spinner holds names with the extension stripped, so it is added back here:
        // "backup-1" becomes "backup-1.sesamebak". updateUi enables the restore button only when
        // the spinner has items.
        val fileName = bind.fileSpinner.selectedItem.toString() + ".sesamebak"
        val backupDir = File(BackupFiles.backupDir)
        // Files in the backup directory are the user's own, so they are never deleted after
        // restoring.
        showWarningDialog(File(backupDir, fileName), false)
    }

    /**
     * Confirms before overwriting current data. deleteSource is true only for the temp copy made
     * in onActivityResult.
     */
    private fun showWarningDialog(srcFile: File, deleteSource: Boolean) {
        val dialogListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }
        val posOnClick = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            // Runs on the main coroutine scope so the view changes are made on the UI thread. Only
            // the restore itself switches to the background executor's context.
            App.coroMain.launch {
                ViewUtils.setDialogState(bind.dialogContainer, ViewUtils.STATE_BUSY)
                bind.progressBar.visibility = View.VISIBLE
                bind.progressBar.show()
                val startTime = System.nanoTime()
                val isRestored = withContext(App.backgroundExecutor.coroutineContext) {
                    BackupFiles.restoreBackup(this@RestoreDialogActivity, srcFile)
                }
                val endTime = System.nanoTime()
                if (debugEnabled) {
                    DebugLog.logTagged(logTag, "Restore action took ${StringUtils.formatMillis(endTime - startTime)}")
                }
                bind.progressBar.hide()
                ViewUtils.setDialogState(bind.dialogContainer, ViewUtils.STATE_IDLE)
                // On failure the activity stays open and updateUi rebuilds the list, so the user
                // can pick again.
                if (!isRestored) {
                    Toast.makeText(this@RestoreDialogActivity,
                        R.string.settings_backRest_restoreErrorToast, Toast.LENGTH_SHORT).show()
                    updateUi()
                } else {
                    Toast.makeText(this@RestoreDialogActivity,
                        R.string.settings_backRest_restoreSuccessToast, Toast.LENGTH_SHORT).show()
                    // Refreshes derived link data only after a successful restore has replaced the
                    // stored data.
                    LinkDataUpdater.runUpdates(logTag)
                    if (PrefsUtils.getBooleanDefault("edge_launch_enabled", false)) {
                        startService(OverlayService.startIntent())
                    }
                    if (deleteSource) {
                        // File.delete reports most failures through its return value; the catch
                        // handles exceptions such as SecurityException, so a failed delete still
                        // lets finish run.
                        try {
                            srcFile.delete()
                        } catch (error: Throwable) {
                            DebugLog.logStackTrace(logTag, error)
                        }
                    }
                    finish()
                }
            }
        }
        AlertDialog.Builder(this).setTitle(R.string.settings_backRest_restoreWarningDialogTitle)
            .setMessage(R.string.settings_backRest_restoreWarningDialogMessage)
            .setNegativeButton(R.string.all_cancelButton, dialogListener)
            .setPositiveButton(R.string.settings_backRest_restoreDialogRestoreButton, posOnClick)
            .setCancelable(true).show()
    }

    private fun updateUi() {
        val context = App.context
        val hasRequestedPerm = permissionRequested
        val hasFilePerm = PermissionUtils.hasReadOrManageStorageAccess(context)
        if (debugEnabled) {
            DebugLog.logTagged(logTag, "updateUi: " +
                    "hasRequestedPerm=$hasRequestedPerm, hasFilePerm=$hasFilePerm")
        }
        // The prompt is shown at most once per activity instance. If it is denied, the next pass
        // has hasFilePerm false and falls through to the no-files state.
        if (!hasFilePerm && !hasRequestedPerm) {
            // Request missing permission
            if (debugEnabled) {
                DebugLog.logTagged(logTag, "Requesting READ_EXTERNAL_STORAGE permission")
            }
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 102)
            permissionRequested = true
            return
        }
        var deviceFiles: Array<String>? = null
        if (hasFilePerm) {
            val backupDir = File(BackupFiles.backupDir)
            if (debugEnabled) {
                DebugLog.logTagged(logTag, "backupDir=${backupDir.absolutePath} " +
                        "(exists=${backupDir.exists()}, canRead=${backupDir.canRead()})")
            }
            if (backupDir.exists() && backupDir.canRead()) {
                if (debugEnabled) {
                    DebugLog.logTagged(logTag, "backupDir files: ${backupDir.listFiles()?.joinToString()}")
                }
                // Accepts only regular files whose names match "*.sesamebak". The cast picks the
                // FileFilter overload of listFiles.
                val filterBackups = FileFilterUtils.and(FileFilterUtils.fileFileFilter(), WildcardFileFilter("*.sesamebak"))
                // listFiles returns null when the directory cannot be listed, which is treated
                // here as no files.
                val backupFiles = backupDir.listFiles(filterBackups as FileFilter) ?: emptyArray()
                // Newest files first
                val backupFilesSorted = backupFiles.sortedWith { b1, b2 ->
                    when {
                        // Sorts in descending order of modification time. For a file modified at
                        // 2000 and one at 1000, the result is -1, so the newer file comes first.
                        // Files with equal times keep their listing order, because sortedWith is
                        // stable.
                        b1.lastModified() > b2.lastModified() -> -1
                        b1.lastModified() < b2.lastModified() -> 1
                        else -> 0
                    }
                }
                // Drops files that BackupFiles.isValidBackup rejects, then strips the extension
                // with an end-anchored regex, so "x.sesamebak" becomes "x".
                deviceFiles = backupFilesSorted.filter {
                    BackupFiles.isValidBackup(it)
                }.map {
                    it.name.replace("\\.sesamebak$".toRegex(), "")
                }.toTypedArray()
                if (debugEnabled) {
                    DebugLog.logTagged(logTag, "Filtered files: ${deviceFiles!!.joinToString()}")
                }
            }
        }
        // deviceFiles is null when permission is missing or the directory is unreadable, and empty
        // when no file is valid. Both cases show the message and disable restore.
        if (deviceFiles.isNullOrEmpty()) {
            // No device files
            if (debugEnabled) {
                DebugLog.logTagged(logTag, "No device files found")
            }
            bind.noFilesText.visibility = View.VISIBLE
            bind.fileSpinner.visibility = View.GONE
            bind.restoreButton.isEnabled = false
        } else {
            // Get file list
            if (debugEnabled) {
                DebugLog.logTagged(logTag, "Listing device files")
            }
            bind.noFilesText.visibility = View.GONE
            // The spinner keeps the newest-first order built above.
            val fileAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1, deviceFiles)
            bind.fileSpinner.adapter = fileAdapter
            bind.restoreButton.isEnabled = true
        }
    }

    /**
     * Closes without an exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (debugEnabled) {
            val resultsCode = if (resultCode == RESULT_OK)
                "RESULT_OK"
            else
                "RESULT_CANCELED"
            DebugLog.logTagged(logTag, "onActivityResult: " +
                    "requestCode=$requestCode, resultsCode=$resultsCode, data=${StringUtils.intentToString(data)}")
        }
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        // Only a successful result for the picker's request code 171 continues. A cancelled picker
        // or a missing URI is logged, and the method returns.
        val isOpenDocResponse = (requestCode == 171
                && resultCode == Activity.RESULT_OK)
        val srcUri = data?.data
        if (!isOpenDocResponse || srcUri == null) {
            DebugLog.logError(logTag, "Failed to backup with Document Provider: " +
                    "isOpenDocResponse=$isOpenDocResponse, hasDataUri=${srcUri != null}")
            return
        }
        try {
            // The picked document is only reachable as a content URI stream. It is copied into a
            // local File because isValidBackup and restoreBackup take a File.
            val tmpBackupFile = BackupFiles.getBackupCacheTmpFile(this)
            outputStream = FileOutputStream(tmpBackupFile)
            if (debugEnabled) {
                DebugLog.logTagged(logTag, "Received srcUri=$srcUri", srcUri)
            }
            inputStream = contentResolver.openInputStream(srcUri)
            if (debugEnabled) {
                DebugLog.logTagged(logTag, "Copying srcUri to tmp ${tmpBackupFile.absolutePath}")
            }
            // Copies with a 16384-byte buffer. Both streams are closed right away so the temp file
            // is complete before validation. The finally block closes them again on the exception
            // path.
            inputStream!!.copyTo(outputStream, 16384)
            outputStream.close()
            inputStream!!.close()
            // An invalid file gets its own toast, and the warning dialog is never shown.
            if (!BackupFiles.isValidBackup(tmpBackupFile)) {
                Toast.makeText(this, R.string.settings_backRest_restoreInvalidErrorToast, Toast.LENGTH_SHORT).show()
                return
            }
            showWarningDialog(tmpBackupFile, true)
        } catch (error: Throwable) {
            DebugLog.logException(logTag, error)
            Toast.makeText(this, R.string.settings_backRest_restoreErrorToast, Toast.LENGTH_SHORT).show()
        } finally {
            inputStream?.let { IoJsonUtils.closeInputStream(it) }
            outputStream?.let { IoJsonUtils.closeOutputStream(it) }
        }
    }

    /**
     * The backup list is not built here; onResume fills it, so it is refreshed each time the
     * activity returns to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bind = DataRestoreDialogBinding.inflate(layoutInflater)
        setContentView(bind.root)
        bind.browseText.setOnClickListener(OpenBackupClickListener())
        bind.restoreButton.setOnClickListener(restoreClickListener)
        bind.cancelButton.setOnClickListener(::onCancelClick)
        // The progress bar stays hidden until a restore starts.
        bind.progressBar.hide()
    }

    /**
     * Only logs the outcome. The list refresh comes from updateUi in the onResume that follows the
     * prompt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (debugEnabled) {
            DebugLog.logTagged(logTag, "onRequestPermissionsResult: "
                    + "reqCode=$requestCode: ${PermissionUtils.describePermissionGrants(permissions, grantResults)}")
        }
    }

    /**
     * Rebuilds the list and permission state on each resume, including after the permission prompt
     * or the picker closes.
     */
    override fun onResume() {
        super.onResume()
        updateUi()
    }
}
