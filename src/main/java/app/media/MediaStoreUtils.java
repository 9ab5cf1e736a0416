/*
 * Scans the media store's file table on each external volume and feeds every cursor row to a
 * MediaQueryHelper. queryAsync hands the scan to a single-thread executor, while queryMediaStore
 * runs it on the caller's thread. For each volume it calls onVolumeQueried once, then onRow for
 * each row, and after all volumes it calls onQueryFinished and returns that result. Any throwable
 * from the query or the callbacks is logged and turns the result into false. It also provides a
 * device-files app meta record, which is built and stored in the sync manager when the lookup
 * finds none.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.Iterator;
import java.util.Set;

import app.core.App;

import app.core.DebugLog;

import app.links.DeviceFileLinks;

import app.permissions.PermissionUtils;

import app.util.AppExecutors;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import kotlin.collections.SetsKt;

import ninja.sesame.app.edge.models.Link;

import kotlin.io.CloseableKt;

public final class MediaStoreUtils {
public static final MediaStoreUtils INSTANCE = new MediaStoreUtils();

private MediaStoreUtils() {
}

/**
 * Returns the meta stored under the device-files key; when none is found it builds a new one and
 * puts it in the sync manager before returning it.
 */
public static final Link.AppMeta getCachedAppMeta() {
Link.AppMeta tmp = (Link.AppMeta) App.syncManager.get("sesame://device-files/");
if (tmp == null) {
tmp = DeviceFileLinks.buildDeviceFilesMeta();
App.syncManager.put(tmp);

}

return tmp;
}

/**
 * The scan's boolean result is discarded here, so callers see the outcome only through the
 * helper's callbacks.
 */
public static final void queryAsync(final MediaQueryHelper helper) {
Intrinsics.checkNotNullParameter(helper, "helper");
AppExecutors.runOnSingleThread(() ->
        MediaStoreUtils.queryAll(helper));
}

private static final void queryAll(MediaQueryHelper helper) {
Intrinsics.checkNotNullParameter(helper, "$helper");
queryMediaStore(helper);
}

/**
 * Returns false when storage access is missing, in which case no callback runs, or when any step
 * throws; otherwise it returns the value of onQueryFinished.
 */
public static final boolean queryMediaStore(MediaQueryHelper helper) {
    Intrinsics.checkNotNullParameter(helper, "helper");
    Context ctx = App.context;
    Intrinsics.checkNotNullExpressionValue(ctx, "ctx");
    // without storage access the media store hides the files, so there is nothing to query
    if (!PermissionUtils.hasReadOrManageStorageAccess(ctx)) return false;
    long queryStartNs;
    try {
        queryStartNs = System.nanoTime();

        Set<String> volumeNames;

        // API 29 and up can list every attached external volume; older releases expose only the
        // single volume named external.
        if (Build.VERSION.SDK_INT >= 29) {
            //noinspection ConstantConditions
            volumeNames = MediaStore.getExternalVolumeNames(App.context);
            Intrinsics.checkNotNullExpressionValue(volumeNames, "{\n                    Me…pp.ctx)\n                }");
        } else {
            volumeNames = SetsKt.setOf("external");
        }

        Iterator it = volumeNames.iterator();

        while (it.hasNext()) {
            String volName = (String) it.next();
            // The Files table covers all media kinds, not just images or audio.
            Uri uri = MediaStore.Files.getContentUri(volName);
            // Null selection, selection args and sort order select every row in provider order.
            Cursor c = App.context.getContentResolver().query(
                    uri, helper.getProjection(),
                    (String) null,
                    (String[]) null,
                    (String) null
            );
            // A null cursor skips this volume, and the helper gets no onVolumeQueried call for it.
            if (c == null) continue;

            // The cursor is closed whether or not the helper callbacks throw
            Throwable error = null;

            try {
                // Called before iteration so the helper can resolve column indexes against this
                // particular cursor.
                helper.onVolumeQueried(uri, volName, c);

                while (c.moveToNext()) {
                    helper.onRow(c);
                }

                Unit unit = Unit.INSTANCE;
            } catch (Throwable e) {
                error = e;
                // The throwable is rethrown after being recorded so closeFinally can attach any
                // close failure to it. The outer catch then logs it and returns false, and any
                // remaining volumes are not scanned.
                throw e;
            } finally {
                CloseableKt.closeFinally(c, error);
            }
        }

        System.nanoTime();

        // Only reached after every volume has been scanned without error.
        return helper.onQueryFinished();

    } catch (Throwable error) {
        DebugLog.logStackTrace("MediaStoreUtils", error);
        return false;
    }
}
}
