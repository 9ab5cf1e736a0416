/*
 * Builds diagnostic error reports and maintains the debug log file "dbglog.txt" in the app's files
 * directory. buildReport gathers device, build and locale fields into an ErrorReport and attaches
 * the log through encodeLog, which reads the file itself when no log text is passed.
 * sendAutoReport posts such a report only when the user has opted in and the log holds the
 * auto-report marker, then clears the log; trimLog cuts an oversized log down to its newest lines.
 * Every access to the file synchronizes on the same interned "dbglog.txt" literal, and every
 * public method catches any Throwable and logs it rather than propagating it.
 */
package app.debug;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import app.report.ErrorReport;
import app.report.ReportMessages;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

import app.core.App;
import app.core.AppConstants;
import app.core.DebugLog;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.collections.CollectionsKt;

import app.util.IoJsonUtils;
import app.util.PrefsUtils;
import app.util.StringUtils;

import app.background.HttpUtils;

import ninja.sesame.app.edge.json.JsonFormatter;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DebugReport {

  /**
   * Single instance, through which the static buildReport reaches the private encodeLog.
   */
  public static final DebugReport INSTANCE = new DebugReport();

  private DebugReport() { }

  /**
   * Stores a group number from 0 to 9 derived from the device id.
   */
  public static final void assignTestingGroup() {
    int groupNum;

    try {
      // The id is parsed as hex, reduced mod 10, then made non-negative; e.g. "1f" gives 31 % 10 =
      // 1. Ids above Long.MAX_VALUE make parseLong throw, so -1 serves as the failure marker,
      // which a parsed value can never produce.
      groupNum = Math.abs((int) (Long.parseLong(AppConstants.deviceId, 16) % 10L));
    } catch (Throwable t) {
      DebugLog.logStackTrace("DbgUtils", t);
      groupNum = -1;
    }

    // falls back to the device id's hash when the id can't be parsed as hex
    PrefsUtils.putIntDefault("testing_group_number", groupNum == -1 ? Math.abs(AppConstants.deviceId.hashCode() % 10) : groupNum);
  }

  /**
   * Fills the report field by field; because any Throwable is caught, a failure partway returns
   * the fields set so far rather than throwing.
   */
  public static final ErrorReport buildReport(final String type, final String maybeMsg, final String explicitLog) {
    ErrorReport reportObj = new ErrorReport();

    try {

      reportObj.put("type", type);

      // A null or whitespace-only message is replaced by a fixed placeholder.
      final boolean msgNotSpecified = maybeMsg == null || StringsKt.isBlank(maybeMsg);
      if (msgNotSpecified) {
        reportObj.putLiteral("msg", ReportMessages.NO_MESSAGE);
      }
      else {
        reportObj.put("msg", maybeMsg);
      }

      reportObj.put("deviceId", AppConstants.deviceId);

      reportObj.put("reportTimestamp", StringUtils.formatDate(System.currentTimeMillis()));

      reportObj.put("installTimestamp", StringUtils.formatDate(PrefsUtils.getLongDefault("sesame_first_installed", AppConstants.installTime)));

      reportObj.put("appId", "ninja.sesame.app.edge");

      final String buildStr = "release / " + IoJsonUtils.formatInt(BuildInfo.buildNumber) + " (release key)";

      final String versionStr = IoJsonUtils.formatInt(37000) + " / 3.7.0";

      reportObj.put("build", buildStr);
      reportObj.put("version", versionStr);
      reportObj.put("androidApi", IoJsonUtils.formatInt(Build.VERSION.SDK_INT) + " (" + Build.VERSION.RELEASE + ")");
      reportObj.put("deviceBuild", Build.MANUFACTURER + " / " + Build.MODEL);

      final LocaleListCompat locales = ConfigurationCompat.getLocales(App.context.getResources().getConfiguration());

      final String locale;
      if (locales.isEmpty()) {
        locale = "UNKNOWN";
      } else {
        // Only the first, highest-priority locale of the configuration is reported.
        final Locale priorityLocale = locales.get(0);
        locale = priorityLocale.toString();
      }
      reportObj.put("locale", locale);

      final byte[] bytes;
      // A null log leaves bytes null, which tells encodeLog to read the log file instead.
      if (explicitLog != null) {
        bytes = explicitLog.getBytes(Charsets.UTF_8);
      } else {
        bytes = null;
      }

      final String logEncoded_base64_deflate = INSTANCE.encodeLog(bytes);
      reportObj.put("debugLog", logEncoded_base64_deflate);
    }
    catch (Throwable t) {
      DebugLog.logStackTrace("DbgUtils", t);
    }

    return reportObj;
  }

  public static ErrorReport buildReport$default(final String type, final String maybeMsg, final String explicitLog, final int flags, final Object extra) {
    // Bit 2 of flags drops maybeMsg and bit 4 drops explicitLog, so each is replaced by null
    // before buildReport runs.
    return buildReport(type, (flags & 2) != 0 ? null : maybeMsg, (flags & 4) != 0 ? null : explicitLog);
  }

  /**
   * Returns base64 of a 4-byte raw length followed by the deflated log, or "" if anything fails.
   */
  private final String encodeLog(byte[] bytes) {
    final int intSize = 4;
    ByteArrayOutputStream byteOutputStream = null;
    DeflaterOutputStream deflaterOutputStream = null;
    try {

      // Reading inside the lock keeps trimLog from rewriting the file mid-read.
      if (bytes == null) {
        // the log file's name doubles as the lock guarding the file
        synchronized ("dbglog.txt") {
          File logFileRef = new File(App.context.getFilesDir(), "dbglog.txt");
          bytes = FilesKt.readBytes(logFileRef);
        }
      }
      // little-endian length of the raw log, followed by the deflated log
      byte[] intBytes = ByteBuffer.allocate(intSize).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array();

      byteOutputStream = new ByteArrayOutputStream(bytes.length);
      deflaterOutputStream = new DeflaterOutputStream(byteOutputStream);

      deflaterOutputStream.write(bytes);
      // Closing finishes the deflate stream; reading the buffer before this would return truncated
      // compressed data.
      deflaterOutputStream.close();

      byte[] compressedBytes = byteOutputStream.toByteArray();
      byteOutputStream.close();

      byte[] finalBytes = ByteBuffer.allocate(intBytes.length + compressedBytes.length).put(intBytes).put(compressedBytes).array();
      // NO_WRAP keeps the whole payload on one line with no line breaks.
      String base64String = Base64.encodeToString(finalBytes, Base64.NO_WRAP);
      return base64String;
    }
    catch (Throwable t) {
      DebugLog.logStackTrace("DbgUtils", t);
    }
    finally {
      if (byteOutputStream != null) {
        try {
          byteOutputStream.close();
        } catch (Throwable t) { }
      }
      if (deflaterOutputStream != null) {
        try {
          deflaterOutputStream.close();
        } catch (Throwable t) { }
      }
    }
    return "";
  }

  public final boolean sendAutoReport() {
    try {
      // Reporting is opt-in; with the preference unset nothing is sent.
      final boolean sendReports = PrefsUtils.getBooleanDefault("send_crash_reports", false);
      if (!sendReports) {
        return false;
      }


      final File logFileRef = new File(App.context.getFilesDir(), "dbglog.txt");
      final String sessionLog;
      synchronized ("dbglog.txt") {
        sessionLog = FilesKt.readText(logFileRef, Charsets.UTF_8);
      }


      // The marker match is case-sensitive.
      final boolean sessionHasCrash = StringsKt.contains(sessionLog, "__AUTO_REPORT__", false);
      if (!sessionHasCrash) {
        return false;
      }

      // The text already read is passed in, so encodeLog does not read the file again.
      ErrorReport reportObj = buildReport("CronReport", "Detected __AUTO_REPORT__ in log", sessionLog);

      final String reportJson = JsonFormatter.prettyPrint(reportObj);

      HttpUtils.postBody("https://reports.example/app/report/debug", null, null, reportJson);

      // The log is cleared only after postBody returns; if it throws, the catch skips this and the
      // log is kept.
      DebugLog.clearLogFile();

      return true;
    }
    catch (Throwable t) {
      DebugLog.logStackTrace("DbgUtils", t);
    }
    return false;
  }

  /**
   * Returns true only when the file was rewritten; a file under the threshold or any failure
   * returns false.
   */
  public final boolean trimLog() {
    try {
      final File logFileRef = new File(App.context.getFilesDir(), "dbglog.txt");

      final boolean fileIsSmall = logFileRef.length() < 524288L; // 524288 bytes: 512 kb
      if (fileIsSmall) {
        return false;
      }

      int counter = 0;

      List<String> newLines;
      synchronized ("dbglog.txt") {
        // newest lines first, so the most recent part of the log is kept
        List<String> origLines = CollectionsKt.reversed(FilesKt.readLines(logFileRef, Charsets.UTF_8));

        List<String> allLines = new ArrayList<>(origLines.size() / 16);

        Iterator<String> lineIterator = origLines.iterator();
        while (lineIterator.hasNext()) {
          String e = lineIterator.next();

          final int eSize = e.length();

          counter += eSize;

          allLines.add(e);
          if (counter >= 16384) { // 16384 chars
            break;
          }
        }
        newLines = allLines;
        // Restores chronological order before writing.
        CollectionsKt.reverse(newLines);

        // MODE_PRIVATE overwrites the file rather than appending.
        FileOutputStream outputStreamRef = App.context.openFileOutput("dbglog.txt", Context.MODE_PRIVATE);
        final Charset charset = Charsets.UTF_8;
        OutputStreamWriter writer = new OutputStreamWriter(outputStreamRef, charset);
        // An OutputStreamWriter is never a BufferedWriter, so this always wraps it in an 8192-char
        // buffer.
        BufferedWriter bufferedWriter = ((Object) writer) instanceof BufferedWriter ? (BufferedWriter) (Object) writer : new BufferedWriter(writer, 8192);

        try {
          BufferedWriter it = bufferedWriter;

          String line;
          // The update clause writes "\n" after every line, including the last.
          for (Iterator<String> lineIter = newLines.iterator(); lineIter.hasNext(); it.write("\n")) {
            line = lineIter.next();
            it.write(line);
          }

          it.flush();
        } catch (Throwable t) {
          // The writer is closed and the error rethrown, reaching the outer catch, which returns
          // false.
          CloseableKt.closeFinally(bufferedWriter, t);
          throw t;
        }
        CloseableKt.closeFinally(bufferedWriter, null);

      }

      return true;
    }
    catch (Throwable t) {
      DebugLog.logStackTrace("DbgUtils", t);
      return false;
    }
  }

}
