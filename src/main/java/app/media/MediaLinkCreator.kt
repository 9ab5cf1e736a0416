/*
 * Turns MediaStore file rows into deep links and merges them into the stored file links. For each
 * volume, onVolumeQueried records the volume name and column indices, and then onRow uses them for
 * each row. onRow filters rows by mime toggles and starts one async link build per accepted row on
 * the disk executor. onQueryFinished blocks until every build has ended, merges the results with
 * the links already stored, saves and removes links, and sends two broadcasts.
 */
package app.media

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.core.App
import app.core.DebugLog
import app.links.DeviceFileLinks
import app.links.LinkUtils
import app.util.StringUtils
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ninja.sesame.app.edge.models.Link
import kotlin.system.measureNanoTime

class MediaLinkCreator : MediaQueryHelper {
    private val logTiming        = false
    private val logDetails       = false
    private val tag              = "MediaStoreUtils.LinkCreator"

    /**
     * Column indices for the current cursor, reset by each onVolumeQueried call; -1 until then.
     */
    private var idColumn          = -1
    private var displayNameColumn = -1
    private var titleColumn       = -1
    private var mimeTypeColumn    = -1
    private var dateModifiedColumn= -1

    /**
     * Loaded once per instance, so toggle changes made later are not seen by this creator.
     */
    private val mimeSupport = MimeTypeToggles.INSTANCE.loadToggles()

    private var volumeName    = ""  //volume to read links from

    /**
     * A type is supported when its category (the normalized form) is on and the exact type is
     * not switched off. A category without a toggle is treated as unsupported.
     */
    private fun isMimeSupported(mimeType: String) =
        (mimeSupport[MimeTypeToggles.normalizeMimeType(mimeType)] ?: false) && (mimeSupport[mimeType] ?: true)

    //Links are built asynchronously and their jobs are collected in deferredLinks.
    //When all scans complete, the results are merged with the existing links.
    private val deferredLinks = mutableListOf<Deferred<Link.DeepLink>>()

