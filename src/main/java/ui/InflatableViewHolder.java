/*
 * Wraps a row whose root view must itself be a SettingsItemView. If it is not, the constructor's
 * cast throws ClassCastException.
 */
package ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ninja.sesame.app.edge.settings.SettingsItemView;

/** Holder of a settings row inflated from settings_item_view_inflatable. */
public class InflatableViewHolder extends RecyclerView.ViewHolder {
    public SettingsItemView settingsItem;

    public InflatableViewHolder(View root) {
        super(root);
        settingsItem = (SettingsItemView) root;
    }
}
