/*
 * Reads and writes typed values in one private SharedPreferences file, "app_preferences". The
 * prefs instance and a single editor are created lazily and kept in static fields, so the Context
 * given on the first call decides which file is opened, and a null Context falls back to
 * App.context. Each Default method passes null for the Context, and each put commits at once.
 * replaceAll rebuilds the whole store from a map, and getAll2 returns a key-sorted copy of it.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

import app.core.App;

public class PrefsUtils {
  /**
   * Set once and never reset, so a different Context passed later has no effect.
   */
  private static SharedPreferences prefs;
  /**
   * One shared editor serves every put; since each put commits immediately, no edit is left
   * pending between calls.
   */
  private static SharedPreferences.Editor editor;

  private static SharedPreferences getPrefs(Context context) {
    if (prefs == null) {
      Context toUse = context;
      if (context == null) {
        // App.context must already be set by the time a null Context reaches this first lookup, or
        // getSharedPreferences throws NullPointerException.
        toUse = App.context;
      }
      prefs = toUse.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }
    return prefs;
  }

  private static SharedPreferences.Editor getEditor(Context context) {
    if (editor == null) {
      editor = getPrefs(context).edit();
    }
    return editor;
  }

  public static void putBooleanDefault(String key, boolean value) {
    putBoolean2(null, key, value);
  }

  public static void putBoolean2(Context context, String key, boolean value) {
    // commit writes to disk synchronously on the calling thread, and its boolean result is
    // ignored.
    getEditor(context).putBoolean(key, value).commit();
  }

  public static boolean getBooleanDefault(String key, boolean defValue) {
    return getBoolean2(null, key, defValue);
  }

  public static boolean getBoolean2(Context context, String key, boolean defValue) {
    return getPrefs(context).getBoolean(key, defValue);
  }

  public static void putIntDefault(String key, int value) {
    putInt2(null, key, value);
  }

  public static void putInt2(Context context, String key, int value) {
    getEditor(context).putInt(key, value).commit();
  }

  public static int getIntDefault(String key, int defValue) {
    return getInt2(null, key, defValue);
  }

  public static int getInt2(Context context, String key, int defValue) {
    return getPrefs(context).getInt(key, defValue);
  }

  public static void putStringDefault(String key, String value) {
    putString2(null, key, value);
  }

  public static void putString2(Context context, String key, String value) {
    getEditor(context).putString(key, value).commit();
  }

  public static String getStringDefault(String key, String defValue) {
    return getString2(null, key, defValue);
  }

  public static String getString2(Context context, String key, String defValue) {
    return getPrefs(context).getString(key, defValue);
  }

  public static void putFloatDefault(String key, float value) {
    putFloat2(null, key, value);
  }

  public static void putFloat2(Context context, String key, float value) {
    getEditor(context).putFloat(key, value).commit();
  }

  public static float getFloatDefault(String key, float defValue) {
    return getFloat2(null, key, defValue);
  }

  public static float getFloat2(Context context, String key, float defValue) {
    return getPrefs(context).getFloat(key, defValue);
  }

  public static void putLongDefault(String key, long value) {
    putLong2(null, key, value);
  }

  public static void putLong2(Context context, String key, long value) {
    getEditor(context).putLong(key, value).commit();
  }

  public static long getLongDefault(String key, long defValue) {
    return getLong2(null, key, defValue);
  }

  public static long getLong2(Context context, String key, long defValue) {
    return getPrefs(context).getLong(key, defValue);
  }

  public static Map<String, Object> getAll2() {
    // getAll contains only what has been stored, so keys that were never set do not appear.
    Map<String, ?> maps = getPrefs(null).getAll();
    // TreeMap orders entries by key, which makes the returned copy sorted.
    TreeMap<String, Object> map = new TreeMap<>();
    for (Map.Entry<String, ?> entry : maps.entrySet()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }

  public static boolean containsKey(String key) {
    return getPrefs(null).contains(key);
  }

  public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    getPrefs(null).registerOnSharedPreferenceChangeListener(listener);
  }

  public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    getPrefs(null).unregisterOnSharedPreferenceChangeListener(listener);
  }

  /**
   * Clear all existing preferences and load the given preferences
   */
  public static void replaceAll(Context context, Map<String, Object> replace) {
    // Clearing is committed on its own before the loop, so listeners and readers can see an empty
    // store before the new values arrive.
    getEditor(context).clear().commit();
    // Each entry below is committed separately, so a map of n keys gives n+1 disk writes.
    for (String key : replace.keySet()) {
      Object obj = replace.get(key);
      // Only Boolean, Integer, Long, Float and String values are restored; null, Double, Set or
      // any other type is dropped without error.
      if (obj instanceof Boolean) {
        putBoolean2(context, key, (Boolean) obj);
      }
      else if (obj instanceof Integer) {
        putInt2(context, key, (Integer) obj);
      }
      else if (obj instanceof Long) {
        putLong2(context, key, (Long) obj);
      }
      else if (obj instanceof Float) {
        putFloat2(context, key, (Float) obj);
      }
      else if (obj instanceof String) {
        putString2(context, key, (String) obj);
      }
    }
  }
}
