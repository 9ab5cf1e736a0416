/*
 * Static helpers that close streams while ignoring null and IOException, read a JSON string that
 * may be absent or null, and format an int as US-locale digits.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class IoJsonUtils {
  public static final void closeInputStream(InputStream stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException ignored) {
    }
  }

  public static final void closeOutputStream(OutputStream stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * isNull is true for a missing key as well as an explicit JSON null, so both give null instead
   * of getString throwing on the missing key.
   */
  public static final String optString(JSONObject o, String k) throws JSONException {
    return o.isNull(k) ? null : o.getString(k);
  }

  public static final String formatInt(int value) {
    // Locale.US keeps ASCII digits whatever the device locale is.
    String format = String.format(Locale.US, "%d", Arrays.copyOf(new Object[]{Integer.valueOf(value)}, 1));
    return format;
  }
}
