/*
 * Turns a hand-over into a started activity. launchFromExtras looks up a link id through
 * App.syncManager and opens that link, or opens the search screen when there is no id. The contact
 * helpers build smsto, tel or mailto intents. All of those contact intents go through start, which
 * adds FLAG_ACTIVITY_NEW_TASK because they start from the application context, and which turns any
 * failure into a log entry and a toast.
 */
package ninja.sesame.app.edge.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.App;
import app.core.DebugLog;
import app.links.LinkActions;
import app.permissions.PermissionUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.MainActivity;
import ninja.sesame.app.edge.models.Link;

/**
 * Starts what a relay hands over: a link named in extras, or a contact's SMS, call or email.
 */
public class LinkLauncher {
    private static final String TAG = "LinkLauncher";

    /**
     * With a "linkId" extra the link is opened and its use recorded (as a search when "isSearch"
     * is set); without one the search screen opens.
     */
    public static void launchFromExtras(Activity activity, Bundle extras) {
        // Null extras count as a missing id, so the search screen opens. Because of that early
        // return, extras is known to be non-null further down.
        String linkId = extras == null ? null : extras.getString("linkId");
        if (TextUtils.isEmpty(linkId)) {
            activity.startActivity(new Intent(MainActivity.ACTION_OPEN_SEARCH)
                    .setPackage(activity.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }

        // An id that is not in the link store ends with an error log and the launch-failed toast,
        // and no use is recorded.
        Link link = App.syncManager.get(linkId);
        if (link == null) {
            DebugLog.logError(TAG, "no link for id=%s", linkId);
            Toast.makeText(activity, R.string.message_app_launch_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        link.launchLink();
        LinkActions.recordOpen(link);
        // The search use is recorded in addition to the open, never in place of it.
        if (extras.getBoolean("isSearch", false)) LinkActions.recordSearch(link);
    }

    public static void sendSms(Link.Contact.PhoneNumber number) {
        start(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number.number, null)));
    }

    /** Calls straight away with the call permission, else opens the dialer with the number. */
    public static void call(Link.Contact.PhoneNumber number) {
        boolean canCall = PermissionUtils.isPermissionGranted(App.context, Manifest.permission.CALL_PHONE);
        // ACTION_CALL needs CALL_PHONE to start. ACTION_DIAL needs no permission and leaves the
        // user to press call.
        start(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number.number, null)));
    }

    public static void sendEmail(Link.Contact.EmailAddress email) {
        start(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.address, null)));
    }

    private static void start(Intent intent) {
        try {
            App.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            Toast.makeText(App.context, R.string.message_app_launch_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
