/*
 * Queries a launcher's deep-shortcut content provider for one package's app shortcuts and maps
 * each cursor row into an AppShortcut. Columns the provider lacks leave their fields at null, -1
 * or enabled. A null result stands for both a missing provider and any failure while reading,
 * while an empty list means the provider answered with no rows.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.shortcut.AppShortcut;

/**
 * Reads the app shortcuts that Nova Launcher keeps for one package from its deep-shortcut
 * provider (content://com.teslacoilsw.launcher.deepshortcut/, one row per shortcut).
 */
public class ShortcutProvider {
    private static final String TAG = "ShortcutProvider";

    public static final Uri URI = Uri.parse("content://com.teslacoilsw.launcher.deepshortcut/");

    /**
     * The package's shortcuts, or null when the provider is not there or can't be read (so the
     * caller falls back to its next source).
     */
    public static List<AppShortcut> query(ContentResolver cr, String pkg) {
        // A null or empty pkg queries the base URI as it is; otherwise the package becomes the
        // last path segment, so "com.example" yields the base URI followed by "com.example".
        final Uri uri = TextUtils.isEmpty(pkg) ? URI : URI.buildUpon().appendPath(pkg).build();
        // try-with-resources closes the cursor on every path, including when an exception escapes
        // to the catch below.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c == null) {
                return null;
            }
            final List<AppShortcut> out = new ArrayList<>();
            // getColumnIndex returns -1 for a column the provider does not have, so every read
            // below checks its index first and falls back to a default instead of throwing.
            final int iId = c.getColumnIndex("shortcutId");
            final int iPkg = c.getColumnIndex("package");
            final int iCmp = c.getColumnIndex("component");
            final int iShort = c.getColumnIndex("shortLabel");
            final int iLong = c.getColumnIndex("longLabel");
            final int iIntent = c.getColumnIndex("intent");
            final int iRank = c.getColumnIndex("rank");
            final int iIcon = c.getColumnIndex("iconUri");
            final int iEnabled = c.getColumnIndex("enabled");
            while (c.moveToNext()) {
                final AppShortcut s = new AppShortcut();
                s.shortcutId = iId < 0 ? null : c.getString(iId);
                final String cmp = iCmp < 0 ? null : c.getString(iCmp);
                s.component = cmp == null ? null : ComponentName.unflattenFromString(cmp);
                // When the component column is absent or does not unflatten, the package column
                // still yields a ComponentName with an empty class name.
                if (s.component == null && iPkg >= 0 && c.getString(iPkg) != null) {
                    s.component = new ComponentName(c.getString(iPkg), "");
                }
                s.shortLabel = iShort < 0 ? null : c.getString(iShort);
                s.longLabel = iLong < 0 ? null : c.getString(iLong);
                // categories holds a shortcut's launch intent URIs, as ShortcutXmlParser fills it
                final String intent = iIntent < 0 ? null : c.getString(iIntent);
                // The single intent string becomes a one-element array; a missing column or a null
                // value leaves categories null.
                s.categories = intent == null ? null : new String[]{intent};
                s.rank = iRank < 0 ? -1 : c.getInt(iRank);
                final String icon = iIcon < 0 ? null : c.getString(iIcon);
                s.iconUri = icon == null ? null : Uri.parse(icon);
                // A missing enabled column counts as enabled; otherwise any nonzero value does, so
                // 0 disables and 1 enables.
                s.enabled = iEnabled < 0 || c.getInt(iEnabled) != 0;
                out.add(s);
            }
            return out;
        } catch (Throwable t) {
            // Catching Throwable turns any failure, such as a provider refusing access, into a
            // logged null instead of a crash.
            DebugLog.logError(TAG, "could not read launcher shortcuts of %s: %s", pkg, t);
            return null;
        }
    }
}
