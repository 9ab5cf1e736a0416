/*
 * Holds fixed report texts as constants; the private constructor stops instances.
 */
package app.report;

/** Fixed texts of reports. */
public final class ReportMessages {
    private ReportMessages() {}

    /** The message of a report sent without one. */
    public static final String NO_MESSAGE = "(no message)";
}
