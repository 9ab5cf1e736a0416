/*
 * Schedules and runs a once-a-day background job through WorkManager. scheduleDailyCron either
 * checks the work request whose id is saved under daily_cron_work_req_id, or cancels the tagged
 * work and enqueues a fresh unique periodic request. That happens when asked to replace or when no
 * usable id is saved, and the new id is saved once the enqueue result completes. checkExistingWork
 * runs on the main executor when the saved request's info arrives, and reschedules if that work is
 * missing or finished. doWork is the job body: it runs a fixed sequence of maintenance steps, most
 * wrapped in their own try so a failure is logged and the next step still runs.
 */
package app.background

import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ListenableWorker
import app.core.App
import app.core.DebugLog
import app.debug.DebugReport
import app.edge.iab.ReminderUtils
import app.util.PrefsUtils
import app.util.StringUtils
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ninja.sesame.app.edge.bg.DailyCronWorker
import ninja.sesame.app.edge.settings.SettingsDefaults
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

object DailyCron {

    @JvmStatic
    fun scheduleDailyCron(
        replace: Boolean
    ) {
        val manager = WorkManager.getInstance(App.context)
        val noReqIdPref = SettingsDefaults.dailyCronRequestId
        val tag = "Cron"
        // SettingsDefaults.dailyCronRequestId is the value meaning no request id is stored.
        val lastRequestId = PrefsUtils.getStringDefault("daily_cron_work_req_id", noReqIdPref)
        // The saved id is checked only when not replacing and when it is neither blank nor the
        // no-id value; a blank string would make UUID.fromString throw, so these tests must come
        // first.
        if (!replace && !lastRequestId.isNullOrBlank() && lastRequestId != noReqIdPref) {
            val future = manager.getWorkInfoById(UUID.fromString(lastRequestId))
            // The check runs asynchronously once the future completes, so this call returns before
            // it is known whether the saved work still exists.
            future.addListener(
                { DailyCron.checkExistingWork(future) },
                ContextCompat.getMainExecutor(App.context)
            )
        } else {
            manager.cancelAllWorkByTag(tag) // Always cancel existing Cron job
            val units = TimeUnit.DAYS
            // Work runs only with a connected network and, on API 23 and later, only while the
            // device is idle; the idle constraint is set behind the version test because it needs
            // API 23.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .apply { if (Build.VERSION.SDK_INT >= 23) setRequiresDeviceIdle(true) }
                .build()
            val intervalDays = 1L
            // A period of 1 with TimeUnit.DAYS asks for one run about every 24 hours; enqueue_time
            // carries the current wall-clock millis so doWork can log when the request was made.
            val params = PeriodicWorkRequest.Builder(
                DailyCronWorker::class.java,
                intervalDays,
                units
            )
                .setConstraints(constraints)
                .addTag(tag)
                .setInputData(Data.Builder().put("enqueue_time", System.currentTimeMillis()).build())
                .build()
            val requestId = params.id.toString()
            // The unique work name equals the tag, and REPLACE cancels any pending request with
            // that name in favour of this one, so only one request stays enqueued under it.
            val op = manager.enqueueUniquePeriodicWork(
                tag,
                ExistingPeriodicWorkPolicy.REPLACE,
                params
            )
            // The id is stored only after the enqueue operation's result future completes, so a
            // later non-replacing call finds it and checks that work instead of enqueuing again.
            op.result.addListener(
                { DailyCron.storeRequestId(requestId) },
                ContextCompat.getMainExecutor(App.context)
            )
        }
    }

    /**
     * Called from the listener, so future.get() does not block here. A null WorkInfo (unknown id)
     * or a finished state (succeeded, failed or cancelled) resets the saved id and forces a
     * replacing schedule; any other state leaves the existing work alone.
     */
    private fun checkExistingWork(future: ListenableFuture<out WorkInfo?>) {
        val info = future.get()
        if (info == null || info.state.isFinished) {
            // The saved work request ID has no unfinished work request, so reset it and schedule anew.
            PrefsUtils.putStringDefault("daily_cron_work_req_id", SettingsDefaults.dailyCronRequestId)
            scheduleDailyCron(true)
        }
    }

    private fun storeRequestId(requestId: String) {
        val key = "daily_cron_work_req_id"
        PrefsUtils.putStringDefault(key, requestId)
    }

