/*
 * Gives the test providers a base that only answers queries and calls. onCreate reports success so
 * each provider can start, getType names no type, insert returns null, and delete and update
 * change nothing and report zero rows.
 */
package ninja.sesame.app.edge.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** The part every test provider shares: it starts, and it takes no writes and names no types. */
public abstract class ReadOnlyProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
