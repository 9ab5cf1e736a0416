/*
 * Callbacks for a media store scan: columns to fetch, per-volume start, each row, and the final
 * result.
 */
package app.media;

import android.database.Cursor;
import android.net.Uri;

public interface MediaQueryHelper {
void onVolumeQueried(Uri uri, String volName, Cursor cursor);

void onRow(Cursor cursor);

boolean onQueryFinished();

String[] getProjection();
}
