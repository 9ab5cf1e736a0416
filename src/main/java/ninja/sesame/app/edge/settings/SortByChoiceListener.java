/*
 * Handles a tap in the sort-by dialog: it takes AppConstants.sortModes at the tapped position,
 * stores that on the picker and dismisses the dialog so the dismiss listener saves it. The dialog
 * names must therefore follow sortModes order.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

import app.core.AppConstants;

class SortByChoiceListener implements DialogInterface.OnClickListener {
    final SortByPicker picker;

    SortByChoiceListener(SortByPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String newValue = AppConstants.sortModes[which];

        // store new value in picker for the dismiss listener
        SortByPicker.setSelectedSortBy(picker, newValue);

        dialog.dismiss();
    }
}
