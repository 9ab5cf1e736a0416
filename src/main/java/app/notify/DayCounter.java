/*
 * Math.round rounds halves up, so 2.5 days gives 3 and -2.5 gives -2; NaN gives 0.
 */
package app.notify;

/**
 * Whole-day counts for the trial reminders.
 */
public final class DayCounter {

    private DayCounter() {}

    /**
     * A fractional day count rounded to the nearest whole day: 1.6 days counts as 2, -0.4 as 0.
     */
    public static int dayCount(float days) {
        return Math.round(days);
    }
}
