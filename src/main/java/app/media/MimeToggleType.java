/*
 * Gson type token for a sorted map from MIME type to its enabled flag.
 */
package app.media;

import com.google.gson.reflect.TypeToken;

import java.util.TreeMap;

public final class MimeToggleType extends TypeToken<TreeMap<String, Boolean>> {
MimeToggleType() {
}
}
