/*
 * Settings screen that opens the search bar and widget look-and-feel options, launches the icon
 * pack dialog, and shows the selected icon pack's name. refreshIconPackDetails is the single
 * update path: it runs on resume, on any preference change, and on the app and system broadcasts
 * that one receiver listens for. The preference listener and both receiver registrations are added
 * in onStart and removed in onStop, so background updates arrive only while the screen is started.
 */
package app.edge.lookfeel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.App;
import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.DialogLauncherActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.BaseSettingsFragment;
import ninja.sesame.app.edge.settings.SettingsActivity;
import ninja.sesame.app.edge.settings.SettingsDefaults;
import ninja.sesame.app.edge.settings.SettingsItemView;
import app.util.PrefsUtils;
import app.util.SystemUtils;

public class LookFeelMainFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "LookFeelMainFrag";

    /**
     * The same receiver object serves both the app's local broadcasts and the system time
     * broadcasts; all it does is refresh the icon pack details.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshIconPackDetails();
            } catch (Throwable e) {
                DebugLog.logStackTrace(TAG, e);
            }
        }
    };

    private View.OnClickListener searchLookFeelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = new Bundle();
            // The isWidget flag tells the options screen which target it edits; the widget
            // listener below passes true.
            args.putBoolean("isWidget", false);

            activity.showScreen(SettingsActivity.FRAG_LOOK_FEEL_OPTIONS, args, false);
        }
    };

    private View.OnClickListener widgetLookFeelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putBoolean("isWidget", true);

            activity.showScreen(SettingsActivity.FRAG_LOOK_FEEL_OPTIONS, args, false);
        }
    };

    private View.OnClickListener iconPackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), DialogLauncherActivity.class);
            // The extra carries a layout resource id for the launched DialogLauncherActivity.
            intent.putExtra("ninja.sesame.app.extra.RESOURCE", R.layout.dialog_settings_icon_pack);
            startActivity(intent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        refreshIconPackDetails();
    }

    @Override
    public void onStart() {
        super.onStart();

        PrefsUtils.registerListener(this);

        IntentFilter appFilters = SystemUtils.intentFilterForActions(
            "ninja.sesame.app.action.LINK_DATA_UPDATED",
            "ninja.sesame.app.action.UPDATE_SERVICE_STATE",
            "ninja.sesame.app.action.UPDATE_PURCHASE_STATE",
            "ninja.sesame.app.action.UPDATED_WALLPAPER_BACKGROUND"
        );

        IntentFilter sysFilters = SystemUtils.intentFilterForActions(
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED
        );

        // App actions go through the local broadcast manager and time changes through the
        // application context, so onStop has to unregister the receiver from both.
        App.broadcastManager.registerReceiver(timeReceiver, appFilters);
        App.context.registerReceiver(timeReceiver, sysFilters);
    }

    @Override
    public void onStop() {
        super.onStop();

        PrefsUtils.unregisterListener(this);

        App.broadcastManager.unregisterReceiver(timeReceiver);
        App.context.unregisterReceiver(timeReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        refreshIconPackDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (getActivity() == null) {
            return null;
        }

        View fragView = inflater.inflate(R.layout.settings_frag_look_feel_main, viewGroup, false);

        View iSearch = fragView.findViewById(R.id.settings_searchLookFeel);
        iSearch.setOnClickListener(searchLookFeelClickListener);

        View iWidget = fragView.findViewById(R.id.settings_widgetLookFeel);
        iWidget.setOnClickListener(widgetLookFeelClickListener);

        View iPack = fragView.findViewById(R.id.settings_iconPack);
        iPack.setOnClickListener(iconPackClickListener);

        setTitle2(getString(R.string.app_fragName_lookAndFeel));
        setHomeUpEnabled(true);

        return fragView;
    }

    private void refreshIconPackDetails() {
        if (getActivity() == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        final String defaultDetails = getString(R.string.settings_prefs_iconPackDefault);

        SettingsItemView iIconPack = view.findViewById(R.id.settings_iconPack);

        final String defaultPackName = SettingsDefaults.iconPack;
        // Falls back to SettingsDefaults.iconPack when nothing is stored; an empty name shows the
        // default-pack text.
        final String selectedPackName = PrefsUtils.getStringDefault("selected_icon_pack", defaultPackName);

        if (TextUtils.isEmpty(selectedPackName)) {
            iIconPack.setDetails(defaultDetails);
        } else {
            // Looks the name up in App.syncManager and casts the result to Link.AppMeta; when
            // found, its display label is shown.
            final Link packMeta = (Link.AppMeta) App.syncManager.get(selectedPackName);
            if (packMeta != null) {
                iIconPack.setDetails(packMeta.getDisplayLabel());
            } else {
                // When nothing is found, the preference is reset to the default pack name, and the
                // details text is left as it was for this call.
                PrefsUtils.putStringDefault("selected_icon_pack", defaultPackName);
            }
        }
    }
}
