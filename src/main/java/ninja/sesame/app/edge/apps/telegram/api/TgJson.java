/*
 * Session persistence runs as a round trip between two halves: save turns the session into a Gson
 * tree with toJson and writes it whole, and load reads the file back through fromJson. Key bytes
 * are stored as single-line Base64, and a null byte array becomes a JSON null both ways. load
 * never throws over the file: a missing file, malformed JSON, an absent key or bad Base64 all end
 * in the same fresh session. save reports failure only by returning false.
 */
package ninja.sesame.app.edge.apps.telegram.api;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import app.core.DebugLog;
import ninja.sesame.app.edge.apps.telegram.TelegramUtils;
import session.ClientSession;

/**
 * Saves a ClientSession to a JSON file in the app's files directory and loads it back. With no
 * readable file, load gives a new session on the data centre set in the preferences
 * (TelegramUtils.getDataCenterAddress).
 */
public class TgJson {
    private static final String TAG = "TG_Json";

    /**
     * A read or parse failure is only logged, so execution falls through to the fresh session
     * exactly as if the file were missing.
     */
    public static ClientSession load(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            try {
                String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                // getAsJsonObject throws when the top level is not an object, and a missing key
                // makes fromJson throw on null. Both land in the catch below.
                return fromJson(JsonParser.parseString(json).getAsJsonObject());
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);
            }
        }
        // The array is read as host at index 0 and port text at index 1; the new session gets dcId
        // -1.
        String[] address = TelegramUtils.getDataCenterAddress(context);
        return new ClientSession(-1, address[0], Integer.parseInt(address[1]));
    }

    public static boolean save(Context context, String fileName, ClientSession session) {
        // FileOutputStream truncates any existing file before writing, and try-with-resources
        // closes the stream on both paths.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
            out.write(toJson(session).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable e) {
            DebugLog.logStackTrace(TAG, e);
            return false;
        }
    }

    private static JsonObject toJson(ClientSession session) {
        JsonObject json = new JsonObject();
        json.addProperty("dcId", session.dcId);
        json.addProperty("host", session.host);
        json.addProperty("port", session.port);
        // A null secret goes in as a JSON null, which decode turns back into null.
        json.addProperty("secret", encode(session.secret));
        json.addProperty("serverSalt", session.serverSalt);
        json.addProperty("timeOffset", session.timeOffset);
        json.addProperty("lastUpdate", session.lastUpdate);
        json.addProperty("serverTime", session.serverTime);
        json.addProperty("userId", session.userId);
        JsonArray dcs = new JsonArray();
        // Only the map's values are written; fromJson rebuilds the keys from each entry's own
        // dcId.
        for (DataCenter dc : session.dataCenters.values()) {
            JsonObject dcJson = new JsonObject();
            dcJson.addProperty("keyId", dc.keyId);
            dcJson.addProperty("dcId", dc.dcId);
            dcJson.addProperty("host", dc.host);
            dcJson.addProperty("port", dc.port);
            dcJson.addProperty("secret", encode(dc.secret));
            dcJson.addProperty("lastUpdate", dc.lastUpdate);
            dcJson.addProperty("serverTime", dc.serverTime);
            dcs.add(dcJson);
        }
        json.add("dataCenters", dcs);
        return json;
    }

    private static ClientSession fromJson(JsonObject json) {
        // Every field except the secrets is required: json.get returns null for an absent key, and
        // the getAs call then throws, which load catches.
        ClientSession session = new ClientSession(json.get("dcId").getAsInt(),
                json.get("host").getAsString(), json.get("port").getAsInt());
        // The secret goes through setAuthKey rather than a direct field write, unlike the fields
        // below.
        session.setAuthKey(decode(json.get("secret")));
        session.serverSalt = json.get("serverSalt").getAsLong();
        session.timeOffset = json.get("timeOffset").getAsInt();
        session.lastUpdate = json.get("lastUpdate").getAsLong();
        session.serverTime = json.get("serverTime").getAsLong();
        session.userId = json.get("userId").getAsInt();
        for (JsonElement item : json.getAsJsonArray("dataCenters")) {
            JsonObject dcJson = item.getAsJsonObject();
            DataCenter dc = new DataCenter(dcJson.get("keyId").getAsInt(), dcJson.get("dcId").getAsInt(),
                    dcJson.get("host").getAsString(), dcJson.get("port").getAsInt(),
                    decode(dcJson.get("secret")), dcJson.get("lastUpdate").getAsLong(),
                    dcJson.get("serverTime").getAsLong());
            // Entries are keyed by dcId, so a later entry with the same dcId replaces an earlier
            // one.
            session.dataCenters.put(dc.dcId, dc);
        }
        return session;
    }

    private static String encode(byte[] bytes) {
        // NO_WRAP keeps the text on one line with no trailing newline, and decode must use the
        // same flag.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(JsonElement value) {
        // Both an absent key and an explicit JSON null give null, so a session saved without a key
        // loads without one.
        return value == null || value.isJsonNull() ? null : Base64.decode(value.getAsString(), Base64.NO_WRAP);
    }
}
