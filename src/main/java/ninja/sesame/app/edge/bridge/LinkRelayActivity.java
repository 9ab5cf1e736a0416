/*
 * onCreate hands the intent to relay and always finishes afterwards, whether relay returned early,
 * succeeded or threw. A throw shows the launch-failed toast. Contact actions are passed on before
 * any link lookup. Every other action resolves the link from App.syncManager, or builds a para
 * link from the id. Only a successful launch is recorded, and the data is saved by a broadcast
 * rather than written here.
 */
package ninja.sesame.app.edge.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Objects;

import app.core.App;
import app.core.DebugLog;
import app.links.LinkActions;
import app.links.LinkGen;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.links.ContactActionActivity;
import ninja.sesame.app.edge.models.Link;

/**
 * Opens a link by id for launchers (action LINK_RELAY; extras linkId, action, isSearch), then
 * finishes. The action "sms", "call" or "email" runs that contact action; "save" keeps a quick
 * search (a para link) as a link of its app before opening it; anything else ("open") opens the
 * link. The use is recorded and the link data saved.
 */
public class LinkRelayActivity extends Activity {
    private static final String TAG = "LinkRelay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            relay(getIntent());
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            Toast.makeText(this, R.string.message_app_launch_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void relay(Intent intent) {
        String linkId = intent.getStringExtra("linkId");
        String action = intent.getStringExtra("action");
        boolean isSearch = intent.getBooleanExtra("isSearch", false);
        // With no linkId the activity just finishes, without the toast used for an unknown link.
        if (TextUtils.isEmpty(linkId)) {
            DebugLog.logError(TAG, "no linkId given");
            return;
        }

        // These actions skip the link lookup here; ContactActionActivity gets the id and is told
        // not to show a chooser.
        if ("sms".equals(action) || "call".equals(action) || "email".equals(action)) {
            startActivity(new Intent(this, ContactActionActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("linkId", linkId)
                    .putExtra("action", action)
                    .putExtra("showChooser", false)
                    .putExtra("isSearch", isSearch));
            return;
        }

        Link link = App.syncManager.get(linkId);
        // A quick search comes from the launcher as a para link that the store does not hold.
        if (link == null && Objects.equals(Uri.parse(linkId).getScheme(), "paralink")) {
            link = new Link.ParaLink(linkId);
        }
        if (link == null) {
            DebugLog.logError(TAG, "no link for id=%s", linkId);
            Toast.makeText(this, R.string.message_app_launch_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // A "save" whose parent is missing or not an AppMeta leaves the para link as it is, so the
        // search is still opened but not kept.
        if ("save".equals(action) && link.getType() == Link.Type.PARA_LINK) {
            Link.ParaLink paraLink = (Link.ParaLink) link;
            Link parent = App.syncManager.get(paraLink.parentId);
            if (parent instanceof Link.AppMeta) {
                Link proto = LinkGen.toProtoLink(paraLink, (Link.AppMeta) parent);
                Link existing = App.syncManager.get(proto.getId());
                // Reusing a stored link with the same id keeps a repeated save from adding the
                // child id to the parent twice.
                if (existing != null) {
                    link = existing;
                } else {
                    ((Link.AppMeta) parent).childIds.add(proto.getId());
                    App.syncManager.put(proto);
                    link = proto;
                }
            }
        }

        // Launching comes before recording, so a launch that throws leaves no open or search
        // record and sends no save broadcast.
        link.launchLink();
        LinkActions.recordOpen(link);
        if (isSearch) LinkActions.recordSearch(link);
        App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA")
                .putExtra("ninja.sesame.app.extra.DATA", TAG));
    }
}