    suspend fun doWork(worker: ListenableWorker): ListenableWorker.Result {
        try {
            val startTime = System.currentTimeMillis()
            // -1 when the request carried no enqueue_time; the value is used only in log text.
            val enqTime = worker.inputData.getLong("enqueue_time", -1)

            if (DebugLog.sendCrashReports) {
                DebugLog.logConditional(false, "Cron",
                    " -- Starting doWork_sus(): tags=${worker.tags.joinToString()} id=${worker.id}: work enqueued at ${StringUtils.formatDate(
                        enqTime
                    )} [$enqTime]")
            }

            if (DebugLog.sendCrashReports) {
                DebugLog.logDebugFormatted("Cron", " -- Starting reset of 'deep clear' state")
            }
            // The start is made in App.diskExecutor's coroutine context, and
            // FLAG_ACTIVITY_NEW_TASK lets it be started from a context that is not an Activity.
            withContext(App.diskExecutor.coroutineContext) {
                try {
                    App.context.startActivity(
                        Intent("com.teslacoilsw.BLANK_ACTIVITY").setPackage("ninja.sesame.app.edge")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (fuck: Throwable) {
                    DebugLog.logException("Cron", fuck)
                }
            }
            if (DebugLog.sendCrashReports) {
                DebugLog.logDebugFormatted("Cron", " -- Finished reset of 'deep clear' state")
            }

            // Prune all the open and search times older than a certain threshold
            if (DebugLog.sendCrashReports) {
                DebugLog.logDebugFormatted("Cron", " -- Starting prune of open/search times")
            }
            try {
                val t1 = System.nanoTime()
                // With 86,400,000 ms per day, open times older than 21 days and search times older
                // than 42 days are dropped; if startTime is day 100, openCutoff is day 79 and
                // searchCutoff day 58.
                val openCutoff = startTime - 21L * 86400000L
                val searchCutoff = startTime - 42L * 86400000L

                val links = App.syncManager.gatherAllLinks()
                for (link in links) {
                    val olts = link.openTimes.items
                    val oltsSize = link.openTimes.size
                    // Scanning from the newest end, the first entry below the cutoff marks where
                    // old entries stop, which relies on entries being stored oldest first.
                    // Everything after index i moves to the front and size shrinks to that count:
                    // with size 5 and index 2 the first stale one, to = 5-1-2 = 2, items 3 and 4
                    // move to slots 0 and 1, and size becomes 2. If nothing is stale, the list is
                    // left unchanged.
                    for (i in oltsSize - 1 downTo 0) {
                        if (olts[i] < openCutoff) {
                            val to = oltsSize - 1 - i
                            System.arraycopy(olts, i + 1, olts, 0, to)
                            link.openTimes.size = to
                            break
                        }
                    }
                    val slts = link.searchTimes.items
                    val sltsSize = link.searchTimes.size
                    // Same pruning as above, applied to search times with the 42-day cutoff.
                    for (i in sltsSize - 1 downTo 0) {
                        if (slts[i] < searchCutoff) {
                            val to = sltsSize - 1 - i
                            System.arraycopy(slts, i + 1, slts, 0, to)
                            link.searchTimes.size = to
                            break
                        }
                    }
                }

                val t3 = System.nanoTime()
            } catch (fuck: Throwable) {
                DebugLog.logException("Cron", fuck)
            }
            if (DebugLog.sendCrashReports) {
                DebugLog.logDebugFormatted("Cron", " -- Finished pruning open/search times")
            }

            // Move to the next DailyImage slot (if enough time has elapsed)
            if (DebugLog.sendCrashReports) {
                DebugLog.logDebugFormatted("Cron", " -- Starting move to next DailyImage")
            }
            try {
                // With no saved run time, the default -1 makes the difference exceed a day, so the
                // image advances on the first run; otherwise it advances only when more than 24
                // hours have passed since daily_img_last_run.
                val lastRun = PrefsUtils.getLongDefault("daily_img_last_run", -1)
                val timeSinceLastRun = startTime - lastRun
                if (timeSinceLastRun > 24L * 60 * 60 * 1000) {
                    DailyImageController.advanceToNextImage()
                }
            } catch (fuck: Throwable) {
                DebugLog.logException("Cron", fuck)
            }
            if (DebugLog.sendCrashReports) {
                DebugLog.logDebugFormatted("Cron", " -- Finished moving to next DailyImage")
            }

            if (DebugLog.sendCrashReports) {
                DebugLog.logConditional(false, "Cron", " -- Queuing activation reminder")
            }
            // Unlike the neighbouring steps, this call and updateAllData have no inner try, so a
            // throw from either skips every remaining step and goes to the outer catch.
            ReminderUtils.scheduleReminder(App.context)

            withContext(Dispatchers.Default) {
                if (DebugLog.sendCrashReports) {
                    DebugLog.logConditional(false, "Cron", " -- Starting call to LinkDataController.updateAll_sync()")
                }
                LinkDataUpdater.updateAllData()
                if (DebugLog.sendCrashReports) {
                    DebugLog.logConditional(false, "Cron", " -- Finished call to LinkDataController.updateAll_sync()")
                }
            }

            // Send/trim the crash log as needed
            withContext(Dispatchers.Default) {
                try {
                    val file = File(App.context.filesDir, "dbglog.txt")
                    // canSendReports is used only in the log message; sendAutoReport is called
                    // whatever its value.
                    val canSendReports = PrefsUtils.getBooleanDefault("send_crash_reports", false)
                    if (DebugLog.sendCrashReports) {
                        DebugLog.logConditional(false, "Cron", " -- Starting debug file report and size checks: canSendReports=$canSendReports, size=${file.length()}")
                    }
                    // sendAutoReport runs before trimLog, so any report is taken from the log
                    // before it is clipped.
                    val sentReport = DebugReport.INSTANCE.sendAutoReport()
                    val clippedFile = DebugReport.INSTANCE.trimLog()
                    if (DebugLog.sendCrashReports) {
                        DebugLog.logConditional(false, "Cron", " -- Finished debug file report and size checks: sentReport=$sentReport, clippedFile=$clippedFile, newSize=${file.length()}")
                    }
                } catch (fuck: Throwable) {
                    DebugLog.logException("Cron", fuck)
                }
            }

            if (DebugLog.sendCrashReports) {
                DebugLog.logConditional(false, "Cron", "Finished doWork_sus(): tags=${worker.tags.joinToString()} id=${worker.id}: work enqueued at ${StringUtils.formatDate(
                    enqTime
                )} [$enqTime]")
            }
        } catch (fuck: Throwable) {
            // Logging the failure is itself wrapped so that an exception thrown by DebugLog cannot
            // escape doWork.
            try { DebugLog.logException("Cron", fuck) } catch (ignored: Throwable) {}
        } // Always report success
        return ListenableWorker.Result.success()
    }
}
