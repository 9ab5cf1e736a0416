/*
 * All state lives in the posted map, guarded by its own monitor. Every system callback and local
 * request changes that map under the lock, then calls refresh. refresh copies the values out,
 * filters and sorts them without holding the lock, swaps in the finished list and broadcasts.
 * Readers only ever get a copy of the last published list. The static instance is set in onCreate
 * and cleared in onDestroy, and connected gates whether cancel requests are passed to the system.
 */
package ninja.sesame.app.edge.behavior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.App;
import app.core.DebugLog;
import app.notification.filter.NotificationFilter;

/**
 * Keeps the posted notifications that NotificationFilter lets through (one per group with a
 * summary), in NOTIFICATION_ORDER, for the recents lists (LinkListAdapter). Each change is
 * announced with the local broadcast NOTIFICATIONS_UPDATED. The local broadcasts
 * CANCEL_NOTIFICATION (extra DATA: the StatusBarNotification) and REQUEST_NOTIFICATIONS cancel
 * one and reload the list.
 */
public class NotificationWatchService extends NotificationListenerService {
    private static final String TAG = "NotificationWatch";
    public static final String ACTION_NOTIFICATIONS_UPDATED = "ninja.sesame.app.action.NOTIFICATIONS_UPDATED";

    /**
     * Volatile so other threads see the service appear and disappear without locking.
     */
    private static volatile NotificationWatchService instance;

    /** The running service, or null while the app has no notification access. */
    public static NotificationWatchService getInstance() {
        return instance;
    }

    /** Every posted notification by key, in posting order. */
    private final Map<String, StatusBarNotification> posted = new LinkedHashMap<>();
    /** The filtered, sorted list the adapters read. */
    private volatile List<StatusBarNotification> notifications = Collections.emptyList();
    private volatile boolean connected = false;

    public boolean isListenerConnected() {
        return connected;
    }

    /** A copy of the notifications worth showing. */
    public List<StatusBarNotification> getNotifications() {
        // Callers may change the returned list without touching the published one.
        return new ArrayList<>(notifications);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ninja.sesame.app.action.CANCEL_NOTIFICATION");
        filter.addAction("ninja.sesame.app.action.REQUEST_NOTIFICATIONS");
        // The receiver is registered for the service's whole life, even before the listener
        // connects; onDestroy removes it.
        App.broadcastManager.registerReceiver(requestReceiver, filter);
    }

    @Override
    public void onDestroy() {
        App.broadcastManager.unregisterReceiver(requestReceiver);
        // The check stops a service being torn down from clearing a newer instance that has
        // already set itself.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        connected = true;
        // Clearing first makes every connect rebuild the map from the system's current set rather
        // than merging with stale entries.
        synchronized (posted) {
            posted.clear();
            try {
                // A failure here is only logged; the map keeps whatever entries were added before
                // it, and refresh still runs.
                StatusBarNotification[] active = getActiveNotifications();
                if (active != null) {
                    for (StatusBarNotification sbn : active) {
                        if (sbn != null) posted.put(sbn.getKey(), sbn);
                    }
                }
            } catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
        refresh();
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
        synchronized (posted) {
            // On disconnect the list empties and listeners are told, so the recents lists stop
            // showing notifications they can no longer track.
            posted.clear();
        }
        refresh();
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        synchronized (posted) {
            // An update keeps the notification's place; a new one goes last.
            posted.put(sbn.getKey(), sbn);
        }
        refresh();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) return;
        synchronized (posted) {
            posted.remove(sbn.getKey());
        }
        refresh();
    }

    private void refresh() {
        List<StatusBarNotification> list;
        synchronized (posted) {
            // The lock covers only the copy; filtering and sorting run unlocked on the copy.
            list = new ArrayList<>(posted.values());
        }
        // filterGroups is called for its effect on the copy in place; its return value is not
        // used.
        NotificationFilter.filterGroups(list);
        Collections.sort(list, NotificationFilter.NOTIFICATION_ORDER);
        // The whole reference is swapped at once, so getNotifications sees either the old list or
        // the new one, never one being built.
        notifications = list;
        App.broadcastManager.sendBroadcast(new Intent(ACTION_NOTIFICATIONS_UPDATED));
    }

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("ninja.sesame.app.action.CANCEL_NOTIFICATION".equals(intent.getAction())) {
                    StatusBarNotification sbn = intent.getParcelableExtra("ninja.sesame.app.extra.DATA");
                    if (sbn == null) return;
                    synchronized (posted) {
                        // The local removal comes first, so the list updates even when the
                        // listener is not connected. A later onNotificationRemoved for the same
                        // key then finds nothing to remove.
                        posted.remove(sbn.getKey());
                    }
                    if (connected) cancelNotification(sbn.getKey());
                }
                // REQUEST_NOTIFICATIONS reaches only this line, which republishes the list and
                // rebroadcasts NOTIFICATIONS_UPDATED.
                refresh();
            } catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };
}
