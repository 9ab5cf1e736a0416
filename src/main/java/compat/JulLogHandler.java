/*
 * Bridges java.util.logging to LogWriter: each record's logger name, mapped level, message and
 * throwable are passed straight through, so flush and close have nothing to do.
 */
package compat;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public final class JulLogHandler extends Handler {
   public static final JulLogHandler instance = new JulLogHandler();

   private JulLogHandler() {
   }

   @Override
   public void publish(LogRecord record) {
      LogWriter.instance.log(record.getLoggerName(), LogLevelMapper.toLogLevel(record), record.getMessage(), record.getThrown());
   }

   @Override
   public void flush() {
   }

   @Override
   public void close() {
   }
}
