/*
 * An exception whose message is built with String.format. Extra detail objects are collected
 * through chained withDetail calls, and toString appends them in list form.
 */
package session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A failed protocol phase. The message is formatted from its arguments; details (the reply, the
 * error, the state) ride along for the debug log.
 */
public class SessionException extends Exception {
    private final List<Object> details = new ArrayList<>();

    public SessionException(String format, Object... args) {
        // With no arguments the format string is used as given, so a literal % in it cannot break
        // formatting. Locale.US fixes how numbers are printed.
        super(args == null || args.length == 0 ? format : String.format(Locale.US, format, args));
    }

    public SessionException withDetail(Object detail) {
        details.add(detail);
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + (details.isEmpty() ? "" : " " + details);
    }
}
