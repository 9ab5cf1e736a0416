/*
 * Runs a periodic background job under WorkManager as a foreground data-sync task with an ongoing
 * notification, and skips the job if it last ran under 12 hours ago. doWork wraps runWork, logs
 * any thrown error, and in all cases waits a second and dismisses the notification. runWork posts
 * the notification through setForegroundAsync, awaited by awaitVoid, then checks and stamps the
 * "daily_cron_last_run" preference before calling DailyCron.doWork.
 */
package ninja.sesame.app.edge.bg

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.background.DailyCron
import com.google.common.util.concurrent.ListenableFuture
import app.core.App
import app.core.DebugLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import app.links.BitmapUtils
import ninja.sesame.app.edge.R
import app.util.PrefsUtils
import app.util.StringUtils
import app.util.SystemUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

class DailyCronWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

	private val logTag = "Cron"
	private val verbose = false
	
	override suspend fun doWork(): Result {
		// One id drives the foreground notification, the cancel intent's extra and the final
		// dismissal, so all three refer to the same notification.
		val notiId = abs(this.id.hashCode())
		val started = System.currentTimeMillis()

		try {
			return try {
				this.runWork(notiId, started)
			} catch (ex: Throwable) {
				DebugLog.logException(this.logTag, ex)
				// Errors are logged and reported as success, so WorkManager does not retry this
				// run.
				Result.success()
			}
		} finally {
			delay(1000L)
			
			if (DebugLog.sendCrashReports) {
				DebugLog.logConditional(this.verbose, this.logTag, "Finished doWork(): runId=${this.id} -- Dismissing notification notiId=${notiId}...")
			}
			
			try {
				// Failures here are swallowed so dismissal cannot replace the result already
				// chosen above.
				NotificationManagerCompat.from(App.context).cancel(notiId)
			} catch (ex: Throwable) {
			}
		}
	}

	private suspend fun runWork(notiId: Int, started: Long): Result {

		if (DebugLog.sendCrashReports) {
			DebugLog.logConditional(this.verbose, this.logTag, "Starting doWork(): runId=${this.id} -- Submitting notification notiId=${notiId}...")
		}
		
		val pendingIntent_goToWorkManagerInspector = WorkManager.getInstance(App.context).createCancelPendingIntent(this.id)
		// The work id as data URI makes each run's intent distinct when matching PendingIntents,
		// even though the request code 110 is fixed.
		val intent_Cancel = Intent(App.context, DailyCronCancelReceiver::class.java).setAction("ninja.sesame.app.action.CANCEL_NOTIFICATION").setData(Uri.parse(this.id.toString())).putExtra("ninja.sesame.app.extra.DATA", notiId)
		val pendingIntent_Cancel = PendingIntent.getBroadcast(App.context, 110, intent_Cancel, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
		
		val noti = NotificationCompat.Builder(App.context, "daily-cron")
			.setSmallIcon(R.drawable.ic_sesame_status_bar)
			.setLargeIcon(BitmapUtils.loadBitmap(App.context, SystemUtils.resourceUri("ninja.sesame.app.edge", R.mipmap.ic_launcher)))
			.setColor(App.context.resources.getColor(R.color.ic_launcher_background))
			.setContentTitle(App.context.getString(R.string.app_name))
			.setContentText("${StringUtils.formatDateTime(started)}\n${App.context.getString(R.string.settings_shortcuts_menu_autoRefreshToast)}")
			.setContentIntent(pendingIntent_goToWorkManagerInspector)
			.setGroup("event")
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.addAction(R.drawable.ic_clear, App.context.getString(R.string.all_cancelButton), pendingIntent_Cancel)
			.setOngoing(true)
			.build()

		val fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
		val info = ForegroundInfo(notiId, noti, fgType)
		
		setForegroundAsync(info).awaitVoid()

		// The default of -1 makes the first run pass the check below. For example, a last run at
		// 08:00 and a start at 19:00 gives 11 hours, which is under 12, so the run is skipped.
		val lastRun = PrefsUtils.getLongDefault("daily_cron_last_run", -1L)
		
		if (DebugLog.sendCrashReports) {
			DebugLog.logConditional(this.verbose, this.logTag, "DailyCron last run was ${StringUtils.formatDuration(started - lastRun)} ago")
		}

		// Run at most once every 12 hours
		if (started - lastRun < 43_200_000L) {
			if (DebugLog.sendCrashReports) {
				DebugLog.logConditional(this.verbose, this.logTag, "Skipping DailyCron since last run was < ${StringUtils.formatDuration(43_200_000L)} ago")
			}
			return Result.success()
		}
		
		// The run is stamped before the job executes, so a run that then fails still blocks the
		// next attempt for 12 hours.
		PrefsUtils.putLongDefault("daily_cron_last_run", started)

		if (DebugLog.sendCrashReports) {
			DebugLog.logTagged(this.logTag, "Calling into doWork_sus(): inputData=${this.inputData}")
		}

		val result = DailyCron.doWork(this)

		if (DebugLog.sendCrashReports) {
			DebugLog.logTagged(this.logTag, "Returned from doWork_sus(): result=$result")
		}

		return result
	}
	
	private suspend fun ListenableFuture<Void>.awaitVoid(): Void? {
		// Already completed: return the value directly, unwrapping the failure cause
		if (this.isDone) {
			try {
				return this.get()
			} catch (e: ExecutionException) {
				// Rethrows the future's own failure rather than the ExecutionException wrapper.
				throw e.cause ?: e
			}
		}
		return suspendCancellableCoroutine { cont ->
			this.addListener(Runnable {
				try {
					cont.resume(this.get())
				} catch (e: Throwable) {
					val cause = e.cause ?: e
					// A cancelled future cancels the coroutine instead of failing it.
					if (e is CancellationException) {
						cont.cancel(cause)
					} else {
						cont.resumeWithException(cause)
					}
				}
			}, Executor { it.run() })
			cont.invokeOnCancellation {
				// Cancelling the coroutine cancels the future too, without interrupting it.
				this.cancel(false)
			}
		}
	}
}
