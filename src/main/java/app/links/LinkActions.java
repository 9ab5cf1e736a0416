/*
 * Records searches and opens on a Link and builds the intent URI that launches it. The record
 * methods stamp lastUsed and append it to a history. getLaunchUri caches the URI it builds in
 * link.intentUri.
 */
package app.links;

import android.content.ComponentName;
import android.content.Intent;

import app.core.App;
import app.permissions.PermissionUtils;

import ninja.sesame.app.edge.models.Link;

public final class LinkActions {
    public static final LinkActions INSTANCE = new LinkActions();
    private LinkActions() {}
    private static final String TAG = "Links";

    /**
     * Writes lastUsed first and appends that exact value, so the newest searchTimes entry equals
     * lastUsed; searchedCount grows on every call.
     */
    public static final void recordSearch(Link link) {
        link.lastUsed = System.currentTimeMillis();
        link.searchTimes.add(link.lastUsed);
        ++link.searchedCount;
    }

    public static final void recordOpen(Link link) {
        link.lastUsed = System.currentTimeMillis();

        // An open goes into openTimes unless the link is an app component or shortcut-info deep
        // link and usage-stats access is granted; in that case only lastUsed changes.
        if (!((link.getType() == Link.Type.APP_COMPONENT ||
                        link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO)) ||
                !PermissionUtils.hasUsageStatsAccess()) {
            link.openTimes.add(link.lastUsed);
        }
    }

    public static final String getLaunchUri(Link link) {
        // Backport shortcuts launch with the last back-stack intent string, or null when there is
        // none, and this result is never cached.
        if (link.getType() == Link.Type.DEEP_LINK_SHORTCUT_INFO_BACKPORT) {
            final Link.ShortcutInfoBackportDeepLink backportLink = (Link.ShortcutInfoBackportDeepLink) link;
            return backportLink.backStackIntents == null || backportLink.backStackIntents.length == 0 ? null : backportLink.backStackIntents[backportLink.backStackIntents.length - 1];
        } else if (link.intentUri != null) return link.intentUri;

        // A URI is built only for app metadata and app components. It stays null when the package
        // has no launch intent, and other types return null.
        if (link.getType() == Link.Type.APP_META) {
            Intent intent = App.context.getPackageManager().getLaunchIntentForPackage(link.getId());
            if (intent != null) link.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
        } else if (link.getType() == Link.Type.APP_COMPONENT) {
            final ComponentName component = ComponentName.unflattenFromString(link.getId());
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(component);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            link.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
        }

        return link.intentUri;
    }
}
