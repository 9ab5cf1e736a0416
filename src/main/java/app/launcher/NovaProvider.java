/*
 * Content URIs for links, search, images and integration under a single authority, plus the column
 * names and type labels of result rows.
 */
package app.launcher;

import android.net.Uri;

public class NovaProvider {

    public static final Uri linksUri = Uri.parse("content://ninja.sesame.app.provider/links");
    public static final Uri searchUri = Uri.parse("content://ninja.sesame.app.provider/search");
    public static final Uri imagesUri = Uri.parse("content://ninja.sesame.app.provider/images");
    public static final Uri integrationUri = Uri.parse("content://ninja.sesame.app.provider/integration");

    /**
     * Ten column names in a fixed order.
     */
    public static final String[] resultColumns = new String[] {
        "uri", "packageName", "componentName", "displayLabel", "searchResultLabel",
        "iconUri", "intentUri", "directIntentUri", "type", "typeData"
    };

    /**
     * Four type labels, in a fixed order.
     */
    public static final String[] resultTypes = new String[] {"app", "contact", "shortcut", "search"};
}
