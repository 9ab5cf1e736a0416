/*
 * Posts three notifications to NotificationWatchService and checks which of them reach the
 * LinkListAdapter. A notification row sits above the app rows and goes away once the notification
 * is removed. Each test empties the link store first and restores it afterwards, and it sets the
 * Picasso singleton that the rows need for images.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.links.ui.LinkListAdapter;
import app.links.ui.NotificationViewHolder;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.behavior.NotificationWatchService;

/** Posted notifications that the filter lets through become rows of the recents list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SearchFixtures.clearStore();
        SearchFixtures.picasso();
    }

    @After
    public void tearDown() {
        SearchFixtures.restoreStore();
    }

    /**
     * Builds a posted notification for com.example.chat. The id is also the PendingIntent request
     * code, so each intent is distinct, and the post time grows with the id, so later ids post
     * later. The PendingIntent carries a mutability flag, which recent Android versions require.
     */
    private StatusBarNotification sbn(int id, String category, boolean withIntent) {
        Notification n = new Notification.Builder(ctx, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("message " + id).setCategory(category).build();
        if (withIntent) n.contentIntent = PendingIntent.getActivity(ctx, id, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE);
        return new StatusBarNotification("com.example.chat", "com.example.chat", id, null, 1000, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis() + id);
    }

    @Test
    public void postedNotificationBecomesARowAndRemovalDropsIt() {
        NotificationWatchService service = Robolectric.buildService(NotificationWatchService.class).create().get();
        // Calls onListenerConnected before any post, the same order in which the system calls a
        // listener.
        service.onListenerConnected();
        StatusBarNotification message = sbn(1, Notification.CATEGORY_MESSAGE, true);
        service.onNotificationPosted(message);
        // no content intent: filtered out; an unlisted app's ordinary notification too
        service.onNotificationPosted(sbn(2, Notification.CATEGORY_MESSAGE, false));
        service.onNotificationPosted(sbn(3, Notification.CATEGORY_PROGRESS, true));

        // The app is added after the posts, so the expected count of 2 is one notification row
        // plus this app's row.
        SearchFixtures.addApp("com.example.maps", "Maps", 1000);
        LinkListAdapter adapter = new LinkListAdapter();
        RecyclerView list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.setAdapter(adapter);
        // Measuring and laying out the list makes it bind its rows; without this,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, adapter.getItemCount());
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof NotificationViewHolder);
        // a notification built with no views of its own shows the system's standard layout
        ViewGroup row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.li_additionalLinksContainer);
        assertEquals(1, row.getChildCount());

        // Removing the kept notification leaves only the app row, and the adapter is refreshed
        // before the count is checked again.
        service.onNotificationRemoved(message);
        adapter.notifyDataSetChanged();
        assertEquals(1, adapter.getItemCount());
    }
}
