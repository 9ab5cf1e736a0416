/*
 * Stores per-MIME-type on/off flags as a JSON object in preferences and maps raw MIME types onto
 * five category keys. loadToggles parses the stored JSON, falls back to the all-false default and
 * then to an empty map, and ensures the five category keys are present. saveToggles writes a map
 * back. setToggle loads the map, changes one key and saves it again.
 */
package app.media;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonObject;

import android.text.TextUtils;

import kotlin.text.StringsKt;

import ninja.sesame.app.edge.json.JsonFormatter;

import app.core.DebugLog;

import app.util.PrefsUtils;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;

public final class MimeTypeToggles {
public static final MimeTypeToggles INSTANCE = new MimeTypeToggles();
/**
 * These are the five category keys that normalizeMimeType can return and that loadToggles
 * guarantees are in the map.
 */
public static final String[] MIME_TYPES = {"image/*", "audio/*", "video/*", "*/*", "resource/folder"};

private MimeTypeToggles() {
}

public static final String normalizeMimeType(String mimeType) {
String lc = null;
Locale locale = Locale.US;

if ( mimeType != null) {

Intrinsics.checkNotNullExpressionValue(locale, "US");
lc = mimeType.toLowerCase(locale);
Intrinsics.checkNotNullExpressionValue(lc, "this as java.lang.String).toLowerCase(locale)");
}

// Both a null input and exactly resource/folder end up in the else branch below.
if (lc != null &&
    !Intrinsics.areEqual(lc, "resource/folder")
) {
if (!ArraysKt.contains(MIME_TYPES, lc)) {
if (StringsKt.startsWith(lc, "image/", false)) {
lc = "image/*";
} else if (!StringsKt.startsWith(lc, "audio/", false) &&
!Intrinsics.areEqual(lc, "application/x-flac")
) {
if (!StringsKt.startsWith(lc, "video/", false) &&
!Intrinsics.areEqual(lc, "application/ogg")
) {
lc = "*/*";
} else {
lc = "video/*";
}

} else {
lc = "audio/*";
}
}
} else {
lc = "resource/folder";
}

return lc;
}

public final Map<String, Boolean> loadToggles() {
// The token's type is TreeMap<String, Boolean>, so the parsed map is sorted by key.
Type type = new MimeToggleType().getType();
String prefsToggles;
prefsToggles = PrefsUtils.getStringDefault("files_type_toggles", "{\"image/*\":false,\"audio/*\":false,\"video/*\":false,\"*/*\":false,\"resource/folder\":false}");

Map map;
try {
// Gson returns null for an empty or literal null string and throws on malformed JSON, and both
// cases lead to the default below.
map = (Map) JsonFormatter.gson.fromJson(prefsToggles, type);
} catch (Throwable error) {
DebugLog.logStackTrace("MimeTypeToggles", error);
map = null;
}

if (map == null) {
try {
map = (Map) JsonFormatter.gson.fromJson("{\"image/*\":false,\"audio/*\":false,\"video/*\":false,\"*/*\":false,\"resource/folder\":false}", type);
} catch (Throwable error) {
DebugLog.logStackTrace("MimeTypeToggles", error);
}
}

// As a last resort an empty map keeps the result non-null.
if (map == null) {
map = new TreeMap();
}

// Backfills missing category keys as off, so a stored map that lacks one still gets every
// category.
for (String mime : MIME_TYPES) {
if (!map.containsKey(mime)) {
map.put(mime, false);
}
}

return map;
}

public final void saveToggles(Map<String, Boolean> map) {
Intrinsics.checkNotNullParameter(map, "map");
JsonObject json = new JsonObject();
Iterator iterator = map.entrySet().iterator();

while (iterator.hasNext()) {
Map.Entry entry = (Map.Entry) iterator.next();
// Entries with an empty key or a null value are dropped rather than written.
if (!TextUtils.isEmpty((String) entry.getKey()) && entry.getValue() != null) {
    json.addProperty((String) entry.getKey(), (Boolean) entry.getValue());
}
}

// Replaces the whole stored JSON. A key missing from the map is gone on the next load, except the
// five categories, which come back as false.
PrefsUtils.putStringDefault("files_type_toggles", json.toString());
}

/**
 * Loads the whole map, changes one key and saves it back. Any failure is logged and the change is
 * not saved.
 */
public final void setToggle(String key, boolean value) {
Intrinsics.checkNotNullParameter(key, "key");
try {
Map toggles = this.loadToggles();
toggles.put(key, value);
this.saveToggles(toggles);
} catch (Throwable error) {
DebugLog.logStackTrace("MimeTypeToggles", error);
}
}
}
