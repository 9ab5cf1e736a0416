/*
 * Holds a content URI and a two-column projection, package and enabled, for an integration config
 * query.
 */
package app.launcher;

import android.net.Uri;

public class NovaConfig {

    public static final Uri integrationUri = Uri.parse("content://ninja.sesame.app.provider.config/integration");

    public static final String[] configProjection = new String[] {
            "package", "enabled"
    };
}
