/*
 * Runs on every dismissal of the recents-count dialog, after a choice or a cancel alike, writing
 * the picker's selected count to edge_recents_count and refreshing the fragment's details.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

import app.util.PrefsUtils;

class RecentsCountDismissListener implements DialogInterface.OnDismissListener {
    final RecentsCountPicker picker;

    RecentsCountDismissListener(final RecentsCountPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // store the chosen number in pref
        PrefsUtils.putIntDefault("edge_recents_count", RecentsCountPicker.getSelectedRecentsCount(picker));

        // update details
        ScreenEdgeFragment.refreshDetailsFrom(picker.fragment);
    }
}
