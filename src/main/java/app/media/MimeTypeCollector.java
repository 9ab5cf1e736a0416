/*
 * Collects the distinct MIME types seen during a media store scan and merges them into the stored
 * toggle map. onVolumeQueried finds the mime_type column in each volume's cursor. onRow adds each
 * non-null value to a sorted set shared across volumes. onQueryFinished adds every new type as
 * enabled and saves the map. Debug logging is off unless the flag is set.
 */
package app.media;

import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeSet;

import app.core.DebugLog;

import kotlin.jvm.internal.Intrinsics;

import android.text.TextUtils;

public final class MimeTypeCollector implements MediaQueryHelper {
private final String TAG;
private boolean debug;
/**
 * Stays -1 until a cursor has been seen; onRow relies on onVolumeQueried having set it for the
 * current cursor.
 */
private int mimeColumnIndex;
private final TreeSet<String> mimeTypes;

public MimeTypeCollector() {
this.TAG = "MediaStoreUtils.MimeTypeCollector";
this.mimeColumnIndex = -1;
this.mimeTypes = new TreeSet();
}

@Override
public boolean onQueryFinished() {
Map mimeToggles;
if (debug) {
DebugLog.logTagged(TAG, "Found " + mimeTypes.size() + " MIME types: " + TextUtils.join(", ", mimeTypes));
}

mimeToggles = MimeTypeToggles.INSTANCE.loadToggles();
if (debug) {
DebugLog.logTagged(TAG, "Loaded " + mimeToggles.size() + " known MIME toggles: " + TextUtils.join(", ", mimeToggles.keySet()));
}

int added = 0;

// Types already in the map keep their saved flag, and only unseen types are added as enabled; for
// example, a new video/mp4 is stored as true.
for (String mime : mimeTypes) {
    //noinspection ConstantConditions
    if (!mimeToggles.containsKey(mime)) {
        Intrinsics.checkNotNullExpressionValue(mime, "mime");
        mimeToggles.put(mime, true);
        ++added;
    }
}

if (debug) {
    DebugLog.logTagged(TAG, "Added " + added + " new MIME types to toggle map. Saving.");
}

MimeTypeToggles.INSTANCE.saveToggles(mimeToggles);
return true;
}

@Override
public String[] getProjection() {
return new String[]{"mime_type"};
}

@Override
public void onVolumeQueried(Uri uri, String volName, Cursor cursor) {
Intrinsics.checkNotNullParameter(uri, "uri");
Intrinsics.checkNotNullParameter(volName, "volName");
Intrinsics.checkNotNullParameter(cursor, "c");
if (debug) {
DebugLog.logTagged(TAG, "Queried volume '" + volName + "' at " + uri +
        ": got " + cursor.getCount() + " results");
}
// Recomputed for each volume because column positions belong to each cursor; getColumnIndex gives
// -1 if the projection lacks the column.
mimeColumnIndex = cursor.getColumnIndex("mime_type");
}

@Override
public void onRow(Cursor cursor) {
Intrinsics.checkNotNullParameter(cursor, "c");
String mimeType = (cursor.isNull(mimeColumnIndex) ?
        null : cursor.getString(mimeColumnIndex));
// Rows with a null MIME type are skipped, and the TreeSet drops duplicates.
if (mimeType == null) {
return;
}
mimeTypes.add(mimeType);
}
}
