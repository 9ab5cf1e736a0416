/*
 * The two steps are independent: a failure while cancelling the work is logged, and the
 * notification is still removed.
 */
package ninja.sesame.app.edge.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import app.core.DebugLog
import java.util.UUID

/**
 * The Cancel action of the daily refresh's notification: stops that run (its work id is the
 * intent's data) and removes its notification (id in the extra DATA).
 */
class DailyCronCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ninja.sesame.app.action.CANCEL_NOTIFICATION") return
        try {
            // UUID.fromString throws on text that is not a UUID, and the catch absorbs that.
            val workId = intent.data?.toString()
            if (!workId.isNullOrBlank()) {
                WorkManager.getInstance(context).cancelWorkById(UUID.fromString(workId))
            }
        } catch (t: Throwable) {
            DebugLog.logException("Cron", t)
        }
        // -1 stands for an absent extra, so no notification is cancelled then.
        val notiId = intent.getIntExtra("ninja.sesame.app.extra.DATA", -1)
        if (notiId != -1) {
            NotificationManagerCompat.from(context).cancel(notiId)
        }
    }
}
