/*
 * All links go through the shared gson. LinkAdapter is registered for Link.class exactly, so it
 * writes a subclass by delegating to that subclass's own fields. When reading, it picks the
 * subclass from the "type" field. Uri is registered as a type hierarchy, which covers its concrete
 * subclasses too. prettyGson is derived from gson, so indented output uses the same adapters. The
 * remaining helpers build or read a JsonObject without throwing on missing keys.
 */
package ninja.sesame.app.edge.json;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.Node;

/**
 * The app's JSON setup: one {@link Gson} that writes links with their concrete class and reads
 * them back by their "type" field, writes Uris as strings, and small helpers over Gson's tree.
 */
public class JsonFormatter {

    /** Reads and writes links (any subclass, by its type), Uris and nodes. */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Link.class, new LinkAdapter())
            .registerTypeHierarchyAdapter(Uri.class, new UriAdapter())
            .registerTypeAdapter(Node.class, new NodeSerializer())
            .create();

    /**
     * newBuilder keeps every registered adapter and adds only indentation.
     */
    private static final Gson prettyGson = gson.newBuilder().setPrettyPrinting().create();

    /** The same objects written with indents, for logs and reports. */
    public static String prettyPrint(Object obj) {
        if (obj instanceof JsonElement) {
            return prettyGson.toJson((JsonElement) obj);
        }
        // An org.json object uses its own two-space indent, falling back to its plain text if that
        // throws.
        if (obj instanceof org.json.JSONObject) {
            try {
                return ((org.json.JSONObject) obj).toString(2);
            } catch (org.json.JSONException e) {
                return obj.toString();
            }
        }
        return prettyGson.toJson(obj);
    }

    /**
     * A JSON object string from alternating keys and values, e.g. buildJson("a", 1, "b", null)
     * gives {"a":1,"b":null}. Numbers and booleans stay themselves, other values become strings.
     */
    public static String buildJson(Object... keysAndValues) {
        // An odd count throws before anything is built, e.g. buildJson("a") throws.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        JsonObject obj = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // String.valueOf turns a null key into the key "null".
            String key = String.valueOf(keysAndValues[i]);
            Object value = keysAndValues[i + 1];
            if (value == null) {
                obj.add(key, com.google.gson.JsonNull.INSTANCE);
            } else if (value instanceof Number) {
                obj.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                obj.addProperty(key, (Boolean) value);
            } else if (value instanceof JsonElement) {
                // A JsonElement value is added as a tree rather than as its text, so nested
                // objects stay objects.
                obj.add(key, (JsonElement) value);
            } else {
                obj.addProperty(key, value.toString());
            }
        }
        return gson.toJson(obj);
    }

    /** The string at key, or the default when it is absent, null or not a primitive. */
    public static String getString(JsonObject obj, String key, String def) {
        if (obj == null || !obj.has(key)) {
            return def;
        }
        JsonElement el = obj.get(key);
        // A JSON null or an object or array value gives def; a number or boolean gives its text,
        // e.g. 5 gives "5".
        if (el == null || !el.isJsonPrimitive()) {
            return def;
        }
        return el.getAsString();
    }

    /** The int at key, or the default when it is absent, null or not a number. */
    public static int getInt(JsonObject obj, String key, int def) {
        String s = getString(obj, key, null);
        if (s == null) {
            return def;
        }
        try {
            // Traced: " 12 " gives 12, while 3.5, "abc" and true give def, because parseInt
            // accepts only whole numbers.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Writes a link with the fields of its own class; reads one as the class of its "type". */
    private static class LinkAdapter implements JsonSerializer<Link>, JsonDeserializer<Link> {
        @Override
        public JsonElement serialize(Link src, Type typeOfSrc, JsonSerializationContext context) {
            // Passing the runtime class makes Gson write the subclass's own fields. Since this
            // adapter is registered for Link.class only, the call does not come back here.
            return context.serialize(src, src.getClass());
        }

        @Override
        public Link deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            JsonObject obj = json.getAsJsonObject();
            JsonElement typeEl = obj.get("type");
            if (typeEl == null || typeEl.isJsonNull()) {
                // A link with no type cannot be read; the message carries its id element.
                throw new JsonParseException("link without type: " + obj.get("id"));
            }
            Link.Type type;
            try {
                // valueOf needs the exact constant name, so case differences also end in the parse
                // exception below.
                type = Link.Type.valueOf(typeEl.getAsString());
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("unknown link type " + typeEl, e);
            }
            // The object is read as the class that the type gives, so the stored "type" decides
            // the class, not the declared Link.
            return context.deserialize(obj, type.getLinkClass());
        }
    }

    /** Uris as their string form. */
    private static class UriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            // Written as the Uri's toString, which Uri.parse reads back below.
            return new JsonPrimitive(src.toString());
        }

        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A JSON null reads back as a null Uri rather than a parse of "null".
            return json == null || json.isJsonNull() ? null : Uri.parse(json.getAsString());
        }
    }
}
