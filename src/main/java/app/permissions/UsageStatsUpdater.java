/*
 * Fills in the open times of app components from the system's usage events. update reads the
 * activity resumes of the last 21 days and maps each one to a component link id. It appends only
 * those newer than the link's latest recorded open, so calling it again adds only what is new.
 */
package app.permissions;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;

import app.core.App;
import app.core.DebugLog;
import ninja.sesame.app.edge.models.Link;

/**
 * With usage access, the system's record of activity starts is the source of the app components'
 * open times (LinkActions.recordOpen then leaves them out): each start since a component's last
 * known open, within the 21 days kept, becomes an open time and its last use.
 */
public class UsageStatsUpdater {
    private static final String TAG = "UsageStats";
    /**
     * 21 days in milliseconds, 1,814,400,000.
     */
    private static final long WINDOW = 21L * 86400000L;

    /** Adds the activity starts the system recorded since the last update. */
    public static void update(Context ctx) {
        try {
            final UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) {
                return;
            }
            final long now = System.currentTimeMillis();
            final UsageEvents events = usm.queryEvents(now - WINDOW, now);
            if (events == null) {
                return;
            }
            // One event object is refilled by each getNextEvent call, rather than a new object per
            // event.
            final UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Only resumes count; every other event type, and events without a class name, are
                // skipped.
                if (event.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED || event.getClassName() == null) {
                    continue;
                }
                // The id uses the short form, so package com.a and class com.a.Main give
                // com.a/.Main. Only events whose id names an existing component link go further.
                final String id = new ComponentName(event.getPackageName(), event.getClassName()).flattenToShortString();
                final Link link = App.syncManager.get(id);
                if (!(link instanceof Link.AppComponent)) {
                    continue;
                }
                final long time = event.getTimeStamp();
                final int n = link.openTimes.size;
                // events come oldest first; only starts newer than the last known open are added
                if (n > 0 && link.openTimes.items[n - 1] >= time) {
                    continue;
                }
                link.openTimes.add(time);
                // lastUsed never moves backwards, even if another path set it to a later time.
                link.lastUsed = Math.max(link.lastUsed, time);
            }
        } catch (Throwable t) {
            DebugLog.logException(TAG, t);
        }
    }
}
