/*
 * Trims link lists for a recents view. It drops entries that belong to the hard-coded own package
 * id, links of other types, and unused or null components. Both methods return a new list in input
 * order.
 */
package app.links;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.DebugLog;

import ninja.sesame.app.edge.models.Link;

public class RecentLinkFilter {

    /** Keeps app and deep links that do not belong to Sesame itself.  */
    public static List<Link> filterRecents(List<Link> input) {
        List<Link> output = new ArrayList<>();


        try {
            // Only app metadata and deep links pass. An exception mid-loop is logged, and the
            // links collected so far are returned.
            for (Link link : input) {
                if (link.getType() == Link.Type.APP_META
                        && !TextUtils.equals(link.getId(), "ninja.sesame.app.edge")
                ) {
                    output.add(link);
                }
                if (link.isDeepLink() &&
                        !TextUtils.equals(((Link.DeepLink)link).parentId, "ninja.sesame.app.edge")
                ) {
                    output.add(link);
                }
            }
        } catch (Throwable error) {
            DebugLog.logStackTrace("Recents", error);
        }
        return output;
    }

    /** Drops missing and never used components, and Sesame's own ones when filterCurrent is set.  */
    public static List<Link.AppComponent> filterComponents(List<Link.AppComponent> components, boolean filterCurrent) {
        List<Link.AppComponent> newComponents = new ArrayList<>();

        for (Link.AppComponent component : components) {

            // A lastUsed of -1 is treated as unused, and null entries are skipped the same way.
            if (component == null || component.lastUsed == -1L) {
                continue;
            }

            // Own-package components are dropped only when filterCurrent is true; otherwise they
            // stay.
            if (filterCurrent && Objects.equals(component.parentId, "ninja.sesame.app.edge")) {
                continue;
            }
            newComponents.add(component);

        }

        return newComponents;
    }
}
