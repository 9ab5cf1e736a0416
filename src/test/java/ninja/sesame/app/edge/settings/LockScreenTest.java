/*
 * Robolectric tests of the lock screen settings. The delay row stores the chosen delay in
 * milliseconds and shows its label. The action-bar switch registers ScreenOnOffReceiver for
 * screen-off broadcasts and unregisters it again. Once registered, a screen-off broadcast
 * schedules an alarm. A stored delay that matches no option shows the first label.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import app.background.ScreenOnOffReceiver;
import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest extends ScreensTestBase {

    /**
     * Scans the receivers registered on the application for a ScreenOnOffReceiver whose filter
     * holds SCREEN_OFF.
     */
    private static boolean screenOffReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf((Application) App.context).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ScreenOnOffReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lockScreenSearchOnWithADelay() {
        // Starts disabled, with a stored delay of -1, which the row shows as "At once".
        PrefsUtils.putBooleanDefault("lock_screen_enabled", false);
        PrefsUtils.putLongDefault("lock_screen_show_delay", -1L);
        LockScreenFragment frag = open(SettingsActivity.FRAG_LOCK_SCREEN, null);
        SettingsItemView delay = frag.getView().findViewById(R.id.settings_showDelay);
        assertEquals("At once", delay.getDetails().toString());

        click(delay);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 is the 30-second option; the positive button stores 30000 ms and the row shows
        // "After 30 seconds".
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(30000L, PrefsUtils.getLongDefault("lock_screen_show_delay", -1L));
        assertEquals("After 30 seconds", delay.getDetails().toString());

        // The enable switch sits in the activity's action bar, not in the fragment's view.
        SwitchCompat enable = settings.findViewById(R.id.settings_actionBarSwitch);
        assertNotNull(enable);
        enable.setChecked(true);
        idle();
        assertTrue(PrefsUtils.getBooleanDefault("lock_screen_enabled", false));
        assertTrue(screenOffReceiverRegistered());

        // the receiver then shows the lock screen search 30 s after the screen goes off
        App.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        AlarmManager alarms = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
        // Any scheduled alarm counts, so only the scheduling is checked, not its time.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        enable.setChecked(false);
        idle();
        // Switching off unregisters the receiver, so screen-off broadcasts no longer reach it.
        assertFalse(screenOffReceiverRegistered());
    }

    @Test
    public void unknownStoredDelayShowsTheFirstLabel() {
        // 1234 ms matches no option in the dialog, so the row falls back to its first label.
        PrefsUtils.putLongDefault("lock_screen_show_delay", 1234L);
        LockScreenFragment frag = open(SettingsActivity.FRAG_LOCK_SCREEN, null);
        SettingsItemView delay = frag.getView().findViewById(R.id.settings_showDelay);
        assertEquals("At once", delay.getDetails().toString());
    }
}
