/*
 * Keeps an app's pinned-link slots in step with the link store. prunePinned copies the slots and
 * empties any slot whose id is null, empty or not found by App.syncManager. count tells how many
 * slots still hold an id.
 */
package app.pinned;

import android.content.Context;

import app.core.App;

/**
 * Helpers for an app's pinned link ids (Link.AppMeta.pinnedIds): a fixed number of slots, each
 * holding a link id or null when empty.
 */
public class PinnedIds {

    /**
     * The slots with the ids of links no longer in the store emptied; the array keeps its length
     * (a null array gives the empty slots of a new AppMeta).
     */
    public static String[] prunePinned(Context context, String[] pinnedIds) {
        if (pinnedIds == null) return new String[5];
        String[] pruned = new String[pinnedIds.length];
        for (int i = 0; i < pinnedIds.length; i++) {
            String id = pinnedIds[i];
            // Slot positions are kept, so a pin that survives stays in its slot. An empty string
            // is treated like null and becomes null in the copy.
            pruned[i] = (id != null && !id.isEmpty() && App.syncManager.get(id) != null) ? id : null;
        }
        return pruned;
    }

    /**
     * @return the number of slots holding a link id; 0 for a null array
     */
    public static int count(String[] pinnedIds) {
        if (pinnedIds == null) return 0;
        int count = 0;
        for (String id : pinnedIds) {
            if (id != null && !id.isEmpty()) count++;
        }
        return count;
    }
}
