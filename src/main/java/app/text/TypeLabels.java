/*
 * Capitalises a result type name for display.
 */
package app.text;

import java.util.Locale;

/** Display labels for the type names of web API results ("album", "track"...). */
public class TypeLabels {

    /** The type name with its first letter in upper case, e.g. "album" gives "Album". */
    public static String label(String type) {
        if (type == null || type.isEmpty()) return "";
        // Locale.US keeps the upper-casing the same under every device locale; a one-letter name
        // such as "a" gives "A".
        return type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
    }
}
