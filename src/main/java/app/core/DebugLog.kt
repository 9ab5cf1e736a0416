/*
 * Sends debug and error messages to logcat under one build-stamped tag. While sendCrashReports is
 * true, it also appends timestamped lines to the private file dbglog.txt. Public entry points
 * format their arguments, log them through Log.e or Log.d, and pass the same text to writeLogLine
 * or writeStackTrace for the file copy. Every file access locks on the same interned string
 * literal, so appends, truncation and multi-line dumps never interleave within the process. Any
 * failure while writing the file turns sendCrashReports off, and after that only logcat output
 * remains.
 */
package app.core

import android.content.Context
import android.os.Process
import android.util.Log
import app.debug.BuildInfo
import app.util.PrefsUtils
import app.util.StringUtils
import ninja.sesame.app.edge.json.JsonFormatter
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale

object DebugLog {

    /**
     * Shared logcat tag for every message; the per-call tag is folded into the message text
     * instead.
     */
    @JvmField
    val TAG = "SSME[" + BuildInfo.buildNumber + "]"

    /**
     * Read once from preferences when the object is initialised, defaulting to false; the write
     * helpers clear it after a failed file write, so file logging stays off from then on.
     */
    @JvmField
    var sendCrashReports = PrefsUtils.getBooleanDefault("send_crash_reports", false)

    @JvmStatic
    fun logTagged(tag: String, line: String, vararg args: Any?) {
        // Writes only to the file, never to logcat; with no args the line is written exactly as
        // passed, without going through formatWithArgs.
        val msg = if (args.isEmpty()) line else StringUtils.formatWithArgs(line, *args)
        writeLogLine(tag, msg)
    }

    @JvmStatic
    fun clearLogFile() {
        val ctx = App.context
        // Opening without MODE_APPEND truncates the file, so opening and closing at once leaves it
        // empty; the lock keeps this from cutting into an append in progress.
        synchronized("dbglog.txt") {
            val oos = ctx.openFileOutput("dbglog.txt", Context.MODE_PRIVATE)
            oos.close()
        }
    }

    @JvmStatic
    fun logDebugFormatted(tag: String, line: String, vararg args: Any?) {
        // The logcat copy goes through logError, so it shows at error level under TAG with the tag
        // prefixed.
        logError(tag, line, *args)
        if (sendCrashReports) {
            val msg = StringUtils.formatWithArgs(line, *args)
            writeLogLine(tag, msg)
        }
    }

    @JvmStatic
    fun logError(tag: String, line: String?, vararg args: Any?) {
        if (args.isEmpty()) {
            val msg = "$tag: $line"
            Log.e(TAG, msg)
        } else {
            val msg = StringUtils.formatWithArgs(line, *args)
            Log.e(TAG, "$tag: $msg")
        }
    }

    @JvmStatic
    fun logInfo(line: String, vararg args: Any?) {
        if (args.isEmpty()) {
            Log.d(TAG, line)
        } else {
            val msg = StringUtils.formatWithArgs(line, *args)
            Log.d(TAG, msg)
        }
    }

    @JvmStatic
    fun logConditional(condition: Boolean, tag: String, line: String, vararg args: Any?) {
        var msg = line
        if (args.isNotEmpty()) {
            msg = StringUtils.formatWithArgs(line, *args)
        }
        if (condition) {
            logNoOp(tag, msg)
        }
        // The file copy is written whatever the condition, as long as sendCrashReports is on.
        writeLogLine(tag, msg)
    }

    // Intentionally does nothing
    @JvmStatic
    fun logNoOp(tag: String, line: String, vararg args: Any?) {}

    @JvmStatic
    fun logException(tag: String, t: Throwable?) {
        // A null throwable is ignored; otherwise the trace goes to logcat line by line and, if
        // enabled, to the file.
        if (t != null) {
            logStackTrace(tag, t)
            writeStackTrace(tag, t)
        }
    }

