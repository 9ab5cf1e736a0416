/*
 * Answers every media query with the static file rows that tests add through addFile, ignoring
 * projection, selection, args and sort order.
 */
package ninja.sesame.app.edge.launcher;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, as the host's part of the tests: the file rows the test puts in
 * place, answered for every volume's files table.
 */
public class FakeMediaProvider extends ReadOnlyProvider {
    public static final List<Object[]> files = new ArrayList<>();

    /** Adds a file row: id, display name, mime type (null for a folder). */
    public static void addFile(long id, String name, String mime) {
        // The array order follows the columns that query declares; the name fills both display
        // name and title, and every file gets the same modified value.
        files.add(new Object[]{id, name, name, mime, 1700000000L});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATE_MODIFIED};
        MatrixCursor cursor = new MatrixCursor(columns);
        // Only a URI with exactly two path segments whose second is "file", such as a volume name
        // then file, gets rows; any other URI gets the columns and no rows.
        if (uri.getPathSegments().size() == 2 && "file".equals(uri.getPathSegments().get(1))) {
            for (Object[] row : files) cursor.addRow(row);
        }
        return cursor;
    }
}
