/*
 * Writes each event as one tagged debug log line with its category, action and label; nothing else
 * is recorded.
 */
package ninja.sesame.app.edge.analytics;

import app.core.DebugLog;

/**
 * Usage events of the app. No analytics service is part of this build: events go to the debug
 * log, where the debug report picks them up.
 */
public class Analytics {
    public static void logEvent(String category, String action, String label) {
        DebugLog.logTagged("Analytics", "event: category=%s, action=%s, label=%s", category, action, label);
    }
}