    // Logs the message and exception, then appends a dump of each data item to the log file
    @JvmStatic
    fun dumpDebugData(tag: String, line: String?, t: Throwable?, vararg objs: Any?) {
        if (!line.isNullOrBlank()) {
            logError(tag, line)
        }
        if (t != null) {
            logStackTrace(tag, t)
        }
        // Logcat output happens first whatever the setting; everything after this point only
        // appends to the file.
        if (!sendCrashReports) {
            return
        }
        if (!line.isNullOrBlank()) {
            writeLogLine(tag, line)
        }
        if (t != null) {
            writeStackTrace(tag, t)
        }
        // The data block is skipped when there are no objects, so no empty START/END pair is
        // written.
        if (objs.isEmpty()) return
        val endTag = "END ERR/DBG DATA"
        val ctx = App.context
        try {
        synchronized("dbglog.txt") {
            val oos = ctx.openFileOutput("dbglog.txt", Context.MODE_APPEND)
            oos.bufferedWriter().use { bw ->
                bw.write(StringUtils.formatDate(System.currentTimeMillis()))
                bw.write(" ")
                bw.write(tag)
                bw.write(": START ERR/DBG DATA\n")
                for (i in objs.indices) {
                    try {
                        val obj = objs[i]
                        // For example, index 3 holding a String gives
                        // "data_003[class=java.lang.String]", and a null item gives
                        // "data_003[class=NULL]".
                        val label: String =
                            if (obj == null) "data_%03d[class=NULL]".format(Locale.US, i)
                            else "data_%03d[class=%s]".format(Locale.US, i, obj.javaClass.name)
                        // Strings and primitives print as they are, throwables as their formatted
                        // trace lines, and anything else through the JSON pretty-printer.
                        val s: String = when (obj) {
                            null -> "null"
                            is String -> obj
                            is Boolean -> obj.toString()
                            is Char -> obj.toString()
                            is Number -> obj.toString()
                            is Throwable -> _formatStackTrace(obj).joinToString("\n")
                            else -> JsonFormatter.prettyPrint(obj)
                        }
                        bw.write("    ")
                        bw.write(label)
                        bw.write(": ")
                        bw.write(s)
                        bw.write("\n")
                    } catch (t: Throwable) {
                        continue
                    }
                }
                bw.write(endTag + '\n')
                bw.flush()
            }
        }
        } catch (e: Throwable) {
            sendCrashReports = false
            logStackTrace("Log.dumpDebugData", e)
        }
    }

    @JvmStatic
    fun logStackTrace(tag: String, t: Throwable?) {
        if (t != null) {
            val lines = _formatStackTrace(t)
            for (line in lines) {
                logError(tag, line)
            }
        }
    }

    private fun _formatStackTrace(t: Throwable): Array<String> {
        val sw = StringWriter()
        val ps = PrintWriter(sw)
        t.printStackTrace(ps)
        val trace = sw.toString()
        ps.close()
        // Splits on newline and turns tabs into four spaces, so the frame lines keep a plain
        // indent in both logcat and the file.
        return trace.split("\n").map { it.replace("\t", "    ") }.toTypedArray()
    }

    private fun writeStackTrace(tag: String, t: Throwable) {
        try {
            if (!sendCrashReports) return
            val lines = _formatStackTrace(t)
            val ctx = App.context
            synchronized("dbglog.txt") {
                val oos = ctx.openFileOutput("dbglog.txt", Context.MODE_APPEND)
                oos.bufferedWriter().use { bw ->
                    bw.write(StringUtils.formatDate(System.currentTimeMillis()))
                    bw.write(" ")
                    // Pid and tid are zero-padded to five digits, so pid 1234 prints as 01234.
                    bw.write("%05d".format(Locale.US, Process.myPid()))
                    bw.write(" ")
                    bw.write("%05d".format(Locale.US, Process.myTid()))
                    bw.write(" ")
                    bw.write(tag)
                    bw.write(": ")
                    // The first trace line follows the header on the same line; later lines start
                    // at column zero.
                    for (line in lines) {
                        bw.write(line)
                        bw.write("\n")
                    }
                    bw.flush()
                }
            }
        } catch (e: Throwable) {
            sendCrashReports = false
            // logStackTrace only uses logcat, so reporting this failure cannot re-enter the file
            // writer.
            logStackTrace("Log.writeStackTrace", e)
        }
    }

    /**
     * Appends one line shaped as "<date> <pid> <tid> tag: line", with the same header layout as
     * writeStackTrace.
     */
    private fun writeLogLine(tag: String, line: String) {
        try {
            if (!sendCrashReports) return
            val ctx = App.context
            synchronized("dbglog.txt") {
                val oos = ctx.openFileOutput("dbglog.txt", Context.MODE_APPEND)
                oos.bufferedWriter().use { bw ->
                    bw.write(StringUtils.formatDate(System.currentTimeMillis()))
                    bw.write(" ")
                    bw.write("%05d".format(Locale.US, Process.myPid()))
                    bw.write(" ")
                    bw.write("%05d".format(Locale.US, Process.myTid()))
                    bw.write(" ")
                    bw.write(tag)
                    bw.write(": ")
                    bw.write(line)
                    bw.write("\n")
                    bw.flush()
                }
            }
        } catch (e: Throwable) {
            sendCrashReports = false
            logStackTrace("Log.writeln", e)
        }
    }
}
