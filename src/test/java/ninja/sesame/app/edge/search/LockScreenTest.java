/*
 * Checks that ScreenOnOffReceiver starts LockScreenActivity when the screen turns off, but not
 * during a call or with lock_screen_enabled off, and how that activity behaves. setUp empties the
 * search store, prepares the image loader, turns the feature on with a show delay of -1 and
 * registers the receiver; the tests register it again after changing the setting, and tearDown
 * does so after switching it off. screenOff sends the broadcast, runs pending work through
 * SearchFixtures.idle and returns the next started activity, or null when none was started.
 */
package ninja.sesame.app.edge.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.background.ScreenOnOffReceiver;
import app.core.App;
import app.links.ui.LinkListAdapter;
import app.search.ui.SearchedLinksAdapter;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.LockScreenActivity;

/** Screen off shows the lock-screen search (unless a call is on); typing ranks results. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SearchFixtures.clearStore();
        SearchFixtures.picasso();
        PrefsUtils.putBooleanDefault("lock_screen_enabled", true);
        // A show delay of -1 is set so the activity is started by the time screenOff looks.
        PrefsUtils.putLongDefault("lock_screen_show_delay", -1);
        ScreenOnOffReceiver.register(ctx);
    }

    @After
    public void tearDown() {
        SearchFixtures.restoreStore();
        PrefsUtils.putBooleanDefault("lock_screen_enabled", false);
        ScreenOnOffReceiver.register(ctx);
    }

    private Intent screenOff() {
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        SearchFixtures.idle();
        return shadowOf(ctx).getNextStartedActivity();
    }

    @Test
    public void screenOffShowsSearchOverTheLockScreen() {
        // Two apps in the store, so the unfiltered list shows two rows.
        SearchFixtures.addApp("com.example.maps", "Google Maps", 3000);
        SearchFixtures.addApp("com.example.mail", "Gmail", 2000);
        Intent shown = screenOff();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
        // With the cover setting on, the activity asks to show over the lock screen.
        assertTrue(shadowOf(lock).getShowWhenLocked());
        RecyclerView list = lock.findViewById(R.id.lock_resultsList);
        // Before any typing the list uses LinkListAdapter; a typed query swaps it for
        // SearchedLinksAdapter.
        assertTrue(list.getAdapter() instanceof LinkListAdapter);
        assertEquals(2, list.getAdapter().getItemCount());

        // The query is typed on the activity's own keys, and SearchFixtures.idle lets the search
        // finish before the adapter is checked.
        lock.findViewById(R.id.key_M).performClick();
        lock.findViewById(R.id.key_A).performClick();
        SearchFixtures.idle();
        assertTrue(list.getAdapter() instanceof SearchedLinksAdapter);
        assertEquals(1, list.getAdapter().getItemCount());

        // a call coming in hides it
        App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        SearchFixtures.idle();
        // Finishing the activity is how it hides.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void notShownDuringACallOrWithTheSettingOff() {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK means a call is in progress; the state goes back to IDLE so the next check tests
        // the setting alone.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(screenOff());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        PrefsUtils.putBooleanDefault("lock_screen_enabled", false);
        // Registering again after the setting changes, before the screen turns off.
        ScreenOnOffReceiver.register(ctx);
        assertNull(screenOff());
    }

    /** With "Cover the lock screen" off, the search waits for the unlock. */
    @Test
    public void coverSwitchOffShowsSearchOnlyAfterUnlock() {
        PrefsUtils.putBooleanDefault("lock_screen_cover_enabled", false);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, screenOff()).setup().get();
        // With the cover switch off the activity does not ask to show when locked.
        assertFalse(shadowOf(lock).getShowWhenLocked());
        PrefsUtils.putBooleanDefault("lock_screen_cover_enabled", true);
    }
}
