/*
 * Runs the lock-screen settings screen. onCreateView wires each row to its handler, and
 * refreshSettings copies the saved preferences back into the switches and detail labels.
 * refreshSettings runs on resume, once the action-bar switch exists, and on every
 * shared-preference change while the fragment is started. Toggle rows write their preference
 * through PrefToggleListener. The delay and keyboard rows open dialogs through
 * ShowDelayClickListener and KeyboardClickListener, both of which hold this fragment.
 */
package ninja.sesame.app.edge.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import app.background.DailyImageController;
import app.background.ScreenOnOffReceiver;
import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import app.permissions.PermissionUtils;
import app.util.PrefsUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

public class LockScreenFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private TextView usageStatsWarning;
    private SwitchCompat lockSwitch;
    private SettingsItemView coverItem;
    private final PrefToggleListener coverListener = new PrefToggleListener("lock_screen_cover_enabled");
    /**
     * Static, so every instance shares it; it uses App.context instead of the fragment, so it does
     * not need an attached activity to re-register ScreenOnOffReceiver after the base toggle
     * handling.
     */
    static PrefToggleListener screenLockListener = new PrefToggleListener("lock_screen_enabled") {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            super.onCheckedChanged(view, checked);
            Context context = App.context;
            ScreenOnOffReceiver.register(context);
        }
    };
    private SettingsItemView dailyImageItem;
    private final PrefToggleListener dailyImageListener = new DailyImageSwitchListener("lock_screen_daily_img_enabled");
    private SettingsItemView showDelayItem;
    private final View.OnClickListener showDelayClickListener = new ShowDelayClickListener(this);
    private SettingsItemView keyboardItem;
    private final View.OnClickListener keyboardClickListener = new KeyboardClickListener(this);
    /**
     * Opens the system screen for setting a new device lock; FLAG_ACTIVITY_NEW_TASK starts it as a
     * new task.
     */
    private final View.OnClickListener securityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    private void refreshSettings() {
        Context context = getActivity();
        // getResources below needs an attached fragment, so a preference change that arrives while
        // the fragment is detached is ignored here.
        if (context == null) return;

        if (usageStatsWarning != null) {
            int visibility = PermissionUtils.hasUsageStatsAccess() ? View.GONE : View.VISIBLE;
            usageStatsWarning.setVisibility(visibility);
        }

        // lockSwitch exists only after onCreateOptionsMenu, which can run after the first refresh.
        if (lockSwitch != null) {
            // The lock screen defaults to off, while the cover and daily image settings default to
            // on.
            ViewUtils.bindSwitchToPref(lockSwitch, screenLockListener, "lock_screen_enabled", false);
        }
        ViewUtils.bindSwitchToPref(coverItem, coverListener, "lock_screen_cover_enabled", true);
        ViewUtils.bindSwitchToPref(dailyImageItem, dailyImageListener, "lock_screen_daily_img_enabled", true);

        {
            String[] entryValues = getResources().getStringArray(R.array.settings_lockScreen_showDelayValues);
            String[] labels = getResources().getStringArray(R.array.settings_lockScreen_showDelayLabels);

            // An unset delay reads as -1, which turns into the string "-1" for the lookup below.
            long delayMs = PrefsUtils.getLongDefault("lock_screen_show_delay", -1L);
            String value = Long.toString(delayMs);

            // The lookup compares exact strings, so entry values must be written the way
            // Long.toString prints them; for example, a saved 1000 matches "1000".
            int selectedIndex = Arrays.asList(entryValues).indexOf(value);
            // A delay not in the list falls back to the first label.
            if (selectedIndex == -1) selectedIndex = 0;
            String selectedLabel = labels[selectedIndex];

            showDelayItem.setDetails(selectedLabel);
        }

        {
            String[] labels = getResources().getStringArray(R.array.settings_keyboardLabels);
            String[] values = getResources().getStringArray(R.array.settings_keyboardValues);

            String defaultId = SettingsDefaults.defaultKeyboard;
            String value = PrefsUtils.getStringDefault("search_input_method", defaultId);
            int selectedIndex = ArrayUtils.indexOf(values, value);
            // As with the delay, a keyboard value not in the list shows the first label.
            if (selectedIndex == -1) selectedIndex = 0;
            String selectedLabel = labels[selectedIndex];

            keyboardItem.setDetails(selectedLabel);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Changes made while the fragment is stopped are missed here but caught by the refresh in
        // onResume.
        PrefsUtils.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrefsUtils.unregisterListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_enable_switch, menu);

        View actionView = menu.findItem(R.id.settings_actionBarSwitchItem).getActionView();
        lockSwitch = (SwitchCompat) actionView.findViewById(R.id.settings_actionBarSwitch);

        if (lockSwitch != null) {
            lockSwitch.setOnCheckedChangeListener(screenLockListener);
            // The switch was only just created, so it is bound to its preference right away.
            refreshSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View layout = inflater.inflate(R.layout.settings_frag_lock_screen, container, false);

        usageStatsWarning = (TextView) layout.findViewById(R.id.settings_txtUsageStatsWarning);
        usageStatsWarning.setOnClickListener(SettingsActivity.usageStatsClickListener);

        showDelayItem = (SettingsItemView) layout.findViewById(R.id.settings_showDelay);
        showDelayItem.setOnClickListener(showDelayClickListener);

        coverItem = (SettingsItemView) layout.findViewById(R.id.settings_showLockScreenCover);
        coverItem.setOnCheckedChangeListener(coverListener);
        // Clears any row click handler, so the checked-change listener is the only thing that
        // changes these two settings.
        coverItem.setOnClickListener(null);

        dailyImageItem = (SettingsItemView) layout.findViewById(R.id.settings_dailyImageEnabled);
        dailyImageItem.setOnCheckedChangeListener(dailyImageListener);
        dailyImageItem.setOnClickListener(null);

        keyboardItem = (SettingsItemView) layout.findViewById(R.id.settings_searchInputMethod);
        keyboardItem.setOnClickListener(keyboardClickListener);

        layout.findViewById(R.id.settings_security).setOnClickListener(securityClickListener);

        {
            String title = getResources().getString(R.string.app_fragName_lockScreen);
            setTitle2(title);
        }
        setHomeUpEnabled(true);

        TypefaceUtils.applyTypeface(layout, AppResources.lightFont);
        // Applied after the light font on the whole layout, so the warning ends up bold.
        TypefaceUtils.applyTypeface(usageStatsWarning, AppResources.boldFont);

        // Visits every view in the layout and makes each one tagged "TITLE" bold; this must run
        // after the light font pass or the bold would be overwritten.
        ViewUtils.visitViews(layout, new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View child) {
                Object tagValue = child.getTag();
                if (Objects.equals(tagValue, "TITLE")) {
                    TypefaceUtils.applyTypeface(child, AppResources.boldFont);
                }
            }
        });

        // Without this, onCreateOptionsMenu never runs and lockSwitch stays null.
        setHasOptionsMenu(true);
        return layout;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // Failures are only logged, so an error in the preference callback does not crash the
            // app.
            refreshSettings();
        } catch (Throwable e) {
            DebugLog.logStackTrace("LockScreenFrag", e);
        }
    }

    /**
     * Turning the switch on also starts a daily image update; turning it off only goes through the
     * base toggle handling.
     */
    private static class DailyImageSwitchListener extends PrefToggleListener {

        public DailyImageSwitchListener(String prefKey) {
            super(prefKey);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            super.onCheckedChanged(button, isChecked);
            if (isChecked) {
                DailyImageController.DailyImageUpdateTask task = new DailyImageController.DailyImageUpdateTask();
                // The serial executor runs this task after any task queued before it, one task at
                // a time.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }
}
