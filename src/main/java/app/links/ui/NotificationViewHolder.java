/*
 * Renders a status bar notification by inflating the notification's own RemoteViews into the row,
 * and forwards clicks and dismissals to the notification's PendingIntents. bind uses the big
 * content view, then the normal one, and on Android N and later rebuilds a content view from the
 * notification when both are missing. Cancellation is requested by a local broadcast that carries
 * the notification, sent after a dismiss or after a click on an auto-cancel notification.
 */
package app.links.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.DebugLog;
import app.core.RuntimeFlags;

import ninja.sesame.app.edge.R;

public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Public so that the adapter can find the row's notification when it is swiped.
     */
    public StatusBarNotification notification;

    protected ViewGroup container;

    public NotificationViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.li_additionalLinksContainer);
    }

    private void sendCancelBroadcast() {
        Intent intent = new Intent("ninja.sesame.app.action.CANCEL_NOTIFICATION");
        intent.putExtra("ninja.sesame.app.extra.DATA", notification);
        App.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Any throwable raised while picking or inflating the views is logged, leaving this row empty
     * or partly built instead of failing the whole list.
     */
    public void bind(StatusBarNotification sbn) {
        try {
            notification = sbn;

            Notification n = sbn.getNotification();
            RemoteViews remoteViews = n.bigContentView != null
                    ? n.bigContentView
                    : n.contentView;
            if (remoteViews == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                remoteViews = Notification.Builder.recoverBuilder(App.context, n).createContentView();
            }

            // Clears the view left by the previous notification, since holders are recycled.
            container.removeAllViews();
            View v = remoteViews.apply(App.context, container);
            Drawable background = v.getBackground();
            // A fully transparent color background is replaced with dark gray before the alpha
            // below is applied.
            if (background instanceof ColorDrawable) {
                if (((ColorDrawable) background).getColor() == Color.TRANSPARENT) {
                    v.setBackgroundColor(Color.DKGRAY);
                }
            }

            // Reads the background again, so a newly set gray is included, and sets its alpha to
            // 170 of 255, about two thirds opaque.
            Drawable foreground = v.getBackground();
            if (foreground != null) {
                foreground.setAlpha(Math.round(170.0f));
            }

            container.addView(v);

            v.setOnClickListener(this);
        } catch (Throwable e) {
            DebugLog.logStackTrace("NotificationVH", e);
        }
    }

    /**
     * Fires the notification's deleteIntent if it has one. If that intent was already canceled, it
     * returns without sending the cancel broadcast; other errors are logged and the broadcast is
     * still sent.
     */
    public void dismiss() {
        PendingIntent pendingIntent = notification.getNotification().deleteIntent;
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (Throwable e) {
                if (e instanceof PendingIntent.CanceledException) {
                    return;
                }

                DebugLog.logStackTrace("NotificationVH", e);
            }
        }

        sendCancelBroadcast();
    }

    /**
     * Fires the contentIntent and turns tracking on, and for an auto-cancel notification also asks
     * for it to be cancelled; a CanceledException returns silently and skips that request.
     */
    @Override
    public void onClick(View v) {
        try {
            Notification n = notification.getNotification();
            PendingIntent contentIntent = n.contentIntent;
            if (contentIntent != null) {
                contentIntent.send();

                RuntimeFlags.trackingEnabled = true;
                RuntimeFlags.debugMode = false;
            } else {
                DebugLog.logError("NotificationVH", "WARN: contentIntent == null for %s", notification.getPackageName());
            }

            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                sendCancelBroadcast();
            }
        } catch (Throwable e) {
            if (e instanceof PendingIntent.CanceledException) {
                return;
            }
            DebugLog.logStackTrace("NotificationVH", e);
        }
    }
}