    /**
     * Column order here does not matter, because onVolumeQueried looks each index up by name.
     */
    override fun getProjection() = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
    )

    /**
     * Must run before the rows of a volume reach onRow, because onRow reads through these indices
     * and builds its uri from volumeName.
     */
    override fun onVolumeQueried(uri: Uri, volName: String, c: Cursor) {
        if (logTiming) {
            val recordCount = c.count
            DebugLog.logTagged(
                tag,
                "Queried volume '$volName' at $uri: got $recordCount results",
            )
        }
        volumeName          = volName
        idColumn            = c.getColumnIndex(MediaStore.Files.FileColumns._ID)
        displayNameColumn   = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
        titleColumn         = c.getColumnIndex(MediaStore.MediaColumns.TITLE)
        mimeTypeColumn      = c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
        dateModifiedColumn  = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
    }

    override fun onRow(c: Cursor) {
        //Read the row's fields using the column indices found in onVolumeQueried
        val mimeType = c.takeIf { !it.isNull(mimeTypeColumn) }?.getString(mimeTypeColumn)
            ?: "resource/folder" //Default to resource/folder

        //Skip rows whose mime type is not enabled
        if (!isMimeSupported(mimeType))
            return

        // A row without an id cannot form a content uri, so it is dropped.
        val id = c.takeIf { !it.isNull(idColumn) }?.getLong(idColumn) ?: return

        //Prefer the display name and fall back to the title
        val displayName = c.takeIf { !it.isNull(displayNameColumn) }?.getString(displayNameColumn)
            ?: c.takeIf { !it.isNull(titleColumn) }?.getString(titleColumn)
            ?: return

        //Reading the modification date may fail, so default to -1
        val dateModMillis = runCatching {
            // DATE_MODIFIED is stored in seconds, so 5 becomes 5000 ms.
            c.getLong(dateModifiedColumn) * 1000 /*ms*/
        }.getOrDefault(-1L)

        // Uses the volume from the latest onVolumeQueried call, so a row is tied to the volume
        // being read.
        val uri = MediaStore.Files.getContentUri(volumeName, id) //Build uri off volume and id

        // The cursor values are copied into locals first, so the async job never touches the
        // cursor after the row moves on.
        deferredLinks += App.diskExecutor.async {
            DeviceFileLinks.INSTANCE.buildDeepLink(uri, displayName, mimeType, dateModMillis)
        }

        if (logDetails) {
            DebugLog.logTagged(tag,
                "    queued async link for $uri [$mimeType] '$displayName'",
            )
        }
    }

    /**
     * Blocks the calling thread until every queued build has ended, and leaves deferredLinks empty
     * for the next query.
     */
    override fun onQueryFinished(): Boolean {
        val freshestLinks = mutableListOf<Link.DeepLink>()
        val awaitDuration = measureNanoTime { runBlocking {
            if (logTiming) DebugLog.logTagged(tag, "Starting with ${deferredLinks.size} deferred links")

            //Keep awaiting until deferredLinks is empty
            var passNum = 0
            while (deferredLinks.isNotEmpty()) {
                val prevListSize = deferredLinks.size
                val iter = deferredLinks.iterator()
                while (iter.hasNext()) {
                    val linkJob = iter.next()
                    // A job that is no longer active has either finished or been cancelled. Either
                    // way it is removed, so the outer loop ends once every job has stopped.
                    if (!linkJob.isActive) {
                        // A job that failed also counts as cancelled, so await is called only on
                        // jobs that succeeded and cannot throw here. Failed builds are dropped
                        // without notice.
                        if (linkJob.isCompleted && !linkJob.isCancelled)
                            freshestLinks.add(linkJob.await()) //already done
                        iter.remove()
                    }
                }
                passNum += 1
                if (logDetails && deferredLinks.size != prevListSize) {
                    DebugLog.logTagged(tag, "    [pass=${"%03d".format(passNum)}] now ${deferredLinks.size} remaining")
                }
                // Polls every 50 ms. With 3 jobs where 2 are done, pass 1 removes those 2, and the
                // last job is checked again after the pause.
                delay(50)
            }
        }}
        if (logTiming) DebugLog.logTagged(tag, "Awaiting ${freshestLinks.size} new links took ${StringUtils.formatMillis(awaitDuration)}")

        val mergeAndStoreDuration = measureNanoTime {
            //Merge freshestLinks with existingLinks. Add merged links to childIds and database.
            val existingLinks = App.syncManager.gatherDeepLinks<Link.DeepLink>(Link.FILES_META_ID)
            if (logTiming) DebugLog.logTagged(tag, "Found %d existing links", existingLinks.size)

            val mergedLinks = mutableListOf<Link>()
            val olderLinks = mutableListOf<Link>()
            // The two empty lists are outputs: mergedLinks is stored below and olderLinks is
            // removed.
            LinkUtils.mergeLinks(freshestLinks, existingLinks, mergedLinks, olderLinks)
            if (logTiming) DebugLog.logTagged(tag, "Merged links: ${mergedLinks.size} after merge, removing ${olderLinks.size} old links")

            val appMeta = MediaStoreUtils.getCachedAppMeta()
            // Each merged link's id is added to the cached app meta's childIds and the link is put
            // into the sync manager.
            mergedLinks.forEach { newLink ->
                appMeta.childIds.add(newLink.id)
                App.syncManager.put(newLink)
            }

            if (logDetails) DebugLog.logTagged(tag, "Removing links: " + olderLinks.joinToString { it.id + " '" + it.displayLabel + "'" })
            App.syncManager.removeAll(olderLinks)

            // Both broadcasts carry the same tag text, and they are sent only after the puts and
            // removals above.
            App.broadcastManager.sendBroadcast(
                Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                    .putExtra("ninja.sesame.app.extra.DATA", "Finished $tag"))
            App.broadcastManager.sendBroadcast(
                Intent("ninja.sesame.app.action.LINK_DATA_UPDATED")
                    .putExtra("ninja.sesame.app.extra.DATA", "Finished $tag"))
        }
        if (logTiming) DebugLog.logTagged(tag, "Merging links elapsed=${StringUtils.formatMillis(mergeAndStoreDuration)}")
        // Returns true on every path.
        return true
    }
}
