/*
 * Feeds a RecyclerView with two sections: current notifications first, then active app components
 * ranked by frequency score. Positions below notifications.size() map to notifications, and the
 * rest map to links at position minus that size. The layout id doubles as the view type, so
 * onCreateViewHolder picks the holder class from it. reloadItems rebuilds both lists and runs from
 * a data observer registered on attach, so each notifyDataSetChanged call reloads the data.
 * Swiping a clearable notification removes it and keeps it in a dismissed list that hides it on
 * later reloads; detaching unregisters the observer and clears the per-app expansion cache.
 */
package app.links.ui;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.RuntimeFlags;
import app.links.LinkUtils;
import app.links.RecentLinkFilter;
import app.notification.filter.NotificationFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.behavior.NotificationWatchService;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;

public class LinkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Synchronized wrappers; notifications and links are rebuilt on every reload, while
     * dismissedNotifications carries over between reloads.
     */
    private final List<StatusBarNotification> notifications = Collections.synchronizedList(new ArrayList<StatusBarNotification>());
    private final List<StatusBarNotification> dismissedNotifications = Collections.synchronizedList(new ArrayList<StatusBarNotification>());
    private final List<ScoredLink> links = Collections.synchronizedList(new ArrayList<ScoredLink>());

    /**
     * Both switches take effect on the next reload.
     */
    private boolean showNotifications = true;
    public void setShowNotifications(boolean value) {
        showNotifications = value;
    }

    private boolean showLinks = true;
    public void setShowLinks(boolean value) {
        showLinks = value;
    }

    /**
     * Rebuilds both sections. Notifications come from the watch service, with dismissed ones
     * removed, and are sorted by NOTIFICATION_ORDER. Links are active app components passed
     * through RecentLinkFilter, each scored against one shared timestamp and sorted by scoreOrder.
     * The notification section stays empty when the service is absent or reports none.
     */
    private void reloadItems() {
        notifications.clear();

        if (showNotifications) {
            NotificationWatchService watchService = NotificationWatchService.getInstance();
            if (watchService != null) {
                List<StatusBarNotification> notificationList = watchService.getNotifications();
                if (!notificationList.isEmpty()) {
                    notifications.addAll(notificationList);
                    // forget dismissed notifications that are no longer posted
                    dismissedNotifications.retainAll(notificationList);
                    // For example, with A, B and C posted and B and D dismissed, D is forgotten, B
                    // stays dismissed and A and C are shown.
                    notifications.removeAll(dismissedNotifications);
                    Collections.sort(notifications, NotificationFilter.NOTIFICATION_ORDER);
                }
            }
        }

        links.clear();
        if (showLinks) {
            long now = System.currentTimeMillis();
            ScoredLink scoredLink;

            for (Link.AppComponent component : RecentLinkFilter.filterComponents(
                    LinkUtils.filterActive(App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT)),
                    true
            )) {
                scoredLink = new ScoredLink(component, LinkUtils.frequencyScore(component, now));
                links.add(scoredLink);
            }

            Collections.sort(links, LinkUtils.scoreOrder);
        }
    }

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            reloadItems();
        }
    };

    @Override
    public int getItemCount() {
        return notifications.size() + links.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 notifications, positions 0 and 1 are notifications and position 2 is links[0].
        if (position < notifications.size()) {
            return R.layout.li_notification;
        }

        int linkIndex = position - notifications.size();
        Link link = links.get(linkIndex).link;

        return link.getType() == Link.Type.CONTACT
                ? R.layout.li_contact
                : R.layout.li_app_links_container;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).setReverseLayout(false);
        // Registering before notifyDataSetChanged makes that call run reloadItems, so the lists
        // are filled before the first layout.
        registerAdapterDataObserver(dataObserver);
        notifyDataSetChanged();
        swipeHelper.attachToRecyclerView(recyclerView);
        NotificationWatchService watchService = NotificationWatchService.getInstance();
        // Notifications are requested by broadcast only when the listener service exists and is
        // connected.
        if (watchService != null && watchService.isListenerConnected()) {
            App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.REQUEST_NOTIFICATIONS"));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < notifications.size()) {
            StatusBarNotification notification = notifications.get(position);
            ((NotificationViewHolder) holder).bind(notification);
        } else {
            int linkIndex = position - notifications.size();
            ScoredLink link = links.get(linkIndex);
            // Any holder that is not a ContactViewHolder is treated as an AppLinkViewHolder.
            if (holder instanceof ContactViewHolder) {
                ((ContactViewHolder) holder).bind(link, null);
            } else {
                ((AppLinkViewHolder) holder).bind(link);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        // viewType is the layout id returned by getItemViewType, so it also selects the holder
        // class.
        return viewType == R.layout.li_notification
                ? new NotificationViewHolder(v)
                : viewType == R.layout.li_contact
                ? new ContactViewHolder(v)
                : new AppLinkViewHolder(v);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        unregisterAdapterDataObserver(dataObserver);
        // The expansion states saved by AppLinkViewHolder are dropped, so a reattached list starts
        // with every row collapsed.
        RuntimeFlags.booleanCache.clear();
    }

    /**
     * Only notification rows can move; reordering is disabled because onMove returns false.
     */
    private final ItemTouchHelper swipeHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            if (holder instanceof NotificationViewHolder) {
                int dragFlags = 0;
                NotificationViewHolder notificationVH = (NotificationViewHolder) holder;

                boolean noClear = ((notificationVH.notification.getNotification().flags & Notification.FLAG_NO_CLEAR) != 0);
                boolean isOngoing = ((notificationVH.notification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

                // only clearable notifications can be swiped away
                if (!noClear && !isOngoing) {
                    // The first argument stays 0, so there is no drag; LEFT and RIGHT are the
                    // swipe directions.
                    dragFlags = ItemTouchHelper.Callback.makeMovementFlags(dragFlags, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                }

                return dragFlags;
            }

            return 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (viewHolder instanceof NotificationViewHolder) {
                NotificationViewHolder notificationVH = (NotificationViewHolder) viewHolder;
                // Finds the row by its notification object; if it is no longer in the list,
                // nothing is removed from the adapter, but the notification is still dismissed
                // below.
                int i = notifications.indexOf(notificationVH.notification);
                if (i != -1) {
                    // Remembered so that later reloads keep hiding it while the service still
                    // reports it.
                    dismissedNotifications.add(notificationVH.notification);
                    notifications.remove(i);
                    LinkListAdapter.this.notifyItemRemoved(i);
                }

                notificationVH.dismiss();
            }
        }
    });
}
