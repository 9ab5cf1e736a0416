/*
 * Checks the daily cron: App.initialize enqueues one unique WorkManager job named "Cron" and
 * stores its id in preferences, and a DailyCronWorker run refreshes app links, prunes old use
 * times, sets a reminder alarm and starts a blank activity. setUp empties the link store and
 * installs a WorkManager test instance with a SynchronousExecutor, so it must run before
 * App.initialize or the worker. runWorker builds the worker directly with
 * TestListenableWorkerBuilder, so each call drives exactly one run and blocks for its Result.
 */
package ninja.sesame.app.edge.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.background.AppLinkController;
import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.activities.BlankActivity;
import ninja.sesame.app.edge.bg.DailyCronWorker;
import ninja.sesame.app.edge.models.Link;

/** The start schedules the daily refresh; its run refreshes links, prunes old use and reminds. */
@RunWith(RobolectricTestRunner.class)
public class DailyRefreshTest {
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used to place use times a set number of days
     * in the past.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        TestApps.resetStore();
        WorkManagerTestInitHelper.initializeTestWorkManager(App.context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void startSchedulesOneDailyWork() throws Exception {
        // Initializing twice, with the main looper idled after each, checks that the unique work
        // is not enqueued a second time.
        App.initialize(App.context);
        shadowOf(Looper.getMainLooper()).idle();
        App.initialize(App.context);
        shadowOf(Looper.getMainLooper()).idle();

        List<WorkInfo> works = WorkManager.getInstance(App.context).getWorkInfosForUniqueWork("Cron").get();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        // The stored request id must match the id of the enqueued work.
        assertEquals(works.get(0).getId().toString(), PrefsUtils.getStringDefault("daily_cron_work_req_id", null));
    }

    @Test
    public void runRefreshesPrunesAndRemindsAtMostTwiceADay() throws Exception {
        TestApps.install("com.example.mail", "Mail", "Inbox");
        AppLinkController.syncAppLinks(App.context, true, "test");
        long now = System.currentTimeMillis();
        Link mail = App.syncManager.get("com.example.mail");
        // Open times at 40 and 22 days fall past the 21-day limit; only the one from an hour ago
        // stays.
        mail.openTimes.add(now - 40 * DAY);
        mail.openTimes.add(now - 22 * DAY);
        mail.openTimes.add(now - 3600000L);
        // Search times at 50 and 30 days against the 42-day limit: only the 30-day one survives.
        mail.searchTimes.add(now - 50 * DAY);
        mail.searchTimes.add(now - 30 * DAY);
        // Maps is installed after the last sync, so its link can only appear if the worker runs a
        // full refresh.
        TestApps.install("com.example.maps", "Maps", "Main");
        // two days before the trial's end
        PrefsUtils.putLongDefault("sesame_first_installed", now - 12 * DAY);

        assertEquals(ListenableWorker.Result.success(), runWorker());

        // open times older than 21 days and search times older than 42 days are gone
        assertEquals(1, mail.openTimes.size);
        assertEquals(now - 3600000L, mail.openTimes.get(0));
        assertEquals(1, mail.searchTimes.size);
        // the full refresh ran (the new app is stored) and the reminder alarm is set
        assertNotNull(App.syncManager.get("com.example.maps"));
        AlarmManager alarms = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // the "deep clear" reset's blank activity is the app's own
        Intent blank = shadowOf((Application) App.context).getNextStartedActivity();
        // Resolving the started intent through the package manager confirms it targets
        // BlankActivity.
        assertEquals(BlankActivity.class.getName(), App.context.getPackageManager().resolveActivity(blank, 0).activityInfo.name);

        // a second run within 12 hours does nothing
        Link maps = App.syncManager.get("com.example.maps");
        // A real run would prune this 50-day-old search time, so its survival shows the second run
        // did no work.
        maps.searchTimes.add(now - 50 * DAY);
        runWorker();
        assertEquals(1, maps.searchTimes.size);
    }

    private static ListenableWorker.Result runWorker() throws Exception {
        DailyCronWorker worker = TestListenableWorkerBuilder.from(App.context, DailyCronWorker.class).build();
        // startWork returns a future; get blocks until the run's Result is ready.
        return worker.startWork().get();
    }
}
