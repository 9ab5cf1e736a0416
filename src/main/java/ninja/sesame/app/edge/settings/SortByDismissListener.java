/*
 * Runs on any dismissal of the sort-by dialog, saving the picker's selected mode to
 * edge_recents_sort_by and refreshing the fragment; after a cancel it rewrites the mode that
 * onClick seeded.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

import app.util.PrefsUtils;

class SortByDismissListener implements DialogInterface.OnDismissListener {
    final SortByPicker picker;

    SortByDismissListener(SortByPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // store the chosen sort mode in pref
        PrefsUtils.putStringDefault("edge_recents_sort_by", SortByPicker.getSelectedSortBy(picker));

        // update details
        ScreenEdgeFragment.refreshDetailsFrom(picker.fragment);
    }
}
