/*
 * Collects report values in insertion order through chainable put methods; each returns the same
 * report, so calls can be strung together before it is printed.
 */
package app.report;

import java.util.LinkedHashMap;

/**
 * The named values of an error or debug report, in the order they were put; written as one JSON
 * object (JsonFormatter.prettyPrint) into the debug log or a report.
 */
public class ErrorReport extends LinkedHashMap<String, Object> {

    public ErrorReport putString(String key, String value) {
        // Putting a key again replaces its value but, as LinkedHashMap keeps insertion order,
        // leaves it where it was first put.
        super.put(key, value);
        return this;
    }

    public ErrorReport putInt(String key, int value) {
        super.put(key, value);
        return this;
    }

    /** A fixed text of the app (one of ReportMessages), not a value read at run time. */
    public ErrorReport putLiteral(String key, String literal) {
        super.put(key, literal);
        return this;
    }
}
