/*
 * Stand-in for Tasker's public intent helper (TaskerIntent), which is not on any Maven registry.
 * Written from the app's calls: find the installed Tasker package, build the intent that runs a
 * named task, and the intent that opens Tasker.
 */
package app.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The intent that asks Tasker to run one of its tasks by name.
 */
public class TaskerIntents extends Intent {
    /** Action Tasker's task receiver listens to. */
    public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String EXTRA_TASK_PRIORITY = "task_priority";
    public static final String EXTRA_VERSION_NUMBER = "version_number";

    /** Tasker's packages: the market build first, then the direct-download build. */
    private static final String[] TASKER_PACKAGES = {
            "net.dinglisch.android.taskerm",
            "net.dinglisch.android.tasker",
    };

    public TaskerIntents(String taskName) {
        super(ACTION_TASK);
        setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        putExtra(EXTRA_VERSION_NUMBER, "1.1");
        putExtra(EXTRA_TASK_NAME, taskName);
        putExtra(EXTRA_TASK_PRIORITY, 5);
    }

    /**
     * @return the package of the installed Tasker app, or null when none is installed
     */
    public static String getTaskerPackage(Context context) {
        if (context == null) return null;
        PackageManager pm = context.getPackageManager();
        for (String pkg : TASKER_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * @return an intent that opens Tasker's main screen (the installed package, else the market
     * package name)
     */
    public static Intent openTaskerIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TASKER_PACKAGES[0])
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
