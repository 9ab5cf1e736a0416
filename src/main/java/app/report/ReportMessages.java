package app.report;

/**
 * Fixed texts of reports.
 */
public class ReportMessages {
    /** The message of a report sent without one. */
    public static final String NO_MESSAGE = "(no message)";
}
