/*
 * Restores app data from a backup file the activity receives as its launch data URI. A warning
 * dialog asks for confirmation. Then a main-thread coroutine copies the file into a cache temp
 * file on a background context, checks that it is valid, and restores it. The result is reported
 * in a message dialog, and dismissing that dialog finishes the activity. After a successful
 * restore, link data updates run and the overlay service starts if edge launch is enabled.
 */
package ninja.sesame.app.edge.settings.backup

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import app.background.LinkDataUpdater
import app.core.App
import app.core.DebugLog
import app.ui.binding.DataRestoreDialogBinding
import app.backup.BackupFiles
import app.util.IoJsonUtils
import app.util.PrefsUtils
import app.util.StringUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileOutputStream
import java.io.InputStream
import ninja.sesame.app.edge.R
import ninja.sesame.app.edge.overlay.OverlayService

/**
 * The layout is hidden except for a progress bar, so the alert dialogs are what the user sees.
 */
class RestoreFileHandlerActivity: Activity() {
    private val logTag = "RestoreFileHandler"
    private lateinit var bind: DataRestoreDialogBinding

    /**
     * Gates the verbose path and timing log lines.
     */
    private var debugLogging = false

    private fun onWarningCancelClicked(dialog: DialogInterface, btnIx: Int) {
        dialog.dismiss()
        finish()
    }

    /**
     * Runs on the main coroutine so the progress bar and dialogs can be touched directly, while
     * the copy and restore steps switch to the background executor's context.
     */
    private fun onRestoreConfirmed(bkFileUri: Uri, dialog: DialogInterface, btnIx: Int) {
        dialog.dismiss()

        App.coroMain.launch {
            try {
                bind.progressBar.visibility = View.VISIBLE
                bind.progressBar.show()

                val startNs = System.nanoTime()
                // copy the picked backup into a local temp file first
                val tmpFile = withContext(App.backgroundExecutor.coroutineContext) {
                    var inputStream: InputStream? = null
                    var outputStream: FileOutputStream? = null
                    try {
                        // A null stream from the resolver yields a null temp file, which later
                        // shows the invalid-backup message.
                        inputStream = contentResolver.openInputStream(bkFileUri) ?: return@withContext null
                        val tmpFile = BackupFiles.getBackupCacheTmpFile(App.context)
                        outputStream = tmpFile.outputStream()
                        if (debugLogging) DebugLog.logTagged(logTag, "Copying to tmp ${tmpFile.absolutePath}")
                        // Streams the picked file in 16384-byte chunks, so the whole backup is
                        // never held in memory.
                        inputStream.copyTo(outputStream, 16384)
                        tmpFile
                    }
                    catch (t: Throwable) {
                        DebugLog.logStackTrace(logTag, t)
                        null
                    }
                    finally {
                        IoJsonUtils.closeInputStream(inputStream)
                        IoJsonUtils.closeOutputStream(outputStream)
                    }
                }
                // A failed copy (null temp file) is reported as an invalid backup, not as a
                // restore error.
                val isValid = tmpFile != null && BackupFiles.isValidBackup(tmpFile)

                // The && short-circuits, so restoreBackup runs only after validation passes;
                // isValid being true implies tmpFile is non-null, which the !! depends on.
                val isRestored = isValid && withContext(App.backgroundExecutor.coroutineContext) {
                    BackupFiles.restoreBackup(App.context, tmpFile!!)
                }

                val endNs = System.nanoTime()
                if (debugLogging) DebugLog.logTagged(logTag, "Restore action took ${StringUtils.formatMillis(endNs - startNs)}")

                bind.progressBar.hide()

                if (!isValid) {
                    buildMessageDialog(R.string.settings_backRest_restoreInvalidErrorToast)
                    return@launch
                }

                if (!isRestored) {
                    buildMessageDialog(R.string.settings_backRest_restoreErrorToast)
                    return@launch
                }

                // The success dialog is queued before the updates start; the activity finishes
                // only when the user dismisses it.
                buildMessageDialog(R.string.settings_backRest_restoreSuccessToast)
                LinkDataUpdater.runUpdates(logTag)
                if (PrefsUtils.getBooleanDefault("edge_launch_enabled", false)) {
                    startService(OverlayService.startIntent())
                }

                // The temp file is deleted only on this success path, because both failure
                // branches return earlier.
                try {
                    tmpFile?.delete()
                }
                catch (t: Throwable) {
                    DebugLog.logStackTrace(logTag, t)
                }

            }
            catch (t: Throwable) {
                DebugLog.logStackTrace(logTag, t)
            }
        }
    }

    /**
     * Pressing OK only dismisses the dialog, and that dismissal (like a back-press cancel) reaches
     * onMessageDismissed, which finishes the activity.
     */
    private fun buildMessageDialog(@StringRes msgTextId: Int) {
        val alertBuilder = AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(msgTextId)
            .setOnDismissListener(this::onMessageDismissed)
            .setPositiveButton(R.string.all_okButton, this::onOkClicked)
            .setCancelable(true)

        alertBuilder.show()
    }

    private fun onMessageDismissed(dialog: DialogInterface) {
        finish()
    }

    private fun onOkClicked(dialog: DialogInterface, btnIx: Int) {
        dialog.dismiss()
    }

    override fun finish() {
        super.finish()
        // Zero enter and exit animations stop the empty activity window from visibly sliding out.
        overridePendingTransition(0, 0) // avoid animation pop-out of invisible layout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val launchIntent = intent
        val bkFileUri = launchIntent?.data
        // Without a URI the invalid-backup dialog appears before any content view is set, and bind
        // stays uninitialised, which is fine because the message dialog never uses it.
        if (bkFileUri == null) {
            DebugLog.logError(logTag, "Failed to get data Uri for launch intent ${StringUtils.intentToString(launchIntent)}")
            buildMessageDialog(R.string.settings_backRest_restoreInvalidErrorToast)
            return
        }

        if (debugLogging) DebugLog.logTagged(logTag, "Rcvd file Uri $bkFileUri")

        bind = DataRestoreDialogBinding.inflate(layoutInflater)
        setContentView(bind.root)
        // Only the progress bar may appear later; the container stays hidden behind the system
        // dialog.
        bind.dialogContainer.visibility = View.GONE
        bind.progressBar.visibility = View.GONE
        bind.progressBar.hide()

        val onWarningCancelHandler = { dialog: DialogInterface, btnIx: Int -> onWarningCancelClicked(dialog, btnIx) }
        // The lambda captures bkFileUri after the null check, so onRestoreConfirmed always
        // receives a non-null URI.
        val onRestoreConfirmedHandler = { dialog: DialogInterface, btnIx: Int -> onRestoreConfirmed(bkFileUri, dialog, btnIx) }

        val alertBuilder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name) + ": " + getString(R.string.settings_backRest_restoreWarningDialogTitle))
            .setMessage(R.string.settings_backRest_restoreWarningDialogMessage)
            .setNegativeButton(R.string.all_cancelButton, onWarningCancelHandler)
            .setPositiveButton(R.string.settings_backRest_restoreDialogRestoreButton, onRestoreConfirmedHandler)
            .setCancelable(true)

        alertBuilder.show()
    }
}
