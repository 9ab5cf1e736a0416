/*
 * Finds the icon and label of a launcher-shortcut row once so the adapter can bind them.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ninja.sesame.app.edge.R;

/** Holder of a row that opens one of an app's launcher shortcut screens (CREATE_SHORTCUT). */
public class LauncherShortcutHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView labelView;
    public View launchView;

    public LauncherShortcutHolder(View root) {
        super(root);
        iconView = root.findViewById(R.id.settings_config_launcherIcon);
        labelView = root.findViewById(R.id.settings_config_launcherLabel);
        // The whole row is the tap target, so a click listener set on launchView covers the icon
        // and label too.
        launchView = root;
    }
}
