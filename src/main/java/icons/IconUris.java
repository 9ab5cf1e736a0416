/*
 * Falls back to the app's generic icon resource when a link has no icon Uri, and passes any other
 * Uri through unchanged.
 */
package icons;

import android.net.Uri;

import app.util.SystemUtils;
import ninja.sesame.app.edge.R;

/**
 * Turns the icon Uri a link holds into one that Picasso and the image views can load.
 */
public class IconUris {
    private IconUris() {}

    /**
     * Returns the link's icon Uri (android.resource, file or content), or the app's generic icon
     * when the link has none.
     */
    public static Uri toUri(Uri iconUri) {
        // Uri.EMPTY counts as no icon, the same as null.
        if (iconUri == null || Uri.EMPTY.equals(iconUri)) {
            return SystemUtils.resourceUri("ninja.sesame.app.edge", R.drawable.ic_green_android);
        }
        return iconUri;
    }
}
