package app.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.tasker.TaskerIntents;

/**
 * Keeps track of data relevant to the current {@link PackageManager}.
 */
public class PackageNames {

    /**
     * The package name of the installed Tasker app, or the default Tasker package name.
     */
    public static final String taskerPackage = findTaskerPackage();

    /**
     * Runs during class initialization, so App.context must already be set. A null or empty result
     * falls back to the fixed package name.
     */
    private static String findTaskerPackage() {
        final String taskerApiPkg = TaskerIntents.getTaskerPackage(App.context);
        return !TextUtils.isEmpty(taskerApiPkg) ? taskerApiPkg : "net.dinglisch.android.taskerm";
    }

    /**
     * The name of the package that implements the {@link android.provider.ContactsContract} interface.
     */
    public static final String contactsPackage = findContactsPackage();

    /**
     * Resolves a contacts lookup URI against installed activities, and the intent is never
     * started. The first entry with a non-empty package name wins. No match, or any exception,
     * yields com.android.contacts.
     */
    private static String findContactsPackage() {
        try {
            final Intent fakeIntent = new Intent(Intent.ACTION_VIEW);
            final Uri fakeUri = Uri.parse("content://com.android.contacts/contacts/lookup/fakeHash/1");
            fakeIntent.setData(fakeUri);

            final PackageManager pm = App.context.getPackageManager();
            for (final ResolveInfo infoFake : pm.queryIntentActivities(fakeIntent, PackageManager.MATCH_ALL)) {
                if (infoFake != null && infoFake.activityInfo != null && !TextUtils.isEmpty(infoFake.activityInfo.packageName)) {
                    return infoFake.activityInfo.packageName;
                }
            }
        } catch (final Throwable e) {
            DebugLog.logStackTrace("Pkg", e);
        }

        return "com.android.contacts";
    }
}
