/*
 * Inflates the layout id passed in the intent, wraps it in a cancelable AlertDialog, and ties the
 * activity's life to the dialog: dismissing the dialog finishes the activity, and destroying the
 * activity dismisses the dialog. For the icon-pack layout, bindIconPacks first fills the layout's
 * list from the package manager and saved preferences. A tap on a row writes the preference and
 * dismisses the dialog, which in turn finishes the activity. A missing layout id, or any failure
 * while building the dialog, finishes at once.
 */
package ninja.sesame.app.edge.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.core.DebugLog;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;

/**
 * Shows a settings dialog over whatever is on screen and finishes when it closes. The dialog's
 * layout comes in the extra {@link #EXTRA_RESOURCE}; the icon-pack chooser
 * (R.layout.dialog_settings_icon_pack) lists the installed icon packs and stores the choice in
 * "selected_icon_pack" (a package name, empty for the default icons).
 */
public class DialogLauncherActivity extends Activity {
    private static final String TAG = "DialogLauncherActivity";
    public static final String EXTRA_RESOURCE = "ninja.sesame.app.extra.RESOURCE";

    /** Intent actions that icon packs answer, as launchers look them up. */
    static final String[] ICON_PACK_ACTIONS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme"};

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIntExtra returns 0 when the extra is absent, so a launch without a layout id is
        // treated as nothing to show.
        final int layoutId = getIntent().getIntExtra(EXTRA_RESOURCE, 0);
        if (layoutId == 0) {
            finish();
            return;
        }
        // Any Throwable (for example an id that is not a layout) is logged and ends the activity,
        // so it never stays open with no dialog.
        try {
            View content = LayoutInflater.from(this).inflate(layoutId, null, false);
            if (layoutId == R.layout.dialog_settings_icon_pack) {
                bindIconPacks(content);
            }
            dialog = new AlertDialog.Builder(this)
                    .setView(content)
                    .setCancelable(true)
                    .setOnDismissListener(d -> finish())
                    .show();
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before dismissing, so closing the dialog during destroy does not
        // call finish a second time.
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /** Fills the list with "default" and the installed icon packs by label; a tap saves it. */
    private void bindIconPacks(View content) {
        final PackageManager pm = getPackageManager();
        // Case-insensitive keys keep the list sorted by label and merge equal labels, so a pack
        // that answers both actions is listed once, and of two packs with the same label only the
        // later one found is kept.
        final TreeMap<String, String> packsByLabel = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String action : ICON_PACK_ACTIONS) {
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(action), 0)) {
                String pkg = ri.activityInfo.packageName;
                CharSequence label = ri.loadLabel(pm);
                // A pack with an empty label is listed under its package name.
                packsByLabel.put(TextUtils.isEmpty(label) ? pkg : label.toString(), pkg);
            }
        }
        final List<String> labels = new ArrayList<>();
        final List<String> packages = new ArrayList<>();
        // labels and packages are filled in the same order, so a list position indexes both;
        // position 0 is always the default entry with an empty package.
        labels.add(getString(R.string.settings_prefs_iconPackDefault));
        packages.add("");
        labels.addAll(packsByLabel.keySet());
        packages.addAll(packsByLabel.values());

        final ListView list = content.findViewById(R.id.dialog_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        final String selected = PrefsUtils.getStringDefault("selected_icon_pack", "");
        // If the saved package is no longer installed, indexOf gives -1 and Math.max turns it into
        // 0, so the default row is checked.
        list.setItemChecked(Math.max(0, packages.indexOf(selected == null ? "" : selected)), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            PrefsUtils.putStringDefault("selected_icon_pack", packages.get(position));
            if (dialog != null) {
                dialog.dismiss();
            }
        });
    }
}
