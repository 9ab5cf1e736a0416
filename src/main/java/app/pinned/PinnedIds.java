package app.pinned;

/**
 * Helpers for an app's pinned link ids (Link.AppMeta.pinnedIds): a fixed number of slots, each
 * holding a link id or null when empty.
 */
public class PinnedIds {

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
