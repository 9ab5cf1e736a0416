/*
 * Builds a look-and-feel settings screen for one of two targets, the in-app search bar or the
 * widget, chosen by the "isWidget" argument read in onCreateView. populateOptions reads the
 * current preferences, shows or hides the rows for that target, binds each control to its
 * preference key and rebuilds a live preview. It runs on each resume, on every preference change
 * and on a wallpaper-updated local broadcast. The listeners write settings through LookFeelUtils
 * or PrefsUtils, or open the color-picker or background fragment in SettingsActivity. onStart
 * registers the preference listener and the receiver; onStop unregisters them, broadcasts a widget
 * update and, if any preference changed meanwhile, calls BridgeUtils.pushLookAndFeel.
 */
package app.edge.lookfeel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.List;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import bridge.BridgeUtils;
import app.core.App;
import app.core.AppConstants;
import app.core.DebugLog;
import app.util.PrefsUtils;
import app.util.ViewUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.BaseSettingsFragment;
import ninja.sesame.app.edge.settings.SettingsActivity;
import ninja.sesame.app.edge.settings.SettingsDefaults;
import ninja.sesame.app.edge.settings.SettingsItemView;

public class LookFeelOptionsFragment extends BaseSettingsFragment {

    private static final String TAG = "LookFeelOptionsFrag";

    /** Whether the options shown are for the widget rather than the in-app search bar. */
    private boolean widgetMode = false;

    /** Set when a preference changes while this fragment is started. */
    private boolean widgetUpdatePending = false;

    /**
     * Saves the widget bar style named by the clicked row's tag, always passing true as the mode
     * flag, because style rows are only shown in widget mode. Any failure is logged rather than
     * thrown, so a bad tag cannot crash the click handler.
     */
    private View.OnClickListener widgetStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag is the style string that populateOptions stored on each row ("solid",
                // "outline", "tab" or "clear"). A row without a String tag would throw
                // ClassCastException, which the catch below only logs.
                String style = (String)v.getTag();
                LookFeelUtils.setSearchBarStyle(v.getContext(), true, style);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Saves the corner radius on every progress change, user-made or not, since fromUser is never
     * checked. The range is 0 to AppConstants.searchBarHeight, set by setMax in populateOptions.
     */
    private SeekBar.OnSeekBarChangeListener cornerRadiusListener = new ViewUtils.ProgressChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) { return; }

