/*
 * Static helpers with no state of their own, used by the link settings rows: a shared click
 * listener that reads the app from the clicked view's tag, a remover that changes the shared store
 * and tells the rest of the app through local broadcasts, and a reset for recycled rows.
 */
package ninja.sesame.app.edge.settings.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.core.App;
import app.core.DebugLog;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.SettingsItemView;

import ui.InflatableViewHolder;

/**
 * Actions shared by the per-app link settings rows: removing a user link and opening the pinned
 * shortcuts configuration of an app.
 */
public class ShortcutActions {
    private static final String TAG = "ShortcutActions";

    /**
     * Opens the pinned shortcuts configuration for the app whose {@link Link.AppMeta} is the
     * clicked view's tag. A missing tag does nothing; a failure to start is only logged.
     */
    public static final View.OnClickListener pinnedConfigClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Object tag = view.getTag();
            // Rows must set their Link.AppMeta as the view tag before the listener can fire
            // usefully.
            if (!(tag instanceof Link.AppMeta)) return;

            try {
                final Intent intent = new Intent("ninja.sesame.app.action.CONFIG_PINNED_SHORTCUTS");
                // Limited to this app's package, so only one of its own activities can take the
                // action.
                intent.setPackage("ninja.sesame.app.edge");
                intent.putExtra("package", ((Link.AppMeta) tag).getId());
                view.getContext().startActivity(intent);
            } catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Removes a link from the store and from its app's child ids, then asks for the screens to
     * refresh and for the data to be saved.
     */
    public static void removeLink(Activity activity, Link link) {
        // A null link does nothing: no toast and no broadcasts.
        if (link == null) return;

        // removeTree also drops the id from its app's child ids
        App.syncManager.removeTree(link.getId());

        Toast.makeText(activity, R.string.settings_perms_shortcutsRemovedToast, Toast.LENGTH_SHORT).show();

        // Refresh is announced before the save request; the save request's extra names this class
        // as its sender.
        App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                .putExtra("ninja.sesame.app.extra.DATA", TAG));
    }

    /**
     * Clears what an earlier bind left on a recycled row (listeners, switch, details, remove
     * button), so the caller sets only what its row needs.
     */
    public static void bindShortcut(InflatableViewHolder holder) {
        SettingsItemView item = holder.settingsItem;
        item.setOnCheckedChangeListener(null);
        item.setOnClickListener(null);
        item.setRemoveOnClickListener(null);
        item.setHasSwitch(false);
        item.setHasRemove(false);
        item.setEnabled(true);
        item.setLabelDecor(null);
        item.setDetails(null);
        // Resource 0 removes any background a previous bind set.
        item.setBackgroundResource(0);
    }
}
