/*
 * Settings screen for the screen-edge overlay: most controls write a preference through
 * PrefsUtils, and the geometry and color controls then ask OverlayService to update through
 * startService. refreshDetails is the path from the preferences back to the views. It runs on
 * resume, on menu creation, from the pickers' dismiss listeners and the reset button, and on
 * preference changes between onStart and onStop. The slider listeners and refreshDetails use
 * inverse mappings between a 0 to 10000 progress and the stored ratio or alpha. Package-level
 * static accessors let the picker helpers read this fragment's detail strings and refresh it.
 */
package ninja.sesame.app.edge.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.permissions.PermissionUtils;
import app.util.PrefsUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.overlay.OverlayService;

public class ScreenEdgeFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    // __________
    //  constants

    private static final String TAG = "ScreenEdgeFrag";

    // ________________
    //  view objects

    private SwitchCompat enableSwitch;
    
    private TextView usageStatsWarning;

    private SettingsItemView recentsCountItem, sortByItem;

    private View pinAppsView;

    private RadioGroup edgePositionGroup;

    private SeekBar verticalPositionBar, widthBar, heightBar, transparencyBar;

    private ViewGroup colorClickArea;

    private View colorDisplay;

    private SettingsItemView searchInputItem; // holds keyboard selector

    // _________
    //  details

    private String recentSortDetail, frequentSortDetail, hybridSortDetail;

    // ________
    //  events

    private View.OnClickListener recentsCountClickListener = new RecentsCountPicker(this);
    /**
     * Built with this fragment at construction. Its dialog reads the sort detail strings, which
     * onCreateView fills in.
     */
    private View.OnClickListener sortByClickListener = new SortByPicker(this);

    private View.OnClickListener pinAppsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes the host is SettingsActivity; showPage then switches to the
            // pin-apps page.
            final SettingsActivity activity = (SettingsActivity) getActivity();
            activity.showPage(SettingsActivity.PIN_APPS_PAGE, null, false);
        }
    };

    private RadioGroup.OnCheckedChangeListener edgePositionListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Left stores -1 and right stores +1. Any other id stores nothing, but the overlay is
            // still sent an update.
            if (checkedId == R.id.settings_edgePosition_left) PrefsUtils.putIntDefault("edge_position_side", -1);
            if (checkedId == R.id.settings_edgePosition_right) PrefsUtils.putIntDefault("edge_position_side", +1);

            App.context.startService(OverlayService.updateIntent());
        }
    };

    private SeekBar.OnSeekBarChangeListener verticalPositionListener = new ViewUtils.ProgressChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int v, boolean fromUser) {
            // Progress is inverted: with max 10000, progress 2500 stores 0.75. fromUser is not
            // checked, so progress set by refreshDetails also passes through here and rewrites the
            // preference.
            final float vRatio = 1f - (float) v / (float) seekBar.getMax();
            PrefsUtils.putFloatDefault("edge_position_vertical", vRatio);
            App.context.startService(OverlayService.updateIntent());
        }
    };

    private SeekBar.OnSeekBarChangeListener widthListener = new ViewUtils.ProgressChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int v, boolean fromUser) {
            // Maps progress onto 0 to 0.1, so progress 5000 of 10000 stores 0.05; refreshDetails
            // divides by 0.1 to go back.
            final float requestedRatio = (float) v / (float) seekBar.getMax() * 0.1f + 0f;
            PrefsUtils.putFloatDefault("edge_size_width", requestedRatio);
            App.context.startService(OverlayService.updateIntent());
        }
    };

    private SeekBar.OnSeekBarChangeListener heightListener = new ViewUtils.ProgressChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int v, boolean fromUser) {
            // The same mapping with a 0 to 0.5 range: progress 5000 of 10000 stores 0.25.
            final float requestedRatio = (float) v / (float) seekBar.getMax() * 0.5f + 0f;
            PrefsUtils.putFloatDefault("edge_size_height", requestedRatio);
            App.context.startService(OverlayService.updateIntent());
        }
    };

    private SeekBar.OnSeekBarChangeListener transparencyListener = new ViewUtils.ProgressChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int v, boolean fromUser) {
            // Progress becomes the alpha byte: 5000 of 10000 gives round(127.5) = 128. Only the
            // alpha is replaced; the stored RGB stays.
            final int a = Math.round((float) v / (float) seekBar.getMax() * 255);
            final int rgb = PrefsUtils.getIntDefault("edge_color", SettingsDefaults.defaultEdgeColor);

            PrefsUtils.putIntDefault("edge_color", Color.argb(a, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));

            App.context.startService(OverlayService.updateIntent());
        }
    };

    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int originalRgb = PrefsUtils.getIntDefault("edge_color", SettingsDefaults.defaultEdgeColor);
            // The dialog is seeded with the stored RGB and its alpha cleared to 0.
            final int transparentColor = Color.argb(0, Color.red(originalRgb), Color.green(originalRgb), Color.blue(originalRgb));

            final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), transparentColor, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    // Alpha is re-read when the color is picked and kept, so only the transparency
                    // slider sets it, and the picked color's alpha is dropped.
                    final int colorToUse = PrefsUtils.getIntDefault("edge_color", SettingsDefaults.defaultEdgeColor);
                    PrefsUtils.putIntDefault("edge_color", Color.argb(Color.alpha(colorToUse), Color.red(color), Color.green(color), Color.blue(color)));

                    App.context.startService(OverlayService.updateIntent());
                }
            });

            dialog.show();
        }
    };

    private View.OnClickListener searchInputClickListener = new KeyboardPicker(this);

    // __________________
    //  event listeners

    static PrefToggleListener launchToggleListener = new PrefToggleListener("edge_launch_enabled") {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean toggledOn) {
            // The listener is static, so it takes its Activity from the button's context and not
            // from a fragment.
            final Activity context = (Activity) button.getContext();
            final boolean canDrawOverlays = PermissionUtils.canDrawOverlays(App.context);

            if (!canDrawOverlays) {
                // ignore requested state, require permission first
                super.onCheckedChanged(button, false);

                // request permission via alert dialog
                new AlertDialog.Builder(context)
                    .setTitle(R.string.settings_prefs_overlayPermDialog_title)
                    .setMessage(R.string.settings_prefs_overlayPermDialog_message)

                    .setPositiveButton(R.string.settings_prefs_overlayPermDialog_okButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // open system overlay permissions page
                            final Intent intent = PermissionUtils.overlayPermissionIntent();
                            try {
                                context.startActivity(intent);

                                // create listener to know when user allows overlay permission
                                PermissionUtils.watchAppOpMode("android:system_alert_window", new Runnable() {
                                    @Override
                                    public void run() {
                                        // Called through watchAppOpMode for the overlay app-op; it
                                        // confirms with a toast and then schedules the restart.
                                        Toast.makeText(context, R.string.all_permSuccessToast, Toast.LENGTH_SHORT).show();

                                        // After a 500 ms delay, SettingsActivity is started again
                                        // with FLAG_ACTIVITY_CLEAR_TASK.
                                        App.mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // restart settings activity
                                                final Intent settingsIntent = new Intent(App.context, SettingsActivity.class);
                                                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startActivity(settingsIntent);
                                            }
                                        }, 500);
                                    }
                                });
                            } catch (ActivityNotFoundException e) {
                                // When no activity handles the permission page, the error is
                                // logged and a toast shown; the dialog is still dismissed below.
                                DebugLog.logStackTrace(TAG, e);
                                Toast.makeText(context, R.string.settings_prefs_overlayPermDialog_errorToast, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    })

                    .setNegativeButton(R.string.all_cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Cancel relaunches the current activity class with
                            // FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing instance
                            // forward.
                            final Intent showPrefsIntent = new Intent(context, context.getClass());
                            showPrefsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(showPrefsIntent);
                        }
                    })

                    .show();
            } else {
                // update pref
                super.onCheckedChanged(button, toggledOn);

                // toggle screen edge service
                final Intent overlayIntent = toggledOn ? OverlayService.startIntent() : OverlayService.stopIntent();
                // The overlay service follows the requested state only in this branch, that is
                // only when overlay permission is present.
                App.context.startService(overlayIntent);
            }
        }
    };

    // ________________
    //  static accessors

    static String getFrequentSortDetail(final ScreenEdgeFragment fragment) {
        // Null until onCreateView has loaded the string; the same holds for the two accessors
        // below.
        return fragment.frequentSortDetail;
    }

    static String getHybridSortDetail(final ScreenEdgeFragment fragment) {
        return fragment.hybridSortDetail;
    }

    static String getRecentSortDetail(final ScreenEdgeFragment fragment) {
        return fragment.recentSortDetail;
    }

    static void refreshDetailsFrom(final ScreenEdgeFragment fragment) {
        // Lets the dismiss listeners in this package and the reset button rerun the private
        // refreshDetails.
        fragment.refreshDetails();
    }

    // _____________
    //  public void

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads preferences and permission state, so a permission granted in system settings
        // shows on return.
        refreshDetails();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only from onStart to onStop; each preference change in that window reruns
        // refreshDetails through onSharedPreferenceChanged.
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

        final MenuItem item = menu.findItem(R.id.settings_actionBarSwitchItem);
        final View actionBarSwitch = item.getActionView();
        // The switch exists only once the menu is built, which is why refreshDetails null-checks
        // enableSwitch.
        enableSwitch = (SwitchCompat) actionBarSwitch.findViewById(R.id.settings_actionBarSwitch);

        if (enableSwitch != null) {
            // input listener
            enableSwitch.setOnCheckedChangeListener(launchToggleListener);

            // initial switch state
            refreshDetails();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ScreenEdgeFragment fragment = this;

        // get details text for sorting options
        recentSortDetail = getString(R.string.settings_edge_sortByRecentDetail);
        // Loaded before any dialog can open, because SortByPicker and refreshDetails use these
        // strings.
        frequentSortDetail = getString(R.string.settings_edge_sortByFrequentDetail);
        hybridSortDetail = getString(R.string.settings_edge_sortByHybridDetail);

        final View root = inflater.inflate(R.layout.settings_frag_screen_edge, container, false);

        // ------ views --------

        // view references
        usageStatsWarning = (TextView) root.findViewById(R.id.settings_txtUsageStatsWarning);
        recentsCountItem = (SettingsItemView) root.findViewById(R.id.settings_numberRecents);
        sortByItem = (SettingsItemView) root.findViewById(R.id.settings_sortBy);
        pinAppsView = root.findViewById(R.id.settings_pinApps);
        edgePositionGroup = (RadioGroup) root.findViewById(R.id.settings_edgePosition_group);
        verticalPositionBar = (SeekBar) root.findViewById(R.id.settings_edgeVerticalPosition);
        widthBar = (SeekBar) root.findViewById(R.id.settings_edgeWidth);
        heightBar = (SeekBar) root.findViewById(R.id.settings_edgeHeight);
        transparencyBar = (SeekBar) root.findViewById(R.id.settings_edgeColorTransparency);
        colorClickArea = (ViewGroup) root.findViewById(R.id.settings_edgeColorClickArea);
        colorDisplay = root.findViewById(R.id.settings_edgeColorDisplay);
        final Button edgePositionResetButton = (Button) root.findViewById(R.id.settings_edgePosition_reset);
        searchInputItem = (SettingsItemView) root.findViewById(R.id.settings_searchInputMethod);

        // UsageStats access warning link
        usageStatsWarning.setOnClickListener(SettingsActivity.openUsageStatsSettings);

        // item click listeners
        recentsCountItem.setOnClickListener(recentsCountClickListener);
        sortByItem.setOnClickListener(sortByClickListener);
        pinAppsView.setOnClickListener(pinAppsClickListener);

        // edge position views
        edgePositionGroup.setOnCheckedChangeListener(edgePositionListener); // radio group
        // All four sliders use max 10000. The listeners and refreshDetails divide by getMax, so
        // this value sets the resolution, not the stored ranges.
        verticalPositionBar.setMax(10*1000);
        verticalPositionBar.incrementProgressBy(1);
        verticalPositionBar.setOnSeekBarChangeListener(verticalPositionListener);

        // edge width slider
        widthBar.setMax(10*1000);
        widthBar.incrementProgressBy(1);
        widthBar.setOnSeekBarChangeListener(widthListener);

        // edge height slider
        heightBar.setMax(10*1000);
        heightBar.incrementProgressBy(1);
        heightBar.setOnSeekBarChangeListener(heightListener);

        // edge color transparency slider
        transparencyBar.setMax(10*1000);
        transparencyBar.incrementProgressBy(1);
        transparencyBar.setOnSeekBarChangeListener(transparencyListener);

        // color pref
        colorClickArea.setOnClickListener(colorClickListener);

        // "Reset Position" button
        edgePositionResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overwrite position prefs with defaults
                PrefsUtils.putIntDefault("edge_position_side", 1); // right
                // Side, vertical position, size and the whole color, alpha included, go back to
                // SettingsDefaults.
                PrefsUtils.putFloatDefault("edge_position_vertical", SettingsDefaults.tabTextOffset);
                PrefsUtils.putFloatDefault("edge_size_width", SettingsDefaults.tabWidthRatio);
                PrefsUtils.putFloatDefault("edge_size_height", SettingsDefaults.tabHeightRatio);
                PrefsUtils.putIntDefault("edge_color", SettingsDefaults.defaultEdgeColor);

                // Moves the controls to the new values; setting progress can also fire the slider
                // listeners.
                refreshDetailsFrom(fragment);
            }
        });

        // search input pref
        searchInputItem.setOnClickListener(searchInputClickListener);

        // set activity title
        setTitle2(getResources().getString(R.string.app_fragName_screenEdge));

        // show up arrow
        setHomeUpEnabled(true);

        // this fragment adds the enable switch to the options menu
        setHasOptionsMenu(true);

        // -----------------

        // apply fonts after views are initialized
        TypefaceUtils.applyTypeface(root, AppResources.lightFont);
        // Applied after the light font on root, so these two views end up bold.
        TypefaceUtils.applyTypeface(edgePositionResetButton, AppResources.boldFont);
        TypefaceUtils.applyTypeface(usageStatsWarning, AppResources.boldFont);

        ViewUtils.visitViews(root, new ViewUtils.ViewVisitor() {
            @Override
            public void visit(View view) {
                // Views tagged "TITLE" in the layout also get the bold font.
                if (Objects.equals(view.getTag(), "TITLE")) {
                    TypefaceUtils.applyTypeface(view, AppResources.boldFont);
                }
            }
        });

        return root;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // An error from refreshDetails is only logged here and is not rethrown to the caller
            // that dispatched the preference change.
            refreshDetails();
        } catch (Throwable error) {
            DebugLog.logStackTrace(TAG, error);
        }
    }

    // ________________
    //  private void

    private void refreshDetails() {
        // usage stats warning
        if (usageStatsWarning != null) {
            // The warning shows only while usage-stats access is missing; tapping it opens that
            // settings page.
            final int visibility = PermissionUtils.hasUsageStatsAccess() ? View.GONE : View.VISIBLE;
            usageStatsWarning.setVisibility(visibility);
        }

        // enable switch
        if (enableSwitch != null) {
            // Without overlay permission the switch shows off, whatever the stored pref holds.
            // With it, the switch follows edge_launch_enabled, which defaults to false.
            if (PermissionUtils.canDrawOverlays(App.context)) {
                ViewUtils.bindSwitchToPref(enableSwitch, launchToggleListener, "edge_launch_enabled", false);
            } else {
                ViewUtils.setSwitchChecked(enableSwitch, launchToggleListener, false);
            }
        }

        // number of recents
        {
            // From here on, views are used without null checks, so onCreateView must have run. The
            // default of 10 matches RecentsCountPicker.
            final int currentRecentsCount = PrefsUtils.getIntDefault("edge_recents_count", 10);
            final String details = getString(R.string.settings_edge_appCountDetail, currentRecentsCount);
            recentsCountItem.setDetails(details);
        }

        // sort by
        {
            final String currentSortBy = PrefsUtils.getStringDefault("edge_recents_sort_by", "hybrid");
            // A stored value outside these three cases leaves the previous details text.
            switch (currentSortBy) {
                case "recent":
                    sortByItem.setDetails(recentSortDetail);
                    break;

                case "frequent":
                    sortByItem.setDetails(frequentSortDetail);
                    break;

                case "hybrid":
                    sortByItem.setDetails(hybridSortDetail);
                    break;
            }
        }

        // edge side
        int side = PrefsUtils.getIntDefault("edge_position_side", 1);
        // A side of 0 matches neither test and leaves the group's current check.
        if (side < 0) edgePositionGroup.check(R.id.settings_edgePosition_left);
        if (side > 0) edgePositionGroup.check(R.id.settings_edgePosition_right);

        // vertical position bar
        {
            final float initialProgressRatio = 1f - PrefsUtils.getFloatDefault("edge_position_vertical", SettingsDefaults.tabTextOffset);
            // Inverse of verticalPositionListener: a stored 0.75 with max 10000 gives progress
            // 2500.
            verticalPositionBar.setProgress(Math.round(initialProgressRatio * verticalPositionBar.getMax()));
        }

        // color pref
        {
            final int currentColor = PrefsUtils.getIntDefault("edge_color", SettingsDefaults.defaultEdgeColor);

            // transparency slider position
            final float alpha01 = (float) Color.alpha(currentColor) / 255f;
            // Alpha 128 maps to round(128/255 × 10000) = 5020, so a slider round trip can shift by
            // a few steps.
            transparencyBar.setProgress(Math.round(alpha01 * transparencyBar.getMax()));

            // preview color
            final Drawable background = colorDisplay.getBackground();
            // Only gradient or plain color backgrounds are recolored; any other drawable leaves
            // the preview as it was.
            if (background instanceof GradientDrawable) ((GradientDrawable) colorDisplay.getBackground()).setColor(currentColor);
            else if (background instanceof ColorDrawable) ((ColorDrawable) colorDisplay.getBackground()).setColor(currentColor);
        }

        // width slider
        {
            final float w0to1 = (PrefsUtils.getFloatDefault("edge_size_width", SettingsDefaults.tabWidthRatio) - 0f) / 0.1f;
            // Inverse of widthListener: a stored 0.05 gives 0.5, and so progress 5000.
            widthBar.setProgress(Math.round(w0to1 * widthBar.getMax()));
        }

        // height slider
        {
            final float h0to1 = (PrefsUtils.getFloatDefault("edge_size_height", SettingsDefaults.tabHeightRatio) - 0f) / 0.5f;
            // Inverse of heightListener: a stored 0.25 gives 0.5, and so progress 5000.
            heightBar.setProgress(Math.round(h0to1 * heightBar.getMax()));
        }

        // search input method
        {
            final String[] keyboardLabels = getResources().getStringArray(R.array.settings_keyboardLabels);
            final String[] keyboardValues = getResources().getStringArray(R.array.settings_keyboardValues);

            final String keyboardValue = PrefsUtils.getStringDefault("search_input_method", SettingsDefaults.defaultKeyboard);
            final int index = ArrayUtils.indexOf(keyboardValues, keyboardValue);

            // An unknown stored keyboard shows the first label here, while the picker dialog opens
            // with nothing checked in that case.
            searchInputItem.setDetails(keyboardLabels[index == -1 ? 0 : index]);
        }
    }

}