                // The mode comes from the seek bar's Boolean tag, which populateOptions sets
                // before bindProgressBar attaches this listener. A missing tag would unbox null
                // and throw, and the catch would only log it.
                boolean widgetMode = (Boolean)seekBar.getTag();
                LookFeelUtils.setSearchBarCornerRadius(settingsActivity, widgetMode,
                        progress);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    private View.OnClickListener themesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) { return; }

                // The themes have no screen of their own: a single-choice dialog applies one.
                final String[] themes = LookFeelUtils.THEMES;
                final CharSequence[] labels = new CharSequence[themes.length];
                for (int i = 0; i < themes.length; i++) {
                    labels[i] = LookFeelUtils.getThemeLabel(themes[i], settingsActivity);
                }
                // The index of the stored theme in THEMES, or -1 if that name is not in the list,
                // in which case the dialog opens with no item checked.
                int current = Arrays.asList(themes).indexOf(LookFeelUtils.getSearchBarThemeName(settingsActivity, widgetMode));
                new AlertDialog.Builder(settingsActivity)
                        .setTitle(R.string.lookFeel_themesLabel)
                        .setSingleChoiceItems(labels, current, (dialog, which) -> {
                            // labels was built in the same order as themes, so which picks the
                            // theme whose label was tapped. The dialog is dismissed right after,
                            // so one tap both applies the theme and closes it. widgetMode is read
                            // from the field at click time.
                            LookFeelUtils.applySearchBarTheme(settingsActivity, widgetMode, themes[which]);
                            dialog.dismiss();
                        })
                        .setCancelable(true)
                        .show();
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Opens the color picker for the current target with isIconColor false. This row and the icon
     * color row differ only in that flag.
     */
    private View.OnClickListener barColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) { return; }

                Bundle args = new Bundle();
                args.putBoolean("isWidget", widgetMode);
                args.putBoolean("isIconColor", false);
                settingsActivity.openFragment(SettingsActivity.FRAG_COLOR_PICKER, args, false);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Same as the bar color row but with isIconColor true, so the picker is opened for the icon
     * color.
     */
    private View.OnClickListener iconColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) { return; }

                Bundle args = new Bundle();
                args.putBoolean("isWidget", widgetMode);
                args.putBoolean("isIconColor", true);
                settingsActivity.openFragment(SettingsActivity.FRAG_COLOR_PICKER, args, false);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Opens the background screen with no arguments. populateOptions shows this row only in search
     * bar mode.
     */
    private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) { return; }

                settingsActivity.openFragment(SettingsActivity.FRAG_BACKGROUND, null, false);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    private View.OnClickListener resultsOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The activity check sits outside the try because the dialog needs a non-null context.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            try {
                // An unset key counts as top-first. populateOptions uses the same default, so the
                // dialog's check and the row's details agree.
                final boolean currentTopFirst = PrefsUtils.getBooleanDefault("omni_results_order_top_first", true);
                final CharSequence[] options = {
                        getString(R.string.lookFeel_resultsOrderTop),
                        getString(R.string.lookFeel_resultsOrderBottom)
                };

                // Option 0 is the "top" label and option 1 the "bottom" label, matching the order
                // of options above.
                int currentChoice = currentTopFirst ? 0 : 1;

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping "bottom" gives which 1, so false is stored. If this dialog is
                        // open while the preference listener is registered, the change also
                        // re-runs populateOptions, which then shows the bottom label.
                        boolean isTopFirst = (which == 0);
                        try {
                            PrefsUtils.putBooleanDefault("omni_results_order_top_first", isTopFirst);
                            dialog.dismiss();
                        }
                        catch (Throwable t) {
                            DebugLog.logStackTrace(TAG, t);
                        }
                    }
                };

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.lookFeel_resultsOrderLabel)
                        .setSingleChoiceItems(options, currentChoice, clickListener)
                        .setCancelable(true)
                        .show();
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Stores the settings icon visibility for the current target. bindSwitchToPref in
     * populateOptions sets the switch's starting state from the matching preference key.
     */
    private CompoundButton.OnCheckedChangeListener settingsIconToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) {
                    return;
                }

                LookFeelUtils.setSettingsIconVisible(settingsActivity, widgetMode, isChecked);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Same pattern for the assistant icon. Its default differs by target: false for the search bar
     * and true for the widget.
     */
    private CompoundButton.OnCheckedChangeListener assistantIconToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) {
                    return;
                }

                LookFeelUtils.setAssistantIconVisible(settingsActivity, widgetMode, isChecked);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Same pattern for the dot menu icon. Its default is true for the search bar and false for the
     * widget.
     */
    private CompoundButton.OnCheckedChangeListener dotMenuIconToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                if (settingsActivity == null) {
                    return;
                }

                LookFeelUtils.setDotMenuIconVisible(settingsActivity, widgetMode, isChecked);
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Rebuilds the options and preview when the wallpaper background is updated. It is registered
     * with the app's local broadcast manager only between onStart and onStop.
     */
    private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                populateOptions();
            }
            catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
            }
        }
    };

    /**
     * Reacts to any preference key, not only this screen's. Each change marks the widget as
     * needing a push in onStop and rebinds the whole screen.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            widgetUpdatePending = true;
            populateOptions();
        }
    };

    /**
     * Binds every control to the stored values for the current target and redraws the preview.
     * Rebinding on each call resets listeners and states, so repeated calls leave the same result.
     * It returns early when the fragment is detached or its view has not been created, for example
     * when onCreateView returned null.
     */
    private void populateOptions() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        View root = getView();
        if (root == null) {
            return;
        }

        // Every lookup assumes the layout has these ids; a missing view throws, and the catch at
        // the end only logs it, leaving the screen partly bound.
        try {
            ViewGroup vgWidgetStyle = (ViewGroup) root.findViewById(R.id.vgWidgetStyle);
            View vgWidgetSolid = vgWidgetStyle.findViewById(R.id.vgWidgetSolid);
            RadioButton radioSolid = (RadioButton) vgWidgetSolid.findViewById(R.id.radioWidgetSolid);

            View vgWidgetOutline = vgWidgetStyle.findViewById(R.id.vgWidgetOutline);
            RadioButton radioOutline = (RadioButton) vgWidgetOutline.findViewById(R.id.radioWidgetOutline);

            View vgWidgetTab = vgWidgetStyle.findViewById(R.id.vgWidgetTab);
            RadioButton radioTab = (RadioButton) vgWidgetTab.findViewById(R.id.radioWidgetTab);

            View vgWidgetClear = vgWidgetStyle.findViewById(R.id.vgWidgetClear);
            RadioButton radioClear = (RadioButton) vgWidgetClear.findViewById(R.id.radioWidgetClear);

            SeekBar seekCornerRadius = (SeekBar) root.findViewById(R.id.seekCornerRadius);
            SettingsItemView itmThemesLabel = (SettingsItemView) root.findViewById(R.id.itmThemesLabel);
            SettingsItemView itmBarColorLabel = (SettingsItemView) root.findViewById(R.id.txtBarColorLabel);
            SettingsItemView itmIconColorLabel = (SettingsItemView) root.findViewById(R.id.txtIconColorLabel);
            SettingsItemView itmBackgroundLabel = (SettingsItemView) root.findViewById(R.id.txtBackgroundLabel);
            SettingsItemView itmResultsOrder = (SettingsItemView) root.findViewById(R.id.itmSearchResultsOrder);
            SettingsItemView itmSettingsIconToggle = (SettingsItemView) root.findViewById(R.id.itmSettingsIconToggle);
            SettingsItemView itmAssistantIconToggle = (SettingsItemView) root.findViewById(R.id.itmAssistantIconToggle);
            SettingsItemView itmDotMenuIconToggle = (SettingsItemView) root.findViewById(R.id.itmDotMenuIconToggle);

            // Search bar mode: the widget style rows are hidden, the search bar keys are used, and
            // the background and results-order rows are shown.
            if (!widgetMode) {
                vgWidgetStyle.setVisibility(View.GONE);
                // setMax comes before binding so the stored radius is checked against the real
                // range rather than the SeekBar's default maximum.
                seekCornerRadius.setMax(AppConstants.searchBarHeight);
                seekCornerRadius.setTag(widgetMode);
                ViewUtils.bindProgressBar(seekCornerRadius, cornerRadiusListener, "omni_search_bar_corner_radius", SettingsDefaults.searchBarCornerRadius);
                itmThemesLabel.setOnClickListener(themesClickListener);
                itmThemesLabel.setDetails(LookFeelUtils.getThemeLabel(activity, widgetMode));

                itmBarColorLabel.setOnClickListener(barColorClickListener);
                itmIconColorLabel.setOnClickListener(iconColorClickListener);
                itmBackgroundLabel.setVisibility(View.VISIBLE);
                itmBackgroundLabel.setOnClickListener(backgroundClickListener);

                itmResultsOrder.setVisibility(View.VISIBLE);

                boolean isTopFirst = PrefsUtils.getBooleanDefault("omni_results_order_top_first", true);
                if (isTopFirst) {
                    itmResultsOrder.setDetails(getString(R.string.lookFeel_resultsOrderTop));
                }
                else {
                    itmResultsOrder.setDetails(getString(R.string.lookFeel_resultsOrderBottom));
                }

                itmResultsOrder.setOnClickListener(resultsOrderClickListener);

                // Search bar defaults are settings icon shown, assistant icon hidden and dot menu
                // icon shown.
                ViewUtils.bindSwitchToPref(itmSettingsIconToggle, settingsIconToggleListener, "omni_settings_icon_visible", true);
                ViewUtils.bindSwitchToPref(itmAssistantIconToggle, assistantIconToggleListener, "omni_assistant_icon_visible", false);
                ViewUtils.bindSwitchToPref(itmDotMenuIconToggle, dotMenuIconToggleListener, "omni_dot_menu_icon_visible", true);
            }
            else {
                vgWidgetStyle.setVisibility(View.VISIBLE);

                // A stored value outside the four known styles falls back to "solid". A stored
                // "rounded", for example, is not in allowedValues, so the solid radio is checked.
                String barStyle = PrefsUtils.getStringDefault("widget_search_bar_style", "solid");
                List<String> allowedValues = Arrays.asList("solid", "outline", "tab", "clear");

                if (!allowedValues.contains(barStyle)) {
                    barStyle = "solid";
                }

                boolean radioSolidChecked = false;
                boolean radioOutlineChecked = false;
                boolean radioTabChecked = false;
                boolean radioClearChecked = false;

                // barStyle is one of the four values at this point, so exactly one of the flags
                // becomes true.
                switch (barStyle) {
                    case "solid":
                        radioSolidChecked = true;
                        break;

                    case "outline":
                        radioOutlineChecked = true;
                        break;

                    case "tab":
                        radioTabChecked = true;
                        break;

                    case "clear":
                        radioClearChecked = true;
                        break;
                }

                // The four arrays below are parallel: index i ties together a row layout, its
                // radio button, its style string and its checked state.
                View[] mainLayouts = {
                        vgWidgetSolid,
                        vgWidgetOutline,
                        vgWidgetTab,
                        vgWidgetClear
                };

                RadioButton[] radioButtons = {
                        radioSolid,
                        radioOutline,
                        radioTab,
                        radioClear
                };

                String[] barStyles = {"solid", "outline", "tab", "clear"};
                boolean[] checkStates = {radioSolidChecked, radioOutlineChecked, radioTabChecked, radioClearChecked};

                int maxCount = mainLayouts.length;
                for (int i = 0; i < maxCount; i++) {
                    View layout = mainLayouts[i];
                    RadioButton radio = radioButtons[i];
                    String style = barStyles[i];
                    boolean checked = checkStates[i];

                    // The whole row is clickable, not just its radio, and its tag is the style
                    // widgetStyleClickListener saves.
                    layout.setTag(style);
                    layout.setOnClickListener(widgetStyleClickListener);
                    // Every radio is set explicitly to true or false, so a check left over from an
                    // earlier call is cleared.
                    radio.setChecked(checked);
                }

                // Tints the icons in the solid and tab style previews with the dark button tint.
                int activeButtonColor = ContextCompat.getColor(activity, R.color.omni_buttonTintDark);
                ImageView imgSolidSearch = (ImageView) vgWidgetSolid.findViewById(R.id.imgSettingsIcon);
                imgSolidSearch.setColorFilter(activeButtonColor);

                ImageView imgSolidVoice = (ImageView) vgWidgetTab.findViewById(R.id.imgSettingsIcon);
                imgSolidVoice.setColorFilter(activeButtonColor);

                ImageView imgSolidGoogle = (ImageView) vgWidgetSolid.findViewById(R.id.imgAssistantIcon);
                imgSolidGoogle.setColorFilter(activeButtonColor);

                // The menu icon is hidden in all four style previews.
                vgWidgetSolid.findViewById(R.id.imgMenuIcon).setVisibility(View.GONE);
                vgWidgetOutline.findViewById(R.id.imgMenuIcon).setVisibility(View.GONE);
                vgWidgetTab.findViewById(R.id.imgMenuIcon).setVisibility(View.GONE);
                vgWidgetClear.findViewById(R.id.imgMenuIcon).setVisibility(View.GONE);

                seekCornerRadius.setMax(AppConstants.searchBarHeight);
                seekCornerRadius.setTag(widgetMode);
                // The widget uses its own corner radius key and default, but the same 0 to
                // searchBarHeight range.
                ViewUtils.bindProgressBar(seekCornerRadius, cornerRadiusListener, "widget_search_bar_corner_radius", SettingsDefaults.widgetCornerRadius);
                itmThemesLabel.setOnClickListener(themesClickListener);
                itmThemesLabel.setDetails(LookFeelUtils.getThemeLabel(activity, widgetMode));

                itmBarColorLabel.setOnClickListener(barColorClickListener);
                itmIconColorLabel.setOnClickListener(iconColorClickListener);
                // The background and results-order rows apply only to the search bar, so they are
                // hidden here.
                itmBackgroundLabel.setVisibility(View.GONE);
                itmResultsOrder.setVisibility(View.GONE);

                // Widget defaults are settings icon shown, assistant icon shown and dot menu icon
                // hidden.
                ViewUtils.bindSwitchToPref(itmSettingsIconToggle, settingsIconToggleListener, "widget_settings_icon_visible", true);
                ViewUtils.bindSwitchToPref(itmAssistantIconToggle, assistantIconToggleListener, "widget_assistant_icon_visible", true);
                ViewUtils.bindSwitchToPref(itmDotMenuIconToggle, dotMenuIconToggleListener, "widget_dot_menu_icon_visible", false);
            }

            // The preview is inflated again on each call, so it shows the latest stored settings
            // for the current target.
            ViewGroup vgPreviewContainer = (ViewGroup) root.findViewById(R.id.vgPreviewContainer);
            LookFeelUtils.inflatePreviewSearchBar(activity, vgPreviewContainer, widgetMode);
        }
        catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }

    }

    /**
     * Rereads all settings on resume, picking up changes made while the preference listener was
     * unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        populateOptions();
    }

    /**
     * Both registrations here are paired with unregistrations in onStop, so updates only arrive
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        PrefsUtils.registerListener(preferenceChangeListener);
        App.broadcastManager.registerReceiver(wallpaperReceiver, new IntentFilter("ninja.sesame.app.action.UPDATED_WALLPAPER_BACKGROUND"));
    }

    /**
     * Unregisters the listeners first, so no callback reaches this fragment after it stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        PrefsUtils.unregisterListener(preferenceChangeListener);
        App.broadcastManager.unregisterReceiver(wallpaperReceiver);

        // The widget update broadcast is sent on every stop, whether or not anything changed.
        Intent intent = LookFeelUtils.createWidgetUpdateIntent(App.context);
        App.context.sendBroadcast(intent);

        // The push happens only if a preference changed while the listener was registered. Nothing
        // here sets the flag back to false.
        if (widgetUpdatePending) {
            BridgeUtils.pushLookAndFeel(App.context);
        }
    }

    /**
     * Reads the target from the arguments and sets the matching title. widgetMode is set here,
     * before onResume first calls populateOptions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Without an "isWidget" argument no view is created. getView then stays null, so
        // populateOptions returns at once.
        if ((args == null) || !args.containsKey("isWidget")) {
            return null;
        }

        widgetMode = args.getBoolean("isWidget");

        if (!widgetMode) {
            setTitle2(getResources().getString(R.string.app_fragName_lookFeel_searchOptions));
        }
        else {
            setTitle2(getResources().getString(R.string.app_fragName_lookFeel_widgetOptions));
        }

        setHomeUpEnabled(true);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.settings_frag_look_feel_options, container, false);
    }

}
