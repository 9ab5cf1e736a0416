package app.report;

import java.util.LinkedHashMap;

/**
 * The fields of an error or debug report, in the order they were put; serialized with Gson
 * (JsonFormatter) it is one JSON object.
 */
public class ErrorReport extends LinkedHashMap<String, Object> {
    public ErrorReport putString(String key, String value) {
        put(key, value);
        return this;
    }

    public ErrorReport putInt(String key, int value) {
        put(key, value);
        return this;
    }

    /** A fixed text of the app (see ReportMessages) rather than a value gathered at run time. */
    public ErrorReport putLiteral(String key, String literal) {
        put(key, literal);
        return this;
    }
}
